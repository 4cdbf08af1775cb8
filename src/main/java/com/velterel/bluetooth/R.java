package com.velterel.bluetooth;

public final class R {
    private R() {}
}
