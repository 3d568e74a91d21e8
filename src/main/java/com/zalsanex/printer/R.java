package com.zalsanex.printer;

public final class R {
    private R() {}
}
