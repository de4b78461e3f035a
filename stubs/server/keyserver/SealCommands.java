package keyserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the key server: the user's seal and hand-signature image (getSealInfo,
 * getHandImage, saveHandImage, applySeal, getCertAndSeal). Fields and replies are listed in
 * {@link Commands}.
 */
class SealCommands {

    static void register(Commands c) {
        c.register("getSealInfo", true, call -> call.account.seal == null
                ? Reply.of("4138", "未申请印章", "")
                : Reply.okJson(call.account.seal));

        c.register("getHandImage", true, call -> call.account.handImage == null
                ? Reply.fail("未上传手写图片")
                : Reply.ok(call.account.handImage));

        c.register("saveHandImage", true, call -> {
            if (KeyCommands.base64(call.get("image")).length == 0) {
                return Reply.fail("图片为空");
            }
            call.account.handImage = call.get("image");
            return Reply.ok("");
        });

        c.register("applySeal", true, call -> {
            Account a = call.account;
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setLenient(false);
            if (KeyCommands.base64(call.get("image")).length == 0) {
                return Reply.fail("图片为空");
            }
            if (a.signCert == null) {
                return Reply.fail("请先申请证书");
            }
            // the seal's validity lies within the certificate's, whole days, and ends after it begins
            String notBefore = day.format(day.parse(call.get("notBefore")));
            String notAfter = day.format(day.parse(call.get("notAfter")));
            if (notBefore.compareTo(day.format(a.signCert.getNotBefore())) < 0
                    || notAfter.compareTo(day.format(a.signCert.getNotAfter())) > 0
                    || notAfter.compareTo(notBefore) <= 0) {
                return Reply.fail("印章有效期须在证书有效期内");
            }
            Map<String, String> seal = new LinkedHashMap<>();
            seal.put("EStampName", a.name);
            seal.put("EStampID", "ES" + a.id + "-" + System.currentTimeMillis());
            seal.put("EStampPicData", call.get("image"));
            seal.put("EStampCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            seal.put("EStampNotBefore", notBefore);
            seal.put("EStampNotAfter", notAfter);
            seal.put("EStampPicType", call.get("format"));
            seal.put("EStampType", "personal");
            seal.put("EStampHolder", a.name);
            a.seal = seal;
            return Reply.okJson(seal);
        });

        c.register("getCertAndSeal", true, call -> {
            Account a = call.account;
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Map<String, String> cs = new LinkedHashMap<>();
            cs.put("certStartTime", a.signCert == null ? "" : day.format(a.signCert.getNotBefore()));
            cs.put("certEndTime", a.signCert == null ? "" : day.format(a.signCert.getNotAfter()));
            cs.put("sealImage", a.seal != null ? a.seal.get("EStampPicData") : a.handImage != null ? a.handImage : "");
            return Reply.okJson(cs);
        });
    }
}
