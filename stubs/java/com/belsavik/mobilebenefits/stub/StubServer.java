/*
 * A stand-in for the benefits server and its sign-in IdP, for the tests and the start: the real
 * server can't be had. It runs in-process on a free port of this machine, keeps its sessions and
 * tokens in memory and serves the screens and pages in stubs/data. One demo user: "demo" /
 * "benefits1".
 */
package com.belsavik.mobilebenefits.stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The benefits server stand-in. Each endpoint is one handler method; handle() ties a path and an
 * HTTP method to it.
 */
public class StubServer {
    private static final String USERNAME = "demo";
    private static final String PASSWORD = "benefits1";
    private static final String FULL_NAME = "Dana Demo";
    private static final String TENANT_ID = "demo-tenant";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class).serializeNulls();
    /** Live sessions: ticket -> username. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Live tokens: token -> the ticket of their session. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    private volatile String loginMessage;
    private volatile String loginMessageDisplayStyle;
    /** When the demo user last signed in; null before the first sign-in. */
    private volatile LocalDateTime lastSignIn;
    private HttpServer server;
    private ExecutorService executor;

    /** What a handler answers. */
    private static class Response {
        final int status;
        final String contentType;
        final String body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private interface Endpoint {
        Response answer(HttpExchange exchange) throws IOException;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        handle("/", null, exchange -> result(404, "NotFound", "There is nothing at this address."));
        handle("/startup", "GET", this::startup);
        handle("/login", "POST", this::login);
        handle("/screens/", "GET", this::screen);
        handle("/idp/token", "POST", this::idpToken);
        handle("/idp/logout", "POST", this::idpLogout);
        handle("/auth/logout", "POST", this::authLogout);
        handle("/investments/", "GET", this::investmentsPage);
        handle("/producteligibility", "GET", this::productEligibility);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The server's address, "http://localhost:port/".
     */
    public String getBaseUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public boolean isSessionLive(String ticket) {
        return ticket != null && sessions.containsKey(ticket);
    }

    public boolean isTokenLive(String token) {
        return token != null && isSessionLive(tokens.get(token));
    }

    /**
     * How many requests reached the path, e.g. "/login".
     */
    public int getRequestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    /**
     * The message (and its display style) that a successful sign-in answers with; null for none.
     */
    public void setLoginMessage(String message, String displayStyle) {
        loginMessage = message;
        loginMessageDisplayStyle = displayStyle;
    }

    // ---- endpoints ----

    /** GET /startup?colorPreview=true|false: the startup bundle. */
    private Response startup(HttpExchange exchange) throws IOException {
        boolean colorPreview = "true".equals(parseForm(exchange.getRequestURI().getRawQuery()).get("colorPreview"));
        @SuppressWarnings("unchecked")
        Map<String, Object> bundle = (Map<String, Object>) json.fromJson(readData("startup.json"));
        bundle.put("colorsBundle", json.fromJson(readData(colorPreview ? "colors_preview.json" : "colors.json")));
        return new Response(200, JSON, json.toJson(bundle));
    }

    /** POST /login (Username, Password, DeviceUuid): signs the demo user in. */
    private Response login(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String username = form.getOrDefault("Username", "");
        String password = form.getOrDefault("Password", "");
        if (username.isEmpty() || password.isEmpty())
            return result(400, "MissingCredentials", "Enter your username and password.");
        if (!USERNAME.equals(username) || !PASSWORD.equals(password))
            return result(401, "InvalidCredentials", "The username or password is incorrect.");
        String ticket = UUID.randomUUID().toString();
        sessions.put(ticket, username);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "Success");
        result.put("ticket", ticket);
        result.put("idpToken", newToken(ticket));
        result.put("postLoginScreenUri", getBaseUri() + "screens/home");
        result.put("consumerFullName", FULL_NAME);
        result.put("lastLoginDisplayMessage", lastSignIn == null ? "This is your first sign-in."
                : "Last signed in " + lastSignIn.format(DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a", Locale.US)) + ".");
        lastSignIn = LocalDateTime.now();
        result.put("message", loginMessage);
        result.put("messageDisplayStyle", loginMessageDisplayStyle);
        return new Response(200, JSON, json.toJson(result));
    }

    /** GET /screens/{name}: a screen of stubs/data/screens, for a live session only. */
    private Response screen(HttpExchange exchange) throws IOException {
        String ticket = exchange.getRequestHeaders().getFirst("Ticket");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (!isTokenLive(token) || !tokens.get(token).equals(ticket))
            return result(401, "InvalidToken", "Your session has ended.");
        String name = exchange.getRequestURI().getPath().substring("/screens/".length());
        String screen = name.matches("[A-Za-z0-9_-]+") ? readData("screens/" + name + ".json") : null;
        if (screen == null)
            return result(404, "NotFound", "There is no screen named " + name + ".");
        return new Response(200, JSON, screen);
    }

    /** POST /idp/token (Ticket, Resource): a new access token for a live session. */
    private Response idpToken(HttpExchange exchange) throws IOException {
        String ticket = readForm(exchange).get("Ticket");
        if (!isSessionLive(ticket))
            return result(401, "InvalidToken", "Your session has ended.");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("idpAccessToken", newToken(ticket));
        return new Response(200, JSON, json.toJson(answer));
    }

    /** POST /idp/logout (LogoutServiceToken): ends the token's session; an unknown token is fine. */
    private Response idpLogout(HttpExchange exchange) throws IOException {
        revoke(readForm(exchange).get("LogoutServiceToken"));
        return new Response(200, JSON, "{}");
    }

    /** POST /auth/logout (TenantId, Token): ends the token's session for the demo tenant. */
    private Response authLogout(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (!TENANT_ID.equals(form.get("TenantId")))
            return result(400, "InvalidTenant", "Unknown tenant.");
        revoke(form.get("Token"));
        return new Response(200, JSON, "{}");
    }

    /** GET /investments/{page}: an HTML page of stubs/data/investments. */
    private Response investmentsPage(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/investments/".length());
        String html = page.matches("[A-Za-z0-9_-]+\\.html") ? readData("investments/" + page) : null;
        if (html == null)
            return result(404, "NotFound", "There is no page named " + page + ".");
        return new Response(200, HTML, html);
    }

    /**
     * GET /producteligibility?code=...: whether the product with that code in stubs/data/products.json
     * is eligible or questionable, with its additional info if it has any; an unknown code is
     * neither. For a live session only.
     */
    private Response productEligibility(HttpExchange exchange) throws IOException {
        String ticket = exchange.getRequestHeaders().getFirst("Ticket");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (!isTokenLive(token) || !tokens.get(token).equals(ticket))
            return result(401, "InvalidToken", "Your session has ended.");
        String code = parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("code", "");
        Map<?, ?> table = (Map<?, ?>) json.fromJson(readData("products.json"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("statusMessage", "No product with the code " + code + " is known.");
        answer.put("copyrightTitle", table.get("copyrightTitle"));
        answer.put("copyrightUrl", table.get("copyrightUrl"));
        answer.put("analyticsScreenName", "ProductEligibility");
        for (Object row : (List<?>) table.get("products")) {
            Map<?, ?> product = (Map<?, ?>) row;
            if (!code.equals(product.get("code")))
                continue;
            boolean eligible = "Eligible".equals(product.get("status"));
            answer.put("isEligible", eligible);
            answer.put("isQuestionable", !eligible);
            answer.put("statusMessage", product.get("name") + (eligible ? " is eligible for your benefits account."
                    : " may be eligible: keep your receipt and a prescription or a letter of medical necessity."));
            if (product.get("infoLabel") != null)
                answer.put("additionalInfo", Map.of("label", product.get("infoLabel"), "redirectUrl", product.get("infoUrl")));
        }
        return new Response(200, JSON, json.toJson(answer));
    }

    // ---- helpers ----

    /**
     * Serves the endpoint at the path (and below it, for a path ending in '/'); method null takes
     * any. Counts each request and always answers.
     */
    private void handle(String path, String method, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            requestCounts.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            Response response;
            try {
                if (method != null && !method.equals(exchange.getRequestMethod()))
                    response = result(405, "MethodNotAllowed", "Use " + method + ".");
                else
                    response = endpoint.answer(exchange);
            } catch (Exception e) {
                response = result(500, "ServerError", e.toString());
            }
            byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** A ConsumerLoginResult with a status and a message. */
    private Response result(int status, String name, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", name);
        result.put("message", message);
        return new Response(status, JSON, json.toJson(result));
    }

    private String newToken(String ticket) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, ticket);
        return token;
    }

    /** Ends the token's session and every token of it. */
    private void revoke(String token) {
        String ticket = token == null ? null : tokens.get(token);
        if (ticket == null)
            return;
        sessions.remove(ticket);
        tokens.values().removeIf(ticket::equals);
    }

    /**
     * The data file stubs/{path} with "{base}" replaced by the base address, or null when there is
     * none.
     */
    private String readData(String path) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + path)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8).replace("{base}", getBaseUri());
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Parses "key=value&key=value" (a form body or a query); null gives an empty map. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty())
            return fields;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
