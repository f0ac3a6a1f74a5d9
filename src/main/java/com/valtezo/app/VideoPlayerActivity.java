/*
 * Plays the URL from the intent's "url" extra in a platform VideoView, with a MediaController
 * anchored to the view for playback controls, and starts playing as soon as the activity is
 * created.
 */
package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView =(VideoView)findViewById(R.id.videoView1);
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        MediaController mediaController= new MediaController(this);
        mediaController.setAnchorView(videoView);
        //set the media controller in the VideoView
        videoView.setMediaController(mediaController);
        videoView.start();
    }

}
