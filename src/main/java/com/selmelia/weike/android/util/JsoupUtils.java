/*
 * Pulls the login redirect address out of a WiFi captive-portal response. Structured parsing is
 * tried first, then a regular expression over the raw text. The HTML method wants an address
 * carrying wlanuserip, and the XML method wants a LoginURL element.
 */
package com.selmelia.weike.android.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WIFI认证页面解析
 */
public class JsoupUtils {

    /** 认证跳转地址中必带的参数 */
    private static final String USER_IP_PARAM = "wlanuserip";

    /** 页面脚本或meta中带wlanuserip的地址 */
    private static final Pattern REDIRECT_URL_PATTERN = Pattern.compile("(https?://[^\"'\\s<>]*" + USER_IP_PARAM + "=[^\"'\\s<>]*)",
            Pattern.CASE_INSENSITIVE);

    /** Portal返回xml中的登录地址 */
    private static final Pattern LOGIN_URL_PATTERN = Pattern.compile("<LoginURL>\\s*(.*?)\\s*</LoginURL>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 从AC拦截返回的页面中解析出跳转地址（带wlanuserip、wlanacip参数），解析不到返回null
     */
    public static String getHrefFromHtmlForWIFI(String html) {
        if (html == null || html.trim().length() == 0) {
            return null;
        }
        Document doc = Jsoup.parse(html);
        // 链接
        for (Element a : doc.select("a[href]")) {
            String href = a.attr("href").trim();
            if (href.contains(USER_IP_PARAM)) {
                return href;
            }
        }
        // meta refresh: content="0;url=..."
        for (Element meta : doc.select("meta[http-equiv]")) {
            if ("refresh".equalsIgnoreCase(meta.attr("http-equiv"))) {
                String content = meta.attr("content");
                // "url=" is found case-insensitively, everything after it is taken, and all single
                // and double quotes in that text are removed.
                int index = content.toLowerCase().indexOf("url=");
                if (index >= 0) {
                    String url = content.substring(index + 4).trim().replace("'", "").replace("\"", "");
                    if (url.contains(USER_IP_PARAM)) {
                        return url;
                    }
                }
            }
        }
        // 脚本跳转、frame等：在原文中查找
        Matcher matcher = REDIRECT_URL_PATTERN.matcher(html);
        if (matcher.find()) {
            // An address found in raw HTML can still hold entities such as &amp;, so it is
            // unescaped; anchor and meta values come from Jsoup already decoded.
            return Parser.unescapeEntities(matcher.group(1), true);
        }
        return null;
    }

    /**
     * 从Portal返回的xml（WISPr，可能包在html注释中）中解析出登录地址，解析不到返回null
     */
    public static String getHrefFromXMLForWIFI(String xml) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        // The XML parser keeps tag case, hence the case-insensitive tagName check. A LoginURL
        // inside an HTML comment is not an element, so the regex fallback below is what finds it.
        Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
        for (Element element : doc.getAllElements()) {
            if ("LoginURL".equalsIgnoreCase(element.tagName())) {
                String url = element.text().trim();
                if (url.length() > 0) {
                    return url;
                }
            }
        }
        // xml在html注释中时按文本查找
        Matcher matcher = LOGIN_URL_PATTERN.matcher(xml);
        if (matcher.find()) {
            String url = matcher.group(1);
            if (url.startsWith("<![CDATA[") && url.endsWith("]]>")) {
                // 9 and 3 are the lengths of "<![CDATA[" and "]]>"; only text outside CDATA needs
                // entity unescaping.
                url = url.substring(9, url.length() - 3);
            } else {
                url = Parser.unescapeEntities(url, false);
            }
            url = url.trim();
            if (url.length() > 0) {
                return url;
            }
        }
        return null;
    }
}
