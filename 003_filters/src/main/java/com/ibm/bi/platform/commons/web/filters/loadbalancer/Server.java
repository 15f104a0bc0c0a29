/*
 * Holds one backend target parsed from a spec of the form url;group;capacity, with http,
 * localhost, port 9300, capacity 1 and an empty group as defaults. Callers flip the alive flag and
 * count successes and failures, which getStatistics and getJsonStatistics report. getID derives a
 * numeric id from the normalized URL. isValidandAlive probes the backend's /bi/health path with
 * short timeouts. Equality and hashing use scheme, host, port and the alive flag, so both change
 * after setAlive.
 */
package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {
	private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

	private String scheme;
	private String host;
	private int port;
	private boolean isAlive;
	private int capacity;
	private String group;
	private long successCount;
	private long failureCount;

	public Server(String urlString) throws MalformedURLException {
		this.scheme = "http";
		this.host = "localhost";
		this.port = 9300;
		isAlive = true;
		capacity = 1;
		group = "";
		successCount = 0;
		failureCount = 0;
		// The URL part is required; a second part sets the group and a third the capacity, so a
		// one-part spec keeps the default group and capacity.
		String[] server = urlString.split(";");

		try {
			URL url = new URL(server[0]);
			this.scheme = url.getProtocol();
			this.host = url.getHost();
			// URL.getPort returns -1 when the URL names no port, which setPort ignores, leaving
			// 9300 in place.
			this.setPort(url.getPort());
			if (server.length > 1) {
				setGroup(server[1]);
			}
			if (server.length > 2) {
				this.setCapacity(server[2]);
			}
		} catch (MalformedURLException e) {
			LOGGER.error("Invalid dispatcher url ({})", server[0]);
			throw e;
		}
	}
	
	private void setGroup(String group) {
		try {
		        // The group part is read as Base64; text the decoder rejects is kept verbatim
		        // instead of failing construction.
		        byte[] decodedBytes = Base64.getDecoder().decode(group);
		        this.group = new String(decodedBytes);
		} catch (IllegalArgumentException iae) {
			LOGGER.error("setGroup - unable to decode group name '{}', use as is.", group);
		    this.group = group;
		}
	}

	private void setPort(int port) {
		if (port > 0)
			this.port = port;
	}

	void setCapacity(String sCap) {
		try {
			// Rounds, then clamps to 1..10: 2.6 becomes 3, 15 becomes 10, and 0 or -2 become 1. An
			// unparsable value leaves the capacity as it was, which is 1 when called from the
			// constructor.
			int cap = Math.round(Float.parseFloat(sCap));
			if (cap > 10)
				cap = 10;
			this.capacity = cap <= 0 ? 1 : cap;
		} catch (NumberFormatException e) {
			LOGGER.error("Invalid dispatcher weight ({}), using 1", sCap);
		}
	}

	public String getScheme() {
		return scheme;
	}

	public String getServer() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getCapacity() {
		return capacity;
	}

	public String getGroup() {
		return group;
	}

	public void setAlive(boolean alive) {
		isAlive = alive;
	}

	public boolean isAlive() {
		return isAlive;
	}

	public long getSuccessCount() {
		return successCount;
	}
	
	public void success() {
		successCount++;
	}

	public long getFailureCount() {
		return failureCount;
	}
	
	public void failure() {
		failureCount++;
	}

	public String getStatistics() {
		StringBuilder sb = new StringBuilder(toString());
		sb.append(" - ").append(isAlive ? "Active" : "Inactive");
		// DecimalFormat uses the default locale, so counts may carry grouping separators, e.g.
		// 12,345.
		sb.append(" - Success: ").append(new DecimalFormat().format(successCount));
		sb.append(" - Failure: ").append(new DecimalFormat().format(failureCount));
		return sb.toString();
	}
	
	public JsonObject getJsonStatistics() {
		JsonObject stats = new JsonObject();
		stats.put("name", this.toString());
		// The id is the CRC32 of toString, so servers with the same scheme, host and port share it
		// whatever their group or alive state.
		stats.put("id", this.getID());
		stats.put("group",this.getGroup());
		stats.put("alive",(isAlive ? "Active" : "Inactive"));
		stats.put("success", successCount);
		stats.put("failure", failureCount);
		return stats;
	}

	public String toString() {
		return getUrl();
	}

	private String getUrl() {
		StringBuilder sb = new StringBuilder();
		return sb.append(this.getScheme()).append("://").append(this.getServer().toLowerCase())
				.append(":").append(this.getPort()).toString();
	}

	public int compareTo(Server server) {
		return this.toString().compareTo(server.toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Server other = (Server) obj;
		// Group and capacity take no part in equality; the alive flag does.
		if (isAlive != other.isAlive)
			return false;
		if (port != other.port)
			return false;
		if (scheme == null) {
			if (other.scheme != null)
				return false;
		} else if (!scheme.equals(other.scheme))
			return false;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isAlive ? 1231 : 1237);
		result = prime * result + port;
		result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		return result;
	}

	public long getID() {
        Checksum checksum = new CRC32();
        // getBytes uses the platform default charset.
        byte[] bytes = this.toString().getBytes();
        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
	}
	
	public boolean isValidandAlive() {
		String url = this.getUrl();
		int code = 0;
		HttpURLConnection connection = null;
		try {
			connection = getConnection(url);
			// Connect waits up to 500 ms and read up to 200 ms; only a 200 reply counts as alive,
			// and any other status or I/O error returns false.
			connection.setConnectTimeout(500);
			connection.setReadTimeout(200);
			code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				LOGGER.debug("Connection to {} failed with status {}", url, code);
			}

		} catch (MalformedURLException murle) {
			LOGGER.error("Connection to {} failed with {}", url, murle.getMessage());
		} catch (IOException e) {
			LOGGER.error("Connection to {} failed with {}", url, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	protected HttpURLConnection getConnection(String url) throws IOException {
		URL theUrl = new URL(url + "/bi/health");
		return (HttpURLConnection) theUrl.openConnection();
	}

	static long localServerID = 0;
	
	public static long getLocalID() {
		// Zero means not yet computed; if the local server name is not a valid URL the field stays
		// zero and the next call tries again.
		if(localServerID == 0) {
	    	try {
				localServerID = (new Server(HttpUtils.getServerName())).getID();
			} catch (MalformedURLException e) {
				LOGGER.error("Bad URL: {}",HttpUtils.getServerName(),e);
			}
		}
		return localServerID;
	}

}
