/*
 * Uploads a video and then its cover as two POST requests, each publishVideo call running on a
 * thread of its own and reporting to the listener from that thread. Progress counts bytes over
 * both files together, and the result carries the file id and the two URLs from the server's
 * replies. canclePublish, called from another thread, sets a flag that the copy loop checks and
 * disconnects the connection in use, so a blocked write fails too; either way the failure is
 * reported as cancelled.
 */
package com.braberio.fanrenjie.videoupload;

import android.content.Context;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Uploads a video and its cover, on a thread of its own, to the server that ugsv_upload_url names. */
public class TXUGCPublish {
    private final String uploadUrl;
    /**
     * Must be set before publishVideo, because every progress call and the single result go to it.
     */
    private TXUGCPublishTypeDef.ITXVideoPublishListener listener;
    private volatile boolean cancelled;
    /**
     * Holds the connection of the file being sent; the upload thread writes it and canclePublish
     * reads it, and volatile makes the handoff visible across threads.
     */
    private volatile HttpURLConnection connection;

    public TXUGCPublish(Context context) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        // The preference must end in "/", because upload appends "upload?..." directly: a base of
        // "host/" gives "host/upload?signature=...".
        uploadUrl = parser.getPreferences().getString("ugsv_upload_url", "");
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    public void publishVideo(final TXUGCPublishTypeDef.TXPublishParam param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                try {
                    File video = new File(param.videoPath);
                    File cover = new File(param.coverPath);
                    // The cover's offset is the video's length, so progress runs on without
                    // restarting: with a 100000-byte video and a 3000-byte cover, the cover's only
                    // report is 103000 of 103000.
                    long total = video.length() + cover.length();
                    JSONObject videoAnswer = upload(param.signature, video, 0, total);
                    JSONObject coverAnswer = upload(param.signature, cover, video.length(), total);
                    result.videoId = videoAnswer.getString("fileId");
                    result.videoURL = videoAnswer.getString("url");
                    result.coverURL = coverAnswer.getString("url");
                    result.descMsg = "published";
                } catch (Exception e) {
                    result.retCode = -1;
                    // retCode stays 0 on success. Any failure, including a non-200 reply or JSON
                    // without the expected keys, gives -1 with the exception's text, unless cancel
                    // was requested.
                    result.descMsg = cancelled ? "cancelled" : e.toString();
                }
                listener.onPublishComplete(result);
            }
        }).start();
    }

    public void canclePublish() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private JSONObject upload(String signature, File file, long sent, long total) throws Exception {
        URL url = new URL(uploadUrl + "upload?signature=" + URLEncoder.encode(signature, "UTF-8")
                + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        connection = conn;
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Fixed-length mode streams the body without buffering the whole file, and the bytes
        // written must add up to exactly the file's length.
        conn.setFixedLengthStreamingMode(file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[16 * 1024];
            // read returns -1 at end of file. With the 16 KiB buffer, a 100000-byte file goes out
            // in six full chunks and one of 1696 bytes, each followed by a progress report.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
                sent += n;
                listener.onPublishProgress(sent, total);
            }
            out.close();
        } finally {
            in.close();
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("upload refused: HTTP " + conn.getResponseCode());
        }
        // The \A delimiter makes the whole reply one token; an empty reply throws and is reported
        // as a failure.
        return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
