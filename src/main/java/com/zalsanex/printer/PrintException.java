package com.zalsanex.printer;

/** A print failure carrying an error code for the JS side. */
public class PrintException extends Exception {
    /**
     * Passed as the reject code that the JS side matches on.
     */
    public final String code;

    public PrintException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Builds CONNECT_FAILED and puts the given reason inside the user message.
     */
    public static PrintException connect(String why) {
        return new PrintException(
            "CONNECT_FAILED",
            "連唔到打印機（" + why + "）。請檢查打印機已開機同距離唔好太遠。"
        );
    }

    /** BLE_OFF: the phone has no Bluetooth adapter or it is switched off. */
    public static PrintException bluetoothOff() {
        return new PrintException("BLE_OFF", "藍牙未開。請喺手機開藍牙。");
    }

    /** BLE_UNAUTHORIZED: the app has no Bluetooth grant. */
    public static PrintException bluetoothDenied() {
        return new PrintException("BLE_UNAUTHORIZED",
            "未俾 POSDeck 用藍牙。請去 設定 > 應用程式 > POSDeck > 權限，開「附近裝置」（舊機係「位置」）。");
    }
}
