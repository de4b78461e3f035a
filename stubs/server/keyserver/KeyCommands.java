package keyserver;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the key server: the user's signing key and certificate (getCertInfos, genkey,
 * setSM2KeyCli, requestCert) and the server's part of two-party SM2 signing (SM2_SIGN_B).
 * Fields and replies are listed in {@link Commands}.
 */
class KeyCommands {

    static void register(Commands c) {
        c.register("getCertInfos", true, call -> Reply.okJson(keyCert(call, call.account)));

        c.register("genkey", true, call -> {
            Account a = call.account;
            if ("SM2".equals(call.get("alg"))) {
                a.pendingHalf = Sm2ServerHalf.fromClient(base64(call.get("prik")));
                return Reply.ok(Base64.getEncoder().encodeToString(a.pendingHalf.getReply()));
            } else if ("RSA".equals(call.get("alg"))) {
                a.pendingRsa = KeyFactory.getInstance("RSA", Ca.BC)
                        .generatePublic(new X509EncodedKeySpec(base64(call.get("pubk"))));
                return Reply.ok("");
            }
            return Reply.fail("不支持的算法: " + call.get("alg"));
        });

        c.register("setSM2KeyCli", true, call -> {
            Account a = call.account;
            String cli = call.get("SignPrikeyCli");
            String alg = cli.split(":")[0];
            if ("SM2".equals(alg) && a.pendingHalf != null) {
                a.sm2 = a.pendingHalf;
                a.rsaKey = null;
            } else if ("RSA".equals(alg) && a.pendingRsa != null) {
                a.rsaKey = a.pendingRsa;
                a.sm2 = null;
            } else {
                return Reply.fail("请先生成密钥");
            }
            a.pendingHalf = null;
            a.pendingRsa = null;
            a.keyAlg = alg;
            a.signPrikeyCli = cli;
            a.signCert = null;
            return Reply.ok("");
        });

        c.register("requestCert", true, call -> {
            Account a = call.account;
            if (a.signPublicKey() == null) {
                return Reply.fail("请先生成密钥");
            }
            java.security.cert.X509Certificate cert = call.server.ca.issue(base64(call.get("P10")), a.signPublicKey());
            if (cert == null) {
                return Reply.fail("证书请求签名验证失败");
            }
            a.signCert = cert;
            a.certDeadSent = false;
            return Reply.of("0", "证书申请成功", Reply.GSON.toJson(keyCert(call, a)));
        });

        c.register("SM2_SIGN_B", true, call -> {
            Account a = call.account;
            if (a.sm2 == null) {
                return Reply.fail("密钥不存在");
            }
            if (a.noPinUntil <= System.currentTimeMillis() && !a.pinSha1.equalsIgnoreCase(call.get("Pin"))) {
                return Reply.fail("PIN码错误");
            }
            return Reply.ok(Base64.getEncoder().encodeToString(a.sm2.sign(base64(call.get("Sig_1")))));
        });
    }

    static Map<String, String> keyCert(Call call, Account a) throws Exception {
        Map<String, String> k = new LinkedHashMap<>();
        k.put("AppId", call.get("AppPkgName"));
        k.put("UserId", a.id);
        k.put("SignPubkey", a.signPublicKey() == null ? "" : Base64.getEncoder().encodeToString(a.signPublicKey().getEncoded()));
        k.put("SignPrikeyCli", a.signPrikeyCli == null ? "" : a.signPrikeyCli);
        k.put("SignCert", a.signCert == null ? "" : Ca.pem(a.signCert));
        k.put("EncPubkey", "");
        k.put("EncPrikey", "");
        k.put("EncCert", "");
        k.put("KeyAlg", a.keyAlg == null ? "" : a.keyAlg);
        k.put("RootCert", Ca.pem(call.server.ca.caCert));
        k.put("Status", a.status());
        return k;
    }

    static byte[] base64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
