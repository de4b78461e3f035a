package keyserver;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the key server: QR-code logins (authPush), queued sign requests (queueSign,
 * getPushMsg, signResult, getSignResult), expiry notices (checkExpire) and sign records
 * (getRecords). Fields and replies are listed in {@link Commands}.
 */
class SignCommands {
    private static final long DAY = 24L * 3600 * 1000;

    static void register(Commands c) {
        c.register("authPush", true, call -> {
            Account a = call.account;
            boolean good = userKey(a) != null && Ca.verify(userKey(a), call.get("Data").getBytes(StandardCharsets.UTF_8),
                    KeyCommands.base64(call.get("SigValue")), false);
            call.server.record(a, "auth", call.get("AppId"), call.get("AuthCode"), call.get("Data"), good ? "0" : "2");
            return good ? Reply.ok("") : Reply.fail("验签失败");
        });

        c.register("checkExpire", true, call -> {
            Account a = call.account;
            long now = System.currentTimeMillis();
            if (a.signCert != null && !a.certDeadSent && a.signCert.getNotAfter().getTime() - now <= 30 * DAY) {
                a.certDeadSent = true;
                call.server.queue(a.mobile, "certDead", "", "", "0");
            }
            if (a.noPinUntil > now && !a.nopinDeadSent && a.noPinUntil - now <= DAY) {
                a.nopinDeadSent = true;
                call.server.queue(a.mobile, "nopinDead", "", "", "0");
            }
            return Reply.ok("");
        });

        c.register("getPushMsg", true, call -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", 0);
            body.put("msg", "");
            body.put("data", call.server.takePending(call.account));
            return Reply.raw(body);
        });

        c.register("signResult", true, call -> {
            Account a = call.account;
            Map<String, String> request = null;
            for (Map<String, String> info : a.pending) {
                if ("sign".equals(info.get("msgType")) && info.get("appCode").equals(call.get("AppCode"))) {
                    request = info;
                }
            }
            if (request == null) {
                return Reply.fail("签名请求不存在");
            }
            if (call.get("SigValue").isEmpty()) {
                a.pending.remove(request);
                call.server.record(a, "sign", request.get("appId"), request.get("appCode"), request.get("content"), "1");
                return Reply.of("0", "已拒绝", "");
            }
            boolean good = userKey(a) != null && Ca.verify(userKey(a), KeyCommands.base64(request.get("content")),
                    KeyCommands.base64(call.get("SigValue")), "1".equals(request.get("digest")));
            call.server.record(a, "sign", request.get("appId"), request.get("appCode"), request.get("content"), good ? "0" : "2");
            if (!good) {
                return Reply.fail("验签失败");
            }
            a.pending.remove(request);
            return Reply.ok("");
        });

        c.register("getRecords", true, call -> {
            List<Map<String, String>> list = new ArrayList<>(call.account.records);
            Collections.reverse(list);
            return Reply.okJson(list);
        });

        c.register("queueSign", false, call -> {
            String digest = call.get("digest").isEmpty() ? "0" : call.get("digest");
            String msgType = call.get("msgType").isEmpty() ? "sign" : call.get("msgType");
            String appCode = call.server.queue(call.get("mobile"), msgType, call.get("appId"), call.get("content"), digest);
            return appCode == null ? Reply.fail("用户不存在") : Reply.ok(appCode);
        });

        c.register("getSignResult", false, call -> {
            Map<String, String> found = call.server.findRecord(call.get("appCode"));
            return found == null ? Reply.fail("等待用户签名或无此请求") : Reply.okJson(found);
        });
    }

    /** the key the user signs with: the certificate's when issued, else the registered one */
    static PublicKey userKey(Account a) {
        return a.signCert != null ? a.signCert.getPublicKey() : a.signPublicKey();
    }
}
