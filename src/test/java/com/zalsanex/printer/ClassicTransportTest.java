package com.zalsanex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClassicTransportTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private static final String[] BT = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final Page page = new Page();
    private final BluetoothAdapter adapter =
        ((BluetoothManager) page.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice bonded(String address, String name, int type) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        return d;
    }

    private JSObject send(String base64) throws InterruptedException {
        Page.Answer a = page.call("send", new JSObject().put("role", "kitchen").put("data", base64));
        assertNotNull(a.code, a.data);
        return a.data;
    }

    @Test
    public void sendKeepsOneLinkPerPrinterUntilForgotten() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        page.setPrinter("kitchen", new JSObject().put("transport", "bt").put("address", MAC));
        assertEquals(3, send("AQID").getInt("bytes"));
        BluetoothSocket link = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(ClassicTransport.SPP);
        InputStream printer = shadowOf(link).getOutputStreamSink();
        assertArrayEquals(new byte[]{1, 2, 3}, printer.readNBytes(3));

        // A second connect would now hang: the second job must reuse the open link.
        shadowOf(link).blockConnect();
        send("BAU=");
        assertArrayEquals(new byte[]{4, 5}, printer.readNBytes(2));

        page.call("forgetPrinter", new JSObject().put("role", "kitchen"));
        assertFalse(link.isConnected());
    }

    @Test
    public void sendRejectsWhenBluetoothIsOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        page.setPrinter("kitchen", new JSObject().put("transport", "bt").put("address", MAC));
        adapter.disable();
        assertEquals("BLE_OFF", page.call("send", new JSObject().put("role", "kitchen").put("data", "AQID")).code);
    }

    @Test
    public void scanClassicListsBondedNonLeDevices() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
            bonded(MAC, "Kitchen-58", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            bonded("00:11:22:AA:BB:CD", null, BluetoothDevice.DEVICE_TYPE_DUAL),
            bonded("00:11:22:AA:BB:CE", "Band", BluetoothDevice.DEVICE_TYPE_LE))));
        JSONArray found = page.call("scanClassic", new JSObject()).data.getJSONArray("printers");
        assertEquals(2, found.length());
        for (int i = 0; i < 2; i++) {
            JSObject p = JSObject.fromJSONObject(found.getJSONObject(i));
            String expected = p.getString("address").equals(MAC) ? "Kitchen-58" : "00:11:22:AA:BB:CD";
            assertEquals(expected, p.getString("name"));
        }
        adapter.disable();
        assertEquals("BLE_OFF", page.call("scanClassic", new JSObject()).code);
    }

    @Test
    public void bluetoothPermissionIsAskedAndTheCallRunsAgain() throws Exception {
        Page.Answer denied = page.start("scanClassic", new JSObject());
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(BT, asked.requestedPermissions);
        assertEquals(1, denied.done.getCount());
        page.bridge.onRequestPermissionsResult(asked.requestCode);
        assertEquals("BLE_UNAUTHORIZED", denied.await().code);

        Page.Answer granted = page.start("scanClassic", new JSObject());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        page.bridge.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode);
        assertTrue(granted.await().data.has("printers"));
    }
}
