/*
 * Shows one video and reports the user's decision to the JavaScript call held in
 * Ugsv.currentInstance.currentCallbackContext. The intent extras give the video and cover paths,
 * the video's duration and the longest length allowed, and the layout is built in code with the
 * video stretched above the two buttons. Every outcome goes through answer as a success result
 * followed by finish, so the page tells confirm from cancel only by the status field.
 */
package com.braberio.fanrenjie.common.activity.videopreview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import news.chen.yu.ionic.Ugsv;

/** Plays the video; confirm answers the pending call with it and its cover, cancel or back as cancelled. */
public class TCVideoPreviewActivity extends Activity implements View.OnClickListener {
    private String videoPath;
    private String coverPath;
    private long duration;
    private int userSelectDuration;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("path");
        coverPath = getIntent().getStringExtra("coverpath");
        duration = getIntent().getLongExtra("duration", 0);
        userSelectDuration = getIntent().getIntExtra("user_select_duration", 0);

        VideoView video = new VideoView(this);
        video.setVideoPath(videoPath);
        confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
        video.start();
    }

    @Override
    public void onClick(View view) {
        // Any view but confirm is the Cancel button, handled as back. The length check uses whole
        // seconds after integer division: with a limit of 5, a duration of 6000 gives 6 > 5 and
        // only shows the toast, leaving the call unanswered, while 5999 gives 5 and is accepted.
        if (view != confirm) {
            onBackPressed();
        } else if (duration / 1000 > userSelectDuration) {
            Toast.makeText(this, "The video may last " + userSelectDuration + " s at most", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("status", "complete");
            result.put("videoPath", videoPath);
            result.put("coverPath", coverPath);
            result.put("coverBase64", Ugsv.imageToBase64(coverPath));
            answer(result);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; answer closes the screen after sending the cancelled
        // status.
        answer(Collections.<String, Object>singletonMap("status", "cancelled"));
    }

    private void answer(Map<String, Object> result) {
        // The callback is looked up when the user decides, so that shared plugin field must still
        // hold the pending call at that moment.
        Ugsv.currentInstance.currentCallbackContext.success(new JSONObject(result));
        finish();
    }
}
