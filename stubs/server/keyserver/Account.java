package keyserver;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the key server: one account as the key server keeps it in memory (profile,
 * password, PIN hash, the server half of the signing key, certificate, PIN-free period, seal,
 * hand image, queued messages and sign records).
 */
public class Account {
    public String id;
    public String mobile;
    /** the login password as the app sends it */
    public String password;
    /** lower-case hex SHA-1 of the PIN */
    public String pinSha1;
    /** "user" or "mgr" */
    public String identity = "user";

    // profile, named as in struct/User
    public String name;
    public int sex;
    public String cardNum;
    public String userOrg;
    public String unitName;
    public String province;
    public String city;
    public String email;

    // signing key: "SM2" (two-party, server half below) or "RSA" (public key only)
    public String keyAlg;
    public Sm2ServerHalf pendingHalf;
    public Sm2ServerHalf sm2;
    public PublicKey rsaKey;
    public PublicKey pendingRsa;
    /** what setSM2KeyCli stored: "alg:prik:pubk" */
    public String signPrikeyCli;
    public X509Certificate signCert;

    /** end of the PIN-free period, ms since the epoch; 0 when none */
    public long noPinUntil;
    public boolean certDeadSent;
    public boolean nopinDeadSent;

    public String pushToken;
    public String deviceId;

    public String handImage;
    /** SealInfo fields (EStampName, EStampID, ...), null when the user has no seal */
    public Map<String, String> seal;

    /** queued SignInfo messages (msgType, appId, appCode, content, digest) */
    public final List<Map<String, String>> pending = new ArrayList<>();
    /** sign records, oldest first */
    public final List<Map<String, String>> records = new ArrayList<>();

    public PublicKey signPublicKey() {
        if ("SM2".equals(keyAlg) && sm2 != null) {
            return sm2.getPublicKey();
        }
        if ("RSA".equals(keyAlg)) {
            return rsaKey;
        }
        return null;
    }

    /** KeyCert Status: 0 no key, 1 key set, 4 certificate issued */
    public String status() {
        if (signCert != null) {
            return "4";
        }
        return signPublicKey() != null ? "1" : "0";
    }

    /** the User JSON fields (struct/User names); password and PIN stay on the server */
    public Map<String, Object> userJson() {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("Id", id);
        u.put("Name", name);
        u.put("Sex", sex);
        u.put("UserOrg", userOrg);
        u.put("CardNum", cardNum);
        u.put("Province", province);
        u.put("City", city);
        u.put("UnitName", unitName);
        u.put("Email", email);
        u.put("Mobile", mobile);
        u.put("identity", identity);
        u.put("Status", 1);
        return u;
    }
}
