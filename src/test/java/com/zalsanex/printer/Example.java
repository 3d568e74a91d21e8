package com.zalsanex.printer;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the test run: an app with the plugin on its bridge, then the page's calls.
 * A local ServerSocket stands in for a network printer. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void show(String method, Page.Answer a) {
        System.out.println(method + " -> " + (a.data != null ? a.data : a.code + " " + a.message));
    }

    @Test
    public void run() throws Exception {
        // An activity, a WebView at https://localhost/, the Bridge and PosdeckPrinterPlugin.
        Page page = new Page();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            show("info", page.call("info", new JSObject()));
            JSObject tcp = new JSObject().put("transport", "tcp").put("host", "127.0.0.1")
                .put("port", printer.getLocalPort());
            show("setPrinter", page.call("setPrinter", new JSObject().put("role", "receipt").put("printer", tcp)));
            show("getPrinters", page.call("getPrinters", new JSObject()));
            byte[] receipt = "\u001b@Hello, printer\n\n\n".getBytes(StandardCharsets.US_ASCII);
            Page.Answer sent = page.start("send", new JSObject().put("role", "receipt")
                .put("data", Base64.encodeToString(receipt, Base64.NO_WRAP)));
            try (Socket s = printer.accept()) {
                byte[] got = s.getInputStream().readAllBytes();
                System.out.println("printer received " + got.length + " bytes: " + Arrays.toString(got));
            }
            show("send", sent.await());
        }
    }
}
