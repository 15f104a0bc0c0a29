package com.ibm.bi;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the bi webapp (target/bi, as web.xml joins it) and the stand-in backend
 * (stubs/p2pd) in one embedded Jetty on a free loopback port, configured the way the README
 * configures a run: system properties, and a properties file named in
 * archaius.configurationSource.additionalUrls for the keys config.properties sets. Each server
 * has new webapp class loaders, so its settings are read afresh.
 */
public class BiServer implements AutoCloseable {

	public final int port;
	public final String base;
	private final Server server;
	private final WebAppContext p2pd;
	private final java.util.List<String> systemProperties = new java.util.ArrayList<>();
	public final HttpClient http;

	/**
	 * @param settings settings for the run: "-D" keys are system properties, the others go into
	 *                 the additional properties file; "${port}" stands for the server's port
	 * @param overrideDescriptor a web.xml fragment applied over web.xml, or null
	 */
	public BiServer(Map<String, String> settings, String overrideDescriptor) throws Exception {
		this(freePort(), settings, overrideDescriptor, true);
	}

	/**
	 * @param port the port to run on, e.g. a port named in another server's settings
	 * @param backend whether the stand-in backend starts with the webapp (else see startBackend)
	 */
	public BiServer(int port, Map<String, String> settings, String overrideDescriptor, boolean backend) throws Exception {
		this.port = port;
		base = "http://localhost:" + port;
		Properties props = new Properties();
		props.setProperty("contentManager", base + "/p2pd/servlet");
		props.setProperty("gateway", base + "/bi");
		props.setProperty("sdk", base + "/p2pd");
		props.setProperty("BIProxy.services", ("{\"users\":\"${p2pd}\",\"login\":\"${p2pd}\",\"perspectives\":\"${p2pd}\","
				+ "\"metadata\":\"${p2pd}\",\"plugins\":\"${p2pd}\",\"tenants\":\"${p2pd}\",\"dataset-service\":\"${p2pd}\"}")
				.replace("${p2pd}", base + "/p2pd"));
		System.setProperty("serverURL", base);
		props.setProperty("serverURL", base);
		System.setProperty("cam.crypto.keyFile", new File("target/cam-crypto.key").getAbsolutePath());
		for (Map.Entry<String, String> e : settings.entrySet()) {
			String value = e.getValue().replace("${port}", Integer.toString(port));
			if (e.getKey().startsWith("-D")) {
				System.setProperty(e.getKey().substring(2), value);
				systemProperties.add(e.getKey().substring(2));
			} else {
				props.setProperty(e.getKey(), value);
			}
		}
		File file = File.createTempFile("bi-settings", ".properties", new File("target"));
		try (java.io.Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			props.store(w, null);
		}
		System.setProperty("archaius.configurationSource.additionalUrls", file.toURI().toString());

		server = new Server();
		// as behind a TLS proxy: X-Forwarded-Proto gives the request's scheme
		HttpConfiguration httpConfig = new HttpConfiguration();
		httpConfig.addCustomizer(new ForwardedRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
		connector.setPort(port);
		server.addConnector(connector);
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext bi = new WebAppContext("target/bi", "/bi");
		// a listener that an override descriptor names may be a test class
		bi.setExtraClasspath("target/test-classes");
		if (overrideDescriptor != null) {
			File descriptor = File.createTempFile("override-web", ".xml", new File("target"));
			Files.write(descriptor.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
					+ overrideDescriptor + "</web-app>").getBytes(StandardCharsets.UTF_8));
			bi.setOverrideDescriptor(descriptor.getPath());
		}
		p2pd = new WebAppContext("../stubs/p2pd/target/p2pd", "/p2pd");
		server.setHandler(new HandlerCollection(true, bi));
		server.start();
		if (backend) {
			startBackend();
		}
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();
	}

	public void startBackend() throws Exception {
		((HandlerCollection) server.getHandler()).addHandler(p2pd);
		p2pd.start();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
	}

	public HttpResponse<String> post(String path, String body, String... headers) throws IOException, InterruptedException {
		return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)), headers);
	}

	public HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws IOException, InterruptedException {
		if (headers.length > 0) {
			request.headers(headers);
		}
		return http.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** @return the value of a cookie the server set on this client, or null */
	public String cookie(String name) {
		return ((java.net.CookieManager) http.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals(name)).findFirst().map(java.net.HttpCookie::getValue).orElse(null);
	}

	/** Signs in through the sign-in call the sign-in page makes. */
	public HttpResponse<String> signIn(String user, String password) throws IOException, InterruptedException {
		return post("/bi/v1/login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}",
				"Content-Type", "application/json");
	}

	/** @return a client that sends a trusted-request token, as the webapp's health checks do */
	public static com.ibm.bi.rest.RESTClient trustedClient() throws IOException {
		com.ibm.bi.rest.RESTClient client = com.ibm.bi.rest.RESTClientFactory.getInstance().getClient(new com.ibm.bi.rest.RESTClientConfig());
		client.makeTrusted("test");
		return client;
	}

	@Override
	public void close() throws Exception {
		server.stop();
		systemProperties.forEach(System::clearProperty);
	}
}
