package keyserver;

import java.util.Map;

/**
 * Stand-in for the key server: one request to /api: its form fields, the account its Token names
 * (null when none), and the server.
 */
public class Call {
    public final KeyServer server;
    public final Map<String, String> params;
    public final String token;
    public final Account account;
    /** scheme://host:port/ as the client addressed the server */
    public final String baseUrl;

    Call(KeyServer server, Map<String, String> params, Account account, String baseUrl) {
        this.server = server;
        this.params = params;
        this.token = params.get("Token");
        this.account = account;
        this.baseUrl = baseUrl;
    }

    /** the field's value, "" when absent */
    public String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }
}
