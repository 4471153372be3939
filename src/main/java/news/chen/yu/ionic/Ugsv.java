/*
 * Bridges JavaScript calls to the Tencent short-video SDK, letting a web app record a clip, pick
 * one from the gallery for preview, upload it with progress reports, or cancel the upload. execute
 * sends "record" and "select" to their handlers; record waits for runtime permissions before
 * opening the recorder, while select chooses between cancel, upload, edit-a-given-path and gallery
 * pick, in that order of priority. The fields duration, editing and currentCallbackContext carry
 * one request across the permission dialog and the gallery round trip, so a newer request
 * overwrites an older one. The licence is set in initialize, before any action runs.
 */
package news.chen.yu.ionic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLog;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoInfoReader;
import com.braberio.fanrenjie.common.activity.videopreview.TCVideoPreviewActivity;
import com.braberio.fanrenjie.videorecord.TCVideoRecordActivity;
import com.braberio.fanrenjie.videoupload.TXUGCPublish;
import com.braberio.fanrenjie.videoupload.TXUGCPublishTypeDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ugsv extends CordovaPlugin {
    public static final String TAG = "cordova-plugin-ugsv";
    /**
     * Read from the Cordova preferences "ugsv_key" and "ugsv_license_url"; each is an empty string
     * when the preference is absent.
     */
    private String ugsvKey;
    private String ugsvLicenseUrl;

    public int duration;
    /**
     * Null until the first record or select; false marks a pending record and true an edit, and
     * onRequestPermissionResult reads it to decide whether to start recording.
     */
    public Boolean editing;
    /**
     * Set to the plugin that handled the latest record or select call; nothing in this class reads
     * it.
     */
    public static Ugsv currentInstance;
    /**
     * Callback of the latest record or edit request, answered later from onActivityResult,
     * onRequestPermissionResult or startEdit; uploads use their own callback instead.
     */
    public CallbackContext currentCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        ugsvKey = preferences.getString("ugsv_key", "");
        ugsvLicenseUrl = preferences.getString("ugsv_license_url", "");
        // The licence must be registered with the SDK before the recorder, reader or publisher
        // below is used, which is why it happens at plugin start-up.
        TXUGCBase.getInstance().setLicence(cordova.getActivity(), ugsvLicenseUrl, ugsvKey);
        TXLiveBase.setConsoleEnabled(true);
        TXLiveBase.setLogLevel(2);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("record")) {
            this.record(args, callbackContext);
            return true;
        } else if (action.equals("select")) {
            this.select(args, callbackContext);
            return true;
        }
        // Returning false for any other action makes Cordova report an invalid action to the
        // JavaScript caller.
        return false;
    }

    private boolean checkRecordPermission() {
        // Below Android M, permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> proMiss = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                proMiss.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                proMiss.add("android.permission.READ_EXTERNAL_STORAGE");
            }

            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                proMiss.add("android.permission.CAMERA");
            }

            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                proMiss.add("android.permission.READ_PHONE_STATE");
            }

            // All missing permissions are asked for in one dialog with request code 100; the
            // answer arrives in onRequestPermissionResult, so false here means "wait", not
            // "denied".
            if (proMiss.size() != 0) {
                cordova.requestPermissions(this, 100, proMiss.toArray(new String[0]));
                return false;
            }
        }
        return true;
    }

    private void record(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject params = args.getJSONObject(0);

        // Set before getInt, so a missing "duration" throws a JSONException out of execute after
        // this assignment but before the callback is stored.
        Ugsv.currentInstance = this;

        duration = params.getInt("duration");
        editing = false;
        currentCallbackContext = callbackContext;
        Log.i(Ugsv.TAG, "duration: " + duration);
        Log.i(Ugsv.TAG, "editing: " + editing.toString());

        // When permissions are missing, startRecord is deferred until onRequestPermissionResult
        // sees them all granted.
        if (checkRecordPermission()) {
            startRecord();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a record waits for the answer, and starts once all are granted.
        if (!Boolean.FALSE.equals(editing)) {
            return;
        }
        // A single denied entry ends the request with "permission denied"; an empty grantResults
        // array passes the loop and recording starts.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                currentCallbackContext.error("permission denied");
                return;
            }
        }
        startRecord();
    }

    private void select(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject params = args.getJSONObject(0);

        Ugsv.currentInstance = this;

        // Only the dialog side effect matters here; the return value is ignored, so every branch
        // below proceeds at once.
        checkRecordPermission();

        // Branches are tested in order, so a call carrying both "cancel" and "signature" only
        // cancels; the cancel call itself gets no reply from this branch.
        if (params.has("cancel")) {
            cancelUpload();
        } else if (params.has("signature")) {
            String signature = params.getString("signature");
            String videoPath = params.getString("videoPath");
            String coverPath = params.getString("coverPath");

            // The upload keeps the callback passed in here and leaves duration, editing and
            // currentCallbackContext untouched.
            startUpload(callbackContext, signature, videoPath, coverPath);
        } else if (params.has("path")) {
            duration = params.getInt("duration");
            editing = true;
            currentCallbackContext = callbackContext;

            Log.i(Ugsv.TAG, "duration: " + duration);
            Log.i(Ugsv.TAG, "editing: " + editing.toString());

            String videoPath = params.getString("path");

            startEdit(videoPath);
        } else {
            // With no path given, the gallery is opened; request code 66 is the one
            // onActivityResult waits for.
            duration = params.getInt("duration");
            editing = true;
            currentCallbackContext = callbackContext;

            Log.i(Ugsv.TAG, "duration: " + duration);
            Log.i(Ugsv.TAG, "editing: " + editing.toString());

            // pick a video from the gallery, handled in onActivityResult
            Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            cordova.startActivityForResult(this, openAlbumIntent, 66);
        }
    }

    // user record video
    public void startRecord() {
        Intent intent = new Intent(cordova.getActivity(), TCVideoRecordActivity.class);
        // durations in milliseconds
        intent.putExtra("record_config_min_duration", duration * 250);
        // For example, a duration of 60 gives a minimum of 15000 ms, a quarter of the request, and
        // a maximum of 60000 ms.
        intent.putExtra("record_config_max_duration", duration * 1000);
        intent.putExtra("record_config_aspect_ratio", 0);
        intent.putExtra("record_config_recommend_quality", 1);
        intent.putExtra("record_config_home_orientation", 1);
        // go straight to publishing after recording, without the editor
        intent.putExtra("record_config_go_editer", false);

        // Request code 1 goes to this plugin's onActivityResult, which acts only on code 66, so
        // the recorder's result is not handled there beyond the superclass call.
        cordova.startActivityForResult(this, intent, 1);
    }

    // edit video
    public void startEdit(String videoPath) {
        // The reader returns the video's metadata and cover frame; the else branch covers the case
        // where it yields nothing.
        TXVideoEditConstants.TXVideoInfo videoInfo = TXVideoInfoReader.getInstance().getVideoFileInfo(videoPath);

        File file = new File(videoPath);
        Log.i(Ugsv.TAG, "startEdit - file: " + file.exists());
        Log.i(Ugsv.TAG, "startEdit - path: " + videoPath);
        Log.i(Ugsv.TAG, "startEdit - result: " + videoInfo);
        // When videoInfo is null no preview starts and the request gets an error.
        if (null != videoInfo) {
            Bitmap bitmap = videoInfo.coverImage;

            String mediaFileName = new File(videoPath).getAbsolutePath();
            // The extension is cut at the last dot anywhere in the absolute path, so
            // "/sdcard/DCIM/a.mp4" becomes "/sdcard/DCIM/a".
            if (mediaFileName.lastIndexOf(".") != -1) {
                mediaFileName = mediaFileName.substring(0, mediaFileName.lastIndexOf("."));
            }
            // The whole stripped path is nested under "txrtmp" in external storage, e.g.
            // "<external>/txrtmp//sdcard/DCIM/a"; File treats the doubled separator as one.
            String temFile = Environment.getExternalStorageDirectory() + File.separator + "txrtmp" + File.separator + mediaFileName;
            File mediaFile = new File(temFile);
            if (!mediaFile.exists()) {
                mediaFile.mkdirs();
            }
            File fileImage = new File(mediaFile, "thumbnail.jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileImage);
                // JPEG at quality 100; a failed write is only logged, and the preview still starts
                // with this cover path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(cordova.getActivity(), TCVideoPreviewActivity.class);
            // The requested duration and the file's own duration (from the reader) are both handed
            // to the preview screen.
            intent.putExtra("user_select_duration", duration);
            intent.putExtra("type", 4);
            intent.putExtra("path", videoPath);
            intent.putExtra("coverpath", fileImage.getAbsolutePath());
            intent.putExtra("duration", videoInfo.duration);
            // Request code 2 reaches onActivityResult, which takes no action for it.
            cordova.startActivityForResult(this, intent, 2);
        } else {
            currentCallbackContext.error("unreadable video");
        }
    }

    // upload or cancel
    public void startUpload(final CallbackContext callbackContext, String signature, String videoPath, String coverPath) {
        Log.i(TAG, "startUpload.");
        // Each upload creates a new publisher and replaces the field, so cancelUpload can reach
        // only the most recent upload.
        mVideoPublish = new TXUGCPublish(cordova.getActivity());
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.signature = signature;
        param.videoPath = videoPath;
        param.coverPath = coverPath;

        mVideoPublish.setListener(new TXUGCPublishTypeDef.ITXVideoPublishListener() {
            @Override
            public void onPublishProgress(long uploadBytes, long totalBytes) {
                TXLog.d(Ugsv.TAG, "onPublishProgress [" + uploadBytes + "/" + totalBytes + "]");
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "progress");
                    // The fraction uploaded, e.g. 512 of 2048 bytes gives 0.25; a zero total makes
                    // it non-finite, JSONObject.put then throws and the update is only logged.
                    result.put("progress", (double) uploadBytes / totalBytes);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    // Keeping the callback lets later progress and completion results reach the
                    // same JavaScript callback.
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                    Log.e(Ugsv.TAG, "json error:" + e);
                }
            }

            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                TXLog.d(TAG, "onPublishComplete [" + result.retCode + "/" + (result.retCode == 0 ? result.videoURL : result.descMsg) + "]");

                // Any non-zero return code, including failures, is reported as a successful
                // "cancelled" result, not as an error.
                if (result.retCode != 0) {
                    try {
                        JSONObject cancelResult = new JSONObject();
                        cancelResult.put("status", "cancelled");
                        PluginResult cancelPluginResult = new PluginResult(PluginResult.Status.OK, cancelResult);
                        callbackContext.sendPluginResult(cancelPluginResult);
                        Log.i(Ugsv.TAG, "cancelUpload.");
                    } catch (JSONException e) {
                        Log.e(Ugsv.TAG, "json error:" + e);
                    }
                } else {
                    try {
                        JSONObject completeResult = new JSONObject();
                        completeResult.put("status", "complete");
                        completeResult.put("retCode", result.retCode);
                        completeResult.put("videoURL", result.videoURL);
                        completeResult.put("coverURL", result.coverURL);
                        completeResult.put("videoId", result.videoId);
                        completeResult.put("descMsg", result.descMsg);
                        PluginResult completePluginResult = new PluginResult(PluginResult.Status.OK, completeResult);
                        // Without setKeepCallback this completion result is the last one the
                        // JavaScript side receives for this upload.
                        callbackContext.sendPluginResult(completePluginResult);
                    } catch (JSONException e) {
                        Log.e(Ugsv.TAG, "json error:" + e);
                    }
                }
            }
        });
        mVideoPublish.publishVideo(param);
    }

    /**
     * Before any upload has started the field is null and this does nothing.
     */
    public void cancelUpload() {
        if (mVideoPublish != null) {
            mVideoPublish.canclePublish();
        }
    }
    

    /**
     * 将指定图片文件转化成Base64字符串
     *
     * @param path 待处理的图片文件的路径，支持本地路径
     * @return base64字符串
     */
    public static String imageToBase64(String path) {

        String result = null;
        // Returns null for a null or empty path, and also when opening or reading the file fails.
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // The buffer is sized from available() and filled by a single read call.
            byte[] data = new byte[in.available()];
            in.read(data);
            // NO_PADDING drops the trailing '=' characters and NO_WRAP keeps the output on one
            // line.
            result = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Shared by startUpload, which replaces it, and cancelUpload, which stops it.
     */
    private TXUGCPublish mVideoPublish;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery pick started from select is handled here.
        if (requestCode == 66) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri selectedVideo = data.getData();
                    Log.i(Ugsv.TAG, "onActivityResult - selectedVideo: " + selectedVideo.getPath());
                    String[] filePathColumn = {MediaStore.Video.Media.DATA};
                    // The content URI is turned into a file path through the MediaStore DATA
                    // column, since startEdit needs a real path.
                    Cursor cursor = cordova.getActivity().getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
                    String videoPath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // An empty cursor or an absent DATA column (index -1) leaves videoPath
                        // null and leads to the "no file path" error.
                        if (cursor.moveToFirst() && columnIndex != -1) {
                            videoPath = cursor.getString(columnIndex);
                        }
                        // The cursor is closed before startEdit so it is not held open while the
                        // thumbnail is written.
                        cursor.close();
                    }

                    if (videoPath != null) {
                        startEdit(videoPath);
                    } else {
                        currentCallbackContext.error("no file path");
                    }
                } else {
                    // A successful result without an intent is treated like a cancelled pick.
                    try {
                        JSONObject cancelResult = new JSONObject();
                        cancelResult.put("status", "cancelled");
                        PluginResult cancelPluginResult = new PluginResult(PluginResult.Status.OK, cancelResult);
                        currentCallbackContext.sendPluginResult(cancelPluginResult);
                    } catch (JSONException e) {
                        Log.e(Ugsv.TAG, "json error:" + e);
                    }
                }
            } else {
                // A back press or other non-OK result resolves the request with status "cancelled"
                // on the success path, not as an error.
                try {
                    JSONObject cancelResult = new JSONObject();
                    cancelResult.put("status", "cancelled");
                    PluginResult cancelPluginResult = new PluginResult(PluginResult.Status.OK, cancelResult);
                    currentCallbackContext.sendPluginResult(cancelPluginResult);
                } catch (JSONException e) {
                    Log.e(Ugsv.TAG, "json error:" + e);
                }
            }
        }
    }
}
