/*
 * Full-screen video playback activity built on ExoPlayer. onCreate wires the views and listeners,
 * then fetchVideoUrl asks for a JSON config over Volley. From the reply it picks the 640-wide
 * progressive file, fills parallel lists of heights and URLs for the quality dialog, and passes
 * the file URL to initializePlayer. The player is created and released in pairs of lifecycle
 * callbacks, and releasePlayer saves the position first. A player listener and a self-reposting
 * runnable both drive updateProgress, which refreshes the seek bar and labels and, through
 * updateControlsTimeout, hides the overlay during playback; a single tap toggles it. The shared
 * flags controlsVisible and seeking coordinate these paths.
 */
package com.valtezo.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayer extends AppCompatActivity{
    /**
     * Set to the sentinel "empty" before each config request. fetchVideoUrl overwrites it only
     * when an entry has width "640", so the sentinel afterwards means no such file was found.
     */
    String mp4Url ="";
    SimpleExoPlayerView playerView;
    /**
     * Null until initializePlayer and again after releasePlayer. updateProgress and
     * updateControlsTimeout handle null, while setControlsHidden, the button handlers and the
     * quality list expect it to be set.
     */
    SimpleExoPlayer player = null;
    SeekBar seekBar;
    TextView currentTime,totalTime,zoomValue;
    LinearLayout seekbarLayout,seekbarBgLayout;
    ImageView playButton,pauseButton,backButton,qualityButton,fullScreenButton,thumbnailView;
    RelativeLayout videoSection;
    Button zoomInButton,zoomOutButton;
    /**
     * Saved by releasePlayer together with windowIndex; initializePlayer hands both to seekTo.
     */
    long playbackPosition = 0;
    int windowIndex = 0,screenWidth,screenHeight;
    Handler handler;
    /**
     * seeking is true while the seek bar is touched or dragged. While it is true, updateProgress leaves
     * the bar's progress and the time labels alone.
     */
    Boolean seeking =false,controlsVisible=true,playWhenReady;
    /**
     * Holds the intent's "url" extra first, which fetchVideoUrl puts into the config request URL;
     * it is then replaced by the chosen file URL, which initializePlayer prepares.
     */
    String videoUrl ="";
    Dialog qualityDialog;
    ArrayAdapter qualityAdapter;
    /**
     * Parallel lists: index i of resolutions (heights, later suffixed with "p") and index i of
     * resolutionUrls describe the same file. The quality dialog's adapter wraps resolutions, so a
     * tapped list position indexes straight into resolutionUrls.
     */
    ArrayList<String> resolutions = new ArrayList<>(),resolutionUrls = new ArrayList<>();
    private GestureDetector gestureDetector;
    private final String TAG = VideoPlayer.class.getSimpleName();
    ListView qualityList;
    ProgressBar progressBar;
    StringRequest videoRequest;
    /**
     * Used by updateControlsTimeout: hideDeadline is 2500 ms after the clock time at which the
     * timer was armed, and lastCheckTime is the latest tick's clock reading.
     */
    long lastCheckTime = 0,hideDeadline = 0;
    Boolean hideTimerArmed = false;
    float zoomFactor = 1.3f;
    /**
     * Posted by updateProgress through handler to call updateProgress again, forming the refresh
     * loop; updateProgress removes it before each new post.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Fed by the touch listener on videoSection. Only a confirmed single tap changes state; the
     * other callbacks log and consume the event.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            AppController.logMessage("TAG", "onDown: ");
            // don't return false here or else none of the other
            // gestures will work
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            AppController.logMessage("TAG", "onSingleTapConfirmed: ");
            // controlsVisible is passed as the hide flag before it is flipped, so visible controls
            // get hidden and hidden ones get shown.
            setControlsHidden(controlsVisible);
            controlsVisible=!controlsVisible;
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AppController.logMessage("TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AppController.logMessage("TAG", "onLongPress: ");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AppController.logMessage("TAG", "onFling: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            AppController.logMessage("TAG", "onScroll: ");
            return true;
        }
    }
    /**
     * Wraps the URL in an ExtractorMediaSource that reads one progressive file through an HTTP
     * data source; both initializePlayer and the quality list build their sources here.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(
                new DefaultHttpDataSourceFactory("exoplayer-codelab")).createMediaSource(uri);
    }
    /**
     * Builds mm:ss or hh:mm:ss from milliseconds, drops the hour part when its text contains "00",
     * then returns an empty string for anything longer than six characters. Example: 125000 ms
     * gives hours 0, minutes 2, seconds 5, so "02:05"; 3725000 ms gives "01:02:05", eight
     * characters, so the result is empty.
     */
    private String formatTime(long duration)
    {
        try {
            StringBuffer buf = new StringBuffer();
            long hours = duration / (60 * 60 * 1000);
            long minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
            long seconds = ((duration % (60 * 60 * 1000)) % (60 * 1000) / 1000);

            String time_hours,time_minutes,time_seconds;

            time_hours = String.format("%02d", hours);
            time_hours+=":";
            time_minutes = String.format("%02d", minutes);
            time_seconds = String.format("%02d", seconds);
            buf.append(time_hours.contains("00")?"":time_hours)
                    .append(time_minutes)
                    .append(":")
                    .append(time_seconds);
            if(buf.length()>6)
            {
                return ("");
            }
            else
            {
                return buf.toString();
            }

        }
        catch (Exception e) {
            AppController.getInstance().logStackTrace(e);
            AppController.logMessage("getTimeString", "Exception" + e.toString());
            return ("00.00");
        }

    }
    /**
     * Hiding also re-enters immersive mode. Showing hides the spinner, picks play or pause from
     * player.getPlayWhenReady(), and shows the quality button only when more than one resolution
     * was loaded.
     */
    private void setControlsHidden(Boolean hide)
    {
        if (hide)
        {

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            qualityButton.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the space of the seek bar rows in the layout.
            seekbarLayout.setVisibility(View.INVISIBLE);
            seekbarBgLayout.setVisibility(View.INVISIBLE);
            hideSystemUi();
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            if (player.getPlayWhenReady())
            {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            backButton.setVisibility(View.VISIBLE);
            if (resolutions.size()>1)
            {
                qualityButton.setVisibility(View.VISIBLE);
            }
            else
            {
                qualityButton.setVisibility(View.GONE);
            }
            seekbarLayout.setVisibility(View.VISIBLE);
            seekbarBgLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the player only while the field is null and otherwise reuses it, attaches it to
     * playerView, and prepares the source at videoUrl with playback set to start once ready. It
     * runs from the lifecycle callbacks and again from fetchVideoUrl once a file URL is chosen.
     */
    private void initializePlayer() {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(this), new DefaultTrackSelector(),
                    new DefaultLoadControl());
        }
        playerView.setPlayer(player);

        player.setPlayWhenReady(true);
        player.seekTo(windowIndex, playbackPosition);
        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        player.prepare(mediaSource, true, false);
        // The listener keeps the spinner and the play and pause buttons in step with the player
        // state and restarts the progress loop on every state change; its other callbacks only
        // log.
        player.addListener(new Player.EventListener()
        {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest)
            {
                AppController.logMessage("Exo","onTimelineChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                AppController.logMessage("Exo","onTracksChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                AppController.logMessage("Exo","onPlayerError"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                AppController.logMessage("Exo","onPlaybackParametersChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                AppController.logMessage("Exo","onPlayerStateChanged"+ playbackState);
                // While buffering, the spinner takes the place of the pause button.
                if (playbackState == Player.STATE_BUFFERING)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    // Buttons are touched only while the overlay is shown, so a state change never
                    // brings back controls that a tap or the timeout hid.
                    if (controlsVisible)
                    {
                        if (player.getPlayWhenReady())
                        {
                            pauseButton.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            pauseButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }
                    }
                    AppController.logMessage("flag","C");
                }
                // The range is reset from player.getDuration() on every state change, the same value
                // updateProgress shows as the total. The int cast truncates, which only matters
                // past about 24.8 days in milliseconds.
                seekBar.setMax((int) player.getDuration());
                updateProgress();
                // At the end the pause button is hidden even if the branch above showed it, and
                // updateProgress posts no further tick for this state.
                if (playbackState == Player.STATE_ENDED) {
                    pauseButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                AppController.logMessage("Exo","onRepeatModeChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                AppController.logMessage("Exo","onShuffleModeEnabledChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                AppController.logMessage("Exo","onPositionDiscontinuity"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                AppController.logMessage("Exo","onLoadingChanged"+ player.isCurrentWindowSeekable());
            }

            @Override
            public void onSeekProcessed() {
                AppController.logMessage("Exo","onSeekProcessed"+ player.isCurrentWindowSeekable());
            }
        });
    }

    /**
     * Position, window and the getPlayWhenReady() value are read before release(), because the reference
     * is dropped right after. A later initializePlayer starts from them.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private void updateProgress()
    {

        // Each reading falls back to 0 without a player, so this can run after release. The state
        // then counts as idle.
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
        thumbnailView.setVisibility(View.GONE);
        // The auto-hide check runs only inside this branch, so holding the seek bar also keeps the
        // controls on screen.
        if (!seeking)
        {
            updateControlsTimeout();
            // Progress is in milliseconds, matching the max that the listener sets from
            // getDuration.
            seekBar.setProgress((int)position);
            seekBar.setSecondaryProgress((int) bufferedPosition);
            try
            {
                currentTime.setText(""+formatTime(position));
                totalTime.setText(""+formatTime(duration));
            }
            catch (Exception e)
            {
                AppController.logMessage("setText", "Exception" + e.toString());
                AppController.getInstance().logStackTrace(e);
            }
        }
        // The buffered position is set again outside the seeking check, so the secondary bar keeps
        // growing while the thumb is held.
        seekBar.setSecondaryProgress((int) (player != null ? player.getBufferedPosition() : 0));
        // Remove scheduled updates.
        handler.removeCallbacks(progressUpdater);
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        // Idle and ended, or having no player, post no tick. Any pending tick was removed just
        // above, so however often the listener and the runnable call in, at most one stays
        // scheduled.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            // When actually playing, the next tick aims at the next whole second of position so
            // the seconds label changes on time. Example: position 12345 ms gives 1000 - 345 = 655
            // ms; position 12900 ms gives 100 ms, which is under 200, so 1100 ms is used. Paused
            // or buffering falls back to a flat second.
            if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            handler.postDelayed(progressUpdater, delayMs);
        }
    }
    /**
     * Runs once per progress tick while not seeking. The first tick during playback arms a 2500 ms
     * deadline, and the first later tick at or past it hides the controls. With ticks about a
     * second apart, armed at t, the ticks near t+1000 and t+2000 pass and the one near t+3000
     * hides. Hidden controls or no player disarm it.
     */
    private void updateControlsTimeout(){
        if (!controlsVisible || player == null)
        {
            hideTimerArmed = false;
            return;
        }
        // While getPlayWhenReady() is false, an armed deadline is neither checked nor cleared, so the
        // controls can hide on the first tick after resuming.
        if ( player.getPlayWhenReady())
        {
            if (!hideTimerArmed)
            {
                hideTimerArmed = true;
                lastCheckTime = System.currentTimeMillis();
                hideDeadline = lastCheckTime + 2500 ;
            }
            else
            {
                lastCheckTime = System.currentTimeMillis();
                if (lastCheckTime >= hideDeadline)
                {
                    hideTimerArmed = false;
                    lastCheckTime = 0;
                    // Mirrors the hide branch of setControlsHidden and clears the flag, so the
                    // next tap shows the controls again.
                    controlsVisible = false;
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    qualityButton.setVisibility(View.GONE);
                    seekbarLayout.setVisibility(View.INVISIBLE);
                    seekbarBgLayout.setVisibility(View.INVISIBLE);
                    hideSystemUi();
                }
            }
        }
    }
    /**
     * The immersive sticky flags hide the status and navigation bars; a swipe from the edge shows
     * them for a moment and they hide again on their own.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * Requests the JSON config through the shared Volley queue and shows the spinner meanwhile. On
     * success it sets the artwork, fills the resolution lists and starts the player; a parsing
     * exception or no 640-wide file shows a message dialog instead.
     */
    public void fetchVideoUrl()
    {

        progressBar.setVisibility(View.VISIBLE);
        mp4Url = "empty";
        // The config URL is a string resource followed by videoUrl and "/config"; at this point
        // videoUrl still holds the intent extra.
        String configUrl = (getString(R.string.vimeo_player)+videoUrl+"/config");
        AppController.logMessage("url",configUrl);
        videoRequest = new StringRequest(Request.Method.GET, configUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Log Response
                        AppController.logMessage("onResponse",""+response);
                        try {
                            // Expects request.files.progressive to be an array of objects with
                            // height, width and url; a missing key throws and lands in the catch
                            // below.
                            JSONArray jsonArray = new JSONArray(new JSONObject(response).getJSONObject("request").getJSONObject("files").get("progressive").toString());
                            // The image at video.thumbs["640"] is loaded asynchronously by Glide
                            // as a bitmap and becomes the player view's default artwork.
                            String imageUrl = new JSONObject(response).getJSONObject("video").getJSONObject("thumbs").get("640").toString();
                            com.bumptech.glide.Glide.with(VideoPlayer.this).load(imageUrl).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                    playerView.setDefaultArtwork(bitmap);
                                }
                            });
                            // Both lists are cleared before refilling so that a repeated response
                            // does not add duplicate entries.
                            resolutions.clear();
                            resolutionUrls.clear();
                            AppController.logMessage("jsonArray",""+jsonArray.toString());
                            AppController.logMessage("length value", "" + jsonArray.length());
                            for (int i=0;i<jsonArray.length();i++)
                            {
                                AppController.logMessage("height",jsonArray.getJSONObject(i).get("height").toString());
                                resolutions.add(jsonArray.getJSONObject(i).get("height").toString());
                                resolutionUrls.add(jsonArray.getJSONObject(i).get("url").toString());
                                // Width is compared as text; when several entries are 640 wide,
                                // the last one wins.
                                if (jsonArray.getJSONObject(i).get("width").toString().equals("640"))
                                {
                                    mp4Url = jsonArray.getJSONObject(i).get("url").toString();
                                }
                            }
                            AppController.logMessage("res",""+resolutions.toString());
                            AppController.logMessage("res.size()",""+ resolutions.size());
                            if (resolutions.size()>1)
                            {
                                qualityButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                qualityButton.setVisibility(View.GONE);
                            }
                            // sort resolutions ascending, keeping their urls at the same index
                            int n = resolutions.size()-1;
                            for (int i = 0; i < resolutions.size()-1; i++)
                            {
                                for (int j = 0; j < n; j++) {
                                    if (Integer.parseInt(resolutions.get(j)) > Integer.parseInt(resolutions.get(j + 1)))
                                    {
                                        String temp = resolutions.get(j + 1);
                                        resolutions.set(j + 1, resolutions.get(j));
                                        resolutions.set(j, temp);
                                        String temp1 = resolutionUrls.get(j + 1);
                                        resolutionUrls.set(j + 1, resolutionUrls.get(j));
                                        resolutionUrls.set(j,temp1);
                                    }
                                }
                                n--;
                            }
                            // The "p" suffix is added only after sorting, because the sort parses
                            // these strings as integers.
                            for (int i=0;i<resolutions.size();i++)
                            {
                                resolutions.set(i,resolutions.get(i)+"p");
                            }

                            AppController.logMessage("video_url", "" + mp4Url);
                            if (mp4Url.equals("empty")) {
                                AppController.getInstance().showMessageDialog("Unable to fetch the Video,Please try later",VideoPlayer.this);
                            } else {
                                videoUrl = mp4Url;
                                initializePlayer();
                            }
                        } catch (Exception ex) {
                            AppController.logMessage("Exception", ex.toString());
                            AppController.getInstance().logStackTrace(ex);
                            AppController.getInstance().showMessageDialog("Unable to fetch the Video,Please try later",VideoPlayer.this);
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        AppController.getInstance().showErrorDialog(error,VideoPlayer.this);
                        AppController.logMessage("error",""+error.toString());
                    }
                });

         // A retry count of zero and a retry that rethrows send the first timeout or failure
         // straight to the error listener; the timeout comes from AppController.requestTimeout.
         videoRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(com.android.volley.VolleyError volleyError) throws com.android.volley.VolleyError {
                AppController.logMessage("error", volleyError.toString());
                throw volleyError;


            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });

        // Adding request to request queue
        AppController.getInstance().requestQueue.add(videoRequest);
        AppController.logMessage("get_video_urlRequest", "sent");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        player.stop();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which the platform requires. The
        // flags make the window fullscreen and keep the screen on while this activity is showing.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_player);
        thumbnailView = (ImageView)findViewById(R.id.videoThumbnail_iv);
        // The quality dialog is built once here and sits at the bottom of the screen; its adapter
        // wraps the resolutions list that fetchVideoUrl fills later.
        qualityDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        qualityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qualityDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        qualityDialog.getWindow().setGravity(Gravity.BOTTOM);
        qualityDialog.setContentView(R.layout.list_popup);
        qualityList = (ListView) qualityDialog.findViewById(R.id.popup_listView);
        qualityAdapter = new ArrayAdapter(this, R.layout.custome_simple_list_item, resolutions);
        qualityList.setAdapter(qualityAdapter);
        videoUrl = getIntent().getStringExtra("url");
        AppController.logMessage("url",videoUrl);
        playerView = (SimpleExoPlayerView)findViewById(R.id.video_view);
        seekBar  = (SeekBar)findViewById(R.id.seekbar);
        currentTime = (TextView)findViewById(R.id.current_time);
        totalTime = (TextView)findViewById(R.id.remaining_time);
        seekbarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
        seekbarBgLayout = (LinearLayout)findViewById(R.id.seekbar_layout_bg);
        videoSection = (RelativeLayout)findViewById(R.id.video_section);
        playButton = (ImageView)findViewById(R.id.play);
        pauseButton = (ImageView) findViewById(R.id.pause);
        backButton = (ImageView) findViewById(R.id.back);
        qualityButton = (ImageView)findViewById(R.id.quality);
        fullScreenButton = (ImageView) findViewById(R.id.full_screen);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        zoomInButton = (Button)findViewById(R.id.plus);
        zoomOutButton = (Button) findViewById(R.id.minus);
        zoomValue = (TextView)findViewById(R.id.zoom_value);
        // Each zoom step reads the current factor back from the text of zoomValue, changes it by
        // 0.01 and scales playerView on both axes. Text that does not parse leaves the scale
        // unchanged and is only logged.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float zoom;
                try
                {
                    zoom = Float.parseFloat(zoomValue.getText().toString());
                zoom += 0.01;
                playerView.setScaleX(zoom);
                    playerView.setScaleY(zoom);
                zoomValue.setText(""+zoom);
                }
                catch (Exception e)
                {
                    AppController.getInstance().logStackTrace(e);
                    AppController.logMessage("Exception",e.toString());
                }
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float zoom;
                try
                {
                    zoom = Float.parseFloat(zoomValue.getText().toString());
                    zoom -= 0.01;
                    playerView.setScaleX(zoom);
                    playerView.setScaleY(zoom);
                    zoomValue.setText(""+zoom);
                }
                catch (Exception e)
                {
                    AppController.getInstance().logStackTrace(e);
                    AppController.logMessage("Exception",e.toString());
                }
            }
        });
        // Created in onCreate, so this Handler posts the progress loop onto the main thread.
        handler = new Handler();
        gestureDetector = new GestureDetector(this, new TapGestureListener());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Touches anywhere in videoSection go to TapGestureListener.
        videoSection.setOnTouchListener(gestureListener);
        // The tapped position indexes resolutionUrls directly, relying on the sorted parallel
        // lists. videoUrl is updated as well, so an initializePlayer after a lifecycle release
        // prepares the chosen quality.
        qualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                qualityDialog.dismiss();
                hideSystemUi();
                AppController.logMessage("link",resolutionUrls.get(i));
                videoUrl = resolutionUrls.get(i);
                Uri uri = Uri.parse(resolutionUrls.get(i));
                MediaSource mediaSource = buildMediaSource(uri);
                player.prepare(mediaSource,true,false);
                player.setPlayWhenReady(true);
            }
        });
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qualityDialog.show();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.stop();
                finish();
            }
        });
        // Only flips the buttons and the play flag; the player listener sets the buttons again on
        // the next state change.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                player.setPlayWhenReady(false);
            }
        });
        // Playback resumes at the seek bar's progress, which is in milliseconds because the bar's
        // max is the duration.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                AppController.logMessage("flag","A");
                player.setPlayWhenReady(true);
                player.seekTo(seekBar.getProgress());
                thumbnailView.setVisibility(View.GONE);
            }
        });

        // onStopTrackingTouch clears seeking and then seeks the player to the thumb position in
        // milliseconds, so the next progress tick updates the bar again.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                player.seekTo(seekBar.getProgress());


            }
        });
        // Drag events from drag and drop also toggle seeking; the listener returns false in every
        // case.
        seekBar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                if (dragEvent.getAction() == DragEvent.ACTION_DRAG_STARTED)
                {
                    seeking = true;
                }
                else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED)
                {
                    seeking = false;
                }
                else
                {
                    return false;
                }
                return false;
            }
        });
        // The config request starts last, once every view and listener its callbacks touch exists.
        fetchVideoUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The two lifecycle pairs are gated on opposite sides of 23, so exactly one pair creates
        // and releases the player: onResume/onPause when Util.SDK_INT is 23 or less, onStart/onStop
        // otherwise.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // zoomFactor drops to 1.15 only for the listed pixel sizes, for example 2160 × 1080 or
        // 2960 × 1440; other displays keep the current value.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        AppController.logMessage("getDisplayMetrics",screenWidth+" "+screenHeight);
        if (screenWidth == 2160 || screenWidth == 2220){
            if(screenHeight == 1080)
                zoomFactor = 1.150f;

        }
        else if (screenWidth == 2880 || screenWidth == 2560|| screenWidth == 2960)
        {
            if (screenHeight == 1440) {
                zoomFactor = 1.150f;
            }
        }
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            initializePlayer();
        }

        // In landscape the system bars are hidden again on every resume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            hideSystemUi();
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }
}
