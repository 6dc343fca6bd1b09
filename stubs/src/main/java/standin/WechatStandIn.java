/*
 * Keeps all platform state in memory maps that live as long as the JVM. start binds one HTTPS and
 * one HTTP server on the address that api.weixin.qq.com resolves to. serve parses each request's
 * query and body, routes it to api or plain, and turns a null answer into a 404. Tokens, codes and
 * tickets carry their kind, subject and expiry under an HMAC of the component secret, so check can
 * verify them without any stored record.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the WeChat platform API (api.weixin.qq.com, mp.weixin.qq.com over HTTPS, port 443)
 * and, over plain HTTP (port 80), for the image-review service ShenheMsgProcessor names, the upload
 * server (gsx.upload.server), the image server (http.img.server) and the other image hosts the code
 * names (stubs/hosts). Serves only the endpoints the code calls, with state in memory; tokens, codes
 * and tickets are signed with the component secret (third.* in application.properties), so tokens an
 * earlier run cached in Redis stay valid. Binds to the address the hosts file gives its names.
 * At the two image addresses the code names itself, the default invite card
 * (/uqun/shenhe/default_invite_card.png) and the QR code frame (/uqun/qrcode_frame_new.jpg), it
 * serves plain blank placeholders; the frame is large enough for a 430x430 code at (125, 150).
 */
public class WechatStandIn {
    private static final Logger log = LoggerFactory.getLogger(WechatStandIn.class);
    private static final long HOUR = 3600, YEAR = 365 * 24 * HOUR;
    private static WechatStandIn running;

    private final String appId, appSecret, token, aesKey;
    private final SecureRandom random = new SecureRandom();
    /** authorized accounts: appId -> {authorizer_info, func_info} */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** authorization and web-authorization codes, used once: code -> appId or appId/openid */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** user info per appId/openid, as registered by the run */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** media per media_id: appid, type, path of the bytes or news_item */
    private final Map<String, JSONObject> media = new ConcurrentHashMap<>();
    /** QR-code tickets: ticket -> the URL the code encodes */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** menus per authorizer appId: menu/create stores, menu/get answers; a run may seed one */
    public final Map<String, String> menus = new ConcurrentHashMap<>();
    /** every customer-service message sent (the custom/send body plus "appid") */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** files served over plain HTTP by path (uploads, media, images a run puts) */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private WechatStandIn() throws Exception {
        Properties p = new Properties();
        try (InputStream in = WechatStandIn.class.getResourceAsStream("/application.properties")) {
            p.load(in);
        }
        appId = p.getProperty("third.appId");
        appSecret = p.getProperty("third.appSecret");
        token = p.getProperty("third.token");
        aesKey = p.getProperty("third.encodingAesKey");
        files.put("/uqun/shenhe/default_invite_card.png", blank(520, 278, "png"));
        files.put("/uqun/qrcode_frame_new.jpg", blank(680, 730, "jpg"));
    }

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized WechatStandIn start() {
        if (running == null) {
            try {
                WechatStandIn s = new WechatStandIn();
                InetAddress address = InetAddress.getByName("api.weixin.qq.com");
                char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "wechat-standin");
                    t.setDaemon(true);
                    return t;
                });
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", x -> s.serve(x, true));
                https.setExecutor(pool);
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                http.createContext("/", x -> s.serve(x, false));
                http.setExecutor(pool);
                https.start();
                http.start();
                log.info("WeChat stand-in on {} ports 443 and 80", address.getHostAddress());
                running = s;
            } catch (Exception e) {
                throw new IllegalStateException("WeChat stand-in cannot start (run with -Djdk.net.hosts.file=stubs/hosts "
                        + "and the stubs/standin.p12 trust store; another run on the same address? pass another hosts file)", e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
    }

    /** A fresh component_verify_ticket, as the platform pushes every ten minutes. */
    public String verifyTicket() {
        return sign("ticket", appId, 12 * HOUR);
    }

    /** Authorizes an account (the owner's consent) and returns the authorization code api_query_auth takes. */
    public String authorize(String authorizerAppId, String nickName, int serviceType, int verifyType, int... funcIds) {
        String qrPath = "/mmbiz/qr_" + authorizerAppId;
        files.put(qrPath, png("http://weixin.qq.com/r/gh_" + authorizerAppId));
        JSONArray funcs = new JSONArray();
        for (int id : funcIds) {
            funcs.add(of("funcscope_category", of("id", id)));
        }
        JSONObject info = of("nick_name", nickName, "service_type_info", of("id", serviceType),
                "verify_type_info", of("id", verifyType), "user_name", "gh_" + authorizerAppId,
                "business_info", of("open_store", 0, "open_scan", 0, "open_pay", 0, "open_card", 0, "open_shake", 0),
                "qrcode_url", "http://mmbiz.qpic.cn" + qrPath);
        accounts.put(authorizerAppId, of("authorizer_info", info, "func_info", funcs));
        String code = "queryauthcode@@@" + uuid();
        codes.put(code, authorizerAppId);
        return code;
    }

    /** The refresh token of an authorized account, as api_query_auth hands it out. */
    public String refreshToken(String authorizerAppId) {
        if (!accounts.containsKey(authorizerAppId)) {
            throw new IllegalArgumentException("not authorized: " + authorizerAppId);
        }
        return sign("rt", authorizerAppId, YEAR);
    }

    /** Registers a follower of an account; info holds user/info fields (nickname, city, unionid, ...). */
    public void registerUser(String authorizerAppId, String openid, Map<String, Object> info) {
        JSONObject user = of("subscribe", 1, "openid", openid, "subscribe_time", System.currentTimeMillis() / 1000);
        user.putAll(info);
        users.put(authorizerAppId + "/" + openid, user);
    }

    /** A web-authorization code, as the platform gives a registered user who opens an oauth2 link. */
    public String oauthCode(String authorizerAppId, String openid) {
        String code = uuid();
        codes.put(code, authorizerAppId + "/" + openid);
        return code;
    }

    /** Builds a platform push of plainXml: {body with Encrypt, timestamp, nonce, msg_signature}. */
    public String[] push(String plainXml) throws Exception {
        byte[] key = Base64.getDecoder().decode(aesKey + "="), msg = plainXml.getBytes(StandardCharsets.UTF_8);
        byte[] app = appId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + app.length, pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        byte[] head = new byte[16];
        random.nextBytes(head);
        plain.put(head).putInt(msg.length).put(msg).put(app);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
        String encrypt = Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000), nonce = String.valueOf(random.nextInt(1_000_000_000));
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        StringBuilder signature = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b));
        }
        Matcher to = Pattern.compile("<ToUserName>.*?</ToUserName>", Pattern.DOTALL).matcher(plainXml);
        String envelope = to.find() ? to.group() : "<AppId><![CDATA[" + appId + "]]></AppId>";
        return new String[] {"<xml>" + envelope + "<Encrypt><![CDATA[" + encrypt + "]]></Encrypt></xml>", timestamp, nonce,
            signature.toString()};
    }

    private void serve(HttpExchange x, boolean https) {
        Object result;
        try {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                }
            }
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath(), type = x.getRequestHeaders().getFirst("Content-Type");
            result = https ? api(path, q, body, type) : plain(x.getRequestMethod(), path, q, body, type);
        } catch (Exception e) {
            log.error("stand-in failed on {}", x.getRequestURI(), e);
            result = error(-1, "system error");
        }
        try {
            byte[] out = result == null ? new byte[0] : result instanceof byte[] ? (byte[]) result
                    : JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            String type = result instanceof byte[] ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out))
                    : "application/json; charset=utf-8";
            x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            x.sendResponseHeaders(result == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            log.error("stand-in failed to answer {}", x.getRequestURI(), e);
        } finally {
            x.close();
        }
    }

    private Object api(String path, Map<String, String> q, byte[] raw, String type) {
        JSONObject b = path.contains("material/add_material") || path.contains("media/upload") || raw.length == 0 ? new JSONObject()
                : JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        if (path.startsWith("/cgi-bin/component/") || path.startsWith("/sns/oauth2/")) {
            if (path.endsWith("api_component_token")) {
                if (!appId.equals(b.getString("component_appid")) || !appSecret.equals(b.getString("component_appsecret"))) {
                    return error(40013, "invalid appid or appsecret");
                }
                return check("ticket", b.getString("component_verify_ticket")) == null ? error(61006, "component ticket is invalid")
                        : of("component_access_token", sign("ct", appId, 2 * HOUR), "expires_in", 2 * HOUR);
            }
            if (check("ct", q.get("component_access_token")) == null) {
                return error(40001, "invalid credential, access_token is invalid or not latest");
            }
            String app = b.getString("authorizer_appid");
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "api_create_preauthcode":
                    return of("pre_auth_code", sign("pac", appId, 600), "expires_in", 600);
                case "api_query_auth":
                    app = codes.remove(String.valueOf(b.getString("authorization_code")));
                    return app == null || !accounts.containsKey(app) ? error(61010, "code is expired or invalid")
                            : of("authorization_info", authorization(app, true));
                case "api_get_authorizer_info":
                    return !accounts.containsKey(app) ? error(61003, "component is not authorized by this account")
                            : of("authorizer_info", accounts.get(app).get("authorizer_info"), "authorization_info", authorization(app, false));
                case "api_authorizer_token":
                    return app == null || !app.equals(check("rt", b.getString("authorizer_refresh_token")))
                            ? error(61023, "refresh_token is invalid")
                            : of("authorizer_access_token", sign("at", app, 2 * HOUR), "expires_in", 2 * HOUR,
                                    "authorizer_refresh_token", b.getString("authorizer_refresh_token"));
                case "access_token":
                    // Codes are removed on first use but never lapse here, whereas the platform
                    // drops a web-authorization code left unused for five minutes.
                    String user = codes.remove(String.valueOf(q.get("code")));
                    return user == null || !user.startsWith(q.get("appid") + "/")
                            ? error(40029, "invalid code")
                            : of("access_token", sign("sns", user, 2 * HOUR), "expires_in", 2 * HOUR, "refresh_token", sign("snsrt", user, 30 * 24 * HOUR),
                                    "openid", user.substring(user.indexOf('/') + 1), "scope", "snsapi_userinfo");
                default:
                    return null;
            }
        }
        if (path.equals("/sns/userinfo")) {
            String user = check("sns", q.get("access_token"));
            return user == null ? error(40001, "invalid credential, access_token is invalid or not latest")
                    : !user.endsWith("/" + q.get("openid")) || !users.containsKey(user) ? error(40003, "invalid openid") : users.get(user);
        }
        if (path.equals("/cgi-bin/showqrcode")) {
            String url = tickets.get(String.valueOf(q.get("ticket")));
            return url == null ? null : png(url);
        }
        // Any unexpired token signed for this app passes, even after a newer one was issued. The
        // platform retires an earlier access token once a newer one is issued.
        String app = check("at", q.get("access_token"));
        if (app == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        String mediaId = b.containsKey("media_id") ? b.getString("media_id") : q.get("media_id");
        JSONObject m = mediaId == null || !media.containsKey(mediaId) || !app.equals(media.get(mediaId).getString("appid")) ? null
                : media.get(mediaId);
        switch (path) {
            case "/cgi-bin/menu/create":
                // Only the presence of a button array is checked. The platform also rejects menus
                // with more than three top-level buttons, or more than five sub-buttons under one
                // of them.
                if (!(b.get("button") instanceof JSONArray)) {
                    return error(40016, "invalid button size");
                }
                menus.put(app, new String(raw, StandardCharsets.UTF_8));
                log.info("menu of {}: {}", app, menus.get(app));
                return error(0, "ok");
            case "/cgi-bin/menu/get":
                return menus.containsKey(app) ? of("menu", JSON.parseObject(menus.get(app))) : error(46003, "menu no exist");
            case "/cgi-bin/message/custom/send":
                // Any registered follower can be messaged at any time. The platform accepts
                // customer-service messages only within 48 hours of the user's last interaction.
                if (!users.containsKey(app + "/" + b.getString("touser"))) {
                    return error(40003, "invalid openid");
                }
                if ("image".equals(b.getString("msgtype")) && !app.equals(media.getOrDefault(
                        String.valueOf(b.getJSONObject("image").getString("media_id")), new JSONObject()).getString("appid"))) {
                    return error(40007, "invalid media_id");
                }
                b.put("appid", app);
                messages.add(b);
                log.info("customer-service message: {}", b);
                return error(0, "ok");
            case "/cgi-bin/user/info":
                JSONObject user = users.get(app + "/" + q.get("openid"));
                return user == null ? error(40003, "invalid openid") : user;
            case "/cgi-bin/material/add_material":
            case "/cgi-bin/media/upload":
                Object[] file = parts(type, raw).stream().filter(p -> p[1] != null).findFirst().orElse(null);
                if (file == null) {
                    return error(41005, "media data missing");
                }
                // Temporary uploads stay in the maps for the whole run, whereas the platform
                // discards temporary media after three days.
                String id = uuid(), filePath = "/mmbiz/" + id;
                files.put(filePath, (byte[]) file[2]);
                media.put(id, of("appid", app, "type", q.get("type"), "path", filePath));
                return path.contains("add_material") ? of("media_id", id, "url", "http://mmbiz.qpic.cn" + filePath)
                        : of("type", q.get("type"), "media_id", id, "created_at", System.currentTimeMillis() / 1000);
            case "/cgi-bin/material/add_news":
                String newsId = uuid();
                JSONArray articles = b.getJSONArray("articles");
                for (int i = 0; i < articles.size(); i++) {
                    articles.getJSONObject(i).put("url", "https://mp.weixin.qq.com/s?__biz=" + app + "&mid=" + newsId + "&idx=" + (i + 1));
                }
                media.put(newsId, of("appid", app, "type", "news", "news_item", articles));
                return of("media_id", newsId);
            case "/cgi-bin/material/get_material":
            case "/cgi-bin/media/get":
                return m == null ? error(40007, "invalid media_id") : m.containsKey("news_item") ? of("news_item", m.get("news_item"))
                        : files.get(m.getString("path"));
            case "/cgi-bin/material/del_material":
                if (m == null) {
                    return error(40007, "invalid media_id");
                }
                media.remove(mediaId);
                files.remove(String.valueOf(m.getString("path")));
                return error(0, "ok");
            case "/cgi-bin/qrcode/create":
                JSONObject scene = b.getJSONObject("action_info").getJSONObject("scene");
                // The URL spells out the app id and scene so callers can predict it, unlike the
                // opaque URLs the platform returns.
                String ticket = uuid(), url = "http://weixin.qq.com/q/" + app + "_"
                        + (scene.containsKey("scene_str") ? scene.getString("scene_str") : scene.getString("scene_id"));
                tickets.put(ticket, url);
                return of("ticket", ticket, "expire_seconds", b.get("expire_seconds"), "url", url);
            case "/datacube/getusersummary":
            case "/datacube/getusercumulate":
                // Any date span is accepted, whereas the platform limits both of these calls to
                // seven days.
                return of("list", figures(app, LocalDate.parse(b.getString("begin_date")), LocalDate.parse(b.getString("end_date")),
                        path.endsWith("summary")));
            default:
                return null;
        }
    }

    /** Daily figures from the registered users' subscribe_time and unsubscribe_time (seconds). */
    private JSONArray figures(String app, LocalDate from, LocalDate to, boolean summary) {
        JSONArray list = new JSONArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            int added = 0, cancelled = 0, cumulate = 0;
            for (Map.Entry<String, JSONObject> e : users.entrySet()) {
                if (e.getKey().startsWith(app + "/")) {
                    LocalDate in = day(e.getValue().getLong("subscribe_time")), out = day(e.getValue().getLong("unsubscribe_time"));
                    added += d.equals(in) ? 1 : 0;
                    cancelled += d.equals(out) ? 1 : 0;
                    cumulate += in != null && !in.isAfter(d) && (out == null || out.isAfter(d)) ? 1 : 0;
                }
            }
            if (!summary) {
                list.add(of("ref_date", d.toString(), "cumulate_user", cumulate));
            } else if (added + cancelled > 0) {
                // Every change is reported under user_source 0, whereas the platform gives one
                // entry per source.
                list.add(of("ref_date", d.toString(), "user_source", 0, "new_user", added, "cancel_user", cancelled));
            }
        }
        return list;
    }

    /** Plain HTTP: image review, the upload server (POST) and the image hosts (GET by path). */
    private Object plain(String method, String path, Map<String, String> q, byte[] raw, String type) {
        if (path.startsWith("/cms/shenhe")) {
            byte[] base = fetch(q.get("base")), verify = fetch(q.get("verify"));
            String content = base == null ? null : qr(base);
            return of("status", base == null || verify == null ? "error"
                    : Arrays.equals(base, verify) || content != null && content.equals(qr(verify)) ? "ok" : "fail");
        }
        if (!"POST".equals(method)) {
            return files.get(path);
        }
        JSONArray stored = new JSONArray();
        for (Object[] p : parts(type, raw)) {
            if (p[1] != null) {
                String name = (String) p[1], fid = uuid(), ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
                String url = "/" + fid + (ext.isEmpty() ? "" : "." + ext);
                files.put(url, (byte[]) p[2]);
                stored.add(of("fid", fid, "size", ((byte[]) p[2]).length, "key", p[0], "fext", ext, "url", url));
            }
        }
        return of("total", stored.size(), "ok", stored.size(), "fail", 0, "files", stored);
    }

    private JSONObject authorization(String app, boolean withToken) {
        JSONObject info = of("authorizer_appid", app, "authorizer_refresh_token", sign("rt", app, YEAR),
                "func_info", accounts.get(app).get("func_info"));
        if (withToken) {
            info.put("authorizer_access_token", sign("at", app, 2 * HOUR));
            info.put("expires_in", 2 * HOUR);
        }
        return info;
    }

    /** multipart/form-data parts as {name, filename or null, bytes} */
    private static List<Object[]> parts(String type, byte[] raw) {
        List<Object[]> parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (!boundary.find()) {
            return parts;
        }
        String all = "\r\n" + new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("\r\n--" + boundary.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String head = new String(part.substring(0, h).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                parts.add(new Object[] {name.find() ? name.group(1) : null, file.find() ? file.group(1) : null,
                    part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1)});
            }
        }
        return parts;
    }

    private String sign(String kind, String subject, long seconds) {
        String s = kind + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(subject.getBytes(StandardCharsets.UTF_8)) + "."
                + (System.currentTimeMillis() / 1000 + seconds);
        return s + "." + mac(s);
    }

    /** The subject of a token this platform signed, or null when it is not one or has expired. */
    private String check(String kind, String signed) {
        String[] p = signed == null ? new String[0] : signed.split("\\.");
        if (p.length != 4 || !p[0].equals(kind) || !mac(p[0] + "." + p[1] + "." + p[2]).equals(p[3])
                || Long.parseLong(p[2]) < System.currentTimeMillis() / 1000) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
    }

    private String mac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : Arrays.copyOf(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)), 16)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(String content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 430, 430), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] blank(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static String qr(byte[] image) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))),
                Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalDate day(Long seconds) {
        return seconds == null ? null : Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject error(int code, String message) {
        return of("errcode", code, "errmsg", message);
    }

    private static JSONObject of(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
