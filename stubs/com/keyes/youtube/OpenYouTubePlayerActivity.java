// Stand-in for the OpenYouTubePlayer library (not served by Maven Central): a local player screen that
// shows the video id of its ytv://<id> intent data instead of playing from the video site.
package com.keyes.youtube;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri == null || !"ytv".equals(uri.getScheme())) {
            finish();
            return;
        }
        TextView videoView = new TextView(this);
        videoView.setGravity(Gravity.CENTER);
        videoView.setText("YouTube video " + uri.getHost());
        setContentView(videoView);
    }
}
