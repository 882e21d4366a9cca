package com.renralia.sign;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 产品清单里的一条（应用或模块）。 */
public final class Product {
    public String name = "", pkg = "", version = "", kind = "", url = "", sha256 = "", note = "";
    public long size;

    /** 大小文字：未知为空，否则如 "3.2 MB" / "512 KB"。 */
    public String sizeText() {
        if (size <= 0) return "";
        if (size >= 1048576) return String.format(java.util.Locale.US, "%.1f MB", size / 1048576f);
        return Math.max(1, size / 1024) + " KB";
    }

    /** 读服务器的 items 列表；缺少的字段为空串。 */
    public static List<Product> parse(JSONObject d) {
        List<Product> out = new ArrayList<Product>();
        JSONArray arr = d == null ? null : d.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Product p = new Product();
            p.name = o.optString("name", "");
            p.pkg = o.optString("pkg", "");
            p.version = o.optString("version", "");
            p.kind = o.optString("kind", "");
            p.url = o.optString("url", "");
            p.sha256 = o.optString("sha256", "");
            p.note = o.optString("note", "");
            p.size = o.optLong("size", 0);
            out.add(p);
        }
        return out;
    }
}
