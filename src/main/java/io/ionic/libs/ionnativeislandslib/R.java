package io.ionic.libs.ionnativeislandslib;

public final class R {
    private R() {
    }
}
