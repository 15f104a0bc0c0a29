package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the servers that requests are balanced across.
 */
public interface ServerList {

	/**
	 * Returns null when no server is available, which the handler turns into 503.
	 */
	public Server getServer(HttpServletRequest request) throws RoutingException;

	public List<Server> getList();

	public void shutdown();
}
