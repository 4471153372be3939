/*
 * Robolectric tests that drive the app as a page would. Each test builds MainActivity, takes the
 * Ugsv plugin from its Cordova web view, calls execute with JSON arguments, then walks the screens
 * the plugin starts and checks the answers it sends. Answers queues every PluginResult, so results
 * sent from upload threads can be awaited, and one local HTTP server lives for the whole class.
 * Screens started for result are rebuilt from the captured intent, and buttons are found by their
 * labels because the screens build their layouts in code without ids.
 */
package com.braberio.fanrenjie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;

import com.braberio.fanrenjie.common.activity.videopreview.TCVideoPreviewActivity;
import com.braberio.fanrenjie.videorecord.TCVideoRecordActivity;
import com.braberio.fanrenjie.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;

import news.chen.yu.ionic.Ugsv;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vod.UploadServer;

/** The app started as its launcher does, the plugin taken from its PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * This path is known to the media retriever shadow only through video(); no file is created
     * there.
     */
    private static final String VIDEO = "/sdcard/DCIM/clip.mp4";
    private static HttpServer server;
    private MainActivity activity;
    private Ugsv plugin;
    /**
     * JUnit makes a new AppTest per test, so each test starts with an empty queue.
     */
    private final Answers answers = new Answers();

    /**
     * Overrides sendPluginResult, through which CallbackContext's success and error calls pass, so
     * answers land in a queue instead of a web view; the null web view given to the constructor is
     * therefore never used.
     */
    static class Answers extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

        Answers() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // A blocking queue, because upload results arrive on another thread.
            results.add(result);
        }

        /** The next answer but progress. */
        JSONObject next() throws Exception {
            // Waits up to 20 s for each result; on timeout poll gives null and getMessage throws,
            // which fails the test. Every skipped progress result must keep the callback open for
            // the final answer.
            while (true) {
                PluginResult result = results.poll(20, TimeUnit.SECONDS);
                JSONObject answer = new JSONObject(result.getMessage());
                if (!"progress".equals(answer.getString("status"))) {
                    return answer;
                }
                assertTrue(result.getKeepCallback());
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = UploadServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void startApp() throws Exception {
        // Granted before the activity is built, so the plugin finds them already held; the record
        // test revokes CAMERA afterwards to force a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView isn't public, so it is read by reflection; its PluginManager then returns the
        // instance registered as Ugsv.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = (Ugsv) ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("Ugsv");
    }

    private void call(String action, String params) throws Exception {
        // The params string becomes the single element of args: {"duration":4} turns into
        // [{"duration":4}].
        plugin.execute(action, new JSONArray("[" + params + "]"), answers);
    }

    private static void video(String path, String duration) {
        // Gives the path a duration string such as "3000" and a 4x4 frame at time 0, so the
        // retriever shadow reports a length and a first frame for it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    private static void click(Activity screen, String word) {
        // The content view's first child is the LinearLayout each screen passes to setContentView;
        // the first Button with exactly that label is clicked.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && word.contentEquals(((Button) layout.getChildAt(i)).getText())) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        fail("no button " + word);
    }

    private Activity opened(Class<? extends Activity> screen, int requestCode) {
        // Every screen is expected to be started from MainActivity, including the preview reached
        // from the recorder. Building it from the captured intent hands it the extras the plugin
        // set.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        assertEquals(requestCode, opened.requestCode);
        return Robolectric.buildActivity(screen, opened.intent).setup().get();
    }

    private static File file(int size) throws Exception {
        // A temporary file holding that many zero bytes.
        return Files.write(File.createTempFile("upload", ".bin").toPath(), new byte[size]).toFile();
    }

    private static String upload(String signature, File video, File cover) throws Exception {
        return new JSONObject().put("signature", signature).put("videoPath", video).put("coverPath", cover).toString();
    }

    @Test
    public void startLoadsUgsvWhichHandsTheLicencePreferencesOn() {
        // The first line logged under TXUGCBase shows that the plugin already called setLicence
        // while the app started.
        assertTrue(ShadowLog.getLogsForTag("TXUGCBase").get(0).msg.endsWith("licence refused: url= key="));
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // false is how a Cordova plugin reports an action it doesn't handle.
        assertFalse(plugin.execute("other", new JSONArray(), answers));
    }

    @Test
    public void imageToBase64GivesUnpaddedOneLineBase64OrNull() throws Exception {
        File image = file(4);
        // Four zero bytes are AAAAAA== in padded Base64; the expected text has no padding and no
        // line break. An empty path and a missing file both give null.
        assertEquals("AAAAAA", Ugsv.imageToBase64(image.getPath()));
        assertNull(Ugsv.imageToBase64(""));
        assertNull(Ugsv.imageToBase64(image.getPath() + ".missing"));
    }

    @Test
    public void weChatOpensWXEntryActivityByNameAndItCloses() {
        Intent intent = new Intent().setClassName(activity, "com.braberio.fanrenjie.wxapi.WXEntryActivity");
        // Resolved by class name, as another app would send it; the manifest must export it, and
        // the screen finishes as soon as it is set up.
        assertTrue(activity.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void recordGoesStraightToThePreviewWhoseConfirmAnswersTheCall() throws Exception {
        // Revoked after setup, so record must ask for the camera before anything opens.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call("record", "{\"duration\":4}");
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the one entry recorded while permission is asked, then requires that no recorder
        // started before the reply.
        shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the camera is granted, the recorder opens with request code 1, and duration 4
        // becomes a 1000 ms minimum and a 4000 ms maximum.
        Activity recorder = opened(TCVideoRecordActivity.class, 1);
        assertEquals(1000, recorder.getIntent().getIntExtra("record_config_min_duration", 0));
        assertEquals(4000, recorder.getIntent().getIntExtra("record_config_max_duration", 0));
        String path = new File(recorder.getExternalFilesDir(null), "record.mp4").getPath();
        video(path, "2000");

        click(recorder, "Record");
        // idleFor moves elapsedRealtime on: 500 ms is under the 1000 ms minimum, so the first Stop
        // only toasts, while 600 ms more makes 1100 and the second Stop finishes the recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(recorder, "Stop");
        assertNotNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(recorder, "Stop");
        assertTrue(recorder.isFinishing());
        Activity preview = opened(TCVideoPreviewActivity.class, 2);
        assertEquals(path, preview.getIntent().getStringExtra("path"));
        click(preview, "Confirm");
        assertEquals("complete", answers.next().getString("status"));
    }

    @Test
    public void backFromTheRecorderAnswersCancelled() throws Exception {
        call("record", "{\"duration\":4}");
        Activity recorder = opened(TCVideoRecordActivity.class, 1);
        click(recorder, "Record");
        recorder.onBackPressed();
        assertEquals("cancelled", answers.next().getString("status"));
    }

    @Test(expected = JSONException.class)
    public void recordWithoutDurationThrowsForCordovaToAnswer() throws Exception {
        // execute throws the JSONException itself; Cordova's PluginManager, which is bypassed
        // here, turns such an exception into an answer.
        call("record", "{}");
    }

    @Test
    public void selectWithPathOpensThePreviewWhoseConfirmAnswersWithVideoAndCover() throws Exception {
        video(VIDEO, "3000");
        // A given path skips the picker. The cover path is expected to be the video path without
        // its extension, placed under external storage: /sdcard/DCIM/clip.mp4 gives
        // <external>/txrtmp/sdcard/DCIM/clip/thumbnail.jpg. 3000 ms is within 5 s, so Confirm
        // answers.
        call("select", "{\"path\":\"" + VIDEO + "\",\"duration\":5}");
        Activity preview = opened(TCVideoPreviewActivity.class, 2);
        String cover = preview.getIntent().getStringExtra("coverpath");
        assertEquals(Environment.getExternalStorageDirectory() + "/txrtmp/sdcard/DCIM/clip/thumbnail.jpg", cover);

        click(preview, "Confirm");
        JSONObject answer = answers.next();
        assertEquals("complete", answer.getString("status"));
        assertEquals(VIDEO, answer.getString("videoPath"));
        assertEquals(cover, answer.getString("coverPath"));
        assertEquals(Ugsv.imageToBase64(cover), answer.getString("coverBase64"));
    }

    @Test
    public void aVideoOverTheLimitIsNotConfirmedAndCancelAnswersCancelled() throws Exception {
        // 6000 ms gives 6 s, over the 5 s limit, so Confirm only toasts the limit and sends
        // nothing.
        video(VIDEO, "6000");
        call("select", "{\"path\":\"" + VIDEO + "\",\"duration\":5}");
        Activity preview = opened(TCVideoPreviewActivity.class, 2);
        click(preview, "Confirm");
        assertTrue(answers.results.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5"));
        click(preview, "Cancel");
        assertEquals("cancelled", answers.next().getString("status"));
    }

    @Test
    public void aVideoPickedFromTheGalleryReachesThePreview() throws Exception {
        // Without a path, select opens the system picker with request code 66.
        call("select", "{\"duration\":5}");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(66, pick.requestCode);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        // A MediaStore row stands for the picked video; its DATA column is the file path the
        // plugin is expected to resolve the Uri to.
        Uri picked = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = activity.getContentResolver().query(picked, new String[] {MediaStore.Video.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        video(cursor.getString(0), "3000");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(cursor.getString(0), opened(TCVideoPreviewActivity.class, 2).getIntent().getStringExtra("path"));
        call("select", "{\"duration\":5}");
        // Appending 9 to the Uri changes the row id to one that doesn't exist. That must give an
        // error result right away, because poll here doesn't wait.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked + "9")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.results.poll().getStatus());
    }

    @Test
    public void aPickerClosedWithoutAPickAnswersCancelled() throws Exception {
        call("select", "{\"duration\":5}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answers.next().getString("status"));
    }

    @Test
    public void anUnreadablePathOpensNothing() throws Exception {
        // No metadata was registered for this path, so it can't be read.
        call("select", "{\"path\":\"/sdcard/none.mp4\",\"duration\":5}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.results.poll().getStatus());
    }

    @Test
    public void uploadAnswersProgressThenCompleteWithTheStoredFiles() throws Exception {
        // The two files make 103000 bytes in all. The first progress follows one 16 KiB chunk,
        // 16384 of 103000, so it lies strictly between 0 and 1. It is polled directly because next
        // would skip it.
        File video = file(100000);
        File cover = file(3000);
        call("select", upload("signed", video, cover));
        double progress = new JSONObject(answers.results.poll(20, TimeUnit.SECONDS).getMessage()).getDouble("progress");
        assertTrue(progress > 0 && progress < 1);
        JSONObject complete = answers.next();
        assertEquals("complete", complete.getString("status"));
        // Both URLs are downloaded from the server and compared byte for byte with the files that
        // were sent.
        assertArrayEquals(Files.readAllBytes(video.toPath()), new URL(complete.getString("videoURL")).openStream().readAllBytes());
        assertArrayEquals(Files.readAllBytes(cover.toPath()), new URL(complete.getString("coverURL")).openStream().readAllBytes());
    }

    @Test
    public void cancelStopsTheRunningUpload() throws Exception {
        // The first result the upload thread sends blocks that thread until the test has asked to
        // cancel. The 100 permits then let it send the rest without blocking again, well over the
        // eight progress calls a 100000-byte video and a 10-byte cover produce in the uploader.
        final Semaphore sending = new Semaphore(0);
        final Semaphore cancelled = new Semaphore(0);
        Answers held = new Answers() {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                sending.release();
                cancelled.acquireUninterruptibly();
            }
        };
        plugin.execute("select", new JSONArray("[" + upload("signed", file(100000), file(10)) + "]"), held);
        assertTrue(sending.tryAcquire(20, TimeUnit.SECONDS));
        // Sent through the test's own queue, separate from held; it must reach the upload that is
        // already running.
        call("select", "{\"cancel\":true}");
        cancelled.release(100);
        assertEquals("cancelled", held.next().getString("status"));
    }
}
