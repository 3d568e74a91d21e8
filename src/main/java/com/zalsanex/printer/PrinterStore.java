package com.zalsanex.printer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// role → {transport,host?,port?,address?,uuid?,vendorId?,productId?,displayName?,paper?} 嘅 JSON map。
public final class PrinterStore {
    public static final int MAX_PRINTERS = 8;
    public static final int MAX_NAME = 20;

    // 認得嘅紙闊；收據紙兩款排先，之後係貼紙尺寸。
    public static final String[] PAPER_ORDER = new String[] {
        "80mm", "58mm", "40x30", "50x30", "50x25", "60x40"};

    static final Pattern ROLE = Pattern.compile("^[a-z0-9][a-z0-9-]{0,23}$");
    static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");
    static final Pattern UUID =
        Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    static final Pattern CONTROL = Pattern.compile("[\\u0000-\\u001f\\u007f]");

    public static boolean validRole(String r) {
        return r != null && ROLE.matcher(r).matches();
    }

    // 收據紙（80/58mm）用 ESC/POS；其餘貼紙尺寸用 TSPL。
    public static String paperFormat(String p) {
        if ("80mm".equals(p) || "58mm".equals(p)) return "escpos";
        for (String k : PAPER_ORDER) if (k.equals(p)) return "tspl";
        return null;
    }

    public static String cleanName(Object v) {
        if (!(v instanceof String)) return null;
        String s = ((String) v).trim();
        if (s.isEmpty() || s.codePointCount(0, s.length()) > MAX_NAME
                || CONTROL.matcher(s).find()) return null;
        return s;
    }

    static String defaultName(String role) {
        switch (role) {
            case "receipt": return "收據";
            case "kitchen": return "廚房";
            case "bar": return "水吧";
            case "label": return "標籤";
            default: return role;
        }
    }

    public static boolean validPrinter(JSONObject p) {
        if (p == null) return false;
        switch (p.optString("transport", "")) {
            case "tcp": {
                String host = p.optString("host", "");
                String[] parts = host.split("\\.", -1);
                if (parts.length != 4) return false;
                for (String s : parts) {
                    if (!s.matches("\\d{1,3}") || Integer.parseInt(s) > 255) return false;
                }
                int port = p.optInt("port", 9100);
                return port > 0 && port < 65536;
            }
            case "bt":
                return MAC.matcher(p.optString("address", "")).matches();
            case "ble":
                return MAC.matcher(p.optString("address", "")).matches()
                    || UUID.matcher(p.optString("uuid", "")).matches();
            case "usb": {
                int vid = p.optInt("vendorId", 0), pid = p.optInt("productId", 0);
                return vid > 0 && vid < 65536 && pid > 0 && pid < 65536;
            }
            default: return false;
        }
    }

    static final String[] KEPT = {
        "id", "transport", "host", "port", "uuid", "address", "vendorId",
        "productId", "name",
    };

    public static JSONObject normalize(String role, JSONObject obj) {
        JSONObject out = new JSONObject();
        try {
            for (String k : KEPT) if (obj.has(k)) out.put(k, obj.get(k));
            out.put("role", role);
            String dn = cleanName(obj.opt("displayName"));
            out.put("displayName", dn != null ? dn : defaultName(role));
            // 紙闊唔認得就按用途揀 default：label 用 40x30，其餘用 80mm
            String paper = obj.optString("paper", "");
            if (paperFormat(paper) == null) paper = "label".equals(role) ? "40x30" : "80mm";
            out.put("paper", paper);
            out.put("format", paperFormat(paper));
        } catch (JSONException ignore) { }
        return out;
    }

    private final JSONObject data;

    public PrinterStore(String json) {
        JSONObject o;
        try {
            o = (json == null || json.isEmpty()) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            o = new JSONObject(); // 壞咗嘅 JSON 當冇資料
        }
        this.data = o;
    }

    public String raw() { return data.toString(); }

    public Map<String, JSONObject> all() {
        Map<String, JSONObject> m = new LinkedHashMap<>();
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String role = it.next();
            JSONObject p = data.optJSONObject(role);
            if (validRole(role) && p != null) m.put(role, normalize(role, p));
        }
        return m;
    }

    public JSONObject allJson() {
        JSONObject out = new JSONObject();
        try { for (Map.Entry<String, JSONObject> e : all().entrySet()) out.put(e.getKey(), e.getValue()); }
        catch (JSONException ignore) { }
        return out;
    }

    public JSONObject printer(String role) { return all().get(role); }

    public static final class StoreException extends Exception {
        public final String code;
        StoreException(String code, String msg) { super(msg); this.code = code; }
    }

    public JSONObject set(String role, JSONObject printer, String displayName,
                          String paper) throws StoreException {
        if (!validRole(role)) throw new StoreException("BAD_ROLE", "打印機用途代號唔啱。");
        if (!validPrinter(printer)) throw new StoreException("BAD_PRINTER", "打印機資料唔啱。");
        JSONObject prev = data.optJSONObject(role);
        if (prev == null && data.length() >= MAX_PRINTERS)
            throw new StoreException("TOO_MANY_PRINTERS", "最多記住 8 部打印機。");

        // 用「有冇呢個欄位」判斷，唔係睇佢有乜值
        String name = displayName != null ? displayName
            : (printer.has("displayName") ? printer.optString("displayName") : null);
        String nextPaper = paper != null ? paper
            : (printer.has("paper") ? printer.optString("paper") : null);
        if (name != null && cleanName(name) == null)
            throw new StoreException("BAD_NAME", "打印機名稱唔啱。");
        if (nextPaper != null && paperFormat(nextPaper) == null)
            throw new StoreException("BAD_PAPER", "紙闊設定唔啱。");

        JSONObject row = new JSONObject();
        try {
            for (String k : KEPT) if (printer.has(k)) row.put(k, printer.get(k));
            String cleanedName = name != null ? cleanName(name)
                : (prev != null ? cleanName(prev.opt("displayName")) : null);
            String keptPaper = nextPaper != null ? nextPaper
                : (prev != null && prev.has("paper") ? prev.optString("paper") : null);
            if (cleanedName != null) row.put("displayName", cleanedName);
            if (keptPaper != null) row.put("paper", keptPaper);
            data.put(role, row);
        } catch (JSONException e) {
            throw new StoreException("BAD_PRINTER", "打印機資料唔啱。");
        }
        return normalize(role, row);
    }

    public JSONObject update(String role, String displayName, String paper)
            throws StoreException {
        if (!validRole(role)) throw new StoreException("BAD_ROLE", "打印機用途代號唔啱。");
        JSONObject prev = data.optJSONObject(role);
        if (prev == null) throw new StoreException("NO_PRINTER", "未揀打印機。");
        if (displayName != null && cleanName(displayName) == null)
            throw new StoreException("BAD_NAME", "打印機名稱唔啱。");
        if (paper != null && paperFormat(paper) == null)
            throw new StoreException("BAD_PAPER", "紙闊設定唔啱。");
        try {
            if (displayName != null) prev.put("displayName", cleanName(displayName));
            if (paper != null) prev.put("paper", paper);
        } catch (JSONException ignore) { }
        return normalize(role, prev);
    }

    public void remove(String role) { data.remove(role); }
}
