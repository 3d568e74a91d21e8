/*
 * Robolectric tests for the printer plugin's USB path: listing attached devices and sending bytes
 * to one. Devices are built by hand and registered on the shadow of the UsbManager that the page's
 * activity returns. Each test then runs a plugin method by name through page.call and checks
 * either the data it returns or its rejection code. ReadingConnection replaces UsbDeviceConnection
 * in every test and saves the written bytes into a static field, which the send test checks.
 */
package com.zalsanex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTransportTest.ReadingConnection.class)
public class UsbTransportTest {
    /** Reads what was sent over the connection before releasing it closes its pipe. */
    @Implements(UsbDeviceConnection.class)
    public static class ReadingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instance, so the test can only reach the
         * bytes through the class; the field keeps its value after the test that set it.
         */
        static byte[] received;

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface iface) {
            try {
                InputStream out = getOutgoingDataStream();
                // Reads only the bytes already written, so the plugin has to finish writing before
                // it releases the interface; in the send test that is five bytes.
                received = out.readNBytes(out.available());
            } catch (IOException e) {
                // releaseInterface cannot throw a checked exception, so a failed read fails the
                // test this way instead.
                throw new AssertionError(e);
            }
            return super.releaseInterface(iface);
        }
    }

    private final Page page = new Page();
    private final UsbManager manager = (UsbManager) page.activity.getSystemService(Context.USB_SERVICE);

    /**
     * Builds a device with one configuration holding one interface of the given class, whose only
     * endpoint is an OUT endpoint at address 1 with the given transfer type and a 64-byte packet
     * size.
     */
    private static UsbDevice device(String path, int vendorId, int productId, int type, int ifaceClass) {
        UsbInterface iface = new UsbInterface(0, 0, null, ifaceClass, 1, 2);
        iface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, type, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[]{iface});
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "Maker", null, "1.0",
            new UsbConfiguration[]{config}, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
    }

    /**
     * A bulk OUT printer whose vendor and product ids match usbPrinter(), so a send for that
     * printer finds this device.
     */
    private static UsbDevice printer() {
        return device("/dev/bus/usb/001/002", 0x04b8, 0x0202,
            UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_CLASS_PRINTER);
    }

    private JSObject usbPrinter() {
        return new JSObject().put("transport", "usb").put("vendorId", 0x04b8).put("productId", 0x0202);
    }

    @Test
    public void scanUsbListsDevicesWithABulkOutEndpoint() throws Exception {
        shadowOf(manager).addOrUpdateUsbDevice(printer(), true);
        // This device has only an interrupt endpoint and the HID class, so the scan must skip it
        // and report a single printer.
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x046d, 0xc077,
            UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_CLASS_HID), true);
        JSONArray found = page.call("scanUsb", new JSObject()).data.getJSONArray("printers");
        assertEquals(1, found.length());
        // The id uses lowercase hex for the ids and the name uses uppercase, as 04b8 and 04B8
        // show.
        assertEquals("usb:04b8:0202", found.getJSONObject(0).getString("id"));
        assertEquals("USB 打印機 04B8:0202", found.getJSONObject(0).getString("name"));
    }

    @Test
    public void sendWritesTheBytesToTheUsbPrinter() throws Exception {
        shadowOf(manager).addOrUpdateUsbDevice(printer(), true);
        page.setPrinter("receipt", usbPrinter());
        // The plugin is expected to turn this data string into the five bytes checked below, and
        // to report that count.
        JSObject sent = page.call("send", new JSObject().put("role", "receipt").put("data", "G0BIaQo=")).data;
        assertEquals(5, sent.getInt("bytes"));
        assertArrayEquals(new byte[]{0x1b, '@', 'H', 'i', '\n'}, ReadingConnection.received);
    }

    @Test
    public void sendFailsWhenThePrinterIsNotAttached() throws Exception {
        // No device is registered, so nothing matches the stored vendor and product ids and the
        // send is rejected.
        page.setPrinter("receipt", usbPrinter());
        assertEquals("CONNECT_FAILED",
            page.call("send", new JSObject().put("role", "receipt").put("data", "G0BIaQo=")).code);
    }
}
