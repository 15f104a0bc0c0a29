/*
 * Keeps a concurrent set of sick servers and probes each one on every run. A server whose health
 * check answers 200 leaves the set, is marked alive and goes back to the CAServerList. An
 * exception during a pass is logged instead of escaping run.
 */
package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerDoctor implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerDoctor.class);
	private CAServerList caServerList;
	private Set<Server> sickServerSet = ConcurrentHashMap.newKeySet();

	public ServerDoctor(CAServerList caServerList){
		this.caServerList = caServerList;
	}

	@Override
	public void run() {
		
		try {
			if(!sickServerSet.isEmpty()){
				sickServerSet.forEach(server->checkServer(server));
			}else
				LOGGER.trace("sickServerSet empty");
		}catch(Exception e) {
			LOGGER.error(e.getLocalizedMessage(),e);
		}
	}

	private void checkServer(Server server) {
		if (server.isValidandAlive()) {
			// Removal comes before setAlive(true) because Server hashing includes the alive flag;
			// flipping it first would make the set miss the entry.
			sickServerSet.remove(server);
			server.setAlive(true);
			LOGGER.debug("Resurrecting server at {}", server);
			caServerList.addToServerList(server);
		} else {
			LOGGER.debug("Server still sick: {}", server);
		}
	}

	public void clear() {
		sickServerSet.clear();		
	}

	public void add(Server server) {
		sickServerSet.add(server);
	}
	
	int getSickSize(){
		return sickServerSet.size();
	}

}
