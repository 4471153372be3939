/*
 * Holds the data passed into TXUGCPublish.publishVideo, the result it returns, and the callback it
 * reports through.
 */
package com.braberio.fanrenjie.videoupload;

public class TXUGCPublishTypeDef {
    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
    }

    public static class TXPublishResult {
        /**
         * 0 on success; TXUGCPublish sets -1 on any failure.
         */
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }
}
