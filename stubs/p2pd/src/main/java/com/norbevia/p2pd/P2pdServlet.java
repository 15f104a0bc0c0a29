/*
 * Stand-in backend for the servers the bi webapp talks to, which can't be had here: the
 * dispatcher (/servlet/ping and its ServiceOperationalStatus JMX bean), Content Manager
 * (/servlet/dispatch/sacam, /servlet?sc=true), the access manager (/cam/v1/ping) and the REST
 * services the home and sign-in pages read (/bi/v1/...). Every answer is computed from the
 * users file (WEB-INF/users.json, or the file named by -Dp2pd.users) and the sessions that
 * sign-in creates; nothing is canned.
 *
 * Settings (system properties): serverURL (this server's base URL, default
 * http://localhost:9300), p2pd.session.minutes (session length, default 60), p2pd.cm.status
 * (the status the Content Manager status page answers, default 200).
 */
package com.norbevia.p2pd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class P2pdServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The dispatcher's service status, read by the bi webapp's health checks. An attribute is named
     * as its getter after "get": SACamSrvc, contentManagerService, queryService.
     */
    public interface ServiceOperationalStatusMBean {
        String getSACamSrvc();

        String getcontentManagerService();

        String getqueryService();
    }

    static class ServiceOperationalStatus implements ServiceOperationalStatusMBean {
        public String getSACamSrvc() {
            return "Available";
        }

        public String getcontentManagerService() {
            return "Available";
        }

        public String getqueryService() {
            return "Available";
        }
    }

    /** A signed-in user's session. */
    static class Session {
        final String user;
        final long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private JsonObject users;
    private JsonArray tenants;
    private ObjectName statusName;

    @Override
    public void init() throws ServletException {
        String file = System.getProperty("p2pd.users");
        try (InputStream in = file != null ? new FileInputStream(file)
                : getServletContext().getResourceAsStream("/WEB-INF/users.json")) {
            JsonObject doc = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            users = doc.getAsJsonObject("users");
            tenants = doc.getAsJsonArray("tenants");
        } catch (IOException | RuntimeException e) {
            throw new ServletException("cannot read the users file", e);
        }
        try {
            statusName = new ObjectName("com.norbevia:type=ServiceOperationalStatus,dispatcher=\""
                    + serverURL() + getServletContext().getContextPath() + "\"");
            if (!ManagementFactory.getPlatformMBeanServer().isRegistered(statusName)) {
                ManagementFactory.getPlatformMBeanServer().registerMBean(
                        new StandardMBean(new ServiceOperationalStatus(), ServiceOperationalStatusMBean.class), statusName);
            }
        } catch (JMException e) {
            throw new ServletException("cannot register the dispatcher status", e);
        }
    }

    @Override
    public void destroy() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(statusName);
        } catch (JMException e) {
            // already gone
        }
    }

    private static String serverURL() {
        return System.getProperty("serverURL", "http://localhost:9300").replaceAll("/+$", "");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        String method = req.getMethod();
        if (path.equals("/servlet/ping") || path.equals("/cam/v1/ping")) {
            json(resp, 200, "{\"status\":\"ok\"}");
        } else if (path.equals("/servlet") && "true".equals(req.getParameter("sc"))) {
            int status = Integer.getInteger("p2pd.cm.status", 200);
            json(resp, status, "{\"contentManager\":\"" + (status == 200 ? "active" : "inactive") + "\"}");
        } else if (path.equals("/servlet/dispatch/sacam")) {
            Session session = session(req);
            if (session == null) {
                error(resp, 401, "no valid session");
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("expires", httpDate(session.expires));
                json(resp, 200, answer.toString());
            }
        } else if (path.equals("/bi/v1/login") && "POST".equals(method)) {
            signIn(req, resp);
        } else if (path.equals("/bi/v1/dataset-service/health")) {
            json(resp, 200, "{\"status\":\"ok\"}");
        } else if (path.startsWith("/bi/v1/perspectives/")) {
            String name = URLDecoder.decode(path.substring("/bi/v1/perspectives/".length()), "UTF-8");
            JsonObject perspective = new JsonObject();
            perspective.addProperty("name", name);
            perspective.addProperty("signedIn", session(req) != null);
            json(resp, 200, perspective.toString());
        } else if (path.startsWith("/bi/v1/")) {
            Session session = session(req);
            if (session == null) {
                error(resp, 401, "not signed in");
            } else if (!"GET".equals(method)) {
                error(resp, 405, method + " is not supported");
            } else {
                userService(path.substring("/bi/v1".length()), users.getAsJsonObject(session.user), session.user, resp);
            }
        } else {
            error(resp, 404, "no such resource: " + path);
        }
    }

    /** Answers the REST services from the signed-in user's record. */
    private void userService(String path, JsonObject user, String name, HttpServletResponse resp) throws IOException {
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/login":
                answer.addProperty("username", name);
                answer.addProperty("displayName", user.get("defaultName").getAsString());
                break;
            case "/users/~/credentials":
                if (!user.get("credentials").getAsBoolean()) {
                    error(resp, 404, "no credentials");
                    return;
                }
                answer.addProperty("id", name);
                break;
            case "/users/~/account":
                answer.addProperty("id", name);
                for (String key : new String[] {"defaultName", "isSystemAdmin", "isTenantAdmin"}) {
                    answer.add(key, user.get(key));
                }
                break;
            case "/users/~/capabilities":
                answer.add("userCapabilities", user.get("capabilities"));
                break;
            case "/users/~/preferences":
                answer = user.getAsJsonObject("preferences");
                break;
            case "/users/~/user_profile_settings":
                answer = user.getAsJsonObject("profileSettings");
                break;
            case "/metadata/modules/taxonomy":
                JsonObject taxonomy = new JsonObject();
                taxonomy.add("capabilities", user.get("capabilities"));
                answer.add("data", new JsonObject());
                answer.getAsJsonObject("data").add("taxonomy", taxonomy);
                break;
            case "/tenants":
                if (!user.get("isSystemAdmin").getAsBoolean() && !user.get("isTenantAdmin").getAsBoolean()) {
                    error(resp, 403, "tenants are for administrators");
                    return;
                }
                answer.add("data", tenants);
                break;
            case "/plugins/themes/current/css/palette.css":
                resp.setContentType("text/css;charset=UTF-8");
                resp.getWriter().write(":root { --theme: \""
                        + user.getAsJsonObject("preferences").get("theme").getAsString() + "\"; }\n");
                return;
            default:
                error(resp, 404, "no such resource: " + path);
                return;
        }
        json(resp, 200, answer.toString());
    }

    /**
     * Checks the user name and password (form fields or a JSON body with username and
     * password), creates a session and sets cam_passport and the "up" preferences cookie. A
     * browser form gets a redirect to the home page.
     */
    private void signIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getParameter("username");
        String password = req.getParameter("password");
        if (name == null && req.getContentType() != null && req.getContentType().startsWith("application/json")) {
            JsonObject body = JsonParser.parseReader(req.getReader()).getAsJsonObject();
            name = body.has("username") ? body.get("username").getAsString() : null;
            password = body.has("password") ? body.get("password").getAsString() : null;
        }
        JsonElement user = name == null ? null : users.get(name);
        if (user == null || password == null
                || !password.equals(user.getAsJsonObject().get("password").getAsString())) {
            error(resp, 403, "Invalid user name or password");
            return;
        }
        byte[] id = new byte[24];
        random.nextBytes(id);
        String passport = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        long minutes = Long.getLong("p2pd.session.minutes", 60);
        sessions.put(passport, new Session(name, System.currentTimeMillis() + minutes * 60000));

        Cookie cookie = new Cookie("cam_passport", passport);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        resp.addCookie(cookie);
        JsonObject up = new JsonObject();
        up.addProperty("userName", name);
        up.add("productLocale", user.getAsJsonObject().getAsJsonObject("preferences").get("productLocale"));
        Cookie upCookie = new Cookie("up", URLEncoder.encode(up.toString(), "UTF-8"));
        upCookie.setPath("/");
        resp.addCookie(upCookie);

        String accept = req.getHeader("Accept");
        if (accept != null && accept.contains("text/html")) {
            resp.sendRedirect("/bi/");
        } else {
            json(resp, 200, "{\"status\":\"success\"}");
        }
    }

    /** @return the live session of the request's cam_passport cookie, or null */
    private Session session(HttpServletRequest req) {
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if ("cam_passport".equals(cookie.getName())) {
                    Session session = sessions.get(cookie.getValue());
                    if (session != null && session.expires > System.currentTimeMillis()) {
                        return session;
                    }
                    sessions.remove(cookie.getValue());
                }
            }
        }
        return null;
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static void json(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(body);
    }

    private static void error(HttpServletResponse resp, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        json(resp, status, body.toString());
    }
}
