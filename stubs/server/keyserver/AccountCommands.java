package keyserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the key server: account commands (SMS code, register, reset, login, zero-trust
 * login, password checks and changes, logout, session check, cancel, profile, update check).
 * Fields and replies are listed in {@link Commands}.
 */
class AccountCommands {

    static void register(Commands c) {
        c.register("sendSms", false, call -> {
            String mobile = call.get("mobile");
            if (mobile.isEmpty()) {
                return Reply.fail("请输入手机号");
            }
            Account a = call.server.account(mobile);
            if ("register".equals(call.get("type")) && a != null) {
                return Reply.fail("该手机号已注册");
            }
            if ("reset".equals(call.get("type")) && a == null) {
                return Reply.fail("该手机号未注册");
            }
            call.server.sendSms(mobile);
            return Reply.ok("");
        });

        c.register("register", false, call -> {
            String mobile = call.get("mobile");
            if (!call.server.useSms(mobile, call.get("code"))) {
                return Reply.fail("验证码错误");
            }
            if (call.server.addAccount(mobile, call.get("password"), "user") == null) {
                return Reply.fail("该手机号已注册");
            }
            return Reply.ok("");
        });

        c.register("resetPassword", false, call -> {
            Account a = call.server.account(call.get("mobile"));
            if (a == null) {
                return Reply.fail("该手机号未注册");
            }
            if (!call.server.useSms(a.mobile, call.get("code"))) {
                return Reply.fail("验证码错误");
            }
            a.password = call.get("password");
            return Reply.ok("");
        });

        c.register("login", false, call -> {
            Account a = call.server.account(call.get("mobile"));
            if (a == null || !a.password.equals(call.get("password"))) {
                return Reply.fail("用户名或密码错误");
            }
            if ("mgr".equals(call.get("identity")) && !"mgr".equals(a.identity)) {
                return Reply.fail("该账号不是管理员");
            }
            a.pushToken = call.get("pushToken");
            a.deviceId = call.get("deviceId");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("Token", call.server.openSession(a));
            data.put("User", a.userJson());
            return Reply.okJson(data);
        });

        c.register("zeroTrustLogin", false, call -> {
            Account a = call.server.account(call.get("mobile"));
            if (a == null || !a.password.equals(call.get("password"))) {
                return Reply.fail("用户名或密码错误");
            }
            return Reply.ok("");
        });

        c.register("verifyPassword", true, call -> {
            Account a = call.account;
            if (!a.mobile.equals(call.get("mobile")) || !a.password.equals(call.get("password"))
                    || ("mgr".equals(call.get("identity")) && !"mgr".equals(a.identity))) {
                return Reply.fail("密码错误");
            }
            return Reply.ok("");
        });

        c.register("changePassword", true, call -> {
            if (!call.account.password.equals(call.get("oldPassword"))) {
                return Reply.fail("原密码错误");
            }
            call.account.password = call.get("newPassword");
            return Reply.ok("");
        });

        c.register("logout", true, call -> {
            call.server.endSessions(call.account, call.token);
            return Reply.ok("");
        });

        c.register("checkLogin", true, call -> Reply.okJson(call.account.userJson()));

        c.register("cancelAccount", true, call -> {
            call.server.removeAccount(call.account);
            return Reply.ok("");
        });

        c.register("saveProfile", true, call -> {
            Account a = call.account;
            a.name = call.get("Name");
            a.sex = "1".equals(call.get("Sex")) ? 1 : 0;
            a.cardNum = call.get("CardNum");
            return Reply.okJson(a.userJson());
        });

        c.register("addUser", false, call -> {
            String identity = "mgr".equals(call.get("identity")) ? "mgr" : "user";
            Account a = call.server.addAccount(call.get("mobile"), call.get("password"), identity);
            return a == null ? Reply.fail("该手机号已注册") : Reply.ok(a.id);
        });

        c.register("checkUpdate", false, call -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("versionCode", call.server.apkVersionCode());
            data.put("versionName", call.server.apkVersionName());
            data.put("url", call.server.apkBytes() == null ? "" : call.baseUrl + "apk/Selnerix.apk");
            return Reply.okJson(data);
        });
    }
}
