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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
        handle("/login", null, this::login);
        handle("/screens/", "GET", this::screen);
        handle("/idp/token", "POST", this::idpToken);
        handle("/idp/logout", "POST", this::idpLogout);
        handle("/auth/logout", "POST", this::authLogout);
        handle("/investments/", "GET", this::investmentsPage);
        handle("/producteligibility", "GET", this::productEligibility);
        handle("/screens/claims", "GET", this::claimsScreen);
        handle("/pages/claims", "GET", this::claimsPage);
        handle("/forms/", "POST", this::form);
        handle("/uploads/", "POST", this::upload);
        handle("/idp/elevate", "POST", this::idpElevate);
        handle("/idp/resume", "GET", this::idpResume);
        claims.addAll(readClaims());
        handle("/screens/receiptorganizer", "GET", this::receiptOrganizerScreen);
        handle("/receipts", null, this::receipts);
        readReceipts();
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

    /**
     * POST /login (Username, Password, DeviceUuid): signs the demo user in. GET /login, with the
     * session's ticket and a live token: a new access token for the session.
     */
    private Response login(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod()))
            return accessToken(exchange, tokens::containsKey);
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
        if (sessionOf(exchange) == null)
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
        if (sessionOf(exchange) == null)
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
            byte[] body = response instanceof FileResponse ? ((FileResponse) response).bytes : response.body.getBytes(StandardCharsets.UTF_8);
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

    // ---- screens, forms and their files ----

    private static final int CLAIMS_PAGE_SIZE = 5;
    private static final String CHALLENGE_ANSWER = "blue";
    private static final int CHALLENGE_ATTEMPTS = 3;
    /** The demo user's claims, newest first: id, description, dateOfService, category, amount, receipts. */
    private final List<Map<String, Object>> claims = new ArrayList<>();
    /** Per session: the amount of the distribution waiting for its disclaimer. */
    private final Map<String, String> pendingDistributions = new ConcurrentHashMap<>();
    /** Per session: the wrong answers given to the transaction-monitoring challenge. */
    private final Map<String, Integer> challengeFailures = new ConcurrentHashMap<>();
    /** Tokens a re-authentication granted, and the elevated tokens the IdP made of them. */
    private final Set<String> grants = ConcurrentHashMap.newKeySet();
    private final Set<String> elevatedTokens = ConcurrentHashMap.newKeySet();

    /** GET /screens/claims: the first page of the demo user's claims. */
    private Response claimsScreen(HttpExchange exchange) throws IOException {
        if (sessionOf(exchange) == null)
            return result(401, "InvalidToken", "Your session has ended.");
        Map<String, Object> screen = new LinkedHashMap<>();
        screen.put("uri", getBaseUri() + "screens/claims");
        screen.put("title", "Claims");
        screen.put("content", "ClaimsList");
        screen.put("heading", "Your claims");
        synchronized (claims) {
            screen.put("subheading", claims.size() + " claims");
            screen.put("lists", List.of(claimsPage(1)));
        }
        return new Response(200, JSON, json.toJson(screen));
    }

    /** GET /pages/claims?page=n: a page of claims as a ScreenList, with a NextPage item if more follow. */
    private Response claimsPage(HttpExchange exchange) throws IOException {
        if (sessionOf(exchange) == null)
            return result(401, "InvalidToken", "Your session has ended.");
        String page = parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("page", "");
        if (!page.matches("[1-9][0-9]*"))
            return result(400, "InvalidPage", "There is no page " + page + ".");
        synchronized (claims) {
            return new Response(200, JSON, json.toJson(claimsPage(Integer.parseInt(page))));
        }
    }

    private Map<String, Object> claimsPage(int page) {
        List<Object> items = new ArrayList<>();
        int end = Math.min(claims.size(), page * CLAIMS_PAGE_SIZE);
        for (int i = (page - 1) * CLAIMS_PAGE_SIZE; i < end; i++) {
            Map<String, Object> claim = claims.get(i);
            items.add(Map.of("content", "Claim", "lines", List.of(
                    line(claim.get("description").toString(), "$" + claim.get("amount")),
                    line("Date of service", claim.get("dateOfService").toString()),
                    line("Receipts", claim.get("receipts").toString()))));
        }
        if (end < claims.size())
            items.add(Map.of("content", "NextPage", "uri", getBaseUri() + "pages/claims?page=" + (page + 1),
                    "lines", List.of(line("Show more claims", null))));
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("content", "Claims");
        list.put("listItems", items);
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> readClaims() throws IOException {
        return (List<Map<String, Object>>) json.fromJson(readData("claims.json"));
    }

    /** POST /forms/{name}: a screen's form, checked and answered from its values. */
    private Response form(HttpExchange exchange) throws IOException {
        String ticket = sessionOf(exchange);
        if (ticket == null)
            return result(401, "InvalidToken", "Your session has ended.");
        String name = exchange.getRequestURI().getPath().substring("/forms/".length());
        Map<String, String> form = readForm(exchange);
        Map<String, String> reasons = new LinkedHashMap<>();
        switch (name) {
            case "claim":
                return postClaim(form, reasons);
            case "distribution":
                String amount = checkAmount(form, reasons);
                if (!reasons.isEmpty())
                    return validationFailed(reasons);
                pendingDistributions.put(ticket, amount);
                return success(null, Map.of("uri", getBaseUri() + "screens/HsaDistributionDisclaimer", "screenTitle", "Distribution disclaimer"));
            case "distributiondisclaimer":
                String pending = pendingDistributions.remove(ticket);
                if (pending == null)
                    return result(409, "NoPendingDistribution", "There is no distribution to agree to.");
                return success("Your distribution of $" + pending + " is on its way.", null);
            case "elevate":
                if (!PASSWORD.equals(form.get("Password")))
                    return validationFailed(Map.of("Password", "The password is incorrect."));
                String grant = newToken(ticket);
                grants.add(grant);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", "Success");
                answer.put("idpToken", grant);
                return new Response(200, JSON, json.toJson(answer));
            case "transfer":
                return postTransfer(ticket, form, reasons);
            case "fingerprintlogin":
                Map<String, Object> agreed = new LinkedHashMap<>();
                agreed.put("status", "Success");
                agreed.put("message", "Fingerprint sign-in is on.");
                agreed.put("idpFingerprintToken", newToken(ticket));
                return new Response(200, JSON, json.toJson(agreed));
            default:
                if (name.startsWith("claimfinalize/"))
                    return finalizeClaim(name.substring("claimfinalize/".length()));
                return result(404, "NotFound", "There is no form named " + name + ".");
        }
    }

    private Response postClaim(Map<String, String> form, Map<String, String> reasons) throws IOException {
        if (form.getOrDefault("Description", "").isBlank())
            reasons.put("Description", "Enter a description.");
        try {
            if (LocalDate.parse(form.getOrDefault("DateOfService", "")).isAfter(LocalDate.now()))
                reasons.put("DateOfService", "The date of service can't be in the future.");
        } catch (DateTimeParseException e) {
            reasons.put("DateOfService", "Enter the date of service.");
        }
        if (!List.of("Medical", "Dental", "Vision").contains(form.get("Category")))
            reasons.put("Category", "Choose a category.");
        String amount = checkAmount(form, reasons);
        if (!reasons.isEmpty())
            return validationFailed(reasons);
        Map<String, Object> claim = new LinkedHashMap<>();
        claim.put("description", form.get("Description"));
        claim.put("dateOfService", form.get("DateOfService"));
        claim.put("category", form.get("Category"));
        claim.put("amount", amount);
        claim.put("receipts", 0);
        int id;
        synchronized (claims) {
            id = claims.size() + 1;
            claim.put("id", id);
            claims.add(0, claim);
        }
        if (!"true".equals(form.get("HasAttachedReceipt")))
            return success("Claim " + id + " for $" + amount + " was submitted.", null);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "Success");
        answer.put("message", "Claim " + id + " for $" + amount + " was submitted.");
        answer.put("linkedResourceUriAsText", getBaseUri() + "uploads/" + id);
        answer.put("finalizeUri", getBaseUri() + "forms/claimfinalize/" + id);
        return new Response(200, JSON, json.toJson(answer));
    }

    private Response finalizeClaim(String id) throws IOException {
        Map<String, Object> claim = findById(claims, id);
        if (claim == null)
            return result(404, "NotFound", "There is no claim " + id + ".");
        return success(null, null);
    }

    /**
     * A transfer needs the answer to the challenge; the third wrong answer blocks it.
     */
    private Response postTransfer(String ticket, Map<String, String> form, Map<String, String> reasons) {
        String amount = checkAmount(form, reasons);
        if (!reasons.isEmpty())
            return validationFailed(reasons);
        String answer = form.get("ChallengeAnswer");
        if (answer == null) {
            Map<String, Object> challenge = new LinkedHashMap<>();
            challenge.put("status", "TransactionMonitoringChallenge");
            challenge.put("link", Map.of("uri", getBaseUri() + "screens/challenge", "screenTitle", "Verify it's you"));
            return new Response(403, JSON, json.toJson(challenge));
        }
        if (!CHALLENGE_ANSWER.equalsIgnoreCase(answer.trim())) {
            if (challengeFailures.merge(ticket, 1, Integer::sum) >= CHALLENGE_ATTEMPTS)
                return result(403, "TransactionMonitoringBlock", "The transfer is blocked. Please call us.");
            return result(403, "TwoFactorAuthAnswerStatusAnswerIncorrect", "The answer is incorrect.");
        }
        challengeFailures.remove(ticket);
        return success("Your transfer of $" + amount + " was made.", null);
    }

    /** POST /uploads/{claimId}?fileName=...: one receipt file of a claim, as the body. */
    private Response upload(HttpExchange exchange) throws IOException {
        if (sessionOf(exchange) == null)
            return result(401, "InvalidToken", "Your session has ended.");
        Map<String, Object> claim = findById(claims, exchange.getRequestURI().getPath().substring("/uploads/".length()));
        if (claim == null)
            return result(404, "NotFound", "There is no such claim.");
        String fileName = parseForm(exchange.getRequestURI().getRawQuery()).get("fileName");
        if (exchange.getRequestBody().readAllBytes().length == 0)
            return result(400, "FileEmpty", "The file " + fileName + " is empty.");
        synchronized (claims) {
            claim.put("receipts", ((Number) claim.get("receipts")).intValue() + 1);
        }
        return success(null, null);
    }

    /** POST /idp/elevate (Ticket, Resource, Token): an elevated token for a granted one. */
    private Response idpElevate(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String grant = form.get("Token");
        if (!isSessionLive(form.get("Ticket")) || grant == null || !grants.remove(grant) || !isTokenLive(grant))
            return result(401, "InvalidToken", "Sign in again to do this.");
        String token = newToken(form.get("Ticket"));
        elevatedTokens.add(token);
        return new Response(200, JSON, json.toJson(Map.of("idpAccessToken", token)));
    }

    /** GET /idp/resume, with an elevated token: the access token of the elevated session. */
    private Response idpResume(HttpExchange exchange) throws IOException {
        return accessToken(exchange, elevatedTokens::contains);
    }

    /** A new access token for the session, if the request's token is live and passes the test. */
    private Response accessToken(HttpExchange exchange, java.util.function.Predicate<String> tokenTest) {
        String ticket = sessionOf(exchange);
        if (ticket == null || !tokenTest.test(bearerToken(exchange)))
            return result(401, "InvalidToken", "Your session has ended.");
        return new Response(200, JSON, json.toJson(Map.of("idpAccessToken", newToken(ticket))));
    }

    /** The claim or receipt of the list whose id is the given one, or null. */
    private static Map<String, Object> findById(List<Map<String, Object>> entries, String id) {
        synchronized (entries) {
            for (Map<String, Object> entry : entries)
                if (id.equals(String.valueOf(((Number) entry.get("id")).intValue())))
                    return entry;
        }
        return null;
    }

    // ---- receipt organizer ----

    /** The largest receipt, as receiptorganizer.json tells the app. */
    private static final int MAX_RECEIPT_BYTES = 1048576;
    /** The longest label, as home.json's ReceiptOrganizerLabelMaxLength tells the app. */
    private static final int MAX_LABEL_LENGTH = 40;
    private static final DateTimeFormatter RECEIPT_MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);
    /** The demo user's receipts: id, fileName, contentType, date, label, used (attached to a claim). */
    private final List<Map<String, Object>> receipts = new ArrayList<>();
    /** Each receipt's file, by id. */
    private final Map<Integer, byte[]> receiptFiles = new ConcurrentHashMap<>();
    private int lastReceiptId;

    /** An answer whose body is a file. */
    private static class FileResponse extends Response {
        final byte[] bytes;

        FileResponse(String contentType, byte[] bytes) {
            super(200, contentType, "");
            this.bytes = bytes;
        }
    }

    /** The receipts of stubs/data/receipts.json, with their files from stubs/data/receipts. */
    @SuppressWarnings("unchecked")
    private void readReceipts() throws IOException {
        for (Object seed : (List<Object>) json.fromJson(readData("receipts.json"))) {
            Map<String, Object> receipt = new LinkedHashMap<>((Map<String, Object>) seed);
            try (InputStream in = StubServer.class.getResourceAsStream("/stubs/receipts/" + receipt.get("fileName"))) {
                addReceipt(receipt, in.readAllBytes());
            }
        }
    }

    private void addReceipt(Map<String, Object> receipt, byte[] file) {
        synchronized (receipts) {
            receipt.put("id", ++lastReceiptId);
            receipts.add(receipt);
            receiptFiles.put(lastReceiptId, file);
        }
    }

    /**
     * GET /screens/receiptorganizer: receiptorganizer.json with the receipts in its first list,
     * newest first, each under its month.
     */
    @SuppressWarnings("unchecked")
    private Response receiptOrganizerScreen(HttpExchange exchange) throws IOException {
        if (receiptSession(exchange) == null)
            return result(401, "InvalidToken", "Your session has ended.");
        Map<String, Object> screen = (Map<String, Object>) json.fromJson(readData("receiptorganizer.json"));
        List<Object> items = (List<Object>) ((List<Map<String, Object>>) screen.get("lists")).get(0).get("listItems");
        List<Map<String, Object>> newestFirst;
        synchronized (receipts) {
            newestFirst = new ArrayList<>(receipts);
        }
        newestFirst.sort((a, b) -> {
            int byDate = ((String) b.get("date")).compareTo((String) a.get("date"));
            return byDate != 0 ? byDate : (Integer) b.get("id") - (Integer) a.get("id");
        });
        for (Map<String, Object> receipt : newestFirst)
            items.add(receiptItem(receipt));
        return new Response(200, JSON, json.toJson(screen));
    }

    /** A receipt's list item: its file name, date and month first, then its content type, label, used mark and addresses. */
    private Map<String, Object> receiptItem(Map<String, Object> receipt) {
        String uri = getBaseUri() + "receipts/" + receipt.get("id");
        String date = (String) receipt.get("date");
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("name", receipt.get("fileName"));
        first.put("value", date);
        first.put("valueImageTag", LocalDate.parse(date).format(RECEIPT_MONTH));
        List<Object> lines = new ArrayList<>(List.of(first,
                Map.of("name", "ContentType", "value", receipt.get("contentType")),
                Map.of("name", "Label", "value", receipt.get("label"))));
        if (Boolean.TRUE.equals(receipt.get("used")))
            lines.add(Map.of("name", "Used", "value", "true"));
        lines.add(Map.of("name", "RemoveReceiptUri", "value", uri));
        lines.add(Map.of("name", "UpdateLabelUri", "value", uri + "/label"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("content", "Receipt");
        item.put("uri", uri);
        item.put("screenTitle", receipt.get("fileName"));
        item.put("lines", lines);
        return item;
    }

    /**
     * POST /receipts?fileName=...: adds the body as a receipt. /receipts/{id}: GET its file, DELETE
     * it. PUT /receipts/{id}/label ({"label": ...}): sets its label.
     */
    private Response receipts(HttpExchange exchange) throws IOException {
        if (receiptSession(exchange) == null)
            return result(401, "InvalidToken", "Your session has ended.");
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        if (path.length == 2 && "POST".equals(method))
            return uploadReceipt(exchange);
        Map<String, Object> receipt = path.length > 2 ? findById(receipts, path[2]) : null;
        if (receipt == null)
            return result(404, "NotFound", "This receipt is no longer there.");
        if (path.length == 3 && "GET".equals(method))
            return new FileResponse((String) receipt.get("contentType"), receiptFiles.get(receipt.get("id")));
        if (path.length == 3 && "DELETE".equals(method))
            return removeReceipt(receipt);
        if (path.length == 4 && "label".equals(path[3]) && "PUT".equals(method))
            return labelReceipt(exchange, receipt);
        return result(405, "MethodNotAllowed", method + " is not allowed here.");
    }

    private Response uploadReceipt(HttpExchange exchange) throws IOException {
        String fileName = parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("fileName", "");
        byte[] file = exchange.getRequestBody().readAllBytes();
        if (fileName.isBlank())
            return result(400, "MissingFileName", "The receipt has no file name.");
        if (file.length == 0)
            return result(400, "FileEmpty", "The file " + fileName + " is empty.");
        if (file.length > MAX_RECEIPT_BYTES)
            return result(413, "FileTooLarge", "The file " + fileName + " is larger than 1 MB.");
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("fileName", fileName);
        receipt.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
        receipt.put("date", LocalDate.now().toString());
        receipt.put("label", "");
        receipt.put("used", false);
        addReceipt(receipt, file);
        return result(200, "Success", fileName + " was added to your receipts.");
    }

    /** A receipt attached to a claim stays. */
    private Response removeReceipt(Map<String, Object> receipt) {
        if (Boolean.TRUE.equals(receipt.get("used")))
            return result(409, "ReceiptUsed", receipt.get("fileName") + " is attached to a claim and can't be removed.");
        synchronized (receipts) {
            receipts.remove(receipt);
            receiptFiles.remove(receipt.get("id"));
        }
        return result(200, "Success", receipt.get("fileName") + " was removed.");
    }

    private Response labelReceipt(HttpExchange exchange, Map<String, Object> receipt) throws IOException {
        Object body = json.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object label = body instanceof Map ? ((Map<?, ?>) body).get("label") : null;
        if (!(label instanceof String))
            return result(400, "MissingLabel", "The label is missing.");
        String trimmed = ((String) label).trim();
        if (trimmed.length() > MAX_LABEL_LENGTH)
            return result(400, "LabelTooLong", "A label can be at most " + MAX_LABEL_LENGTH + " characters long.");
        synchronized (receipts) {
            receipt.put("label", trimmed);
        }
        return result(200, "Success", trimmed.isEmpty() ? "The label of " + receipt.get("fileName") + " was removed."
                : receipt.get("fileName") + " is now labelled \"" + trimmed + "\".");
    }

    /** The amount as "12.50", or null with a reason when it isn't a positive amount. */
    private static String checkAmount(Map<String, String> form, Map<String, String> reasons) {
        try {
            BigDecimal amount = new BigDecimal(form.getOrDefault("Amount", "").trim());
            if (amount.signum() > 0)
                return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException | ArithmeticException e) {
            // not a number
        }
        reasons.put("Amount", "Enter an amount greater than zero.");
        return null;
    }

    /** The ticket of the request's session (its Ticket and Bearer token), or null. */
    private String sessionOf(HttpExchange exchange) {
        String ticket = exchange.getRequestHeaders().getFirst("Ticket");
        String token = bearerToken(exchange);
        return isTokenLive(token) && tokens.get(token).equals(ticket) ? ticket : null;
    }

    private static String bearerToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private Response success(String message, Map<String, String> link) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "Success");
        answer.put("message", message);
        answer.put("link", link);
        return new Response(200, JSON, json.toJson(answer));
    }

    private Response validationFailed(Map<String, String> reasons) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "FormValidationFailed");
        answer.put("message", "Please correct the form.");
        answer.put("reasons", reasons);
        return new Response(400, JSON, json.toJson(answer));
    }

    private static Map<String, Object> line(String name, String value) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("name", name);
        line.put("value", value);
        return line;
    }

    /** The session of the request's live Bearer token; a Ticket sent with it must be that session's. */
    private String receiptSession(HttpExchange exchange) {
        String token = bearerToken(exchange);
        String ticket = exchange.getRequestHeaders().getFirst("Ticket");
        if (!isTokenLive(token) || (ticket != null && !ticket.equals(tokens.get(token))))
            return null;
        return tokens.get(token);
    }
}
