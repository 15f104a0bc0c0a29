package com.ibm.bi.platform.commons.http.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Addresses of this machine.
 */
public class LocalAddresses {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalAddresses.class);

	/**
	 * @return true when the IP address is a loopback address or one of this machine's interfaces
	 */
	public static boolean isLocal(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(address) != null;
		} catch (UnknownHostException | SocketException e) {
			LOGGER.debug("not a local address: {}", ip);
			return false;
		}
	}

	/**
	 * @return this machine's host name, or "localhost" when it cannot be found
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
