/*
 * Stand-in for the SDK's backend server (not rebuilt here): a small HTTP server on loopback that
 * answers the paths the SDK's client code posts to (login, token refresh, bound accounts, bind,
 * unbind, new account, invites, crash and purchase logs, sandbox pay and its order report,
 * floating page switch, server-queued events, event tracking, client parameters, login types,
 * SMS and email codes, WINGA account sign-up, login, token login, binding and password reset,
 * download reports, account deletion, real-name verification, pay channels, pay orders, purchase
 * reports, the user centre's short link) and serves the pages and images those answers link to
 * (logos, floating page, agreements, download, short links). Every answer is computed from the
 * request and the state kept in memory (users, their tokens, bound accounts, WINGA passwords,
 * identities and deletion requests, verification codes, orders, purchase reports, queued events,
 * counts of accepted uploads) and the app's settings and products, which the constructor sets.
 * Each request's "osign" is recomputed the way its caller builds it, from the form fields and the
 * app key the server is given; a missing parameter or a wrong sign gets HTTP 200 with
 * {"code":400,...}, which every caller treats as an error.
 * LogTags.BINDING_ACCOUNT is "/v3/binding_account.do".
 */
package com.wa.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SdkServerStub {

    /** The path of LogTags.BINDING_ACCOUNT. */
    public static final String BINDING_ACCOUNT_PATH = "/v3/binding_account.do";

    private static final String GUEST = "GUEST";
    private static final String WINGA = "WINGA";
    /** The app store's channel: its pay component is named by the channel (pay method 1). */
    private static final String STORE_CHANNEL = "GOOGLE";
    private static final String SANDBOX_CHANNEL = "WA_SANDBOX";
    private static final String WEB_PAY_CHANNEL = "WEB_PAY";
    private static final int CODE_OK = 200;
    private static final int CODE_PARAMS = 400;
    /** Bound-account query, unbind and bind wrappers refresh the token on this code. */
    private static final int CODE_TOKEN = 4014;
    /** AccountManagerFragment shows "account bound to other user" for this code. */
    private static final int CODE_BOUND_OTHER = 4018;
    /** The login caller toasts the message of this code (banned account). */
    private static final int CODE_BANNED = 4080;
    /** The login, sign-up, bind and reset screens show "incorrect verification code". */
    private static final int CODE_WRONG_CODE = 4033;
    /** The login screens show "incorrect account or password". */
    private static final int CODE_WRONG_PASSWORD = 4036;
    /** The send-code screens show "invalid mobile". */
    private static final int CODE_INVALID_MOBILE = 4032;
    /** The bind screens show "mobile already exists". */
    private static final int CODE_MOBILE_EXISTS = 4031;
    /** The sign-up, send-code and bind screens show "email already exists". */
    private static final int CODE_EMAIL_EXISTS = 4054;
    /** The user centre is closed. */
    private static final int CODE_USER_CENTER_CLOSED = 4059;
    /** A login of a user whose deletion is pending; AbstractUserManager offers to revoke it. */
    private static final int CODE_PENDING_DELETION = 4084;

    /** 17 digits, the first one not 0, then a digit or X. */
    private static final Pattern ID_PATTERN = Pattern.compile("^[1-9]\\d{16}[0-9Xx]$");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    /** Han characters, optionally in parts joined by a middle dot. */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("^[\\u3400-\\u4dbf\\u4e00-\\u9fa5]+(·[\\u3400-\\u4dbf\\u4e00-\\u9fa5]+)*$");
    /** A mobile number with its dialling code, or without one. */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^\\+?\\d{5,20}$");
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9]+([-_.][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$");

    private static final class User {
        final String userId;
        String token = "";
        boolean tokenExpired;
        boolean banned;
        /** floating_page_switch.do turns the floating page off for this user */
        boolean floatingPageOff;
        /** platform + '\n' + platform user id -> {platform, platform user id}, in bind order */
        final Map<String, String[]> accounts = new LinkedHashMap<>();
        /** the verified identity; null until real-name verification */
        String realName, idCard;
        /** the pending deletion request; null when none */
        LocalDate deleteApplyDate, deleteDate;

        User(String userId) {
            this.userId = userId;
        }
    }

    private static final class Order {
        final String orderId, userId, productId, channel;
        boolean clientDone;
        /** false for an order made by create_order until a purchase report says it was paid */
        boolean paid = true;
        String productName = "", currency = "", gameCurrency = "";
        long amountMicros, gameAmount;
        /** the last purchase report of the order: null for none, else its purchaseResult */
        Boolean reportedResult;

        Order(String orderId, String userId, String productId, String channel) {
            this.orderId = orderId;
            this.userId = userId;
            this.productId = productId;
            this.channel = channel;
        }
    }

    /** A product of the app, with the pay channels channel_list gives it. */
    private static final class Product {
        final String productId, name, currency;
        final long priceMicros, gameCurrencyAmount;

        Product(String productId, String name, long priceMicros, String currency, long gameCurrencyAmount) {
            this.productId = productId;
            this.name = name;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.gameCurrencyAmount = gameCurrencyAmount;
        }
    }

    private static final class RoiEvent {
        final long recordId;
        final String userId, eventName, currencyType;
        final Double price;

        RoiEvent(long recordId, String userId, String eventName, Double price, String currencyType) {
            this.recordId = recordId;
            this.userId = userId;
            this.eventName = eventName;
            this.price = price;
            this.currencyType = currencyType;
        }
    }

    /** One answer: HTTP status, content type and body. */
    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final String appId;
    private final String appKey;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // the app's settings on this server (client_parameter.do), set in the constructor
    private final int enableBindAccount;
    private final int enableUnbindAccount;
    private final int enableChangeAccount;
    private final int enableNewAccount;
    private final int autoGuestLogin;
    private final int loginRna;
    private final String mobileCountry;
    /** the app's floating page switch; at start the system property floatingPageSwitch, else 0 */
    private int floatingPageSwitch;
    private final String floatingPageUrl;
    private final int isTestDevice;
    private final int platformPackageType;
    private final String platformGameId;
    private final String platformClientKey;
    private final int uploadPurchaseLog;
    private final int isOpenEventSend;
    private final int isRechargeCenterPay;
    private final int accountDeleteBufferDays;
    private final String deleteAccountProtocolUrl;
    private final String cpsDownloadUrl;
    private final String privacyAndCookiePolicy;
    private final String privacyAndCookiePolicyTime;
    /** login types in the order login_type.do lists them */
    private final List<String> loginTypes = new ArrayList<>();
    /** logo name (login platform or pay channel) -> its colour */
    private final Map<String, Integer> logoColours = new LinkedHashMap<>();
    private final String gameCurrency;

    // state, guarded by "this"
    private final Map<String, User> users = new HashMap<>();
    /** platform + '\n' + platform user id -> user id */
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Long, RoiEvent> roiEvents = new LinkedHashMap<>();
    private final Map<String, Integer> acceptedCounts = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    /** product id -> product, in the order channel_list.do lists them */
    private final Map<String, Product> products = new LinkedHashMap<>();
    /** "WINGA\n" + mobile or email -> password */
    private final Map<String, String> passwords = new HashMap<>();
    /** mobile or email -> the last verification code sent to it */
    private final Map<String, String> codes = new HashMap<>();
    /** the last code sent to anyone: a verification code, or the new password find_password.do mails */
    private String lastCode;
    /** the tracked events /v3.do accepted, in order */
    private final List<JSONObject> trackedEvents = new ArrayList<>();
    /** the purchase log texts /v1/client_purchase_log.do accepted, in order */
    private final List<String> purchaseLogs = new ArrayList<>();
    /** the exception texts of the crash reports accepted, in order */
    private final List<String> crashReports = new ArrayList<>();
    /** mobile or email -> the last new password find_password.do sent to it */
    private final Map<String, String> resetPasswords = new HashMap<>();
    /** short link code -> {userId, serverId, gameUserId} */
    private final Map<String, String[]> shortLinks = new HashMap<>();
    /** invite code (create_invite's "platform") -> the inviting user id */
    private final Map<String, String> invites = new HashMap<>();
    /** user ids given an install reward for an invite */
    private final List<String> invitees = new ArrayList<>();
    private boolean userCenterOpen = true;
    private long nextUserId = 100001;
    private long nextOrderId = 500000001L;
    private long nextRecordId = 1;

    private SdkServerStub(String appId, String appKey, int port) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SdkServerStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);

        String base = getBaseUrl();
        enableBindAccount = 1;
        enableUnbindAccount = 1;
        enableChangeAccount = 1;
        enableNewAccount = 1;
        autoGuestLogin = 1;
        loginRna = 0;
        mobileCountry = "CN,US";
        floatingPageSwitch = Integer.getInteger("floatingPageSwitch", 0);
        floatingPageUrl = base + "/floating/index.html";
        isTestDevice = 0;
        platformPackageType = 0;
        platformGameId = appId;
        platformClientKey = md5(appKey + "floating");
        uploadPurchaseLog = 1;
        isOpenEventSend = 1;
        isRechargeCenterPay = 0;
        accountDeleteBufferDays = 15;
        deleteAccountProtocolUrl = base + "/agreement/delete.html";
        cpsDownloadUrl = base + "/download/app.apk";
        privacyAndCookiePolicy = base + "/agreement/privacy.html";
        // 2024-01-01 00:00:00 UTC, the policy's version
        privacyAndCookiePolicyTime = "1704067200000";

        loginTypes.add(WINGA);
        loginTypes.add(GUEST);
        loginTypes.add("FACEBOOK");
        loginTypes.add("GOOGLE");
        logoColours.put(WINGA, 0xF39800);
        logoColours.put(GUEST, 0x9E9E9E);
        logoColours.put("FACEBOOK", 0x1877F2);
        logoColours.put("GOOGLE", 0xDB4437);
        logoColours.put(SANDBOX_CHANNEL, 0x43A047);
        logoColours.put(WEB_PAY_CHANNEL, 0x7E57C2);

        // the game's SKUs are "sdr_" + itemId + "_" + price
        gameCurrency = "DIAMOND";
        addProduct("sdr_6_0.99", "60 Diamonds", 990000L, "USD", 60);
        addProduct("sdr_30_4.99", "300 Diamonds", 4990000L, "USD", 300);
        addProduct("sdr_68_9.99", "680 Diamonds", 9990000L, "USD", 680);
        addProduct("sdr_128_19.99", "1280 Diamonds", 19990000L, "USD", 1280);
    }

    /** Starts the server on 127.0.0.1 at an ephemeral port. */
    public static SdkServerStub start(String appId, String appKey) {
        return start(appId, appKey, 0);
    }

    /** Starts the server on 127.0.0.1 at the given port (0: ephemeral). */
    public static SdkServerStub start(String appId, String appKey, int port) {
        try {
            SdkServerStub stub = new SdkServerStub(appId, appKey, port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Can't start the SDK server stub: " + e, e);
        }
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Later logins of this user are refused with code 4080. */
    public synchronized void banUser(String userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + userId);
        }
        user.banned = true;
    }

    /**
     * The user has passed real-name verification with this identity, as real_name_auth.do records
     * it; later logins answer userRealNameStatus 1.
     */
    public synchronized void verifyIdentity(String userId, String realName, String idCard) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + userId);
        }
        user.realName = realName;
        user.idCard = idCard.toUpperCase();
    }

    /**
     * The user's current token fails every check with 4014 until /v4/refresh_token.do replaces it,
     * which lets a test drive the clients' refresh-and-retry paths.
     */
    public synchronized void expireToken(String userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + userId);
        }
        user.tokenExpired = true;
    }

    /**
     * Queues an event for /v1/event/send/wait_send_event.do to hand to the user's client.
     *
     * @param price        null for none
     * @param currencyType null or empty for none
     * @return the event's record id
     */
    public synchronized long queueRoiEvent(String userId, String eventName, Double price, String currencyType) {
        long id = nextRecordId++;
        roiEvents.put(id, new RoiEvent(id, userId, eventName, price, currencyType));
        return id;
    }

    /**
     * The last verification code sent to the mobile number or email (by SMS or mail), which is
     * what the user would type; null when none is waiting. A code is used up when it is accepted.
     */
    public synchronized String lastCode(String target) {
        return codes.get(target);
    }

    /**
     * The last code sent to anyone, by SMS or mail (a verification code, or the new password that
     * /v1/find_password.do mails); null when none was sent.
     */
    public synchronized String lastCode() {
        return lastCode;
    }

    /**
     * The new password /v1/find_password.do last sent to the email (or mobile number) of a WINGA
     * account, which is what the user would read; null when none was sent.
     */
    public synchronized String lastResetPassword(String target) {
        return resetPasswords.get(target);
    }

    /**
     * Opens or closes the user centre: client_parameter.do gives userCenterStatusV2 1 or 0 and
     * /v1/pay/short_url.do answers 4059 while it is closed. Open at start.
     */
    public synchronized void setUserCenterOpen(boolean open) {
        userCenterOpen = open;
    }

    /**
     * Adds (or replaces) a product of the app; channel_list.do gives it the store channel, the
     * sandbox channel and the web pay channel.
     *
     * @param priceMicros the price in millionths of the currency unit
     */
    public synchronized void addProduct(String productId, String name, long priceMicros, String currency,
                                        long gameCurrencyAmount) {
        products.put(productId, new Product(productId, name, priceMicros, currency, gameCurrencyAmount));
    }

    /**
     * Creates a WINGA account (a mobile number with its dialling code, or an email) with a
     * password, as a sign-up does, for a new user.
     *
     * @return the new user's id
     */
    public synchronized String addWingaAccount(String account, String password) {
        if (owner(WINGA, account) != null) {
            throw new IllegalArgumentException("Account exists: " + account);
        }
        User user = newUser();
        addAccount(user, WINGA, account);
        passwords.put(accountKey(WINGA, account), password);
        return user.userId;
    }

    /**
     * The app's floating page switch that client_parameter.do gives: 1 or 2 on, 0 off.
     */
    public synchronized void setFloatingPageSwitch(int value) {
        floatingPageSwitch = value;
    }

    /** Whether floating_page_switch.do turns the floating page on for the user (on at first). */
    public synchronized void setFloatingPageOn(String userId, boolean on) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + userId);
        }
        user.floatingPageOff = !on;
    }

    /** How many requests to the path were answered, accepted or not. */
    public synchronized int getRequestCount(String path) {
        Integer count = requestCounts.get(path);
        return count == null ? 0 : count;
    }

    /** Binds a platform account to the user, as a bind on another device does. */
    public synchronized void bindAccount(String userId, String platform, String puid) {
        addAccount(users.get(userId), platform, puid);
    }

    /** How many requests to the path were accepted (answered with success). */
    public synchronized int getAcceptedCount(String path) {
        Integer count = acceptedCounts.get(path);
        return count == null ? 0 : count;
    }

    /** The exception texts of the crash reports that /v1/crash_report.do accepted, in order. */
    public synchronized List<String> getCrashReports() {
        return new ArrayList<>(crashReports);
    }

    /** The tracked events that /v3.do accepted, in order, each as it was sent. */
    public synchronized List<JSONObject> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** The purchase log texts that /v1/client_purchase_log.do accepted, in order. */
    public synchronized List<String> getPurchaseLogs() {
        return new ArrayList<>(purchaseLogs);
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.toLowerCase().contains("gzip") && body.length > 0) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String bodyText = new String(body, StandardCharsets.UTF_8);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            Map<String, String> rawParams = new HashMap<>();
            parseForm(rawQuery, params, rawParams);
            String trimmed = bodyText.trim();
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                parseForm(bodyText, params, rawParams);
            }
            synchronized (this) {
                answer = route(path, params, rawParams, trimmed);
            }
        } catch (Exception e) {
            answer = jsonAnswer(500, error(500, "Server error: " + e));
        }
        byte[] out = answer.body;
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        exchange.close();
    }

    private Answer route(String path, Map<String, String> p, Map<String, String> raw, String body) {
        if (path.startsWith("/logo/")) {
            return logo(path.substring("/logo/".length()));
        }
        if (path.startsWith("/s/")) {
            return shortLinkPage(path.substring("/s/".length()));
        }
        JSONObject result;
        switch (path) {
            case "/v23/init.do": result = login(p); break;
            case "/v4/refresh_token.do": result = refreshToken(p); break;
            case "/v2/user_list.do": result = userList(p); break;
            case "/v4/bind_list.do": result = bindList(p); break;
            case BINDING_ACCOUNT_PATH: result = bindAccount(p); break;
            case "/v3/disbind.do": result = unbindAccount(p); break;
            case "/v2/new_account.do": result = newAccount(p); break;
            case "/v2/invite_reward.do": result = inviteReward(p); break;
            case "/v2/invite_install.do": result = inviteInstall(p); break;
            case "/v2/create_invite.do": result = createInvite(p); break;
            case "/v1/crash_report.do": result = crashReport(p); break;
            case "/v1/client_purchase_log.do": result = purchaseLog(p); break;
            case "/v2/pay/order_list.do": result = orderList(p); break;
            case "/v2/pay/clt_status_done.do": result = orderDone(p); break;
            case "/v9/pay/do_pay.do": return sandboxPay(p, raw);
            case "/v1/floating_page_switch.do": result = floatingSwitch(p); break;
            case "/v1/event/send/wait_send_event.do": result = waitSendEvent(p); break;
            case "/v1/event/send/send_event_callback.do": result = sendEventCallback(p); break;
            case "/v3.do": result = trackEvents(p, body); break;
            case "/v1/client_parameter.do": result = clientParameter(p); break;
            case "/v1/login_type.do": result = loginType(p); break;
            case "/v1/send_sms_code.do": result = sendSmsCode(p); break;
            case "/v1/account_login.do": result = accountLogin(p); break;
            case "/v1/reset_password.do": result = resetPassword(p); break;
            case "/v1/apply_delete_account.do": result = applyDeleteAccount(p); break;
            case "/v1/check_identity.do": result = checkIdentity(p); break;
            case "/v1/cancel_delete_account.do": result = cancelDeleteAccount(p); break;
            case "/v1/real_name_auth.do": result = realNameAuth(p); break;
            case "/v1/pay/channel_list.do": result = channelList(p); break;
            case "/v1/pay/create_order.do": result = createOrder(p); break;
            case "/v1/pay/report_purchase.do": result = reportPurchase(p); break;
            case "/v1/pay/short_url.do": result = shortUrl(p); break;
            case "/v1/send_email_code.do": result = sendEmailCode(p); break;
            case "/v1/email_signup.do": result = emailSignup(p); break;
            case "/v1/find_password.do": result = findPassword(p); break;
            case "/v1/bind_mobile.do": result = bindWinga(p, false); break;
            case "/v1/bind_email.do": result = bindWinga(p, true); break;
            case "/v1/token_login.do": result = tokenLogin(p); break;
            case "/v1/report_download.do": result = reportDownload(p); break;
            case "/floating/index.html": return floatingPage(p);
            case "/agreement/delete.html":
                return htmlPage("Account deletion agreement", "<p>Your account in app " + escape(appId)
                        + " and its data are deleted " + accountDeleteBufferDays + " days after you apply."
                        + " Logging in before that day lets you cancel the deletion.</p>");
            case "/agreement/privacy.html":
                return htmlPage("Privacy and cookie policy", "<p>Version " + escape(privacyAndCookiePolicyTime)
                        + ". We keep your account, device and purchase data to run the game.</p>");
            case "/download/app.apk": return download();
            default:
                return jsonAnswer(404, error(404, "No such path: " + path));
        }
        requestCounts.merge(path, 1, Integer::sum);
        if (result.optInt("code") == CODE_OK) {
            Integer count = acceptedCounts.get(path);
            acceptedCounts.put(path, count == null ? 1 : count + 1);
        }
        return jsonAnswer(200, result);
    }

    private static Answer jsonAnswer(int status, JSONObject json) {
        // crash report and purchase log read "message", the others "msg"
        if (!json.has("message")) {
            put(json, "message", json.optString("msg"));
        }
        return new Answer(status, "application/json; charset=UTF-8", json.toString());
    }

    private static void parseForm(String text, Map<String, String> decoded, Map<String, String> raw) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            raw.put(key, value);
            decoded.put(key, decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject error(int code, String msg) {
        return put(put(new JSONObject(), "code", code), "msg", msg);
    }

    private static JSONObject ok(String msg) {
        return error(CODE_OK, msg);
    }

    private static String v(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    /**
     * @return an error when a named parameter is missing or empty, or appId is not this app's
     */
    private JSONObject require(Map<String, String> p, String... names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (v(p, name).isEmpty()) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            return error(CODE_PARAMS, "Parameters error: missing " + String.join(", ", missing));
        }
        if (p.containsKey("appId") && !appId.equals(p.get("appId"))) {
            return error(CODE_PARAMS, "Parameters error: unknown appId " + p.get("appId"));
        }
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request's osign against the MD5 of the parts joined with no separator. */
    private static boolean signOk(Map<String, String> p, String... parts) {
        return md5(String.join("", parts)).equalsIgnoreCase(v(p, "osign"));
    }

    private static JSONObject signError() {
        return error(CODE_PARAMS, "Parameters error: sign check failed");
    }

    private static String accountKey(String platform, String puid) {
        return platform + "\n" + puid;
    }

    private User owner(String platform, String puid) {
        String userId = owners.get(accountKey(platform, puid));
        return userId == null ? null : users.get(userId);
    }

    private User newUser() {
        User user = new User(String.valueOf(nextUserId++));
        users.put(user.userId, user);
        return user;
    }

    private void addAccount(User user, String platform, String puid) {
        String key = accountKey(platform, puid);
        user.accounts.put(key, new String[]{platform, puid});
        owners.put(key, user.userId);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** @return an error unless the token is the user's current, unexpired token */
    private JSONObject checkToken(User user, String token) {
        if (user == null || user.token.isEmpty() || !user.token.equals(token) || user.tokenExpired) {
            return error(CODE_TOKEN, "Token check failed");
        }
        return null;
    }

    private static boolean isEmail(String account) {
        return account.indexOf('@') >= 0;
    }

    private static boolean hasWingaMobile(User user) {
        for (String[] account : user.accounts.values()) {
            if (WINGA.equals(account[0]) && !isEmail(account[1])) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonGuestAccount(User user) {
        for (String[] account : user.accounts.values()) {
            if (!GUEST.equals(account[0])) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ users and accounts

    /**
     * Login (AbstractUserManager.LoginTask). The account is found or created by (platform,
     * puserId); a guest without puserId is known by its clientId. Without a puserId, the saved
     * userId and ghwToken log that user in again.
     */
    private JSONObject login(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "bindType", "platform", "osign");
        if (e != null) {
            return e;
        }
        String userFlag = v(p, "userFlag");
        String userId = v(p, "userId");
        String ghwToken = v(p, "ghwToken");
        StringBuilder sign = new StringBuilder(appId).append(appKey).append(v(p, "bindType"))
                .append(v(p, "sdkVer")).append(v(p, "sdkType")).append(v(p, "clientId"))
                .append(v(p, "runPlatform")).append(v(p, "gamePlatform")).append(v(p, "platform"))
                .append(v(p, "requestFrom")).append(v(p, "accessToken"));
        if (!userFlag.isEmpty()) {
            sign.append(userFlag);
        } else if (!userId.isEmpty() && !ghwToken.isEmpty()) {
            sign.append(ghwToken).append(userId);
        }
        sign.append(v(p, "cpsChannel"));
        if (!signOk(p, sign.toString())) {
            return signError();
        }
        String platform = v(p, "platform");
        String puid = v(p, "puserId");
        if (GUEST.equals(platform) && puid.isEmpty()) {
            puid = v(p, "clientId");
        }
        User user;
        boolean created = false;
        if (!puid.isEmpty()) {
            user = owner(platform, puid);
            if (user == null) {
                user = newUser();
                addAccount(user, platform, puid);
                created = true;
            }
        } else if (!userId.isEmpty() && !ghwToken.isEmpty()) {
            user = users.get(userId);
            JSONObject tokenError = checkToken(user, ghwToken);
            if (tokenError != null) {
                return tokenError;
            }
            puid = user.userId;
            for (String[] account : user.accounts.values()) {
                if (account[0].equals(platform)) {
                    puid = account[1];
                    break;
                }
            }
        } else {
            return error(CODE_PARAMS, "Parameters error: missing puserId");
        }
        if (user.banned) {
            return error(CODE_BANNED, "This account has been banned");
        }
        if (user.deleteDate != null) {
            return pendingDeletion(user);
        }
        return loginAnswer(user, platform, puid, created);
    }

    /**
     * The user's token (kept while it is valid, else a new one) and the login answer: userId, token, puserId, platform,
     * isFirstLogin, isBindMobile (a WINGA mobile is bound), isBindAccount (a non-guest account is
     * bound), userRealNameStatus and, once verified, age.
     */
    private JSONObject loginAnswer(User user, String platform, String puid, boolean created) {
        if (user.token.isEmpty() || user.tokenExpired) {
            user.token = newToken();
            user.tokenExpired = false;
        }
        JSONObject r = ok("Login success");
        put(r, "userId", user.userId);
        put(r, "token", user.token);
        put(r, "puserId", puid);
        put(r, "platform", platform);
        put(r, "isFirstLogin", created ? 1 : 0);
        put(r, "isBindMobile", hasWingaMobile(user) ? 1 : 0);
        put(r, "isBindAccount", hasNonGuestAccount(user) ? 1 : 0);
        put(r, "userRealNameStatus", user.idCard != null ? 1 : 0);
        if (user.idCard != null) {
            put(r, "age", age(user.idCard));
        }
        return r;
    }

    /** The answer to a login of a user whose deletion is pending: 4084 with its date. */
    private static JSONObject pendingDeletion(User user) {
        JSONObject r = error(CODE_PENDING_DELETION, "The account will be deleted on " + user.deleteDate);
        put(r, "apply_delete_status", 1);
        put(r, "delete_date", user.deleteDate.toString());
        put(r, "userId", user.userId);
        return r;
    }

    /** AbstractUserManager.RefreshTokenTask: the current token (even expired) for a new one. */
    private JSONObject refreshToken(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "ghwToken", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, v(p, "os"), v(p, "sdkType"), v(p, "runPlatform"), v(p, "gamePlatform"), appId, appKey,
                v(p, "sdkVer"), v(p, "clientId"), v(p, "ghwToken"), v(p, "userId"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        if (user == null || user.token.isEmpty() || !user.token.equals(v(p, "ghwToken"))) {
            return error(CODE_TOKEN, "Token check failed");
        }
        if (user.banned) {
            return error(CODE_BANNED, "This account has been banned");
        }
        user.token = newToken();
        user.tokenExpired = false;
        JSONObject r = ok("Refresh token success");
        put(r, "userId", user.userId);
        put(r, "ghwToken", user.token);
        return r;
    }

    /** AccountManager.fetchUserIdsFromServer: user ids of the given platform user ids. */
    private JSONObject userList(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "platform", "puserIds", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "clientId"), v(p, "sdkVer"), v(p, "platform"),
                v(p, "puserIds"))) {
            return signError();
        }
        JSONArray data = new JSONArray();
        for (String puid : v(p, "puserIds").split(",")) {
            User user = puid.isEmpty() ? null : owner(v(p, "platform"), puid);
            if (user != null) {
                JSONObject item = new JSONObject();
                put(item, "puserId", puid);
                put(item, "userId", user.userId);
                data.put(item);
            }
        }
        return put(ok("Get data success"), "data", data);
    }

    /** AccountManager.QueryBoundAccountsTask */
    private JSONObject bindList(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "ghwToken", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "ghwToken"), v(p, "clientId"), v(p, "sdkVer"), v(p, "userId"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "ghwToken"));
        if (tokenError != null) {
            return tokenError;
        }
        JSONArray data = new JSONArray();
        for (String[] account : user.accounts.values()) {
            JSONObject item = new JSONObject();
            put(item, "platform", account[0]);
            put(item, "puserId", account[1]);
            boolean winga = WINGA.equals(account[0]);
            put(item, "mobile", winga && !isEmail(account[1]) ? account[1] : "");
            put(item, "email", winga && isEmail(account[1]) ? account[1] : "");
            data.put(item);
        }
        return put(ok("Get data success"), "data", data);
    }

    /**
     * AccountManager.BindAccountTask: binds (platform, puserId) to userId. The account bound
     * before (prePlatform, preUserId) must be the user's own, or preUserId the user id itself.
     */
    private JSONObject bindAccount(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "ots", "userId", "platform", "puserId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "accessToken"), v(p, "clientId"), v(p, "extInfo"), v(p, "ots"),
                v(p, "platform"), v(p, "prePlatform"), v(p, "preUserId"), v(p, "sdkVer"), v(p, "userId"),
                v(p, "extra"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        if (user == null) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        String preUserId = v(p, "preUserId");
        if (!preUserId.isEmpty() && !preUserId.equals(user.userId) && owner(v(p, "prePlatform"), preUserId) != user) {
            return error(CODE_PARAMS, "The previous account is not the user's");
        }
        String platform = v(p, "platform");
        String puid = v(p, "puserId");
        User current = owner(platform, puid);
        if (current != null && current != user) {
            return error(CODE_BOUND_OTHER, "The account has been bound to another user");
        }
        if (current == null) {
            addAccount(user, platform, puid);
        }
        JSONObject r = ok("Binding account success");
        put(r, "userId", user.userId);
        put(r, "platform", platform);
        put(r, "puserId", puid);
        return r;
    }

    /** AccountManager.UnbindAccountTask; the user's last account can't be unbound. */
    private JSONObject unbindAccount(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "ghwToken", "platform", "pUserId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "clientId"), v(p, "ghwToken"), v(p, "platform"), v(p, "pUserId"),
                v(p, "sdkVer"), v(p, "userId"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "ghwToken"));
        if (tokenError != null) {
            return tokenError;
        }
        String key = accountKey(v(p, "platform"), v(p, "pUserId"));
        if (!user.accounts.containsKey(key)) {
            return error(CODE_PARAMS, "The account is not bound to the user");
        }
        if (user.accounts.size() <= 1) {
            return error(CODE_PARAMS, "Account not allow to unbind");
        }
        user.accounts.remove(key);
        owners.remove(key);
        return ok("Unbind account success");
    }

    /**
     * AccountManager.CreateAccountTask: a fresh user, known as a GUEST account whose platform user
     * id is its user id. A userId and ghwToken sent along must be valid.
     */
    private JSONObject newAccount(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "osign");
        if (e != null) {
            return e;
        }
        String userId = v(p, "userId");
        String ghwToken = v(p, "ghwToken");
        boolean loggedIn = !userId.isEmpty() && !ghwToken.isEmpty();
        if (!signOk(p, appId, appKey, v(p, "sdkVer"), v(p, "clientId"), loggedIn ? ghwToken + userId : "")) {
            return signError();
        }
        if (loggedIn) {
            JSONObject tokenError = checkToken(users.get(userId), ghwToken);
            if (tokenError != null) {
                return tokenError;
            }
        }
        User user = newUser();
        addAccount(user, GUEST, user.userId);
        user.token = newToken();
        JSONObject r = ok("Create account success");
        put(r, "userId", user.userId);
        put(r, "token", user.token);
        return r;
    }

    // ------------------------------------------------------------------ invites

    /** InviteRewardManager.InviteEventRewardTask */
    private JSONObject inviteReward(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "inviteeUserId", "inviteeServerId",
                "inviteeGameUserId", "platform", "eventName", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "sdkVer"), v(p, "clientId"), v(p, "inviteeUserId"),
                v(p, "inviteeServerId"), v(p, "inviteeGameUserId"), v(p, "eventName"), v(p, "platform"))) {
            return signError();
        }
        if (!users.containsKey(v(p, "inviteeUserId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "inviteeUserId"));
        }
        if (!invitees.contains(v(p, "inviteeUserId"))) {
            return error(CODE_PARAMS, "Not an invited user: " + v(p, "inviteeUserId"));
        }
        return ok("Invite event reward success");
    }

    /** InviteRewardManager.InviteInstallTask */
    private JSONObject inviteInstall(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "inviteeUserId", "inviteeServerId",
                "inviteeGameUserId", "platform", "inviteIds", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "sdkVer"), v(p, "clientId"), v(p, "inviteeUserId"),
                v(p, "inviteeServerId"), v(p, "inviteeGameUserId"), v(p, "accessToken"), v(p, "inviteIds"),
                v(p, "platform"))) {
            return signError();
        }
        if (!users.containsKey(v(p, "inviteeUserId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "inviteeUserId"));
        }
        if (!invites.containsKey(v(p, "platform"))) {
            return error(CODE_PARAMS, "No such invite code: " + v(p, "platform"));
        }
        invitees.add(v(p, "inviteeUserId"));
        return ok("Invite install reward success");
    }

    /** InviteRewardManager.CreateInviteTask */
    private JSONObject createInvite(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "serverId", "gameUserId",
                "requestId", "inviteeIds", "platform", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "sdkVer"), v(p, "clientId"), v(p, "userId"), v(p, "serverId"),
                v(p, "gameUserId"), v(p, "requestId"), v(p, "inviteeIds"), v(p, "platform"))) {
            return signError();
        }
        if (!users.containsKey(v(p, "userId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        invites.put(v(p, "platform"), v(p, "userId"));
        return ok("Create invite success");
    }

    // ------------------------------------------------------------------ logs

    /** CrashHandler.reportCrash; its caller reads "code" and "message". */
    private JSONObject crashReport(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "crashTimestamp", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, v(p, "sdkId"), v(p, "sdkVer"), v(p, "patchId"), v(p, "patchVer"), v(p, "os"),
                v(p, "osVersion"), v(p, "mobileModel"), v(p, "packageId"), v(p, "packageVerName"),
                v(p, "packageVerCode"), v(p, "clientId"), appId, appKey, v(p, "userId"), v(p, "crashTimestamp"))) {
            return signError();
        }
        crashReports.add(v(p, "exceptionInfo"));
        return ok("Crash report accepted");
    }

    /** PurchaseLogger.reportLog; its caller reads "code" and "message". */
    private JSONObject purchaseLog(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "timestamp", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, v(p, "sdkVer"), v(p, "os"), v(p, "clientId"), appId, appKey, v(p, "userId"),
                v(p, "timestamp"), v(p, "logInfo"))) {
            return signError();
        }
        purchaseLogs.add(v(p, "logInfo"));
        return ok("Purchase log accepted");
    }

    // ------------------------------------------------------------------ pay

    /**
     * SandboxPayment: parameters in the query string, answer a page the client searches for
     * "continue_to_game" (success) or "payment_failed". A success makes an order of the user.
     */
    private Answer sandboxPay(Map<String, String> p, Map<String, String> raw) {
        String failure = null;
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "channel", "productId", "userId", "osign");
        if (e != null) {
            failure = e.optString("msg");
        } else if (!sandboxSignOk(p) && !sandboxSignOk(rawWithCollectionInfo(p, raw))) {
            failure = "Sign check failed";
        } else {
            User user = users.get(v(p, "userId"));
            if (user == null) {
                failure = "No such user: " + v(p, "userId");
            } else if (user.banned) {
                failure = "This account has been banned";
            }
        }
        if (failure != null) {
            return new Answer(200, "text/html; charset=UTF-8", "<html><body><p id=\"payment_failed\">Payment failed: "
                    + escape(failure) + "</p><a href=\"failure.do\">Back</a></body></html>");
        }
        Order order = new Order(String.valueOf(nextOrderId++), v(p, "userId"), v(p, "productId"), v(p, "channel"));
        Product product = products.get(order.productId);
        if (product != null) {
            order.productName = product.name;
            order.amountMicros = product.priceMicros;
            order.currency = product.currency;
            order.gameAmount = product.gameCurrencyAmount;
            order.gameCurrency = gameCurrency;
        }
        orders.put(order.orderId, order);
        Integer count = acceptedCounts.get("/v9/pay/do_pay.do");
        acceptedCounts.put("/v9/pay/do_pay.do", count == null ? 1 : count + 1);
        return new Answer(200, "text/html; charset=UTF-8", "<html><body><p>Payment successful. Order "
                + escape(order.orderId) + ", product " + escape(order.productId)
                + ".</p><a id=\"continue_to_game\" href=\"success.do?orderId=" + escape(order.orderId)
                + "\">Continue to game</a></body></html>");
    }

    private boolean sandboxSignOk(Map<String, String> p) {
        return signOk(p, appId, appKey, v(p, "channel"), v(p, "clientId"), v(p, "extInfo"), v(p, "productId"),
                v(p, "sdkVer"), v(p, "sdkType"), v(p, "os"), v(p, "runPlatform"), v(p, "gamePlatform"),
                v(p, "serverId"), v(p, "gameUserId"), v(p, "puserName"), v(p, "userId"), v(p, "cpsChannel"),
                v(p, "collectionInfo"), v(p, "extra"));
    }

    /**
     * The client puts the values in the query string without encoding them, except collectionInfo
     * (encoded once): the values as sent, with collectionInfo decoded.
     */
    private static Map<String, String> rawWithCollectionInfo(Map<String, String> p, Map<String, String> raw) {
        Map<String, String> values = new HashMap<>(raw);
        values.put("collectionInfo", v(p, "collectionInfo"));
        values.put("osign", v(p, "osign"));
        return values;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** PaymentReportManager.OrderListTask: queryType 1 lists the orders not yet reported done. */
    private JSONObject orderList(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "queryType", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "clientId"), v(p, "sdkVer"), v(p, "queryType"), v(p, "userId"))) {
            return signError();
        }
        if (!users.containsKey(v(p, "userId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        boolean pendingOnly = "1".equals(v(p, "queryType"));
        JSONArray list = new JSONArray();
        for (Order order : orders.values()) {
            if (order.userId.equals(v(p, "userId")) && order.paid && !(pendingOnly && order.clientDone)) {
                JSONObject item = new JSONObject();
                put(item, "orderId", order.orderId);
                put(item, "productName", order.productName.isEmpty() ? order.productId : order.productName);
                put(item, "defaultAmountMicros", order.amountMicros);
                put(item, "defaultCurrency", order.currency);
                put(item, "channel", order.channel);
                put(item, "gameAmount", order.gameAmount);
                put(item, "gameCurrency", order.gameCurrency);
                list.put(item);
            }
        }
        return put(ok("Get data success"), "orderIdList", list);
    }

    /** PaymentReportManager.OrderUpdateTask: every listed order must be one of the user's. */
    private JSONObject orderDone(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "orderIds", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "clientId"), v(p, "sdkVer"), v(p, "orderIds"), v(p, "userId"))) {
            return signError();
        }
        List<Order> done = new ArrayList<>();
        for (String orderId : v(p, "orderIds").split(",")) {
            Order order = orders.get(orderId);
            if (order == null || !order.userId.equals(v(p, "userId"))) {
                return error(CODE_PARAMS, "No such order of the user: " + orderId);
            }
            done.add(order);
        }
        for (Order order : done) {
            order.clientDone = true;
        }
        return ok("Update order status success");
    }

    // ------------------------------------------------------------------ HttpTask paths

    /**
     * FloatingWebManager: signs userId; "switch" is 1 for a known user who is not banned and whose
     * floating page is not off.
     */
    private JSONObject floatingSwitch(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        return put(ok("Get data success"), "switch", user != null && !user.banned && !user.floatingPageOff ? 1 : 0);
    }

    /** RoiEventSender.checkAndSendEvent: signs nothing; the user's queued events in "data". */
    private JSONObject waitSendEvent(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey)) {
            return signError();
        }
        JSONArray data = new JSONArray();
        for (RoiEvent event : roiEvents.values()) {
            if (!event.userId.equals(v(p, "userId"))) {
                continue;
            }
            JSONObject item = new JSONObject();
            put(item, "eventRecordId", event.recordId);
            put(item, "eventName", event.eventName);
            JSONObject eventParams = new JSONObject();
            if (event.price != null) {
                put(eventParams, "price", event.price);
            }
            if (event.currencyType != null && !event.currencyType.isEmpty()) {
                put(eventParams, "currencyType", event.currencyType);
            }
            put(item, "eventParams", eventParams);
            data.put(item);
        }
        return put(ok("Get data success"), "data", data);
    }

    /**
     * RoiEventSender.sendEventCallback: signs eventRecordId then status, both comma-separated
     * lists of one length; status 1 takes the event off the queue.
     */
    private JSONObject sendEventCallback(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "eventRecordId", "status", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "eventRecordId"), v(p, "status"))) {
            return signError();
        }
        String[] ids = v(p, "eventRecordId").split(",");
        String[] statuses = v(p, "status").split(",");
        if (ids.length != statuses.length) {
            return error(CODE_PARAMS, "Parameters error: eventRecordId and status differ in length");
        }
        List<Long> handled = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            long id;
            try {
                id = Long.parseLong(ids[i].trim());
            } catch (NumberFormatException ex) {
                return error(CODE_PARAMS, "Parameters error: bad eventRecordId " + ids[i]);
            }
            if (!roiEvents.containsKey(id)) {
                return error(CODE_PARAMS, "No such event record: " + id);
            }
            if ("1".equals(statuses[i].trim())) {
                handled.add(id);
            }
        }
        for (Long id : handled) {
            roiEvents.remove(id);
        }
        return put(ok("Update event status success"), "count", handled.size());
    }

    // ------------------------------------------------------------------ tracking

    /**
     * TrackManager's uploads (track BASE_URL + "/v3.do"; HttpEventUploader posts one event as the
     * JSON body). An event is taken as a JSON object (Event's fields: appId, event, userId,
     * serverId, deviceId, context, ...) sent as the body, as a JSON array of them, as a form value holding either, or
     * as form fields. appId must be this app's and event non-empty; ghw_user_create and
     * ghw_user_info_update carry context.osign = MD5(appId appKey userId serverId deviceId).
     */
    private JSONObject trackEvents(Map<String, String> p, String body) {
        List<JSONObject> events = new ArrayList<>();
        if (!collectEvents(body, events)) {
            for (String value : p.values()) {
                collectEvents(value.trim(), events);
            }
        }
        if (events.isEmpty() && !p.isEmpty()) {
            JSONObject event = new JSONObject();
            for (Map.Entry<String, String> entry : p.entrySet()) {
                put(event, entry.getKey(), entry.getValue());
            }
            events.add(event);
        }
        if (events.isEmpty()) {
            return error(CODE_PARAMS, "Parameters error: no event");
        }
        for (JSONObject event : events) {
            if (event.optString("event").isEmpty()) {
                return error(CODE_PARAMS, "Parameters error: missing event");
            }
            if (!appId.equals(event.optString("appId"))) {
                return error(CODE_PARAMS, "Parameters error: unknown appId " + event.optString("appId"));
            }
            String name = event.optString("event");
            JSONObject context = event.optJSONObject("context");
            if (("ghw_user_create".equals(name) || "ghw_user_info_update".equals(name))
                    && context != null && context.has("osign")) {
                String expected = md5(appId + appKey + event.optString("userId") + event.optString("serverId")
                        + event.optString("deviceId"));
                if (!expected.equalsIgnoreCase(context.optString("osign"))) {
                    return signError();
                }
            }
        }
        trackedEvents.addAll(events);
        return put(ok("Event accepted"), "count", events.size());
    }

    /** @return whether text was JSON; its event objects go to the list */
    private static boolean collectEvents(String text, List<JSONObject> events) {
        try {
            if (text.startsWith("{")) {
                events.add(new JSONObject(text));
                return true;
            }
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        events.add(item);
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            // not JSON
        }
        return false;
    }

    // ------------------------------------------------------------------ client parameters and pages

    /** WASdkOnlineParameter: signs nothing; the app's settings in "data". */
    private JSONObject clientParameter(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey)) {
            return signError();
        }
        JSONObject data = new JSONObject();
        put(data, "enableBindAccount", enableBindAccount);
        put(data, "enableUnbindAccount", enableUnbindAccount);
        put(data, "enableChangeAccount", enableChangeAccount);
        put(data, "enableNewAccount", enableNewAccount);
        put(data, "autoGuestLogin", autoGuestLogin);
        put(data, "loginRna", loginRna);
        put(data, "mobileCountry", mobileCountry);
        put(data, "userCenterStatusV2", userCenterOpen ? 1 : 0);
        put(data, "floatingPageSwitch", floatingPageSwitch);
        put(data, "floatingPageUrl", floatingPageUrl);
        put(data, "isTestDevice", isTestDevice);
        put(data, "platformPackageType", platformPackageType);
        put(data, "platformGameId", platformGameId);
        put(data, "platformClientKey", platformClientKey);
        put(data, "uploadPurchaseLog", uploadPurchaseLog);
        put(data, "isOpenEventSend", isOpenEventSend);
        put(data, "isRechargeCenterPay", isRechargeCenterPay);
        put(data, "accountDeleteBufferDays", accountDeleteBufferDays);
        put(data, "deleteAccountProtocolURL", deleteAccountProtocolUrl);
        put(data, "cpsDownloadUrl", cpsDownloadUrl);
        put(data, "privacyAndCookiePolicy", privacyAndCookiePolicy);
        put(data, "privacyAndCookiePolicyTime", privacyAndCookiePolicyTime);
        return put(ok("Get client parameter success"), "data", data);
    }

    /** WASdkLogin.queryLoginType: signs nothing; {platform, logoUrl} of each login type in "data". */
    private JSONObject loginType(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey)) {
            return signError();
        }
        JSONArray data = new JSONArray();
        for (String platform : loginTypes) {
            JSONObject item = new JSONObject();
            put(item, "platform", platform);
            put(item, "logoUrl", logoUrl(platform));
            data.put(item);
        }
        return put(ok("Get login types success"), "data", data);
    }

    private String logoUrl(String name) {
        return getBaseUrl() + "/logo/" + name + ".png";
    }

    /** A 32x32 PNG in the colour of the login platform or pay channel. */
    private Answer logo(String file) {
        String name = file.endsWith(".png") ? file.substring(0, file.length() - ".png".length()) : null;
        Integer colour = name == null ? null : logoColours.get(name);
        if (colour == null) {
            return jsonAnswer(404, error(404, "No such logo: " + file));
        }
        return new Answer(200, "image/png", png(32, 32, colour));
    }

    /** A one-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(0); // filter: none
                    for (int x = 0; x < width; x++) {
                        deflater.write((rgb >> 16) & 0xff);
                        deflater.write((rgb >> 8) & 0xff);
                        deflater.write(rgb & 0xff);
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(width);
            ihdr.writeInt(height);
            ihdr.writeByte(8); // bit depth
            ihdr.writeByte(2); // colour type: RGB
            ihdr.writeByte(0); // compression
            ihdr.writeByte(0); // filter
            ihdr.writeByte(0); // interlace
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream png = new DataOutputStream(out);
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            pngChunk(png, "IHDR", header.toByteArray());
            pngChunk(png, "IDAT", pixels.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static Answer htmlPage(String title, String body) {
        return new Answer(200, "text/html; charset=UTF-8", "<html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    /**
     * FloatingWebManager's page: its osign is the MD5 of platformGameId, platformUserId, appId,
     * platform, userId, serverId, gameUserId, gameUserName, ts and the platform client key.
     */
    private Answer floatingPage(Map<String, String> p) {
        boolean signed = signOk(p, v(p, "platformGameId"), v(p, "platformUserId"), v(p, "appId"), v(p, "platform"),
                v(p, "userId"), v(p, "serverId"), v(p, "gameUserId"), v(p, "gameUserName"), v(p, "ts"),
                platformClientKey);
        if (!signed || !appId.equals(v(p, "appId")) || !users.containsKey(v(p, "userId"))) {
            return htmlPage("Floating page", "<p id=\"sign_failed\">Sign check failed.</p>");
        }
        return htmlPage("Floating page", "<p>User " + escape(v(p, "userId")) + ", server " + escape(v(p, "serverId"))
                + ", character " + escape(v(p, "gameUserId")) + " " + escape(v(p, "gameUserName")) + ".</p>");
    }

    /** The CPS download: a zip (as an APK is) holding a note of the app it stands for. */
    private Answer download() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(("Stand-in download of app " + appId + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return new Answer(200, "application/vnd.android.package-archive", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ codes and WINGA accounts

    /** A new random 6-digit code for the mobile number or email, replacing the one before. */
    private void issueCode(String target) {
        lastCode = String.format("%06d", random.nextInt(1000000));
        codes.put(target, lastCode);
    }

    /** @return whether the code is the last one sent to the target, which it then uses up */
    private boolean takeCode(String target, String code) {
        String expected = codes.get(target);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        codes.remove(target);
        return true;
    }

    /** SmsCodeManager.requestCode: signs mobile, verificationType. */
    private JSONObject sendSmsCode(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "mobile", "verificationType", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "mobile"), v(p, "verificationType"))) {
            return signError();
        }
        if (!MOBILE_PATTERN.matcher(v(p, "mobile")).matches()) {
            return error(CODE_INVALID_MOBILE, "Invalid mobile number");
        }
        issueCode(v(p, "mobile"));
        return ok("Send verification code success");
    }

    /**
     * UserLoginManager.login: signs account, password, validateCode, graphCode, sessionKey,
     * remember. A password must be the WINGA account's (else 4036); a code must be the last one
     * sent to the account (else 4033), and a code login of an unknown account creates it.
     */
    private JSONObject accountLogin(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "account", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "account"), v(p, "password"), v(p, "validateCode"), v(p, "graphCode"),
                v(p, "sessionKey"), v(p, "remember"))) {
            return signError();
        }
        String account = v(p, "account");
        String password = v(p, "password");
        String code = v(p, "validateCode");
        User user = owner(WINGA, account);
        boolean created = false;
        if (!password.isEmpty()) {
            if (user == null || !password.equals(passwords.get(accountKey(WINGA, account)))) {
                return error(CODE_WRONG_PASSWORD, "Incorrect account or password");
            }
        } else if (!code.isEmpty()) {
            if (!takeCode(account, code)) {
                return error(CODE_WRONG_CODE, "Incorrect verification code");
            }
            if (user == null) {
                user = newUser();
                addAccount(user, WINGA, account);
                created = true;
            }
        } else {
            return error(CODE_PARAMS, "Parameters error: missing password or validateCode");
        }
        if (user.banned) {
            return error(CODE_BANNED, "This account has been banned");
        }
        if (user.deleteDate != null) {
            return pendingDeletion(user);
        }
        return loginAnswer(user, WINGA, account, created);
    }

    /**
     * UpdatePasswordFragment: signs mobile, verifyCode, password, type. The code must be the
     * last one sent to the mobile, which must be a WINGA account.
     */
    private JSONObject resetPassword(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "mobile", "verifyCode", "password", "type", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "mobile"), v(p, "verifyCode"), v(p, "password"), v(p, "type"))) {
            return signError();
        }
        if (owner(WINGA, v(p, "mobile")) == null) {
            return error(CODE_PARAMS, "No account with this mobile number");
        }
        if (!takeCode(v(p, "mobile"), v(p, "verifyCode"))) {
            return error(CODE_WRONG_CODE, "Incorrect verification code");
        }
        passwords.put(accountKey(WINGA, v(p, "mobile")), v(p, "password"));
        return ok("Reset password success");
    }

    // ------------------------------------------------------------------ AccountManager's WINGA paths

    /**
     * AccountManager.sendEmailCode: signs email, verificationType. A code for sign-up (2) or bind
     * (5) needs an email that is no WINGA account yet (else 4054); one for a password reset (1)
     * needs one that is.
     */
    private JSONObject sendEmailCode(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "email", "verificationType", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "email"), v(p, "verificationType"))) {
            return signError();
        }
        String email = v(p, "email");
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            return error(CODE_PARAMS, "Invalid email address");
        }
        String type = v(p, "verificationType");
        boolean exists = owner(WINGA, email) != null;
        if (exists && ("2".equals(type) || "5".equals(type))) {
            return error(CODE_EMAIL_EXISTS, "The email address is already in use");
        }
        if (!exists && "1".equals(type)) {
            return error(CODE_PARAMS, "No account with this email address");
        }
        issueCode(email);
        return ok("Send verification code success");
    }

    /**
     * AccountManager.signupByEmail: signs email, password, validateCode, graphCode, sessionKey,
     * cpsChannel. A new user with the WINGA email account and its password, logged in.
     */
    private JSONObject emailSignup(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "email", "password", "validateCode", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "email"), v(p, "password"), v(p, "validateCode"), v(p, "graphCode"),
                v(p, "sessionKey"), v(p, "cpsChannel"))) {
            return signError();
        }
        String email = v(p, "email");
        if (owner(WINGA, email) != null) {
            return error(CODE_EMAIL_EXISTS, "The email address is already in use");
        }
        if (!takeCode(email, v(p, "validateCode"))) {
            return error(CODE_WRONG_CODE, "Incorrect verification code");
        }
        User user = newUser();
        addAccount(user, WINGA, email);
        passwords.put(accountKey(WINGA, email), v(p, "password"));
        return loginAnswer(user, WINGA, email, true);
    }

    /**
     * AccountManager.resetPassword: signs mobile, email, validateCode, graphCode, type. The code
     * sent to the email (or else the mobile) proves the WINGA account, whose new password the
     * server sends there; {@link #lastResetPassword} reads it.
     */
    private JSONObject findPassword(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "validateCode", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "mobile"), v(p, "email"), v(p, "validateCode"), v(p, "graphCode"),
                v(p, "type"))) {
            return signError();
        }
        String target = v(p, "email").isEmpty() ? v(p, "mobile") : v(p, "email");
        if (target.isEmpty()) {
            return error(CODE_PARAMS, "Parameters error: missing email or mobile");
        }
        if (owner(WINGA, target) == null) {
            return error(CODE_PARAMS, "No account with this " + (isEmail(target) ? "email address" : "mobile number"));
        }
        if (!takeCode(target, v(p, "validateCode"))) {
            return error(CODE_WRONG_CODE, "Incorrect verification code");
        }
        StringBuilder password = new StringBuilder();
        String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 10; i++) {
            password.append(letters.charAt(random.nextInt(letters.length())));
        }
        passwords.put(accountKey(WINGA, target), password.toString());
        resetPasswords.put(target, password.toString());
        lastCode = password.toString();
        return ok("Reset password success, the new password has been sent");
    }

    /**
     * AccountManager.bind (mobile) and bindEmail: sign userId, token, account, mobile, email,
     * password, validateCode, type, remember. The code sent to the mobile or email makes it a
     * WINGA account of the user (with the password, when one is given); one of another user gets
     * 4031 (mobile) or 4054 (email).
     */
    private JSONObject bindWinga(Map<String, String> p, boolean email) {
        String field = email ? "email" : "mobile";
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "token", field, "validateCode", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "token"), v(p, "account"), v(p, "mobile"), v(p, "email"),
                v(p, "password"), v(p, "validateCode"), v(p, "type"), v(p, "remember"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "token"));
        if (tokenError != null) {
            return tokenError;
        }
        String target = v(p, field);
        User current = owner(WINGA, target);
        if (current != null && current != user) {
            return email ? error(CODE_EMAIL_EXISTS, "The email address is bound to another user")
                    : error(CODE_MOBILE_EXISTS, "The mobile number is bound to another user");
        }
        if (!takeCode(target, v(p, "validateCode"))) {
            return error(CODE_WRONG_CODE, "Incorrect verification code");
        }
        if (current == null) {
            addAccount(user, WINGA, target);
        }
        if (!v(p, "password").isEmpty()) {
            passwords.put(accountKey(WINGA, target), v(p, "password"));
        }
        return ok(email ? "Bind email success" : "Bind mobile success");
    }

    /**
     * AccountManager.loginWithToken: signs userId, token. The user's current token logs the user
     * in again as a WINGA login.
     */
    private JSONObject tokenLogin(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "token", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "token"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "token"));
        if (tokenError != null) {
            return tokenError;
        }
        if (user.banned) {
            return error(CODE_BANNED, "This account has been banned");
        }
        if (user.deleteDate != null) {
            return pendingDeletion(user);
        }
        String puid = user.userId;
        for (String[] account : user.accounts.values()) {
            if (WINGA.equals(account[0])) {
                puid = account[1];
                break;
            }
        }
        return loginAnswer(user, WINGA, puid, false);
    }

    /**
     * AccountManager.reportDownload: signs userId, channelId, campaignId, adsetId, siteId,
     * targetAppId, adId, extra; counted as accepted for a known user.
     */
    private JSONObject reportDownload(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "channelId"), v(p, "campaignId"), v(p, "adsetId"),
                v(p, "siteId"), v(p, "targetAppId"), v(p, "adId"), v(p, "extra"))) {
            return signError();
        }
        if (!users.containsKey(v(p, "userId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        return ok("Report download success");
    }

    // ------------------------------------------------------------------ deletion and real name

    /**
     * AccountDeletionManager.requestDeletion: signs userId, ghwToken. Records the request (a
     * pending one is kept) and answers its apply_date and delete_date (yyyy-MM-dd).
     */
    private JSONObject applyDeleteAccount(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "ghwToken", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "ghwToken"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "ghwToken"));
        if (tokenError != null) {
            return tokenError;
        }
        if (user.deleteDate == null) {
            user.deleteApplyDate = LocalDate.now();
            user.deleteDate = user.deleteApplyDate.plusDays(accountDeleteBufferDays);
        }
        JSONObject r = ok("Apply delete account success");
        put(r, "apply_date", user.deleteApplyDate.toString());
        put(r, "delete_date", user.deleteDate.toString());
        return r;
    }

    /**
     * AccountDeletionManager.checkIdentity: signs userId, ghwToken, realName, idCard. A verified
     * user's name and ID number must be the verified ones.
     */
    private JSONObject checkIdentity(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "ghwToken", "realName", "idCard", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "ghwToken"), v(p, "realName"), v(p, "idCard"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "ghwToken"));
        if (tokenError != null) {
            return tokenError;
        }
        if (user.idCard != null && !(user.realName.equals(v(p, "realName"))
                && user.idCard.equalsIgnoreCase(v(p, "idCard")))) {
            return error(CODE_PARAMS, "The name or ID number is not the account's");
        }
        return ok("Check identity success");
    }

    /** AccountDeletionManager.revokeDeletion: signs userId; clears the pending request. */
    private JSONObject cancelDeleteAccount(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        if (user == null) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        if (user.deleteDate == null) {
            return error(CODE_PARAMS, "No deletion request of the user");
        }
        user.deleteApplyDate = null;
        user.deleteDate = null;
        return ok("Cancel delete account success");
    }

    /**
     * RealNameFragment: signs userId, token, realName, idCard. Records the identity (a verified
     * user keeps the one verified) and answers userRealNameStatus 1 and the age.
     */
    private JSONObject realNameAuth(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "token", "realName", "idCard", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "token"), v(p, "realName"), v(p, "idCard"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        JSONObject tokenError = checkToken(user, v(p, "token"));
        if (tokenError != null) {
            return tokenError;
        }
        String name = v(p, "realName");
        String idCard = v(p, "idCard").toUpperCase();
        if (!isValidName(name)) {
            return error(CODE_PARAMS, "Invalid name");
        }
        if (!isValidIdNumber(idCard)) {
            return error(CODE_PARAMS, "Invalid ID number");
        }
        if (user.idCard != null && !(user.realName.equals(name) && user.idCard.equals(idCard))) {
            return error(CODE_PARAMS, "The account is verified with another identity");
        }
        user.realName = name;
        user.idCard = idCard;
        JSONObject r = ok("Real name verification success");
        put(r, "userRealNameStatus", 1);
        put(r, "age", age(idCard));
        return r;
    }

    private static boolean isValidName(String name) {
        return name.length() >= 2 && name.length() <= 30 && NAME_PATTERN.matcher(name).matches();
    }

    /**
     * An 18-character resident ID number (GB 11643): province 11 to 82, a birth date from 1900 up
     * to today, and the check character of the first 17 digits.
     */
    private static boolean isValidIdNumber(String idNumber) {
        if (!ID_PATTERN.matcher(idNumber).matches()) {
            return false;
        }
        int province = Integer.parseInt(idNumber.substring(0, 2));
        if (province < 11 || province > 82) {
            return false;
        }
        LocalDate birth = birthDate(idNumber);
        if (birth == null || birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK_CODES[sum % 11] == Character.toUpperCase(idNumber.charAt(17));
    }

    /** The birth date at positions 7 to 14, or null when it is no date. */
    private static LocalDate birthDate(String idNumber) {
        String date = idNumber.substring(6, 14);
        try {
            return LocalDate.parse(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Full years from the ID number's birth date to today. */
    private static int age(String idNumber) {
        LocalDate birth = birthDate(idNumber);
        return birth == null ? 0 : Period.between(birth, LocalDate.now()).getYears();
    }

    // ------------------------------------------------------------------ pay channels and orders

    /**
     * PayChannelManager.loadChannels: signs userId, serverId, gameUserId. Each product with the
     * store channel (payMethod 1), its sandbox channel (payMethod 99) and web pay channel
     * (payMethod 3).
     */
    private JSONObject channelList(Map<String, String> p) {
        // The app's products and their channels, the same for everyone: the game asks at start
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "serverId"), v(p, "gameUserId"))) {
            return signError();
        }
        JSONArray list = new JSONArray();
        for (Product product : products.values()) {
            JSONArray channels = new JSONArray();
            channels.put(channel(product, 1, STORE_CHANNEL));
            channels.put(channel(product, 99, SANDBOX_CHANNEL));
            channels.put(channel(product, 3, WEB_PAY_CHANNEL));
            JSONObject item = new JSONObject();
            put(item, "productId", product.productId);
            put(item, "channels", channels);
            list.put(item);
        }
        return put(ok("Get pay channels success"), "products", list);
    }

    private JSONObject channel(Product product, int payMethod, String channelName) {
        JSONObject channel = new JSONObject();
        put(channel, "payMethod", payMethod);
        put(channel, "channelName", channelName);
        // No logo: the pay screen then shows the channel's name
        put(channel, "logoUrl", "");
        put(channel, "channelProductId", product.productId);
        put(channel, "gameCurrencyAmount", product.gameCurrencyAmount);
        return channel;
    }

    /**
     * PayChannelManager.createOrder: signs userId, serverId, gameUserId, productSn, productName,
     * price, currency, payload, callbackUrl. An unpaid order of the user; its id in "orderId".
     */
    private JSONObject createOrder(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "productSn", "price", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "serverId"), v(p, "gameUserId"), v(p, "productSn"),
                v(p, "productName"), v(p, "price"), v(p, "currency"), v(p, "payload"), v(p, "callbackUrl"))) {
            return signError();
        }
        User user = users.get(v(p, "userId"));
        if (user == null) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        if (user.banned) {
            return error(CODE_BANNED, "This account has been banned");
        }
        long price;
        try {
            price = Long.parseLong(v(p, "price"));
        } catch (NumberFormatException ex) {
            return error(CODE_PARAMS, "Parameters error: bad price " + v(p, "price"));
        }
        Order order = new Order(String.valueOf(nextOrderId++), user.userId, v(p, "productSn"), WINGA);
        order.paid = false;
        order.productName = v(p, "productName");
        order.amountMicros = price;
        order.currency = v(p, "currency");
        Product product = products.get(order.productId);
        if (product != null) {
            order.gameAmount = product.gameCurrencyAmount;
            order.gameCurrency = gameCurrency;
        }
        orders.put(order.orderId, order);
        return put(ok("Create order success"), "orderId", order.orderId);
    }

    /**
     * WAPayReporter.send: signs userId, serverId, gameUserId, orderId, platform, purchaseResult,
     * defaultCurrency, defaultAmountMicros, virtualCurrency, virtualCoinAmount, extras. The order
     * must be the user's; a successful purchase makes it paid and reported.
     */
    private JSONObject reportPurchase(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "orderId", "purchaseResult", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "serverId"), v(p, "gameUserId"), v(p, "orderId"),
                v(p, "platform"), v(p, "purchaseResult"), v(p, "defaultCurrency"), v(p, "defaultAmountMicros"),
                v(p, "virtualCurrency"), v(p, "virtualCoinAmount"), v(p, "extras"))) {
            return signError();
        }
        Order order = orders.get(v(p, "orderId"));
        if (order == null || !order.userId.equals(v(p, "userId"))) {
            return error(CODE_PARAMS, "No such order of the user: " + v(p, "orderId"));
        }
        boolean purchased = "1".equals(v(p, "purchaseResult"));
        order.reportedResult = purchased;
        if (purchased) {
            order.paid = true;
            order.clientDone = true;
        }
        return ok("Report purchase success");
    }

    /**
     * ExternalPayHandler.requestShortUrl: signs userId, serverId, gameUserId. info is the short
     * link to the user's recharge page, characterId the gameUserId sent, uid the userId; 4059
     * while the user centre is closed.
     */
    private JSONObject shortUrl(Map<String, String> p) {
        JSONObject e = require(p, "appId", "clientId", "sdkVer", "userId", "osign");
        if (e != null) {
            return e;
        }
        if (!signOk(p, appId, appKey, v(p, "userId"), v(p, "serverId"), v(p, "gameUserId"))) {
            return signError();
        }
        if (!userCenterOpen) {
            return error(CODE_USER_CENTER_CLOSED, "User center close");
        }
        if (!users.containsKey(v(p, "userId"))) {
            return error(CODE_PARAMS, "No such user: " + v(p, "userId"));
        }
        String code = md5(v(p, "userId") + "\n" + v(p, "serverId") + "\n" + v(p, "gameUserId")).substring(0, 8);
        shortLinks.put(code, new String[]{v(p, "userId"), v(p, "serverId"), v(p, "gameUserId")});
        JSONObject r = ok("Get short url success");
        put(r, "info", getBaseUrl() + "/s/" + code);
        put(r, "characterId", v(p, "gameUserId"));
        put(r, "uid", v(p, "userId"));
        return r;
    }

    /** The recharge page a short link leads to: the user's character and the products. */
    private Answer shortLinkPage(String code) {
        String[] link = shortLinks.get(code);
        if (link == null) {
            return htmlPage("Recharge", "<p id=\"link_invalid\">This link is not valid.</p>");
        }
        StringBuilder body = new StringBuilder("<p>UID " + escape(link[0]) + ", server " + escape(link[1])
                + ", character " + escape(link[2]) + "</p><ul>");
        for (Product product : products.values()) {
            body.append("<li>").append(escape(product.name)).append(": ")
                    .append(String.format(Locale.ROOT, "%.2f", product.priceMicros / 1000000.0))
                    .append(' ').append(escape(product.currency)).append("</li>");
        }
        return htmlPage("Recharge", body.append("</ul>").toString());
    }
}
