package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server list built from the comma separated "bi-loadbalancer.listOfServers" property. Dead
 * servers leave rotation and are handed to the ServerDoctor.
 */
public class CAServerList implements ServerList {

	private static final String SERVERGROUP_EQUALS = "servergroup=";

	/** Logger instance for this class. */
	private static final Logger LOGGER = LoggerFactory.getLogger(CAServerList.class);

	/** List of all servers. */
	ServerCollection allServers = new ServerCollection();

	/** Map of all servers. */
	private Map<Long, Server> serverMap = Collections.synchronizedMap(new HashMap<Long, Server>());

	/** List of server groups. */
	Map<String, ServerCollection> serverGroupLists = Collections.synchronizedMap(new HashMap<String, ServerCollection>());

	/**
	 * This instance's executor, set by the protected constructor; shutdown affects only it.
	 */
	private ScheduledExecutorService execSvc;
	protected final DynamicStringProperty listOfServers;

	private ServerDoctor serverDoctor = new ServerDoctor(this);

	/**
	 * Constructor
	 */
	public CAServerList() {

	    // Only this constructor schedules the doctor: after 10 s, then 10 s after each run ends.
	    this(ConfigurationPropertyFactory.getInstance().getStringProperty("bi-loadbalancer.listOfServers"),
		 getExecSvc());

	    if (execSvc != null) {
		execSvc.scheduleWithFixedDelay(serverDoctor, 10, 10, TimeUnit.SECONDS);
	    }

	}

	private static ScheduledExecutorService getExecSvc() {
	    try {
		// Prefers the container's managed executor. If the lookup fails, a single thread pool
		// named "ServerDoctor" is created instead.
		return (ManagedScheduledExecutorService)
		    new InitialContext()
		    .lookup("concurrent/biScheduledExecSvc");
	    } catch (NamingException e) {
		LOGGER.error("can't find concurrent/biScheduledExecSvc", e);
		return Executors.newScheduledThreadPool(1, new ThreadFactory(){
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "ServerDoctor");
                    }
                });
	    }
	}


	protected CAServerList(DynamicStringProperty listOfServers, ScheduledExecutorService scheduledExecutorService) {
	    this.listOfServers = listOfServers;

	    execSvc = scheduledExecutorService;
	    initServerUrls();
	}

	/**
	 * Constructs a new instance from list of servers.
	 *
	 * @param servers The array of servers
	 */
	public CAServerList(Server... servers) {

		// No callback is registered and initialize is never called, so the list holds only the
		// given servers.
		listOfServers = new DynamicStringProperty("bi-loadbalancer.listOfServers", "");
		for (Server server : servers) {
			addToServerList(server);
		}
	}

	
	/**
	 * Constructs a new instance from the given property, without a scheduled executor.
	 * 
	 * @param list
	 */
	public CAServerList(DynamicStringProperty list) {
		this(list, null);
	}

	/**
	 * Build the server list from the property, and rebuild it whenever the property changes.
	 */
	private void initServerUrls() {
		initialize();
		listOfServers.addCallback(() -> initialize());
	}
	
	void initialize() {
		// Entries are not trimmed. An empty property yields one empty entry, which the check below
		// skips.
		String[] serverUrls = listOfServers .get().split(",");
		// Rebuilding under this lock stops two property callbacks from interleaving their clear
		// and refill.
		synchronized (allServers) {
			allServers.clear();
			serverMap.clear();
			serverGroupLists.clear();

			// Sick servers from the old list are discarded with it.
			serverDoctor.clear();
			LOGGER.debug("new server list: {}", Arrays.toString(serverUrls));

			for (String url : serverUrls) {
				if (StringUtils.isNotEmpty(url)) {
					addServer(url);
				}
			}
			if (LOGGER.isDebugEnabled()) {
			    StringBuilder map = new StringBuilder();
			    serverMap.forEach( (key, value) -> { map
			    								.append(key)
			    								.append(":")
			    								.append(value)
			    								.append(","); });
			    LOGGER.debug("map: {}", map.toString());
			}
		}
	}

	/**
	 * Add a server at specified URL to the server list.
	 * 
	 * The method logs an info message if the URL is invalidly formatted to create
	 * a valid server entry.  No error or data type exception is thrown.
	 * 
	 * @param url
	 */
	protected void addServer(String url) {
		// A malformed entry is skipped; the other entries are still added.
		try {
			Server server = new Server(url);
			addToServerList(server);
		} catch (MalformedURLException e) {
			LOGGER.info("Server at URL {} ignored, due to bad format", url);
		}
	}

	/**
	 * Get a valid server for the request. If the server list is empty, it returns null.
	 * 
	 * A server named by the affinity header is returned if it is alive. Otherwise the next
	 * live server of the requested server group, or of all servers, is returned. Servers
	 * found dead are moved to the sick pool. If no server is available, it returns null.
	 * 
	 * @param request
	 *            the request to route
	 * @return Valid server to get the request
	 * @throws RoutingException if the affinity header or the server group is invalid
	 */
	public Server getServer(HttpServletRequest request) throws RoutingException {

		// allServers shrinks as servers are marked sick, so this also returns null once every
		// server is sick.
		if (allServers.isEmpty()) {
			LOGGER.error("serverList is empty");
			return null;
		}
		LOGGER.trace("serverMap: {}", serverMap);
		// An unknown id or a non-numeric affinity header throws here instead of falling back to
		// another server.
		Server server = getSpecificServer(request);
		if (server != null) {
			if (server.isAlive()) {
				return server;
			}
			// A dead affinity server is taken out of rotation, and routing falls back to its group
			// or to all servers.
			markSick(server);
		}
		ServerCollection validServerList = getServerListForRequest(request);
		// Every dead server met is marked sick. The loop ends at the first live server, or at null
		// when getNextServer returns null.
		while ((server = validServerList.getNextServer()) != null) {
			if (server.isAlive()) {
				break;
			}
			markSick(server);
		}
		LOGGER.trace("returning {}", (server != null) ? server.toString() : "null");
		return server;
	}

	private ServerCollection getServerListForRequest(HttpServletRequest request)
	    throws RoutingException {

	    String requestServerGroup = getServerGroup(request);

	    // An unknown group throws RoutingException; the request is not sent to all servers
	    // instead.
	    if (!StringUtils.isEmpty(requestServerGroup)) {
		ServerCollection serverGroupList = serverGroupLists.get(requestServerGroup);
		    if (serverGroupList != null) {
			return serverGroupList;
		} else {
		    LOGGER.warn("Supplied server group {} does not exist.  It will be ignored.", requestServerGroup);
		    throw new RoutingException("Server group does not exist: " + requestServerGroup);
		}
	    }
	    return allServers;
	}

	/**
	 * The "servergroup=" prefix is matched without regard to case and stripped. Example:
	 * "ServerGroup=g1" and "g1" both give "g1". No header gives null.
	 */
	static String getServerGroup(HttpServletRequest request) throws RoutingException {

	    String header = request.getHeader("X-CA-Routing");

	    if (header != null) {

		if (header.toLowerCase().startsWith(SERVERGROUP_EQUALS)) {
		    return header.substring(SERVERGROUP_EQUALS.length());
		}
		return header;
	    }
	    return null;
	}


	/**
	 * The server stays in serverMap, so an affinity lookup still finds it and checks isAlive
	 * again.
	 */
	private void markSick(Server server) {
		allServers.remove(server);
		String group = server.getGroup();
		if (StringUtils.isNotEmpty(group)) {
		    serverGroupLists.get(group).remove(server);
		}

		serverDoctor.add(server);
		LOGGER.debug("Server at {} failed, moved to sick pool", server.toString());
	}

	/**
	 * Example: "abc" raises NumberFormatException, which is rethrown as RoutingException.
	 */
	private Server getSpecificServer(HttpServletRequest request) throws RoutingException {

	    try {
		String header = request.getHeader("X-CA-Affinity");
		if (header == null) {
			return null;
		}
		Server theServer = serverMap.get(Long.parseLong(header));
		if (theServer == null) {
			LOGGER.error("specific server {} not in map: {}", Long.parseLong(header), serverMap);
			throw new RoutingException("unknown server: " + Long.parseLong(header));
		}
		return theServer;
	    } catch (NumberFormatException e) {
		LOGGER.error("Bad X-CA-Affinity header value: {}", request.getHeader("X-CA-Affinity"));
		throw new RoutingException("Bad X-CA-Affinity header value: " + request.getHeader("X-CA-Affinity"));
	    }
	    
	}

	/**
	 * Add a server to the list of servers and, if it has a group, to that server group.
	 * 
	 * If a server with the same ID is already known, the existing instance is added to
	 * the list of all servers again.
	 * 
	 * @param server
	 *            Server to add
	 * 
	 */
	protected void addToServerList(Server server) {
	    // Duplicate ids keep the first instance in serverMap, but the later entry still adds that
	    // instance to allServers once more.
	    Server theServer = server;
	    synchronized (serverMap) {
		if (serverMap.containsKey(server.getID())) {
		    theServer = serverMap.get(server.getID());
		} else {
		    serverMap.put(theServer.getID(), theServer);
		}
	    }

	    allServers.add(theServer);
	    // An empty group means the server belongs to no group.
	    if (!"".equals(server.getGroup())) {
	        addServerToGroup(server.getGroup(), server);
	    }

	    LOGGER.debug("Server at {} added to pool {} time(s).", server.toString(), server.getCapacity());

    }

	private void addServerToGroup(String group, Server server) {
	    ServerCollection serverGroupList;

	    // Get-or-create under the map lock, so two threads cannot create separate collections for
	    // one group.
	    synchronized (serverGroupLists) {
		    serverGroupList = serverGroupLists.get(group);
		    if (serverGroupList == null) {
			serverGroupList = new ServerCollection();
			serverGroupLists.put(group, serverGroupList);
		    }
	    }
	    serverGroupList.add(server);
	}

	/**
	 * Get the number of servers that are registered in this list.
	 * 
	 * @return The number of servers or 0 if the list is empty
	 */
	int getListSize() {
		// Counts allServers, which excludes servers moved to the sick pool.
		return allServers.size();
	}

	@Override
	public List<Server> getList() {

		// A snapshot copy with one entry per id. Sick servers are included.
		return new ArrayList<>(serverMap.values());
	}

	ServerDoctor getServerDoctor() {
		return serverDoctor;
	}

	@Override
	public void shutdown() {
	    // A container-managed executor belongs to the container and is left running. shutdownNow
	    // interrupts a running doctor pass.
	    if (execSvc != null && !(execSvc instanceof ManagedScheduledExecutorService)) {
		execSvc.shutdownNow();
	    }
	}

}
