package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A round-robin list in which a server appears once per unit of capacity. For example, A with
 * capacity 2 and B with capacity 1 give [A,A,B].
 */
public class ServerCollection {
	
	private List<Server> servers = Collections.synchronizedList(new ArrayList<Server>());
	protected AtomicInteger index = new AtomicInteger(0);
	
	public void clear() {
		servers.clear();
		index.set(0);
	}
	
	/**
	 * Implements the Round Robin load balancing algorithm
	 * @return Server
	 */
	protected Server getNextServer() {
		synchronized(servers) {
			int size = servers.size();
			return (size == 0) ? null : servers.get(nextIndex(size));
		}
	}

	private int nextIndex(int size) {
		// The modulo is taken against the size read just before the call, under the list lock, so
		// adding or removing servers only shifts the position. floorMod stays in range after the
		// counter wraps to negative values.
		return Math.floorMod(index.getAndIncrement(), size);
	}
	
	public boolean isEmpty() {
		return servers.isEmpty();
	}
	
	public int size() {
		return servers.size();
	}
	
	/**
	 * Add a server to the server list.  Servers with capacities > 1 will be added
	 * multiple times so as to increase their odds of being selected for a given
	 * request by the Round Robin getNextServer() method.
	 */
	public void add(Server server) {
		for(int i = 1; i <= server.getCapacity(); i++)
			servers.add(server);
	}

	protected void remove(Server sickServer) {
		// List.remove drops only the first equal entry, so a server with several copies is removed
		// while holding the list lock that synchronizedList iteration requires.
		if(sickServer.getCapacity() == 1)
			servers.remove(sickServer);
		else
			synchronized(servers) {
				Iterator<Server> it = servers.iterator();
				while(it.hasNext()) {
					if(it.next().equals(sickServer)){
						it.remove();
					}
				}
			}
	}
	
	public boolean contains(Server server) {
		return servers.contains(server);
	}
	
}
