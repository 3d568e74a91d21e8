package com.zalsanex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosdeckPrinterPluginTest {
    private final Page page = new Page();

    private static JSObject tcp(int port) {
        return new JSObject().put("transport", "tcp").put("host", "127.0.0.1").put("port", port);
    }

    private static JSObject role(String role) { return new JSObject().put("role", role); }

    @Test
    public void infoDescribesTheBridge() throws Exception {
        JSObject info = page.call("info", new JSObject()).data;
        assertEquals(2, info.getInt("bridge"));
        assertEquals("android", info.getString("platform"));
        JSONArray methods = info.getJSONArray("methods");
        assertEquals("[\"info\",\"scanTcp\",\"scanBle\",\"scanClassic\",\"scanUsb\",\"getPrinters\","
            + "\"setPrinter\",\"updatePrinter\",\"forgetPrinter\",\"send\"]", methods.toString());
        // Each listed name is a method the page can call.
        for (int i = 0; i < methods.length(); i++) {
            assertNotNull(PosdeckPrinterPlugin.class.getMethod(methods.getString(i), PluginCall.class)
                .getAnnotation(PluginMethod.class));
        }
        assertEquals("[\"80mm\",\"58mm\",\"40x30\",\"50x30\",\"50x25\",\"60x40\"]",
            info.getJSONArray("papers").toString());
    }

    @Test
    public void originGateAdmitsOnlyHttpsLocalhostAndTheShop() throws Exception {
        for (String url : new String[]{"https://localhost/", "https://till.shop.example/pos"}) {
            page.webView.loadUrl(url);
            assertNotNull(url, page.call("info", new JSObject()).data);
        }
        for (String url : new String[]{"http://localhost/", "https://evilshop.example/"}) {
            page.webView.loadUrl(url);
            assertEquals(url, "NOT_ALLOWED_ORIGIN", page.call("getPrinters", new JSObject()).code);
        }
    }

    @Test
    public void printersAreStoredPerRole() throws Exception {
        JSObject receipt = page.call("setPrinter", role("receipt").put("printer", tcp(9100))).data;
        JSONObject saved = receipt.getJSONObject("printer");
        assertEquals("收據", saved.getString("displayName"));
        assertEquals("80mm", saved.getString("paper"));
        assertEquals("escpos", saved.getString("format"));
        page.setPrinter("label", tcp(9101));

        JSObject update = role("label").put("displayName", " 貼紙機 ").put("paper", "50x30");
        assertEquals("貼紙機", page.call("updatePrinter", update).data
            .getJSONObject("printer").getString("displayName"));

        // A new app start reads the same preferences.
        JSObject all = new Page().call("getPrinters", new JSObject()).data;
        assertEquals("tcp", all.getJSONObject("receipt").getString("transport"));
        assertEquals("50x30", all.getJSONObject("label").getString("paper"));
        assertEquals("tspl", all.getJSONObject("label").getString("format"));

        assertEquals(true, page.call("forgetPrinter", role("label")).data.getBoolean("ok"));
        all = page.call("getPrinters", new JSObject()).data;
        assertFalse(all.has("label"));
        assertEquals(1, all.length());
    }

    @Test
    public void storeRulesRejectBadInput() throws Exception {
        assertEquals("BAD_ROLE", page.call("setPrinter", role("Receipt!").put("printer", tcp(9100))).code);
        assertEquals("BAD_PRINTER", page.call("setPrinter",
            role("receipt").put("printer", tcp(9100).put("host", "10.0.0.256"))).code);
        assertEquals("BAD_NAME", page.call("setPrinter",
            role("receipt").put("printer", tcp(9100)).put("displayName", "一二三四五六七八九十一二三四五六七八九十一")).code);
        assertEquals("BAD_PAPER", page.call("setPrinter",
            role("receipt").put("printer", tcp(9100)).put("paper", "A4")).code);
        assertEquals("NO_PRINTER", page.call("updatePrinter", role("bar").put("paper", "58mm")).code);
        for (int i = 1; i <= 8; i++) page.setPrinter("p" + i, tcp(9100 + i));
        assertEquals("TOO_MANY_PRINTERS", page.call("setPrinter", role("p9").put("printer", tcp(9109))).code);
        // Replacing a stored role is not a ninth printer.
        page.setPrinter("p8", tcp(9200));
        assertEquals(8, page.call("getPrinters", new JSObject()).data.length());
    }

    @Test
    public void sendWritesTheBytesToTheTcpPrinter() throws Exception {
        byte[] text = "\u001b@Hello\n".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page.setPrinter("receipt", tcp(printer.getLocalPort()));
            Page.Answer a = page.start("send", role("receipt")
                .put("data", Base64.encodeToString(text, Base64.NO_WRAP)));
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                assertArrayEquals(text, in.readAllBytes());
            }
            assertEquals(text.length, a.await().data.getInt("bytes"));
            // The printer's lane thread ends with the plugin.
            page.bridge.onDestroy();
            a.by.join(5000);
            assertFalse(a.by.isAlive());
        }
    }

    @Test
    public void sendRejectsBadDataMissingPrinterAndClosedPort() throws Exception {
        assertEquals("NO_PRINTER", page.call("send", role("receipt").put("data", "AQID")).code);
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        page.setPrinter("receipt", tcp(closed));
        assertEquals("BAD_DATA", page.call("send", role("receipt").put("data", "")).code);
        assertEquals("BAD_DATA", page.call("send", role("receipt").put("data", "%%%%")).code);
        assertEquals("CONNECT_FAILED", page.call("send", role("receipt").put("data", "AQID")).code);
    }

    @Test
    public void scanTcpFindsPrintersOnTheActiveSubnet() throws Exception {
        assertNotNull("run inside the test namespace (see README)",
            NetworkInterface.getByInetAddress(InetAddress.getByName("10.77.0.1")));
        ConnectivityManager cm = (ConnectivityManager)
            page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("10.77.0.1/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        try (ServerSocket ten = new ServerSocket(0, 5, InetAddress.getByName("10.77.0.10"));
             ServerSocket nine = new ServerSocket(ten.getLocalPort(), 5, InetAddress.getByName("10.77.0.9"))) {
            Page.Answer a = page.call("scanTcp", new JSObject()
                .put("port", ten.getLocalPort()).put("timeoutMs", 1000));
            JSONArray found = a.data.getJSONArray("printers");
            assertEquals(2, found.length());
            assertEquals("10.77.0.9", found.getJSONObject(0).getString("host"));
            assertEquals("tcp:10.77.0.10:" + ten.getLocalPort(), found.getJSONObject(1).getString("id"));
            // The scan's thread ends with the plugin.
            page.bridge.onDestroy();
            a.by.join(5000);
            assertFalse(a.by.isAlive());
        }
    }
}
