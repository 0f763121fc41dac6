/*
 * Stand-in for the SDK's server, which can't be had here. It answers the SDK's HTTP requests
 * (codes made per phone and printed, accounts and tokens kept in memory) and speaks the socket
 * protocol of QLSocketService (login checked against the token it gave, a ping every few seconds,
 * device data printed, each line typed on the console sent to the connected client).
 *
 * Run: java stubs/server/sdkserver/SdkServer.java [httpPort] [socketPort]
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SdkServer {
    /**
     * Phone to latest code; each /sms replaces the phone's code and a successful mobile login
     * removes it, so a code works once.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /**
     * Keyed by user name, or by phone for mobile logins and visitor_ names for visitors; each map
     * holds uid, userName, password, auth and, after the first login, token.
     */
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final HttpServer http;
    private final ServerSocket socketServer;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    /**
     * Only the most recently accepted socket; send() and connected() ignore earlier ones, though
     * their reader threads keep recording lines.
     */
    private volatile Socket client;
    /** Every line the socket clients sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Ports 0 take free ones; pingSeconds 0 sends no pings. */
    public SdkServer(int httpPort, int socketPort, int pingSeconds) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        // Every path reaches handle(), which picks the answer by the last path segment.
        http.createContext("/", this::handle);
        http.start();
        socketServer = new ServerSocket(socketPort, 50, loopback);
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
        if (pingSeconds > 0) {
            // The first ping comes after pingSeconds; pings sent while no client is connected are
            // dropped, since send() returns false.
            pinger.scheduleAtFixedRate(() -> send("{\"type\":\"ping\"}"), pingSeconds, pingSeconds, TimeUnit.SECONDS);
        }
    }

    public String apiUrl() {
        // getPort() gives the port actually bound, so this works when 0 was passed.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public String socketAddress() {
        return "127.0.0.1:" + socketServer.getLocalPort();
    }

    public String codeFor(String phone) {
        return codes.get(phone);
    }

    public boolean connected() {
        Socket socket = client;
        return socket != null && !socket.isClosed();
    }

    public void stop() throws IOException {
        pinger.shutdownNow();
        http.stop(0);
        socketServer.close();
        if (client != null) client.close();
    }

    /** Sends one line to the connected client; false when none is connected. */
    public synchronized boolean send(String line) {
        Socket socket = client;
        if (socket == null || socket.isClosed()) return false;
        try {
            OutputStream os = socket.getOutputStream();
            os.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            System.out.println("socket sent: " + line);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        // The body is read as form data; the query string is ignored. Keys are not decoded, pairs
        // without a key before '=' are skipped and a repeated key keeps its last value, e.g.
        // "=x&phone=13800138000" gives {phone=13800138000}.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        // The slash is kept, so "/api/sms" becomes "/sms"; a bare "/" falls to the unknown-request
        // answer.
        String answer = answer(path.substring(path.lastIndexOf('/')), p);
        System.out.println("http " + path + " " + p + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Status is always 200; failures are told only by state "0" in the body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Synchronized so uid numbering in newAccount and code checks stay consistent across
     * concurrent requests.
     */
    private synchronized String answer(String path, Map<String, String> p) {
        String name = p.getOrDefault("user_name", "");
        String password = p.getOrDefault("password", "");
        // Looked up once by user_name for /login and /register; the other cases look up their own
        // account.
        Map<String, String> account = accounts.get(name);
        switch (path) {
            case "/sms":
                String phone = p.getOrDefault("phone", "");
                // Eleven digits, a 1 then 3 to 9, e.g. 13800138000.
                if (!phone.matches("1[3-9]\\d{9}")) return fail("手机号格式错误");
                // Zero-padded to six digits: nextInt 42 gives "000042".
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("code for " + phone + ": " + code);
                return ok("{}");
            case "/mobile_login":
                phone = p.getOrDefault("phone", "");
                // A phone with no pending code gives null, which no code equals, so it fails.
                if (!p.getOrDefault("code", "").equals(codes.get(phone))) return fail("验证码错误");
                codes.remove(phone);
                account = accounts.get(phone);
                // A first mobile login creates an account named by the phone, with whatever
                // password was sent or "" when none.
                return login(account != null ? account : newAccount(phone, password));
            case "/login":
                if (account == null || !account.get("password").equals(password)) return fail("用户名或密码错误");
                return login(account);
            case "/register":
                if (account != null) return fail("用户名已被注册");
                return login(newAccount(name, password));
            case "/visitor":
                // Dashes are dropped and the first eight characters kept: "550e8400-e29b-..."
                // gives "visitor_550e8400"; uuids sharing that prefix share one account.
                name = "visitor_" + p.getOrDefault("uuid", "").replace("-", "").substring(0, 8);
                account = accounts.get(name);
                return login(account != null ? account : newAccount(name, ""));
            case "/real_name":
                account = byUid(p.get("uid"));
                // The token must be the one from this account's latest login; a missing uid
                // matches no account.
                if (account == null || !account.get("token").equals(p.get("token"))) return fail("登录已失效");
                if (p.getOrDefault("real_name", "").isEmpty()) return fail("请输入真实姓名");
                if (!p.getOrDefault("id_number", "").matches("\\d{17}[\\dXx]")) return fail("身份证号格式错误");
                // Shown as auth true on the account's next login answer.
                account.put("auth", "true");
                return ok("{}");
            default:
                return fail("unknown request " + path);
        }
    }

    private Map<String, String> newAccount(String name, String password) {
        Map<String, String> account = new ConcurrentHashMap<>();
        // Accounts are never removed, so uids are unique and sequential: the first is 100000, the
        // second 100001.
        account.put("uid", String.valueOf(100000 + accounts.size()));
        account.put("userName", name);
        account.put("password", password);
        account.put("auth", "false");
        accounts.put(name, account);
        return account;
    }

    /**
     * Linear scan over all accounts; null when none has this uid.
     */
    private Map<String, String> byUid(String uid) {
        for (Map<String, String> account : accounts.values()) {
            if (account.get("uid").equals(uid)) return account;
        }
        return null;
    }

    private String login(Map<String, String> account) {
        // Each login issues a new token, so earlier tokens stop working for /real_name and socket
        // login.
        account.put("token", UUID.randomUUID().toString());
        // Built by concatenation with values unescaped; auth goes unquoted as a JSON boolean, and
        // socket tells the client where to connect.
        return ok("{\"uid\":\"" + account.get("uid") + "\",\"userName\":\"" + account.get("userName") + "\",\"token\":\""
                + account.get("token") + "\",\"auth\":" + account.get("auth") + ",\"socket\":\"" + socketAddress() + "\"}");
    }

    private static String ok(String data) {
        // state is the string "1" for success and "0" for failure.
        return "{\"state\":\"1\",\"msg\":\"成功\",\"data\":" + data + "}";
    }

    private static String fail(String msg) {
        return "{\"state\":\"0\",\"msg\":\"" + msg + "\"}";
    }

    /**
     * Runs until stop() closes the server socket, which makes accept() throw and ends the loop.
     */
    private void accept() {
        while (!socketServer.isClosed()) {
            try {
                Socket socket = socketServer.accept();
                // A new connection replaces the previous client without closing it.
                client = socket;
                System.out.println("socket client connected");
                Thread reader = new Thread(() -> read(socket));
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("socket got: " + line);
                received.add(line);
                // Plain substring match, so a login line must have no space after the colon.
                if (line.contains("\"type\":\"login\"")) {
                    String uid = field(line, "uid");
                    Map<String, String> account = byUid(uid);
                    // field() gives "" for a missing token, which never equals a UUID token, so
                    // such a login gets code 0.
                    boolean ok = account != null && field(line, "token").equals(account.get("token"));
                    send("{\"type\":\"login\",\"code\":" + (ok ? 1 : 0) + "}");
                }
            }
            // Closing on end of stream makes connected() false if this was the current client.
            socket.close();
        } catch (IOException ignored) {
            // the connection is gone
        }
        System.out.println("socket client disconnected");
    }

    /**
     * Reads a quoted string value by text search: for {"uid":"100000"} and name uid it gives
     * 100000; missing keys give "".
     */
    private static String field(String json, String name) {
        String key = "\"" + name + "\":\"";
        int start = json.indexOf(key);
        if (start < 0) return "";
        start += key.length();
        return json.substring(start, json.indexOf('"', start));
    }

    public static void main(String[] args) throws IOException {
        // Defaults are ports 8600 and 8601 with a ping every 5 s.
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8600;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8601;
        SdkServer server = new SdkServer(httpPort, socketPort, 5);
        System.out.println("SDK server stand-in: API " + server.apiUrl() + ", socket " + server.socketAddress());
        System.out.println("Type a line (e.g. {\"type\":\"notice\",\"data\":\"{\\\"title\\\":\\\"公告\\\",\\\"content\\\":\\\"hi\\\"}\"}) to send it to the client.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            // Blank lines are skipped and the rest trimmed before sending.
            if (!line.isBlank() && !server.send(line.trim())) System.out.println("no client connected");
        }
    }
}
