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
}
