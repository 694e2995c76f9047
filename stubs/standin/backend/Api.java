/*
 * Stand-in for the app's backend and the outside hosts it names (part of BackendServer):
 * the app's own API under its etohUrl (login, children, classes, circles, shares, uploads, ...).
 * Replies follow the shared contract: root "success" ("1" = ok) and "message".
 */
package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The API endpoints; each works on the Store and answers JSON. */
final class Api {
    private static final String[] USER_FIELDS = {"userId", "username", "password", "mapType", "sequence", "userType",
            "nickName", "sexName", "headIcon", "phone", "passwordSet"};
    /** common params HttpUtils adds to every request; not kept with stored posts */
    private static final String[] COMMON = {"timestamp", "device", "deviceModel", "deviceId", "app", "appVersion",
            "loginUserId", "sign", "ticket"};

    /** the app's key for QR-code keys and user tokens */
    static final String QR_KEY = "CHANGE_ME_KEY_16";

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    /** Answers an API request, or null when the path is not an API endpoint. */
    Http.Response handle(Http.Request r) {
        String sign = r.form.get("sign");
        if (sign != null && !sign.equalsIgnoreCase(Store.sign(r.form, ""))) {
            return Store.json(200, Store.fail("签名错误"));
        }
        Object reply;
        String p = r.path;
        if ("/login.htm".equals(p)) {
            reply = login(r);
        } else if ("/public/2/bindJudge.json".equals(p)) {
            reply = bindJudge(r);
        } else if ("/public/2/bindPublicJudge.json".equals(p)) {
            reply = bindPublicJudge(r);
        } else if ("/push/bind.htm".equals(p)) {
            reply = pushBind(r);
        } else if ("/push/unbind.htm".equals(p)) {
            store.obj("pushBindings").remove(r.param("userId"));
            reply = Store.ok("解绑成功");
        } else if ("/carousel/getCarouselPicture.htm".equals(p)) {
            reply = banners(r);
        } else if ("/group/2/getChildDetail.htm".equals(p)) {
            reply = childDetail(r);
        } else if ("/group/2/unBindChildren.htm".equals(p)) {
            reply = unbindChild(r);
        } else if ("/group/2/modifyChildPwd.htm".equals(p)) {
            reply = modifyChildPassword(r);
        } else if ("/group/2/modifyChildName.htm".equals(p)) {
            reply = modifyChildName(r);
        } else if ("/group/2/modifyChildRelation.htm".equals(p)) {
            reply = modifyChildRelation(r);
        } else if ("/user/modifyPassword.htm".equals(p)) {
            reply = modifyPassword(r);
        } else if ("/group/2/createChildAccount.htm".equals(p)) {
            reply = createChild(r);
        } else if ("/user/modifyPhoto.htm".equals(p)) {
            reply = modifyPhoto(r);
        } else if ("/circle/create.json".equals(p)) {
            reply = createCircle(r);
        } else if ("/group/2/createGroup.htm".equals(p)) {
            reply = createClass(r);
        } else if ("/chat/group/modift_icon.json".equals(p)) {
            reply = groupIcon(r);
        } else if ("/wifi/ssidConfig.json".equals(p)) {
            reply = ssidConfig();
        } else if ("/group/sendGroupNotice.htm".equals(p)) {
            reply = keep(r, "notices", "groupId", "发送成功");
        } else if ("/usershare/share.htm".equals(p)) {
            reply = keep(r, "shares", "userId", "分享成功");
        } else if ("/circle/share.json".equals(p)) {
            reply = circleShare(r);
        } else if ("/log/logException.htm".equals(p)) {
            reply = keep(r, "exceptionLogs", "errorInfo", "");
        } else if ("/uploadImage.htm".equals(p)) {
            reply = upload(r, "image");
        } else if ("/uploadSound.htm".equals(p)) {
            reply = upload(r, "sound");
        } else if ("/forbiddenWords/check.htm".equals(p)) {
            reply = forbiddenWords(r);
        } else if ("/qrcode.htm".equals(p)) {
            reply = qrcode(r);
        } else {
            return null;
        }
        return Store.json(200, reply);
    }

    // ---- login ----

    private JSONObject login(Http.Request r) {
        String name = r.param("username").trim();
        JSONObject u = null;
        for (int i = 0; i < store.arr("users").size() && !name.isEmpty(); i++) {
            JSONObject x = store.arr("users").getJSONObject(i);
            if (name.equals(x.getString("username")) || name.equals(x.getString("sequence"))) {
                u = x;
                break;
            }
        }
        if (u == null) {
            return Store.fail("用户不存在");
        }
        if (!r.param("password").equals(u.getString("password"))) {
            return Store.fail("密码错误");
        }
        String userId = u.getString("userId");
        String ticket = Store.uuid();
        store.obj("tickets").put(ticket, userId);

        JSONObject user = new JSONObject(true);
        for (String f : USER_FIELDS) {
            user.put(f, u.get(f) == null ? "" : u.get(f));
        }
        user.put("ticket", ticket);
        List<String> ids = new ArrayList<String>();
        ids.add(userId);
        JSONArray childList = new JSONArray();
        for (JSONObject c : children(userId)) {
            ids.add(c.getString("userId"));
            childList.add(idName("id", c.getString("userId"), "name", c.getString("nickName")));
        }
        JSONArray classList = new JSONArray();
        for (int i = 0; i < store.arr("classes").size(); i++) {
            JSONObject c = store.arr("classes").getJSONObject(i);
            JSONArray members = c.getJSONArray("members");
            for (String id : ids) {
                if (id.equals(c.getString("ownerId")) || (members != null && members.contains(id))) {
                    classList.add(idName("id", c.getString("classId"), "name", c.getString("className")));
                    break;
                }
            }
        }
        user.put("classList", classList);
        user.put("childList", childList);

        JSONArray identities = new JSONArray();
        String group = u.getString("identityGroup");
        List<JSONObject> same = group == null ? java.util.Collections.singletonList(u) : store.where("users", "identityGroup", group);
        for (JSONObject x : same) {
            JSONObject id = new JSONObject(true);
            id.put("userId", x.getString("userId"));
            id.put("sequence", Integer.parseInt(x.getString("sequence")));
            id.put("password", x.getString("password"));
            id.put("userType", x.getString("userType"));
            id.put("isSync", 1);
            identities.add(id);
        }
        JSONObject upYun = new JSONObject(true);
        upYun.put("enable", u.containsKey("cloudUpload") ? u.getBooleanValue("cloudUpload")
                : store.obj("upYun").getBooleanValue("enable"));
        upYun.put("apiSecret", store.obj("upYun").getString("apiSecret"));

        JSONObject o = Store.ok("");
        o.put("user", user);
        o.put("identities", identities);
        o.put("upYun", upYun);
        return o;
    }

    // ---- public accounts, push, banners, Wi-Fi config, forbidden words ----

    private JSONObject bindJudge(Http.Request r) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < store.arr("publicAccounts").size(); i++) {
            JSONObject a = store.arr("publicAccounts").getJSONObject(i);
            JSONArray followers = a.getJSONArray("followers");
            if (followers != null && followers.contains(r.param("userId"))) {
                list.add(account(a));
            }
        }
        if (list.isEmpty()) {
            JSONObject o = Store.fail("您还没有关注任何公众号");
            o.put("code", 2);
            return o;
        }
        JSONObject o = Store.ok("");
        o.put("object", list);
        return o;
    }

    private JSONObject bindPublicJudge(Http.Request r) {
        JSONObject a = store.first("publicAccounts", "publicId", r.param("publicId"));
        if (a == null) {
            return Store.fail("公众号不存在");
        }
        JSONObject o = Store.ok("");
        o.putAll(account(a));
        JSONArray followers = a.getJSONArray("followers");
        o.put("bound", followers != null && followers.contains(r.param("userId")));
        return o;
    }

    private static JSONObject account(JSONObject a) {
        JSONObject o = idName("publicId", a.getString("publicId"), "name", a.getString("name"));
        o.put("icon", a.getString("icon") == null ? "" : a.getString("icon"));
        return o;
    }

    private JSONObject pushBind(Http.Request r) {
        if (r.param("userId").isEmpty()) {
            return Store.fail("缺少用户");
        }
        JSONObject b = new JSONObject(true);
        for (String f : new String[] {"userId", "deviceType", "pversion", "puserId", "channelId", "pushType"}) {
            b.put(f, r.param(f));
        }
        b.put("bindTime", Store.now());
        store.obj("pushBindings").put(r.param("userId"), b);
        return Store.ok("绑定成功");
    }

    private JSONObject banners(Http.Request r) {
        JSONArray list = new JSONArray();
        for (JSONObject b : store.where("banners", "ownerType", r.param("ownerType"))) {
            JSONObject o = new JSONObject(true);
            o.put("imgUrl", b.getString("imgUrl"));
            o.put("clickUrl", b.getString("clickUrl"));
            o.put("sequence", b.getIntValue("sequence"));
            list.add(o);
        }
        JSONObject o = Store.ok("");
        o.put("object", list);
        return o;
    }

    private JSONObject ssidConfig() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < store.arr("ssidConfig").size(); i++) {
            JSONObject c = store.arr("ssidConfig").getJSONObject(i);
            JSONObject o = new JSONObject(true);
            o.put("mapType", c.getIntValue("mapType"));
            o.put("ssids", c.getString("ssids"));
            list.add(o);
        }
        JSONObject o = Store.ok("");
        o.put("object", list);
        return o;
    }

    private JSONObject forbiddenWords(Http.Request r) {
        String words = r.param("words");
        List<String> hit = new ArrayList<String>();
        for (int i = 0; i < store.arr("forbiddenWords").size(); i++) {
            String w = store.arr("forbiddenWords").getString(i);
            if (!w.isEmpty() && words.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))) {
                hit.add(w);
            }
        }
        JSONObject o = hit.isEmpty() ? Store.ok("") : Store.fail("内容包含敏感词：" + join(hit));
        o.put("forbidden", !hit.isEmpty());
        return o;
    }

    /**
     * The page a QR code made by BaseActivityUtils.getQRUrl leads to: the key must match the code's objectId,
     * qrcodeType, mapType and salt (the app puts the Base64 key into the URL unencoded, so a '+' arrives as ' '),
     * and a code with a salt is valid until that time.
     */
    private JSONObject qrcode(Http.Request r) {
        java.util.Map<String, String> signed = new java.util.HashMap<String, String>();
        for (String f : new String[] {"objectId", "qrcodeType", "mapType", "salt"}) {
            signed.put(f, r.param(f));
        }
        try {
            if (!Store.desSign(signed, QR_KEY).equals(r.param("key").replace(' ', '+'))) {
                return Store.fail("二维码无效");
            }
        } catch (Exception e) {
            return Store.fail("二维码无效");
        }
        if (Long.parseLong(r.param("salt")) < Store.now()) {
            return Store.fail("二维码已过期");
        }
        JSONObject o = Store.ok("");
        o.put("objectId", r.param("objectId"));
        o.put("qrcodeType", r.param("qrcodeType"));
        return o;
    }

    // ---- children ----

    private List<JSONObject> children(String parentId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : store.where("users", "userType", "STUDENT")) {
            JSONObject parents = c.getJSONObject("parents");
            if (parents != null && parents.containsKey(parentId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The child bound to the calling parent, or null. */
    private JSONObject boundChild(Http.Request r) {
        JSONObject c = store.first("users", "userId", r.param("childId"));
        if (c == null || !"STUDENT".equals(c.getString("userType")) || c.getJSONObject("parents") == null
                || !c.getJSONObject("parents").containsKey(r.param("userId"))) {
            return null;
        }
        return c;
    }

    private JSONObject childDetail(Http.Request r) {
        JSONObject c = boundChild(r);
        if (c == null) {
            return Store.fail("没有找到该孩子");
        }
        JSONObject info = new JSONObject(true);
        info.put("childId", c.getString("userId"));
        info.put("childHead", store.url(r, c.getString("headIcon")));
        info.put("childName", c.getString("nickName"));
        info.put("weikeCode", c.getString("sequence"));
        info.put("relationship", c.getJSONObject("parents").getString(r.param("userId")));
        info.put("mapType", c.getIntValue("mapType"));
        JSONArray classes = new JSONArray();
        for (int i = 0; i < store.arr("classes").size(); i++) {
            JSONObject k = store.arr("classes").getJSONObject(i);
            JSONArray members = k.getJSONArray("members");
            if (members != null && members.contains(c.getString("userId"))) {
                classes.add(idName("classId", k.getString("classId"), "className", k.getString("className")));
            }
        }
        JSONObject o = Store.ok("");
        o.put("childInfo", info);
        o.put("classes", classes);
        return o;
    }

    private JSONObject unbindChild(Http.Request r) {
        JSONObject c = boundChild(r);
        if (c == null) {
            return Store.fail("您没有绑定该孩子");
        }
        c.getJSONObject("parents").remove(r.param("userId"));
        return Store.ok("解除绑定成功");
    }

    private JSONObject modifyChildPassword(Http.Request r) {
        JSONObject c = boundChild(r);
        if (c == null) {
            return Store.fail("您没有绑定该孩子");
        }
        String password;
        try {
            password = Store.decrypt(r.param("newPassword"), "YOUR_16_CHAR_KEY");
        } catch (Exception e) {
            return Store.fail("密码解析失败");
        }
        if (password.isEmpty()) {
            return Store.fail("密码不能为空");
        }
        c.put("password", password);
        return Store.ok("修改成功");
    }

    private JSONObject modifyChildName(Http.Request r) {
        JSONObject c = boundChild(r);
        if (c == null) {
            return Store.fail("您没有绑定该孩子");
        }
        if (r.param("realName").trim().isEmpty()) {
            return Store.fail("请输入孩子姓名");
        }
        c.put("nickName", r.param("realName").trim());
        return Store.ok("修改成功");
    }

    private JSONObject modifyChildRelation(Http.Request r) {
        JSONObject c = boundChild(r);
        if (c == null) {
            return Store.fail("您没有绑定该孩子");
        }
        c.getJSONObject("parents").put(r.param("userId"), r.param("relationship"));
        return Store.ok("修改成功");
    }

    /** Sets (passwordSet 1) or changes (passwordSet 0: the old password must match) a user's own password. */
    private JSONObject modifyPassword(Http.Request r) {
        JSONObject u = store.first("users", "userId", r.param("userId"));
        if (u == null) {
            return Store.fail("用户不存在");
        }
        String password;
        try {
            if (u.getIntValue("passwordSet") == 0
                    && !Store.decrypt(r.param("oldPassword"), "YOUR_16_CHAR_KEY").equals(u.getString("password"))) {
                return Store.fail("原密码错误");
            }
            password = Store.decrypt(r.param("newPassword"), "YOUR_16_CHAR_KEY");
        } catch (Exception e) {
            return Store.fail("密码解析失败");
        }
        if (password.isEmpty()) {
            return Store.fail("密码不能为空");
        }
        u.put("password", password);
        u.put("passwordSet", 0);
        return Store.ok("修改成功");
    }

    private JSONObject createChild(Http.Request r) {
        String childId = r.param("childId");
        String parentId = r.param("userId");
        JSONObject parent = store.first("users", "userId", parentId);
        if (parent == null) {
            return Store.fail("用户不存在");
        }
        if (childId.isEmpty() || store.first("users", "userId", childId) != null) {
            return Store.fail("孩子账号已存在");
        }
        if (r.param("realName").trim().isEmpty()) {
            return Store.fail("请输入孩子姓名");
        }
        String password;
        try {
            password = Store.decrypt(r.param("password"), "YOUR_ENCRYPTION_KEY");
        } catch (Exception e) {
            return Store.fail("密码解析失败");
        }
        int sequence = 0;
        for (int i = 0; i < store.arr("users").size(); i++) {
            sequence = Math.max(sequence, store.arr("users").getJSONObject(i).getIntValue("sequence"));
        }
        String avatar = store.url(r, r.param("avatarUrl"));
        JSONObject c = new JSONObject(true);
        c.put("userId", childId);
        c.put("username", String.valueOf(sequence + 1));
        c.put("password", password);
        c.put("sequence", String.valueOf(sequence + 1));
        c.put("userType", "STUDENT");
        c.put("mapType", parent.getIntValue("mapType"));
        c.put("nickName", r.param("realName").trim());
        c.put("sexName", "");
        c.put("headIcon", avatar);
        c.put("phone", "");
        c.put("passwordSet", 0);
        JSONObject parents = new JSONObject(true);
        parents.put(parentId, r.param("relationship"));
        c.put("parents", parents);
        store.arr("users").add(c);
        JSONObject o = Store.ok("创建成功");
        o.put("avatarUrl", avatar);
        o.put("weikeCode", c.getString("sequence"));
        return o;
    }

    // ---- photos and uploads ----

    private JSONObject modifyPhoto(Http.Request r) {
        JSONObject u = store.first("users", "userId", r.param("userId"));
        if (u == null || ("1".equals(r.param("ownerType")) && !"STUDENT".equals(u.getString("userType")))) {
            return Store.fail("用户不存在");
        }
        String url;
        if ("1".equals(r.param("storeType"))) {
            if (r.param("pic").isEmpty()) {
                return Store.fail("缺少头像地址");
            }
            url = store.url(r, r.param("pic"));
        } else {
            Http.Part part = r.file("fileItem");
            if (part == null || part.data.length == 0) {
                return Store.fail("没有上传头像");
            }
            url = store.url(r, save(part, "photo"));
        }
        u.put("headIcon", url);
        return Store.ok(url);
    }

    private JSONObject upload(Http.Request r, String kind) {
        Http.Part part = r.file("fileItems", "fileItem");
        if (part == null || part.data.length == 0) {
            return Store.fail("没有上传文件");
        }
        return Store.ok(save(part, kind));
    }

    private String save(Http.Part part, String kind) {
        String name = part.fileName == null ? "" : part.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : ("sound".equals(kind) ? ".amr" : ".jpg");
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(Store.now()));
        String path = Store.SITE + kind + "/" + day + "/" + Store.uuid() + ext;
        store.files.put(path, part.data);
        return path;
    }

    // ---- classes, circles, chat groups ----

    private JSONObject createClass(Http.Request r) {
        String id = r.param("groupId");
        if (id.isEmpty() || store.first("classes", "classId", id) != null) {
            return Store.fail("班级已存在");
        }
        if (r.param("className").trim().isEmpty()) {
            return Store.fail("请输入班级名称");
        }
        if (store.first("users", "userId", r.param("userId")) == null) {
            return Store.fail("用户不存在");
        }
        JSONObject c = new JSONObject(true);
        c.put("classId", id);
        c.put("className", r.param("className").trim());
        c.put("brief", r.param("brief"));
        c.put("logoPath", store.url(r, r.param("logoPath")));
        c.put("ownerId", r.param("userId"));
        JSONArray members = new JSONArray();
        members.add(r.param("userId"));
        c.put("members", members);
        c.put("creationTime", Store.now());
        store.arr("classes").add(c);
        JSONObject o = Store.ok("创建成功");
        o.put("logoPath", c.getString("logoPath"));
        return o;
    }

    private JSONObject createCircle(Http.Request r) {
        String id = r.param("circleId");
        if (id.isEmpty() || store.first("circles", "circleId", id) != null) {
            return Store.fail("圈子已存在");
        }
        if (r.param("name").trim().isEmpty()) {
            return Store.fail("请输入圈子名称");
        }
        JSONObject c = new JSONObject(true);
        c.put("circleId", id);
        c.put("name", r.param("name").trim());
        c.put("brief", r.param("brief").trim());
        c.put("logoPath", store.url(r, r.param("logoPath")));
        c.put("ownerId", r.param("userId"));
        c.put("ownerType", r.param("ownerType"));
        JSONArray members = new JSONArray();
        members.add(r.param("userId"));
        c.put("members", members);
        c.put("creationTime", Store.now());
        store.arr("circles").add(c);
        JSONObject o = Store.ok("创建成功");
        o.put("logoPath", c.getString("logoPath"));
        return o;
    }

    private JSONObject groupIcon(Http.Request r) {
        if (r.param("groupId").isEmpty() || r.param("iconUrl").isEmpty()) {
            return Store.fail("参数错误");
        }
        JSONObject g = new JSONObject(true);
        g.put("groupId", r.param("groupId"));
        g.put("iconUrl", r.param("iconUrl"));
        g.put("modifyTime", Store.now());
        store.obj("chatGroups").put(r.param("groupId"), g);
        return Store.ok("");
    }

    // ---- posts kept as sent: notices, shares, circle shares, exception logs ----

    /** Stores the posted fields (without the common ones) in a collection; the required field must be present. */
    private JSONObject keep(Http.Request r, String collection, String required, String message) {
        if (r.param(required).isEmpty()) {
            return Store.fail("缺少参数" + required);
        }
        JSONObject item = new JSONObject(true);
        item.putAll(r.query);
        item.putAll(r.form);
        for (String c : COMMON) {
            item.remove(c);
        }
        item.put("receivedTime", Store.now());
        store.arr(collection).add(item);
        return Store.ok(message);
    }

    private JSONObject circleShare(Http.Request r) {
        if (store.first("circles", "circleId", r.param("circleId")) == null) {
            return Store.fail("圈子不存在");
        }
        JSONObject o = keep(r, "circleShares", "userId", "分享成功");
        if ("1".equals(o.getString("success"))) {
            JSONArray all = store.arr("circleShares");
            o.put("shareTime", all.getJSONObject(all.size() - 1).getLongValue("receivedTime"));
        }
        return o;
    }

    // ---- small helpers ----

    private static JSONObject idName(String k1, String v1, String k2, String v2) {
        JSONObject o = new JSONObject(true);
        o.put(k1, v1);
        o.put(k2, v2);
        return o;
    }

    private static String join(List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            sb.append(sb.length() > 0 ? "," : "").append(s);
        }
        return sb.toString();
    }
}
