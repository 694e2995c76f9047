/*
 * Stand-in for the app's backend and the outside hosts it names (part of BackendServer):
 * the outside hosts, reached through the JVM http proxy settings and told apart by host name:
 * network time, the captive-portal probe and the campus Wi-Fi portal, the UpYun form upload,
 * the web-app pages (which know their user by the app's token), and the file hosts serving what was stored.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

/** Answers the outside hosts; null means "not one of them" (the request goes to the API). */
final class Hosts {
    static final String TIME_HOST = "open.sample-host.example";
    static final String PROBE_HOST = "www.baidu.com";
    static final String UPYUN_HOST = "v0.api.upyun.com";
    static final String APPS_HOST = "jx.weike.example";
    /** file hosts: only stored files (checked before) or 404 */
    private static final String[] FILE_HOSTS = {"files.example", "cloudfile.example", "fileserver.example",
            "file.sample-host.example"};

    private final Store store;

    Hosts(Store store) {
        this.store = store;
    }

    Http.Response handle(Http.Request r) {
        String host = r.host;
        if (TIME_HOST.equals(host)) {
            // only the Date header (written on every answer) is read
            return Http.Response.text(200, "text/html", "<html><body>" + Store.now() + "</body></html>");
        }
        if (PROBE_HOST.equals(host)) {
            return probe();
        }
        if (portalHost().equals(host)) {
            return portal(r);
        }
        if (UPYUN_HOST.equals(host)) {
            return upyun(r);
        }
        if (APPS_HOST.equals(host)) {
            return apps(r);
        }
        for (String h : FILE_HOSTS) {
            if (h.equals(host)) {
                return Http.Response.text(404, "text/plain", "no such file: " + r.path);
            }
        }
        return null;
    }

    // ---- campus Wi-Fi: probe page, portal XML, portal login ----

    private String portalHost() {
        return store.obj("portal").getString("host");
    }

    private boolean online(String userIp) {
        return !store.where("portalSessions", "UserIP", userIp).isEmpty();
    }

    /**
     * Any request to the probe host. Not logged in at the portal yet: the captive page, whose
     * meta refresh and only link both point at the portal with wlanuserip and wlanacip.
     */
    private Http.Response probe() {
        JSONObject portal = store.obj("portal");
        if (online(portal.getString("userIp"))) {
            return Http.Response.text(200, "text/html", "<html><head><title>百度一下</title></head><body>online</body></html>");
        }
        String link = "http://" + portalHost() + "/portal?wlanuserip=" + portal.getString("userIp")
                + "&wlanacip=" + portal.getString("acIp");
        String html = "<html>\n<head>\n<meta http-equiv=\"refresh\" content=\"0;url=" + link + "\">\n"
                + "<title>校园网认证</title>\n</head>\n<body>\n"
                + "<a href=\"" + link + "\">请登录校园网</a>\n</body>\n</html>\n";
        return Http.Response.text(200, "text/html", html);
    }

    private Http.Response portal(Http.Request r) {
        JSONObject portal = store.obj("portal");
        if ("/portal".equals(r.path)) {
            if (r.param("wlanuserip").isEmpty() || r.param("wlanacip").isEmpty()) {
                return Http.Response.text(400, "text/plain", "missing wlanuserip/wlanacip");
            }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<WISPAccessGatewayParam>\n<Redirect>\n"
                    + "<AccessProcedure>1.0</AccessProcedure>\n"
                    + "<AccessLocation>" + portal.getString("acIp") + "</AccessLocation>\n"
                    + "<LocationName>weike</LocationName>\n"
                    + "<LoginURL>http://" + portalHost() + "/portal/login</LoginURL>\n"
                    + "<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n"
                    + "</Redirect>\n</WISPAccessGatewayParam>\n";
            return Http.Response.text(200, "text/xml", xml);
        }
        if ("/portal/login".equals(r.path) && "POST".equals(r.method)) {
            boolean ok = false;
            JSONArray accounts = portal.getJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.size(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                ok |= a.getString("UserName").equals(r.param("UserName")) && a.getString("Password").equals(r.param("Password"));
            }
            ok &= !r.param("UserIP").isEmpty() && !r.param("ACIP").isEmpty();
            if (ok) {
                JSONObject session = new JSONObject(true);
                session.put("UserName", r.param("UserName"));
                session.put("UserIP", r.param("UserIP"));
                session.put("ACIP", r.param("ACIP"));
                session.put("loginTime", Store.now());
                store.arr("portalSessions").add(session);
            }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam>\n<AuthenticationReply>\n"
                    + "<MessageType>120</MessageType>\n<ResponseCode>" + (ok ? 50 : 100) + "</ResponseCode>\n"
                    + "<ReplyMessage>" + (ok ? "认证成功" : "用户名或密码错误") + "</ReplyMessage>\n"
                    + "</AuthenticationReply>\n</WISPAccessGatewayParam>\n";
            return Http.Response.text(ok ? 200 : 401, "text/xml", xml);
        }
        return Http.Response.text(404, "text/plain", "not found");
    }

    // ---- UpYun form upload: POST /<bucket>/ with policy, signature, file ----

    private Http.Response upyun(Http.Request r) {
        String bucket = r.path.replaceAll("^/+|/+$", "");
        String policy = r.form.get("policy");
        String signature = r.form.get("signature");
        Http.Part file = r.file("file");
        if (!"POST".equals(r.method) || policy == null || signature == null || file == null) {
            return upyunReply(400, "need policy, signature and file", null);
        }
        if (!bucket.equals(store.obj("upYun").getString("bucket"))) {
            return upyunReply(404, "bucket not found", null);
        }
        if (!signature.equalsIgnoreCase(Store.md5(policy + "&" + store.obj("upYun").getString("apiSecret")))) {
            return upyunReply(403, "signature error", null);
        }
        JSONObject p;
        try {
            p = JSON.parseObject(new String(Base64.getMimeDecoder().decode(policy), "UTF-8"));
        } catch (Exception e) {
            return upyunReply(400, "bad policy", null);
        }
        String saveKey = p.getString("save-key");
        if (!bucket.equals(p.getString("bucket"))) {
            return upyunReply(403, "bucket mismatch", null);
        }
        if (p.getLongValue("expiration") * 1000 < Store.now()) {
            return upyunReply(403, "policy expired", null);
        }
        if (saveKey == null || saveKey.isEmpty()) {
            return upyunReply(400, "save-key missing", null);
        }
        store.files.put(Store.normalize(saveKey), file.data);
        return upyunReply(200, "ok", saveKey);
    }

    private static Http.Response upyunReply(int code, String message, String url) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", message);
        if (url != null) {
            o.put("url", url);
            o.put("time", Store.now() / 1000);
        }
        return Store.json(code, o);
    }

    // ---- the web-app pages: "my apps" and the apps listed there ----

    private Http.Response apps(Http.Request r) {
        if ("/app/getMyApps.htm".equals(r.path)) {
            StringBuilder html = new StringBuilder("<html><head><title>我的应用</title></head><body><ul>\n");
            JSONArray apps = store.arr("apps");
            for (int i = 0; i < apps.size(); i++) {
                JSONObject a = apps.getJSONObject(i);
                html.append("<li><a href=\"").append(a.getString("url")).append("?userId=").append(r.param("userId"))
                        .append("\">").append(a.getString("name")).append("</a></li>\n");
            }
            return Http.Response.text(200, "text/html", html.append("</ul></body></html>\n").toString());
        }
        JSONObject app = store.first("apps", "url", "http://" + APPS_HOST + r.path);
        if (app == null) {
            return Http.Response.text(404, "text/plain", "not found");
        }
        // an app page knows its user by the token (SecurityUtils.encrypt(userId), unencoded in the URL: '+' arrives as ' ')
        JSONObject user = null;
        try {
            user = store.first("users", "userId", Store.decrypt(r.param("token").replace(' ', '+'), Api.QR_KEY));
        } catch (Exception e) {
            // no or bad token
        }
        if (user == null) {
            return Http.Response.text(403, "text/html", "<html><body>请先登录</body></html>");
        }
        return Http.Response.text(200, "text/html", "<html><head><title>" + app.getString("name") + "</title></head><body>"
                + user.getString("nickName") + "</body></html>\n");
    }
}
