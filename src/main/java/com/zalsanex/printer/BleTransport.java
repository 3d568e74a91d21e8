package com.zalsanex.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// BLE：經 GATT 寫打印機嘅 characteristic，每部打印機一條連線，開咗就留住俾下一單用。
final class BleTransport {
    private static final int WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE
        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private final Context ctx;
    // Open links by address. Each printer's jobs run on its own lane.
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    BleTransport(Context ctx) { this.ctx = ctx; }

    static final class Found {
        final String address, name;
        final int rssi;
        Found(String address, String name, int rssi) {
            this.address = address; this.name = name; this.rssi = rssi;
        }
    }

    /** One GATT link; every step it waits for arrives here as a GATT status. */
    private static final class Link extends BluetoothGattCallback {
        private final BlockingQueue<Integer> steps = new LinkedBlockingQueue<>();
        volatile boolean connected;
        volatile int mtu = 23;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic out;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            connected = state == BluetoothProfile.STATE_CONNECTED;
            steps.add(connected ? status : -1);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { steps.add(status); }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu;
            steps.add(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            steps.add(status);
        }

        /** True when the next step succeeded; TIMEOUT when none comes in time. */
        boolean await(int timeoutMs) throws PrintException {
            Integer status = null;
            try { status = steps.poll(timeoutMs, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ignore) { }
            if (status == null)
                throw new PrintException("TIMEOUT", "藍牙打印機冇回應（逾時）。請檢查紙同電源後再試。");
            return status == BluetoothGatt.GATT_SUCCESS;
        }
    }

    List<Found> scan(BluetoothAdapter adapter, int seconds) throws PrintException {
        if (adapter == null || !adapter.isEnabled()) throw PrintException.bluetoothOff();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw PrintException.bluetoothOff();
        // Each device once, in the order first seen; a later sighting brings the latest rssi.
        Map<String, Found> seen = new LinkedHashMap<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                String address = r.getDevice().getAddress(), name = r.getDevice().getName();
                synchronized (seen) {
                    seen.put(address, new Found(address, name == null ? address : name, r.getRssi()));
                }
            }
        };
        try {
            scanner.startScan(callback);
            Thread.sleep(seconds * 1000L);
        } catch (SecurityException e) {
            throw PrintException.bluetoothDenied();
        } catch (InterruptedException ignore) {
        } finally {
            try { scanner.stopScan(callback); } catch (Exception ignore) { }
        }
        synchronized (seen) { return new ArrayList<>(seen.values()); }
    }

    // Connects, discovers the services, picks the first characteristic that takes writes and asks
    // for a larger MTU.
    private Link open(BluetoothAdapter adapter, String address, int timeoutMs) throws PrintException {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Link link = new Link();
        links.put(address, link);
        link.gatt = device.connectGatt(ctx, false, link, BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null || !link.await(timeoutMs)
                || !link.gatt.discoverServices() || !link.await(timeoutMs))
            throw PrintException.connect(address);
        for (BluetoothGattService s : link.gatt.getServices())
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if (link.out == null && (c.getProperties() & WRITABLE) != 0) link.out = c;
        if (link.out == null)
            throw new PrintException("BAD_PRINTER", "呢部藍牙裝置唔係打印機。");
        // A link that refuses keeps the default MTU of 23.
        if (link.gatt.requestMtu(517)) link.await(timeoutMs);
        return link;
    }

    void send(BluetoothAdapter adapter, String address, byte[] data, int timeoutMs)
            throws PrintException {
        if (adapter == null || !adapter.isEnabled()) throw PrintException.bluetoothOff();
        try {
            Link link = links.get(address);
            if (link == null || !link.connected) {
                close(address);
                link = open(adapter, address, timeoutMs);
            }
            int type = (link.out.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            // Each write carries at most MTU - 3 bytes and waits for its confirmation.
            int chunk = link.mtu - 3;
            for (int off = 0; off < data.length; off += chunk) {
                byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + chunk));
                if (!write(link, part, type) || !link.await(timeoutMs))
                    throw PrintException.connect(address);
            }
        } catch (SecurityException e) {
            close(address);
            throw PrintException.bluetoothDenied();
        } catch (PrintException e) {
            close(address);
            throw e;
        }
    }

    private static boolean write(Link link, byte[] part, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return link.gatt.writeCharacteristic(link.out, part, type) == BluetoothStatusCodes.SUCCESS;
        link.out.setWriteType(type);
        link.out.setValue(part);
        return link.gatt.writeCharacteristic(link.out);
    }

    void close(String address) {
        Link link = links.remove(address);
        if (link == null || link.gatt == null) return;
        link.gatt.disconnect();
        link.gatt.close();
    }

    void closeAll() {
        for (String address : links.keySet()) close(address);
    }
}
