// Stand-in for the Tencent LiteAV SDK's TXLog: writes to android.util.Log while the SDK console is on.
package com.tencent.rtmp;

import android.util.Log;

public class TXLog {
    public static void d(String tag, String msg) {
        if (TXLiveBase.consoleEnabled) {
            Log.d(tag, msg);
        }
    }
}
