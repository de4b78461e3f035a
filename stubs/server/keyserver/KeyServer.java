package keyserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the key server (the real one can't be had): one port on 127.0.0.1 serves the
 * app's API (POST /api, see {@link Commands} for every command), the push WebSocket
 * (/websocket?token=) and the update APK (GET /apk/NAME), over HTTPS with a self-signed
 * certificate made at start, or plain HTTP. All state is in memory.
 *
 * <pre>java keyserver.KeyServer PORT [http] [apk=FILE] [version=CODE]</pre>
 */
public class KeyServer {
    /** the PIN of every new account (registration sets none; ChangePin starts from it) */
    public static final String INITIAL_PIN = "123456";

    private final boolean https;
    private final ServerSocket serverSocket;
    private final Commands commands;
    final Ca ca;
    private final SecureRandom random = new SecureRandom();

    /** accounts by mobile */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** sessions: token to account */
    private final Map<String, Account> sessions = new HashMap<>();
    /** SMS codes sent, by mobile */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<WebSocket> sockets = new ArrayList<>();
    private int nextId = 10001;
    private int nextCode = 1;

    private int apkVersionCode = 1;
    private String apkVersionName = "1.0";
    private byte[] apk;

    private KeyServer(int port, boolean https) throws Exception {
        this.https = https;
        ca = new Ca();
        commands = new Commands();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (https) {
            serverSocket = Ca.tlsContext().getServerSocketFactory().createServerSocket(port, 50, local);
        } else {
            serverSocket = new ServerSocket(port, 50, local);
        }
        Thread acceptor = new Thread(this::acceptLoop, "keyserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** starts a server on 127.0.0.1:port (0 picks a free port) */
    public static KeyServer start(int port, boolean https) throws Exception {
        return new KeyServer(port, https);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: keyserver.KeyServer PORT [http] [apk=FILE] [version=CODE]");
            return;
        }
        boolean https = true;
        byte[] apk = null;
        int version = 2;
        for (int i = 1; i < args.length; i++) {
            if ("http".equals(args[i])) {
                https = false;
            } else if (args[i].startsWith("apk=")) {
                apk = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[i].substring(4)));
            } else if (args[i].startsWith("version=")) {
                version = Integer.parseInt(args[i].substring(8));
            }
        }
        KeyServer server = start(Integer.parseInt(args[0]), https);
        if (apk != null) {
            server.publishApk(version, String.valueOf(version), apk);
        }
        System.out.println("[keyserver] listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(new HttpConnection(this, socket), "keyserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // closed
            }
        }
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public boolean isHttps() {
        return https;
    }

    /** the address the app's net config takes, ending with "/" */
    public String baseUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + getPort() + "/";
    }

    /** runs one command in-process, as POST /api would: name/value pairs in, the reply's JSON out */
    public String call(String... fieldsAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            params.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return dispatch(params, baseUrl());
    }

    synchronized String dispatch(Map<String, String> params, String baseUrl) {
        String token = params.get("Token");
        Account account = token == null ? null : sessions.get(token);
        Reply reply = commands.run(new Call(this, params, account, baseUrl));
        System.out.println("[keyserver] " + params.get("CMD") + (account != null ? " (" + account.mobile + ")" : "")
                + " -> " + reply.code());
        return reply.toJson();
    }

    // ---- accounts and sessions

    public synchronized Account account(String mobile) {
        return accounts.get(mobile);
    }

    /** a new account with the initial PIN; null when the mobile is taken */
    public synchronized Account addAccount(String mobile, String password, String identity) {
        if (accounts.containsKey(mobile)) {
            return null;
        }
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.mobile = mobile;
        a.password = password;
        a.identity = identity;
        a.name = mobile;
        a.pinSha1 = sha1Hex(INITIAL_PIN);
        accounts.put(mobile, a);
        return a;
    }

    synchronized void removeAccount(Account a) {
        endSessions(a, null);
        accounts.remove(a.mobile);
    }

    /** a new session token for the account */
    public synchronized String openSession(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, a);
        return token;
    }

    /** ends the given session (or all of the account's when token is null) and closes their sockets */
    synchronized void endSessions(Account a, String token) {
        sessions.entrySet().removeIf(e -> e.getValue() == a && (token == null || token.equals(e.getKey())));
        for (WebSocket ws : new ArrayList<>(sockets)) {
            if (ws.account == a && (token == null || token.equals(ws.token))) {
                ws.close(1002, "session ended");
            }
        }
    }

    synchronized boolean addSocket(WebSocket ws) {
        ws.account = ws.token == null ? null : sessions.get(ws.token);
        if (ws.account == null) {
            return false;
        }
        sockets.add(ws);
        return true;
    }

    synchronized void removeSocket(WebSocket ws) {
        sockets.remove(ws);
    }

    // ---- the SMS gateway

    /** makes a six-digit code for the mobile, prints it and keeps it */
    public synchronized String sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        System.out.println("[keyserver] SMS to " + mobile + ": verification code " + code);
        return code;
    }

    /** the last code sent to the mobile, null when none */
    public synchronized String lastSms(String mobile) {
        return smsCodes.get(mobile);
    }

    /** true when code is the one sent to the mobile; a code is good once */
    synchronized boolean useSms(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    // ---- queued messages, pushes and records

    /**
     * Queues a message for the user (msgType "sign", "certDead" or "nopinDead") and pushes it over
     * the user's open sockets; returns its appCode, or null for an unknown mobile.
     */
    public synchronized String queue(String mobile, String msgType, String appId, String content, String digest) {
        Account a = accounts.get(mobile);
        if (a == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("msgType", msgType);
        info.put("appId", appId);
        info.put("appCode", "AC" + System.currentTimeMillis() + "-" + (nextCode++));
        info.put("content", content);
        info.put("digest", digest);
        a.pending.add(info);
        Map<String, Object> socketInfo = new LinkedHashMap<>();
        socketInfo.put("type", "SIGN");
        socketInfo.put("data", info);
        String text = Reply.GSON.toJson(socketInfo);
        for (WebSocket ws : sockets) {
            if (ws.account == a) {
                ws.sendText(text);
            }
        }
        return info.get("appCode");
    }

    /** the queued messages getPushMsg returns; notices (not "sign") go once returned */
    synchronized List<Map<String, String>> takePending(Account a) {
        List<Map<String, String>> list = new ArrayList<>(a.pending);
        for (Iterator<Map<String, String>> it = a.pending.iterator(); it.hasNext(); ) {
            if (!"sign".equals(it.next().get("msgType"))) {
                it.remove();
            }
        }
        return list;
    }

    /** adds a sign record: type "auth" or "sign", result "0" signed, "1" rejected, "2" bad signature */
    synchronized Map<String, String> record(Account a, String type, String appId, String appCode, String content, String result) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        r.put("type", type);
        r.put("appId", appId);
        r.put("appCode", appCode);
        r.put("content", content);
        r.put("result", result);
        a.records.add(r);
        return r;
    }

    /** the latest record of any user with that appCode, null when none */
    synchronized Map<String, String> findRecord(String appCode) {
        Map<String, String> found = null;
        for (Account a : accounts.values()) {
            for (Map<String, String> r : a.records) {
                if (r.get("appCode").equals(appCode)) {
                    found = r;
                }
            }
        }
        return found;
    }

    /** the user's sign records, oldest first (empty for an unknown mobile) */
    public synchronized List<Map<String, String>> records(String mobile) {
        Account a = accounts.get(mobile);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.records);
    }

    // ---- the update APK

    /** publishes an APK: checkUpdate reports versionCode and GET /apk/Selnerix.apk serves the bytes */
    public synchronized void publishApk(int versionCode, String versionName, byte[] bytes) {
        apkVersionCode = versionCode;
        apkVersionName = versionName;
        apk = bytes;
    }

    synchronized int apkVersionCode() {
        return apkVersionCode;
    }

    synchronized String apkVersionName() {
        return apkVersionName;
    }

    synchronized byte[] apkBytes() {
        return apk;
    }

    // ----

    static String sha1Hex(String text) {
        try {
            return hex(java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
