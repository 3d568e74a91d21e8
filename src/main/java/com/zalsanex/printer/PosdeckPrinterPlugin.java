/*
 * Bridges a web page to receipt printers over TCP, BLE, classic Bluetooth and USB. Every plugin
 * method first checks the web view's current URL against the origin gate, then scans for devices,
 * edits the saved role-to-printer assignments, or sends caller-supplied Base64 ESC/POS bytes.
 * Assignments live as one JSON string in private SharedPreferences; each access parses a fresh
 * PrinterStore, and a change is written back under the plugin's monitor. The transports are
 * created in load, so no method may run before it. Bluetooth calls pause for the runtime
 * permission and are replayed by the permission callback, and sends run on a single thread per
 * physical device.
 */
package com.zalsanex.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw-ESC/POS printing bridge. This plugin owns the printers map and sends
 * the bytes it is given to the chosen printer. It prints nothing on its own.
 * {@code info} reports the bridge version and supported methods.
 */
@CapacitorPlugin(
    name = "PosdeckPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT
        }),
        @Permission(alias = "location", strings = {
            android.Manifest.permission.ACCESS_FINE_LOCATION
        })
    }
)
public class PosdeckPrinterPlugin extends Plugin {

    // Reported to the page by info as "bridge", so the page can tell which bridge contract it is
    // talking to.
    static final int BRIDGE_VERSION = 2;
    // Upper bound on decoded print data in send: 1024 * 1024 = 1,048,576 bytes, and larger jobs
    // are rejected with TOO_LARGE before any transport is touched.
    static final int MAX_BYTES = 1024 * 1024;
    // SharedPreferences file name; KEY is the single entry in it that holds the whole printer
    // store as JSON.
    static final String PREFS = "posdeck.printers";
    static final String KEY = "posdeck.printers.v1";

    // Returned as-is by info as "methods", so it has to track the @PluginMethod entry points when
    // one is added or removed.
    static final String[] METHODS = {
        "info", "scanTcp", "scanBle", "scanClassic", "scanUsb", "getPrinters",
        "setPrinter", "updatePrinter", "forgetPrinter", "send"
    };

    // Set in load from the plugin context; every method that touches a transport assumes load has
    // already run.
    private TcpTransport tcp;
    private BleTransport ble;
    private ClassicTransport classic;
    private UsbTransport usb;
    // Cached pool for TCP and BLE scans, so a scan's wait never holds the thread that delivered
    // the call.
    private final ExecutorService scans = Executors.newCachedThreadPool();
    /** Per-printer serial lanes: a slow/failing printer can't stall the till. */
    private final Map<String, ExecutorService> lanes = new HashMap<>();

    @Override
    public void load() {
        Context c = getContext();
        tcp = new TcpTransport(c);
        ble = new BleTransport(c);
        classic = new ClassicTransport();
        usb = new UsbTransport(c);
    }

    @Override
    protected void handleOnDestroy() {
        ble.closeAll();
        classic.closeAll();
        // shutdown refuses new work but lets queued scans and sends finish; the lock matches
        // lane(), so no lane is added while the map is walked.
        scans.shutdown();
        synchronized (this) {
            for (ExecutorService lane : lanes.values()) lane.shutdown();
        }
    }

    // ---------------------------------------------------------------
    // Origin gate — https only, localhost or the app's own domain.
    private boolean pageAllowed() {
        // WebView.getUrl must be read on the main thread, so the value is carried back through
        // this reference.
        AtomicReference<String> ref = new AtomicReference<>();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ref.set(getBridge().getWebView().getUrl());
        } else {
            // Off the main thread the URL is fetched by posting to the main looper and waiting at
            // most two seconds; on timeout or interrupt ref stays null and allowedUrl returns
            // false.
            CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                ref.set(getBridge().getWebView().getUrl());
                latch.countDown();
            });
            try { latch.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }
        return allowedUrl(ref.get());
    }

    static boolean allowedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if ("https".equals(uri.getScheme()) && "localhost".equals(host)) return true;
        return "https".equals(uri.getScheme())
            && (host.equals("shop.example") || host.endsWith(".shop.example"));
    }

    // Each plugin method calls this first and returns at once on false, since the call has already
    // been rejected with NOT_ALLOWED_ORIGIN.
    private boolean guard(PluginCall call) {
        if (pageAllowed()) return true;
        call.reject("呢個網頁唔可以用打印機。", "NOT_ALLOWED_ORIGIN");
        return false;
    }

    // ---------------------------------------------------------------
    // Storage: one JSON blob in SharedPreferences.

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Parses a new PrinterStore from the saved JSON, or from "{}" when nothing is saved, so edits
    // stay in this copy until passed to save.
    private synchronized PrinterStore store() {
        return new PrinterStore(prefs().getString(KEY, "{}"));
    }

    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // next store() already sees the change.
    private synchronized void save(PrinterStore s) {
        prefs().edit().putString(KEY, s.raw()).apply();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager mgr = (BluetoothManager) getContext()
            .getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr == null ? null : mgr.getAdapter();
    }

    /** API 31+: runtime BLUETOOTH_SCAN/CONNECT; older: fine location. */
    private String btAlias() {
        // Android 12 (S) and later use the nearby-device grants, earlier releases fine location,
        // matching the two aliases declared on the class.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "location";
    }

    // When not granted, starts the permission request and returns false; the caller must then
    // return and leave the call to btPermission, which resolves or rejects it.
    private boolean btReady(PluginCall call) {
        if (getPermissionState(btAlias()) == PermissionState.GRANTED) return true;
        requestPermissionForAlias(btAlias(), call, "btPermission");
        return false;
    }

    @PermissionCallback
    private void btPermission(PluginCall call) {
        // Still denied after the prompt: the call is rejected with BLE_UNAUTHORIZED instead of
        // prompting again.
        if (getPermissionState(btAlias()) != PermissionState.GRANTED) {
            call.reject("未俾 POSDeck 用藍牙。請去 設定 > 應用程式 > POSDeck > 權限，開「附近裝置」（舊機係「位置」）。",
                "BLE_UNAUTHORIZED");
            return;
        }
        // Re-run the original method now that permission is granted.
        switch (call.getMethodName()) {
            // The replayed method runs its origin and permission checks again from the start, and
            // btReady now passes; only these three methods request Bluetooth permission, so any
            // other name is rejected.
            case "scanBle": scanBle(call); break;
            case "scanClassic": scanClassic(call); break;
            case "send": send(call); break;
            default: call.reject("未知功能。", "UNSUPPORTED");
        }
    }

    // ---------------------------------------------------------------
    // Bridge handshake.

    @PluginMethod
    public void info(PluginCall call) {
        if (!guard(call)) return;
        JSObject out = new JSObject();
        // Both stay empty if the package lookup throws, so info still resolves.
        String app = "", build = "";
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            app = pi.versionName == null ? "" : pi.versionName;
            // Android 9 (P) and later read the long version code; earlier releases use the int
            // versionCode.
            build = String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignored) { }
        JSArray methods = new JSArray();
        for (String m : METHODS) methods.put(m);
        JSArray papers = new JSArray();
        for (String p : PrinterStore.PAPER_ORDER) papers.put(p);
        JSArray transports = new JSArray();
        // "bt" is the label for classic Bluetooth, matching the ids built in scanClassic and the
        // cases in send.
        for (String t : new String[]{ "tcp", "ble", "bt", "usb" }) transports.put(t);
        out.put("bridge", BRIDGE_VERSION);
        out.put("app", app);
        out.put("build", build);
        out.put("platform", "android");
        out.put("transports", transports);
        out.put("receiptDots", 576);
        out.put("maxPrinters", PrinterStore.MAX_PRINTERS);
        out.put("papers", papers);
        out.put("anyRole", true);
        out.put("methods", methods);
        call.resolve(out);
    }

    // ---------------------------------------------------------------
    // Scans. Each resolves once.

    @PluginMethod
    public void scanTcp(PluginCall call) {
        if (!guard(call)) return;
        // Port 9100 and 5000 ms apply when the page omits them; both go unchanged to tcp.scan.
        int port = call.getInt("port", 9100);
        int timeoutMs = call.getInt("timeoutMs", 5000);
        // Resolves from a pool thread; each found host becomes an id such as "tcp:<host>:9100".
        scans.execute(() -> {
            JSArray printers = new JSArray();
            for (String host : tcp.scan(port, timeoutMs)) {
                JSObject p = new JSObject();
                p.put("id", "tcp:" + host + ":" + port);
                p.put("transport", "tcp");
                p.put("host", host);
                p.put("port", port);
                p.put("name", "網絡打印機 " + host);
                printers.put(p);
            }
            JSObject out = new JSObject();
            out.put("printers", printers);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void scanBle(PluginCall call) {
        // Returns if the origin check fails or a permission prompt is pending; in the latter case
        // btPermission re-enters this method.
        if (!guard(call) || !btReady(call)) return;
        int seconds = call.getInt("seconds", 6);
        scans.execute(() -> {
            try {
                JSArray printers = new JSArray();
                for (BleTransport.Found f : ble.scan(adapter(), seconds)) {
                    JSObject p = new JSObject();
                    p.put("id", "ble:" + f.address);
                    p.put("transport", "ble");
                    p.put("address", f.address);
                    p.put("name", f.name);
                    p.put("rssi", f.rssi);
                    printers.put(p);
                }
                JSObject out = new JSObject();
                out.put("printers", printers);
                call.resolve(out);
            } catch (PrintException e) {
                // The PrintException's own code and message are passed through to the page
                // unchanged.
                call.reject(e.getMessage(), e.code);
            }
        });
    }

    /** Lists bonded (paired) classic Bluetooth devices only. */
    @PluginMethod
    public void scanClassic(PluginCall call) {
        // Runs on the calling thread without the scan pool, since it only reads the bonded list
        // and starts no radio scan.
        if (!guard(call) || !btReady(call)) return;
        BluetoothAdapter ad = adapter();
        if (ad == null || !ad.isEnabled()) {
            call.reject("藍牙未開。請喺手機開藍牙。", "BLE_OFF");
            return;
        }
        JSArray printers = new JSArray();
        for (BluetoothDevice d : ad.getBondedDevices()) {
            // Skip LE-only devices; keep every other bonded device.
            if (d.getType() == BluetoothDevice.DEVICE_TYPE_LE) continue;
            JSObject p = new JSObject();
            // A device with no name is labelled with its address instead.
            String name = d.getName() == null ? d.getAddress() : d.getName();
            p.put("id", "bt:" + d.getAddress());
            p.put("transport", "bt");
            p.put("address", d.getAddress());
            p.put("name", name);
            printers.put(p);
        }
        JSObject out = new JSObject();
        out.put("printers", printers);
        call.resolve(out);
    }

    /** USB printer scan. */
    @PluginMethod
    public void scanUsb(PluginCall call) {
        if (!guard(call)) return;
        JSArray printers = new JSArray();
        for (UsbTransport.Found f : usb.scan()) {
            JSObject p = new JSObject();
            // Ids are written as four-digit lowercase hex: vendorId 1208 and productId 514 give
            // "usb:04b8:0202".
            p.put("id", String.format("usb:%04x:%04x", f.vendorId, f.productId));
            p.put("transport", "usb");
            p.put("vendorId", f.vendorId);
            p.put("productId", f.productId);
            p.put("name", f.name);
            printers.put(p);
        }
        JSObject out = new JSObject();
        out.put("printers", printers);
        call.resolve(out);
    }

    // ---------------------------------------------------------------
    // Store.

    @PluginMethod
    public void getPrinters(PluginCall call) {
        if (!guard(call)) return;
        try {
            // If converting the store's JSON throws, the page gets an empty object rather than a
            // rejection.
            call.resolve(JSObject.fromJSONObject(store().allJson()));
        } catch (JSONException e) {
            call.resolve(new JSObject());
        }
    }

    // Shared by setPrinter and updatePrinter; a conversion error drops the "printer" field but the
    // reply still carries ok true.
    private void resolvePrinter(PluginCall call, JSONObject printer) {
        JSObject out = new JSObject();
        out.put("ok", true);
        try {
            out.put("printer", JSObject.fromJSONObject(printer));
        } catch (JSONException ignored) { }
        call.resolve(out);
    }

    @PluginMethod
    public void setPrinter(PluginCall call) {
        if (!guard(call)) return;
        JSObject printer = call.getObject("printer");
        // Holding the plugin monitor makes load, change and save one step, so concurrent edits
        // cannot overwrite each other; store(), save() and lane() lock the same monitor and simply
        // reenter.
        synchronized (this) {
            try {
                PrinterStore s = store();
                // Checks on role, printer, name and paper happen in PrinterStore, which reports
                // failure as a StoreException whose code is passed to the page.
                JSONObject saved = s.set(call.getString("role"), printer,
                    call.getString("displayName"), call.getString("paper"));
                save(s);
                resolvePrinter(call, saved);
            } catch (PrinterStore.StoreException e) {
                call.reject(e.getMessage(), e.code);
            }
        }
    }

    @PluginMethod
    public void updatePrinter(PluginCall call) {
        if (!guard(call)) return;
        synchronized (this) {
            try {
                PrinterStore s = store();
                JSONObject saved = s.update(call.getString("role"),
                    call.getString("displayName"), call.getString("paper"));
                save(s);
                resolvePrinter(call, saved);
            } catch (PrinterStore.StoreException e) {
                call.reject(e.getMessage(), e.code);
            }
        }
    }

    @PluginMethod
    public void forgetPrinter(PluginCall call) {
        if (!guard(call)) return;
        String role = call.getString("role");
        synchronized (this) {
            PrinterStore s = store();
            // Read before removal so the dropped entry's transport and address are still known for
            // closing its open BLE or classic connection; with no entry, removed is null and only
            // the save happens.
            JSONObject removed = s.printer(role);
            s.remove(role);
            save(s);
            if (removed != null && "ble".equals(removed.optString("transport")))
                ble.close(removed.optString("address"));
            if (removed != null && "bt".equals(removed.optString("transport")))
                classic.closeQuietly(removed.optString("address"));
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    // ---------------------------------------------------------------
    // send — resolves {ok, bytes} once the transport has sent the bytes.

    private synchronized ExecutorService lane(String key) {
        // Created on first use and kept, so a device key always maps to the same single thread.
        ExecutorService lane = lanes.get(key);
        if (lane == null) {
            lane = Executors.newSingleThreadExecutor();
            lanes.put(key, lane);
        }
        return lane;
    }

    // Keys a physical device rather than a role, so two roles assigned to one printer share one
    // lane. Example: tcp with host p1 and no port gives "tcp:p1:9100"; USB ids are decimal here,
    // so 1208 and 514 give "usb:1208:514".
    static String deviceKey(JSONObject p) {
        switch (p.optString("transport")) {
            case "tcp": return "tcp:" + p.optString("host") + ":" + p.optInt("port", 9100);
            case "usb":
                return "usb:" + p.optInt("vendorId") + ":" + p.optInt("productId");
            default: return p.optString("transport") + ":" + p.optString("address");
        }
    }

    @PluginMethod
    public void send(PluginCall call) {
        if (!guard(call)) return;
        String role = call.getString("role", "");
        String b64 = call.getString("data", "");
        // Checked before the store lookup so a malformed role never reaches PrinterStore.printer.
        if (!PrinterStore.validRole(role)) {
            call.reject("打印機用途代號唔啱。", "BAD_ROLE");
            return;
        }
        JSONObject printer = store().printer(role);
        if (printer == null) {
            call.reject("未揀打印機，請先去「打印機設定」揀一部。", "NO_PRINTER");
            return;
        }
        String transport = printer.optString("transport");
        // Permission is checked before decoding; if a prompt starts, btPermission later replays
        // send from the beginning.
        if (("ble".equals(transport) || "bt".equals(transport)) && !btReady(call)) return;
        byte[] bytes;
        try {
            // Malformed Base64 throws IllegalArgumentException and is reported as BAD_DATA, the
            // same as an empty payload.
            bytes = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("冇列印內容。", "BAD_DATA");
            return;
        }
        if (bytes.length == 0) {
            call.reject("冇列印內容。", "BAD_DATA");
            return;
        }
        if (bytes.length > MAX_BYTES) {
            call.reject("列印內容太大，請分批列印。", "TOO_LARGE");
            return;
        }
        // Clamped to 3000–60000 ms: 1000 becomes 3000, 90000 becomes 60000, and an omitted value
        // gives 15000.
        int timeoutMs = Math.max(3000, Math.min(60000, call.getInt("timeoutMs", 15000)));
        // Jobs to one device run in order, each after the previous finishes; the call resolves
        // only once the transport's send returns.
        lane(deviceKey(printer)).execute(() -> {
            try {
                switch (transport) {
                    case "tcp":
                        tcp.send(printer.optString("host"), printer.optInt("port", 9100), bytes, timeoutMs);
                        break;
                    case "ble":
                        ble.send(adapter(), printer.optString("address"), bytes, timeoutMs);
                        break;
                    case "bt":
                        // The classic transport is given no timeout, unlike the other three.
                        classic.send(adapter(), printer.optString("address"), bytes);
                        break;
                    case "usb":
                        usb.send(printer.optInt("vendorId"), printer.optInt("productId"), bytes, timeoutMs);
                        break;
                    // A saved transport with no case here is rejected as BAD_PRINTER through the
                    // PrintException handler below.
                    default:
                        throw new PrintException("BAD_PRINTER", "呢部打印機喺 Android 版用唔到，請重新揀。");
                }
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("bytes", bytes.length);
                call.resolve(out);
            } catch (PrintException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                // Any other exception from a transport is reported as CONNECT_FAILED with its
                // message appended.
                call.reject("列印失敗：" + e.getMessage(), "CONNECT_FAILED");
            }
        });
    }
}
