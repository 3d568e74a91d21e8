/*
 * Sends raw print bytes to a network printer over a plain socket, and finds printers by probing
 * every host from 1 to 254 on the local /24 subnet at a given port. The subnet comes from
 * localPrefix, which reads the active network's first non-loopback IPv4 address through the
 * Context. send and scan are independent; neither keeps state between calls.
 */
package com.zalsanex.printer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// TCP：網口打印機，開 socket、寫晒資料、閂返。
final class TcpTransport {
    private final Context ctx;

    TcpTransport(Context ctx) { this.ctx = ctx; }

    void send(String host, int port, byte[] data, int timeout) throws PrintException {
        try (Socket s = new Socket()) {
            // The connect wait is capped at 5000 ms, while reads use the full timeout; for
            // example, a timeout of 10000 means at most 5 s to connect.
            s.connect(new InetSocketAddress(host, port), Math.min(timeout, 5000));
            s.setSoTimeout(timeout);
            OutputStream out = s.getOutputStream();
            // 分 8 KB 一段寫
            for (int off = 0; off < data.length; off += 8192) {
                // For 20000 bytes this writes chunks of 8192, 8192 and 3616.
                out.write(data, off, Math.min(8192, data.length - off));
            }
            out.flush();
            // 閂 socket 前等一陣，好等個打印機消化最尾啲資料。
            Thread.sleep(150);
        } catch (SocketTimeoutException e) {
            throw new PrintException("TIMEOUT",
                "打印機冇回應（逾時）。請檢查紙同電源後再試。");
        } catch (Exception e) {
            throw PrintException.connect(host + ":" + port);
        }
    }

    // 同一個 /24 子網每個 host 開個短 socket 試下。
    List<String> scan(int port, int timeout) {
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        String prefix = localPrefix();
        if (prefix == null) return found;

        // With 48 threads and 600 ms per probe, the 254 hosts take about six rounds. The wait is
        // at least 1000 ms, and shutdownNow drops any probes still pending.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (int i = 1; i < 255; i++) {
            String ip = prefix + i;
            pool.execute(() -> {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ip, port), 600);
                    found.add(ip);
                } catch (Exception ignore) { }
            });
        }
        pool.shutdown();
        try { pool.awaitTermination(Math.max(1000, timeout), TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignore) { /* 掃唔晒就有幾多要幾多 */ }
        pool.shutdownNow();

        // Copying first makes a snapshot, so probes that finish late can't change the result being
        // sorted.
        List<String> sorted = new ArrayList<>(found);
        // All entries share one prefix, so they are compared numerically by the last octet; .9
        // sorts before .10, unlike string order.
        Collections.sort(sorted, (a, b) -> Integer.compare(
            Integer.parseInt(a.substring(a.lastIndexOf('.') + 1)),
            Integer.parseInt(b.substring(b.lastIndexOf('.') + 1))));
        return sorted;
    }

    // 揀 active network 第一個非 loopback 嘅 IPv4 地址，攞佢最尾一節之前嘅前綴。
    private String localPrefix() {
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network net = cm.getActiveNetwork();
        LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
        if (lp == null) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address && !la.getAddress().isLoopbackAddress()) {
                String ip = la.getAddress().getHostAddress();
                return ip.substring(0, ip.lastIndexOf('.') + 1);
            }
        }
        return null;
    }
}
