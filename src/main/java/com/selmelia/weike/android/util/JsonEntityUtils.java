/*
 * Converts fastjson API responses into lists, maps and entities for callers that take plain Object
 * results. Most methods accept a null response or a missing array and return an empty container.
 * getOneChildInfo also writes what it parsed to the two DAOs before returning. getNotNullString is
 * the shared helper that turns missing fields into "".
 */
package com.selmelia.weike.android.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.db.MyChildInClassDao;
import com.selmelia.weike.android.db.MyChildInfoDao;
import com.selmelia.weike.android.entity.MyChildInClass;
import com.selmelia.weike.android.entity.MyChildInfo;
import com.selmelia.weike.android.entity.MyChildInfoType;
import com.selmelia.weike.android.entity.banner.BannerPic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 接口返回json转为实体
 */
public class JsonEntityUtils {

    private static final String TAG = JsonEntityUtils.class.getSimpleName();

    /**
     * 扫码登录公众号：已绑定的公众号列表（/public/2/bindJudge.json的object）。
     * 每项为HashMap：publicId、name、icon（String，没有时为""），可作为Serializable传递
     */
    public static List getBindSubList(JSONObject json) {
        // The list is declared as an ArrayList of HashMap so the list and its entries are
        // Serializable, although the raw List return type hides that.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // A null response or a missing object array gives an empty list, never null.
        JSONArray array = json == null ? null : json.getJSONArray("object");
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Null array entries are skipped, so the list can be shorter than the array.
            if (item == null) {
                continue;
            }
            HashMap<String, String> publicAccount = new HashMap<String, String>();
            publicAccount.put("publicId", getNotNullString(item, "publicId"));
            publicAccount.put("name", getNotNullString(item, "name"));
            publicAccount.put("icon", getNotNullString(item, "icon"));
            list.add(publicAccount);
        }
        return list;
    }

    /**
     * 取字符串，没有该字段时返回""
     */
    public static String getNotNullString(JSONObject json, String key) {
        if (json == null) {
            return "";
        }
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    /**
     * 首页轮播图：解析保存的整个接口返回（object数组：imgUrl、clickUrl、sequence），出错时返回空列表
     */
    public static List<BannerPic> getIndexBanner(String json) {
        List<BannerPic> list = new ArrayList<BannerPic>();
        // The input is the saved raw response string, so an empty cache gives an empty list.
        if (Validators.isEmpty(json)) {
            return list;
        }
        try {
            JSONObject root = JSON.parseObject(json);
            JSONArray array = root == null ? null : root.getJSONArray("object");
            if (array == null) {
                return list;
            }
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item != null) {
                    list.add(item.toJavaObject(BannerPic.class));
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "轮播图数据解析失败", e);
            // Any parse or conversion error clears the items already added, so the caller gets
            // either all banners or none.
            list.clear();
        }
        return list;
    }

    /**
     * 孩子详情：解析childInfo（childId、childHead、childName、weikeCode、relationship、mapType）和
     * classes（classId、className），保存到本地数据库，返回MyChildInfoType
     */
    public static Object getOneChildInfo(JSONObject json, String userId, MyChildInfoDao infoDao, MyChildInClassDao classDao) {
        MyChildInfoType infoType = new MyChildInfoType();
        // json itself must not be null; only a missing childInfo returns an empty MyChildInfoType,
        // and then nothing is saved.
        JSONObject childJson = json.getJSONObject("childInfo");
        if (childJson == null) {
            return infoType;
        }
        String childId = getNotNullString(childJson, "childId");
        if (Validators.isEmpty(childId)) {
            // The child id falls back to the top-level childId when childInfo lacks it, and this
            // id keys both saves below.
            childId = getNotNullString(json, "childId");
        }
        MyChildInfo childInfo = childJson.toJavaObject(MyChildInfo.class);

        List<MyChildInClass> classList = new ArrayList<MyChildInClass>();
        JSONArray classes = json.getJSONArray("classes");
        if (classes != null) {
            for (int i = 0; i < classes.size(); i++) {
                JSONObject item = classes.getJSONObject(i);
                if (item != null) {
                    classList.add(item.toJavaObject(MyChildInClass.class));
                }
            }
        }

        // Both saves run before the result is built, so the local database is updated even if the
        // caller ignores the return value; a reply with no classes passes an empty list to
        // saveAllChildClass.
        infoDao.saveOneChildInfo(userId, childId, childInfo);
        classDao.saveAllChildClass(userId, childId, classList);

        infoType.setMyChildInfo(childInfo);
        infoType.setMyChildInClassList(classList);
        return infoType;
    }

    /**
     * 解绑孩子（退出班级）：返回服务端提示信息
     */
    public static Object getMyClassExitClass(JSONObject json) {
        // A null json returns "" through getNotNullString.
        return getNotNullString(json, "message");
    }

    /**
     * 修改孩子密码：返回服务端提示信息
     */
    public static Object modifyClassName(JSONObject json) {
        return getNotNullString(json, "message");
    }

    /**
     * 各地区需要认证的WiFi：object数组（mapType、ssids="a,b"）转为Map&lt;mapType, ssids&gt;，不为null
     */
    public static Object getConfigSSIDs(JSONObject json) {
        Map<Integer, String> ssids = new HashMap<Integer, String>();
        JSONArray array = json == null ? null : json.getJSONArray("object");
        if (array == null) {
            return ssids;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries without mapType are skipped. A repeated mapType keeps the last entry's
            // ssids. The ssids text is stored as given, comma-separated and not split.
            if (item == null || item.get("mapType") == null) {
                continue;
            }
            ssids.put(item.getIntValue("mapType"), getNotNullString(item, "ssids"));
        }
        return ssids;
    }
}
