package com.zalsanex.printer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** The app as a Capacitor app joins the plugin, and the page's side of each call. */
final class Page {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final WebView webView = new WebView(activity);
    final Bridge bridge = new Bridge(activity, webView);

    Page() {
        webView.loadUrl("https://localhost/");
        bridge.registerPlugin(PosdeckPrinterPlugin.class);
    }

    /** One call's answer: data when resolved, message and code when rejected. */
    static final class Answer implements PluginCall.Answer {
        final CountDownLatch done = new CountDownLatch(1);
        volatile JSObject data;
        volatile String message, code;
        volatile Thread by;

        @Override public void resolved(JSObject d) { data = d; by = Thread.currentThread(); done.countDown(); }

        @Override public void rejected(String m, String c) { message = m; code = c; done.countDown(); }

        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(15, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Starts a call without waiting for its answer. */
    Answer start(String method, JSObject data) {
        Answer a = new Answer();
        bridge.callPluginMethod("PosdeckPrinter", new PluginCall(method, data, a));
        return a;
    }

    Answer call(String method, JSObject data) throws InterruptedException {
        return start(method, data).await();
    }

    /** setPrinter for role with the given printer; the answer must resolve. */
    void setPrinter(String role, JSObject printer) throws InterruptedException {
        Answer a = call("setPrinter", new JSObject().put("role", role).put("printer", printer));
        assertTrue("setPrinter: " + a.code, a.data != null);
    }
}
