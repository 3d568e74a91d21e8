/*
 * Lists attached USB devices that have a bulk OUT endpoint, and writes print data to one chosen by
 * vendor and product id. send runs these steps in order: find the device, get permission (blocking
 * on a broadcast), pick the endpoint, open the device, claim the interface, write in chunks, then
 * release and close. send is synchronized, so each instance handles only one job at a time. The
 * application context is kept so that receiver registration does not depend on the caller's
 * lifetime.
 */
package com.zalsanex.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB：用原生 android.hardware.usb 直接寫 bulk OUT endpoint。
 */
final class UsbTransport {
    /**
     * This is the action for the permission result broadcast. The request intent is limited to
     * this package, and the receiver filters on the same action.
     */
    static final String PERMISSION = "com.zalsanex.printer.USB_PERMISSION";
    private final Context ctx;

    UsbTransport(Context c) { ctx = c.getApplicationContext(); }

    private UsbManager manager() {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /** 揀 bulk OUT endpoint；printer class 嘅 interface 優先，冇就用第一個搵到嘅。 */
    private static Object[] endpoint(UsbDevice d) {
        // Returns an {interface, endpoint} pair that send unpacks by casting. A printer-class
        // interface returns at once; otherwise the first bulk OUT endpoint found is kept.
        Object[] best = null;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface ui = d.getInterface(i);
            for (int j = 0; j < ui.getEndpointCount(); j++) {
                UsbEndpoint ep = ui.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                        return new Object[] {ui, ep};
                    if (best == null) best = new Object[] {ui, ep};
                }
            }
        }
        return best;
    }

    private static String label(UsbDevice d) {
        String name = null;
        // Any exception, as well as a blank name, falls back to a hex id label; for example,
        // vendor 0x1A2B and product 0x3 give "1A2B:0003".
        try { name = d.getProductName(); } catch (Exception ignore) { }
        if (name == null || name.trim().isEmpty())
            name = String.format("USB 打印機 %04X:%04X", d.getVendorId(), d.getProductId());
        return name.trim();
    }

    static final class Found {
        final int vendorId, productId;
        final String name;
        Found(int vid, int pid, String name) { vendorId = vid; productId = pid; this.name = name; }
    }

    List<Found> scan() {
        List<Found> out = new ArrayList<>();
        UsbManager m = manager();
        if (m == null) return out;
        for (UsbDevice d : m.getDeviceList().values()) {
            // Devices with no bulk OUT endpoint are left out, so scan lists only devices that send
            // could write to.
            if (endpoint(d) != null)
                out.add(new Found(d.getVendorId(), d.getProductId(), label(d)));
        }
        return out;
    }

    private UsbDevice find(int vendorId, int productId) {
        UsbManager m = manager();
        if (m == null) return null;
        for (UsbDevice d : m.getDeviceList().values())
            if (d.getVendorId() == vendorId && d.getProductId() == productId) return d;
        return null;
    }

    // Android 12 之後 PendingIntent 要講明 FLAG_MUTABLE；Android 13 registerReceiver
    // 要講明 export 與否，呢度只收自己 app 嘅 broadcast。
    private boolean askPermission(UsbManager m, UsbDevice d) {
        if (m.hasPermission(d)) return true;
        // Any PERMISSION broadcast counts down the latch, whether granted or denied, so the answer
        // is read again with hasPermission afterwards.
        CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { latch.countDown(); }
        };
        IntentFilter f = new IntentFilter(PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(r, f);
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(PERMISSION).setPackage(ctx.getPackageName());
        m.requestPermission(d, PendingIntent.getBroadcast(ctx, 0, intent, flags));
        // This blocks the calling thread for up to 60 s. A timeout or interrupt falls through to
        // the final hasPermission check.
        try { latch.await(60, TimeUnit.SECONDS); } catch (InterruptedException ignore) { }
        try { ctx.unregisterReceiver(r); } catch (Exception ignore) { }
        return m.hasPermission(d);
    }

    synchronized void send(int vendorId, int productId, byte[] data, int timeout)
            throws PrintException {
        UsbManager m = manager();
        UsbDevice d = find(vendorId, productId);
        // find already returns null when the manager is null, so this single check covers both
        // cases.
        if (m == null || d == null)
            throw new PrintException("CONNECT_FAILED",
                "搵唔到 USB 打印機。請檢查條線插好、打印機已開機。");
        if (!askPermission(m, d))
            throw new PrintException("USB_DENIED",
                "未允許 POSDeck 用呢部 USB 打印機。請重新插線，彈出問題時撳「允許」。");
        Object[] ep = endpoint(d);
        if (ep == null)
            throw new PrintException("BAD_PRINTER", "呢部 USB 裝置唔係打印機。");
        UsbInterface ui = (UsbInterface) ep[0];
        UsbEndpoint out = (UsbEndpoint) ep[1];
        UsbDeviceConnection conn = m.openDevice(d);
        if (conn == null)
            throw new PrintException("CONNECT_FAILED", "開唔到 USB 打印機。");
        try {
            // Passing true forces a claim even if another driver is bound to the interface; a
            // refused claim is reported as BUSY.
            if (!conn.claimInterface(ui, true))
                throw new PrintException("BUSY", "USB 打印機忙緊，請稍後再試。");
            final int chunk = 16384;
            for (int off = 0; off < data.length; ) {
                int n = Math.min(chunk, data.length - off);
                // Each transfer waits at least 2000 ms. The offset moves by the bytes actually
                // sent, so partial writes resume; a result of zero or less aborts rather than
                // looping forever.
                int sent = conn.bulkTransfer(out, data, off, n, Math.max(2000, timeout));
                if (sent <= 0)
                    throw new PrintException("TIMEOUT",
                        "USB 打印機冇回應（逾時）。請檢查紙同電源。");
                off += sent;
            }
        } finally {
            // This runs on the BUSY and TIMEOUT paths too, so the next send can open the device
            // again.
            try { conn.releaseInterface(ui); } catch (Exception ignore) { }
            conn.close();
        }
    }
}
