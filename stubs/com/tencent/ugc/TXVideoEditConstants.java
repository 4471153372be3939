// Stand-in for the Tencent LiteAV SDK's TXVideoEditConstants: the video info that the app reads.
package com.tencent.ugc;

import android.graphics.Bitmap;

public class TXVideoEditConstants {
    public static class TXVideoInfo {
        public Bitmap coverImage;
        /** length in ms */
        public long duration;
    }
}
