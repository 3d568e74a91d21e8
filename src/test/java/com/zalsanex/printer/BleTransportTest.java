package com.zalsanex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {
    private static final String MAC = "66:55:44:33:22:11";

    private final Page page = new Page();
    private final BluetoothAdapter adapter =
        ((BluetoothManager) page.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final List<byte[]> chunks = new ArrayList<>();

    @Before
    public void bluetoothOnAndGranted() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static ScanResult seen(BluetoothDevice device, int rssi) {
        return new ScanResult(device, null, rssi, 0);
    }

    @Test
    public void scanBleListsEachDeviceOnceWithItsLatestRssi() throws Exception {
        BluetoothDevice named = adapter.getRemoteDevice(MAC);
        shadowOf(named).setName("BLE-58");
        BluetoothDevice nameless = adapter.getRemoteDevice("66:55:44:33:22:12");
        Page.Answer a = page.start("scanBle", new JSObject().put("seconds", 1));
        long until = System.currentTimeMillis() + 5000;
        while (shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()
                && System.currentTimeMillis() < until) Thread.sleep(10);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen(named, -80));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen(nameless, -70));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen(named, -50));
        }
        JSONArray found = a.await().data.getJSONArray("printers");
        assertEquals(2, found.length());
        JSONObject first = found.getJSONObject(0), second = found.getJSONObject(1);
        assertEquals("ble:" + MAC, first.getString("id"));
        assertEquals("BLE-58", first.getString("name"));
        assertEquals(-50, first.getInt("rssi"));
        assertEquals("66:55:44:33:22:12", second.getString("name"));

        adapter.disable();
        assertEquals("BLE_OFF", page.call("scanBle", new JSObject().put("seconds", 1)).code);
    }

    /** A printer whose service offers one characteristic with the given properties. */
    private BluetoothDevice printer(int properties) {
        BluetoothGattService service =
            new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0) {
            @Override
            public boolean setValue(byte[] value) {
                chunks.add(value);
                return super.setValue(value);
            }
        });
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(MAC);
        });
        return device;
    }

    private Page.Answer send(byte[] data) throws Exception {
        page.setPrinter("label", new JSObject().put("transport", "ble").put("address", MAC));
        return page.call("send", new JSObject().put("role", "label")
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("timeoutMs", 3000));
    }

    @Test
    public void sendWritesEveryChunkAndForgetClosesTheLink() throws Exception {
        BluetoothDevice device = printer(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(1200, send(data).data.getInt("bytes"));
        assertTrue(chunks.size() > 1);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (byte[] c : chunks) got.write(c);
        assertArrayEquals(data, got.toByteArray());

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        page.call("forgetPrinter", new JSObject().put("role", "label"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void sendNeedsAWritableCharacteristicAndAConnection() throws Exception {
        printer(BluetoothGattCharacteristic.PROPERTY_READ);
        assertEquals("BAD_PRINTER", send(new byte[]{1}).code);
        shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
        assertEquals("TIMEOUT", send(new byte[]{1}).code);
    }
}
