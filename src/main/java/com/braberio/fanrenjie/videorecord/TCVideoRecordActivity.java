/*
 * Records camera video through a MediaRecorder that exists only while recording, so a null
 * recorder is what tells a first tap from a second. The intent gives the shortest and longest
 * length. A stop before the minimum is refused with a toast, and reaching the maximum stops on its
 * own through onInfo. A finished file goes to Ugsv.currentInstance.startEdit and the screen
 * closes, while back answers the pending call as cancelled.
 */
package com.braberio.fanrenjie.videorecord;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import news.chen.yu.ionic.Ugsv;

/** Records record.mp4 from the camera, then goes straight to the preview (no editor). */
public class TCVideoRecordActivity extends Activity implements View.OnClickListener, MediaRecorder.OnInfoListener {
    /**
     * Both limits are in milliseconds: minDuration is compared with elapsedRealtime differences
     * and maxDuration goes to setMaxDuration.
     */
    private int minDuration;
    private int maxDuration;
    private SurfaceView preview;
    private Button button;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minDuration = getIntent().getIntExtra("record_config_min_duration", 0);
        maxDuration = getIntent().getIntExtra("record_config_max_duration", 0);

        preview = new SurfaceView(this);
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(button);
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        // With minDuration 1000, a tap on Stop 500 ms in shows "Record at least 1 s" and keeps
        // recording, while a tap at 1100 ms saves.
        if (recorder == null) {
            startRecording();
        } else if (SystemClock.elapsedRealtime() - startTime < minDuration) {
            Toast.makeText(this, "Record at least " + minDuration / 1000 + " s", Toast.LENGTH_SHORT).show();
        } else {
            stopRecording();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the maximum stops without the minimum check.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    private void startRecording() {
        file = new File(getExternalFilesDir(null), "record.mp4");
        recorder = new MediaRecorder();
        // The setters keep MediaRecorder's required order: source, then output format, then
        // encoder and file, all before prepare.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(file.getAbsolutePath());
        // A maxDuration of 0, as when the extra is missing, disables the limit.
        recorder.setMaxDuration(maxDuration);
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        recorder.setOnInfoListener(this);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // A failed prepare or start releases the recorder and nulls it, so the next tap tries
            // again with the button still reading Record and startTime untouched.
            recorder.release();
            recorder = null;
            Toast.makeText(this, "The camera can't record", Toast.LENGTH_SHORT).show();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        button.setText("Stop");
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
        Ugsv.currentInstance.startEdit(file.getAbsolutePath());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back while recording releases the recorder without stop, so nothing is handed to
        // startEdit; the call is still answered as a success whose status is cancelled.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        Ugsv.currentInstance.currentCallbackContext.success(new JSONObject(Collections.singletonMap("status", "cancelled")));
        finish();
    }
}
