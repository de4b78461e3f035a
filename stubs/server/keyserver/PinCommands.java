package keyserver;

/**
 * Stand-in for the key server: the PIN and the PIN-free period (getNoPin, setNoPin, verifyPin,
 * changePin). Fields and replies are listed in {@link Commands}.
 */
class PinCommands {

    static void register(Commands c) {
        c.register("getNoPin", true, call -> {
            long left = call.account.noPinUntil - System.currentTimeMillis();
            return Reply.ok(String.valueOf(Math.max(0, left / 1000)));
        });

        c.register("setNoPin", true, call -> {
            Account a = call.account;
            if (!a.pinSha1.equalsIgnoreCase(call.get("Pin"))) {
                return Reply.fail("PIN码错误");
            }
            long hours = Long.parseLong(call.get("period"));
            a.noPinUntil = hours <= 0 ? 0 : System.currentTimeMillis() + hours * 3600 * 1000;
            a.nopinDeadSent = false;
            return Reply.ok("");
        });

        c.register("verifyPin", true, call -> {
            if (!call.account.pinSha1.equalsIgnoreCase(call.get("Pin"))) {
                return Reply.fail("PIN码错误");
            }
            return Reply.ok("");
        });

        c.register("changePin", true, call -> {
            if (!call.account.pinSha1.equalsIgnoreCase(call.get("Pin"))) {
                return Reply.fail("原PIN码错误");
            }
            if (call.get("NewPin").isEmpty()) {
                return Reply.fail("新PIN码为空");
            }
            call.account.pinSha1 = call.get("NewPin").toLowerCase();
            return Reply.ok("");
        });
    }
}
