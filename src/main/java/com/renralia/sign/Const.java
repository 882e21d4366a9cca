package com.renralia.sign;

/**
 * 服务器地址：基址取系统属性 xs.server（默认本机 http://localhost:8080）。
 */
public final class Const {
    private Const() {}

    public static String base() {
        String b = System.getProperty("xs.server", "http://localhost:8080");
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** 服务器给的相对地址补成完整地址；已带协议的原样返回。 */
    public static String abs(String url) {
        if (url == null || url.isEmpty()) return base();
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return base() + (url.startsWith("/") ? "" : "/") + url;
    }
}
