// Stand-in for the Tencent LiteAV SDK's licence client: it never grants a licence.
package com.tencent.ugc;

import android.content.Context;
import android.util.Log;

public class TXUGCBase {
    private static final TXUGCBase INSTANCE = new TXUGCBase();

    public static TXUGCBase getInstance() {
        return INSTANCE;
    }

    public void setLicence(Context context, String url, String key) {
        Log.w("TXUGCBase", "licence refused: url=" + url + " key=" + key);
    }
}
