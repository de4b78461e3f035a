package keyserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the key server: the command dispatcher of POST /api. Each request is a
 * form-encoded map with "CMD" and, for the commands marked T, "Token" (an unknown or ended token
 * gives code "1002"). Replies are {"code":"0","msg":"...","data":"..."}: "0" ok, "1002" session
 * expired, "1" any other failure with a readable msg; structured data is JSON text in data.
 * Pin fields are the lower-case hex SHA-1 of the PIN; base64 is the standard alphabet.
 * A new account's PIN is 123456 ({@link KeyServer#INITIAL_PIN}): registration sets no PIN and
 * ChangePin starts from the current one.
 *
 * <pre>
 * CMD            T  fields                                   reply data (code "0")
 * -- accounts (AccountCommands) --
 * sendSms           mobile, type ("register"|"reset"|"")     "" (the code is printed on the server's
 *                                                            console, standing in for the SMS gateway)
 * register          mobile, password, code                   "" (identity "user", PIN 123456)
 * resetPassword     mobile, code, password                   ""
 * login             mobile, password, identity ("user"|"mgr"),
 *                   type, pushToken, deviceId                {"Token":"...","User":{User}} (struct/User
 *                                                            field names; identity "mgr" needs a manager
 *                                                            account)
 * zeroTrustLogin    mobile, password, deviceId               "" (credentials good; the app then logs in)
 * verifyPassword T  mobile, password, identity               ""
 * changePassword T  oldPassword, newPassword                 ""
 * logout         T                                           "" (ends the session, closes its sockets with 1002)
 * checkLogin     T                                           {User} ("1002" when the token is not valid)
 * cancelAccount  T                                           "" (removes the account and its sessions)
 * saveProfile    T  Name, Sex ("0" male, "1" female), CardNum {User}
 * addUser           mobile, password, identity               user id (the server's own: an administrator
 *                                                            adds an account, e.g. a manager)
 * checkUpdate                                                {"versionCode":N,"versionName":"...",
 *                                                            "url":"BASE/apk/Selnerix.apk" or ""}
 * -- keys and certificates (KeyCommands) --
 * getCertInfos   T  AppPkgName, AppSignCertHash              {KeyCert}: AppId, UserId, SignPubkey (base64
 *                                                            X.509), SignPrikeyCli, SignCert (PEM), EncPubkey,
 *                                                            EncPrikey, EncCert (""), KeyAlg, RootCert (PEM),
 *                                                            Status ("0" no key, "1" key set, "4" certificate)
 * genkey         T  alg ("SM2"|"RSA"), bitlen, prik, pubk,
 *                   AppPkgName, AppSignCertHash              SM2: base64 DER Sm2TransKeys, the server half
 *                                                            for prik (the client's TransKeys); RSA: ""
 *                                                            (pubk is the client's RSA public key)
 * setSM2KeyCli   T  SignPrikeyCli ("alg:prik:pubk")          "" (the key from genkey becomes the user's;
 *                                                            an earlier certificate is dropped)
 * requestCert    T  P10 (base64 DER PKCS#10), AppPkgName,
 *                   AppSignCertHash                          {KeyCert} with SignCert: issued when the P10's
 *                                                            signature verifies with the user's key
 * SM2_SIGN_B     T  Alg "SM2", Sig_1 (base64 DER Sm2TransKeys),
 *                   SignType, Pin, AppPkgName, AppSignCertHash base64 DER Sm2TransKeys finishing the
 *                                                            signature (Pin not checked during a PIN-free
 *                                                            period)
 * -- PIN (PinCommands) --
 * getNoPin       T                                           remaining PIN-free seconds ("0" when none)
 * setNoPin       T  period (hours; 0 ends it), Pin           ""
 * verifyPin      T  Pin                                      ""
 * changePin      T  Pin (current), NewPin                    ""
 * -- sign requests and records (SignCommands) --
 * authPush       T  SigValue (base64), AppId, Data, AuthCode ""  (SigValue must verify over Data's UTF-8
 *                                                            bytes with the user's key; recorded)
 * checkExpire    T                                           "" (queues "certDead" when the certificate ends
 *                                                            within 30 days, "nopinDead" when the PIN-free
 *                                                            period ends within a day; once each)
 * getPushMsg     T                                           whole reply {"code":0,"msg":"","data":[SignInfo]}:
 *                                                            pending sign requests and notices (notices once)
 * signResult     T  AppId, AppCode, SigValue (base64; ""
 *                   rejects)                                 "" (SigValue must verify over the request's
 *                                                            content; the outcome is recorded)
 * getRecords     T                                           [record], newest first: time, type ("auth"|
 *                                                            "sign"), appId, appCode, content, result ("0"
 *                                                            signed, "1" rejected, "2" bad signature)
 * queueSign         mobile, appId, content (base64), digest
 *                   ("0"|"1", default "0"), msgType ("sign"|
 *                   "certDead"|"nopinDead", default "sign") appCode (the relying party's own command:
 *                                                            queues a SignInfo and pushes
 *                                                            {"type":"SIGN","data":{SignInfo}} over the
 *                                                            user's open sockets)
 * getSignResult     appCode                                  {record} (the relying party reads the outcome;
 *                                                            "1" while pending)
 * -- seals (SealCommands) --
 * getSealInfo    T                                           {SealInfo} (code "4138" when the user has none)
 * getHandImage   T                                           base64 image ("1" when none)
 * saveHandImage  T  image (base64)                           ""
 * applySeal      T  image (base64), format, notBefore,
 *                   notAfter (yyyy-MM-dd)                    {SealInfo} (needs a certificate; the dates
 *                                                            must lie within its validity, end after start)
 * getCertAndSeal T                                           {CertAndSeal}: certStartTime, certEndTime
 *                                                            (yyyy-MM-dd, "" without a certificate),
 *                                                            sealImage (the seal's, else the hand image, else "")
 * </pre>
 * SignInfo: msgType, appId, appCode, content (base64 of the data to sign), digest ("1" when content
 * is already the SM2 digest e, signed without hashing; "0" otherwise).
 * Other paths: GET /websocket?token=TOKEN (push socket), GET /apk/Selnerix.apk (update APK).
 * A helper adding commands writes a class with a static register(Commands) like the ones below
 * and adds its call to the constructor.
 */
public class Commands {
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Boolean> needsToken = new HashMap<>();

    Commands() {
        AccountCommands.register(this);
        KeyCommands.register(this);
        PinCommands.register(this);
        SignCommands.register(this);
        SealCommands.register(this);
    }

    /** adds a command; with session, calls without a valid Token get code "1002" */
    public void register(String cmd, boolean session, Command command) {
        commands.put(cmd, command);
        needsToken.put(cmd, session);
    }

    Reply run(Call call) {
        String cmd = call.get("CMD");
        Command command = commands.get(cmd);
        if (command == null) {
            return Reply.fail("未知命令: " + cmd);
        }
        if (needsToken.get(cmd) && call.account == null) {
            return Reply.expired();
        }
        try {
            return command.run(call);
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.fail("服务端错误: " + e);
        }
    }
}
