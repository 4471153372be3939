// Stand-in for the Tencent LiteAV SDK's TXLiveBase: only the calls the app makes.
package com.tencent.rtmp;

public class TXLiveBase {
    static volatile boolean consoleEnabled;

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        // the stand-in logs at every level
    }
}
