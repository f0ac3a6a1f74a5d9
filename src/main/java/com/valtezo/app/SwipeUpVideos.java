/*
 * Runs a guided workout around the index current. onCreate parses the exercises extra into
 * ExerciseConfig items and then calls next(), which advances current and either shows that item or
 * calls finishWorkout when it steps exactly one past the end. next() is also called by the
 * countdown Runnable when it reaches zero and by an upward swipe through CircleGestureListener.
 * show() updates the texts, starts a countdown when needed, loads the thumbnail with Glide,
 * fetches the video config through Volley and asks text-to-speech to announce the item. The speech
 * engine starts asynchronously, so onInit repeats the announcement for whichever item is current
 * when it becomes ready.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.custom.CircleGestureListener;
import com.valtezo.app.model.ExerciseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the user through the exercises of the "exercises" extra one by one: a timed exercise
 * (type "1") counts down and moves on at zero, a repetition exercise waits, and a swipe up moves
 * on. Menu's settings are honoured: "warmup" false skips the warm-up (the exercises before the
 * first of type "2", as ExpandableList groups them), "autoplay" false leaves each video paused
 * until play is tapped, and the voice coach ("language", -1 being Mute, and
 * "voice_coach_gender") names each exercise. At the end, when "update" is true, the day ("week",
 * "day" of "workout_id") is reported to updateProgress and the daily reminder is scheduled.
 */
public class SwipeUpVideos extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Menu's voice coach languages after "Mute", in Menu's order, so the saved value is the index.
     */
    static final Locale[] voiceLanguages = {Locale.CHINESE, Locale.ENGLISH, Locale.FRENCH, Locale.ITALIAN,
            Locale.JAPANESE, new Locale("pt"), new Locale("es"), new Locale("ru"), new Locale("tr")};

    /**
     * Filled once by loadExercises, in JSON order, with warm-up items dropped when the warm-up is
     * turned off.
     */
    ArrayList<ExerciseConfig> exercises = new ArrayList<>();
    /**
     * current starts at -1 so the first next() shows index 0. It reaches exercises.size() when the
     * workout ends, and swipes after that push it higher while doing nothing. secondsLeft is the
     * remaining count of the running countdown.
     */
    int current = -1, secondsLeft;
    String week, day, workoutId;
    /**
     * speechReady keeps speak() silent until onInit succeeds. swiped allows one advance per touch
     * gesture and is reset on ACTION_DOWN.
     */
    boolean update, autoplay, speechReady, swiped;
    TextToSpeech textToSpeech;
    SimpleExoPlayerView playerView;
    SimpleExoPlayer player;
    ImageView thumbnailView, playButton;
    TextView groupText, nameText, valueText, countText;
    ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so countdown ticks run on that
     * thread and may touch views.
     */
    Handler handler = new Handler();
    GestureDetector gestureDetector;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            // Example: with maxValue 30, show() displays "30 sec". The first tick one second later
            // shows "29 sec", and so on. At the thirtieth tick secondsLeft reaches 0, and next()
            // runs instead of a new post.
            if (secondsLeft > 0) {
                valueText.setText(secondsLeft + " sec");
                handler.postDelayed(this, 1000);
            } else {
                next();
            }
        }
    };

    /**
     * The caption is what the coach says after the name: "30 seconds" or "12 times".
     */
    private void loadExercises(String json) {
        // The whole parse is one try block. An error at any item, such as a missing key or a
        // non-numeric value for parseInt, stops the parse there and keeps the items already added.
        // The exception is only logged.
        try {
            JSONArray list = new JSONArray(json);
            // The category flips to "Workout" at the first item of type "2" and never flips back,
            // so every later item counts as workout, whatever its type.
            String category = "Warmup";
            for (int x = 0; x < list.length(); x++) {
                JSONObject item = list.getJSONObject(x);
                String type = item.getString("type");
                if (type.equals("2"))
                    category = "Workout";
                // Skipped items still use up their index x, so each kept config carries its
                // position in the original JSON array.
                if (category.equals("Warmup") && !AppController.getInstance().preferences.getBoolean("warmup", true))
                    continue;
                // Any type other than "1" is read as repetitions. Example:
                // {"type":"1","duration":"30"} gives the caption "30 seconds" and the value 30,
                // and {"type":"3","repetitions":"12"} gives "12 times" and 12.
                boolean timed = type.equals("1");
                String value = item.getString(timed ? "duration" : "repetitions");
                exercises.add(new ExerciseConfig(item.getString("name"), category, value + (timed ? " seconds" : " times"),
                        Integer.parseInt(value), 1, type, x, 0, item.getString("thumbnail"), item.getString("video")));
            }
        } catch (Exception e) {
            AppController.logMessage("Exception", e.toString());
        }
    }

    private void show(ExerciseConfig exercise) {
        groupText.setText(exercise.category);
        nameText.setText(exercise.label);
        // The count is 1-based: with current 0 of 5 items it reads "1 / 5".
        countText.setText((current + 1) + " / " + exercises.size());
        // Mode 1 counts down from maxValue and advances by itself. Any other mode shows the
        // caption and waits for a swipe.
        if (exercise.mode == 1) {
            secondsLeft = exercise.maxValue;
            valueText.setText(secondsLeft + " sec");
            // The countdown is posted only here and removed at the start of every next(), so at
            // most one countdown chain runs at a time.
            handler.postDelayed(countdown, 1000);
        } else {
            valueText.setText(exercise.caption);
        }
        Glide.with(this).load(exercise.thumbnail).into(thumbnailView);
        // The thumbnail covers the player until playback starts. With autoplay on, the config
        // callback hides it; otherwise the play button does.
        thumbnailView.setVisibility(View.VISIBLE);
        playButton.setVisibility(autoplay ? View.GONE : View.VISIBLE);
        loadVideo(exercise.videoId);
        // QUEUE_FLUSH cuts off the previous exercise's announcement if it is still speaking.
        speak(exercise.label + ", " + exercise.caption);
    }

    /**
     * Moves to the next exercise; past the last one the workout ends, once.
     */
    void next() {
        // Clears any pending tick, so a swipe during a countdown cannot let the old timer advance
        // a second time later.
        handler.removeCallbacks(countdown);
        current++;
        // Example with 5 items: the sixth call finishes the workout. A seventh call, such as a
        // swipe while the report is in flight, matches neither branch and does nothing.
        if (current < exercises.size())
            show(exercises.get(current));
        else if (current == exercises.size())
            finishWorkout();
    }

    /**
     * Plays the 640-wide file of the video config, the same default as VideoPlayer. A config still
     * loading for the previous exercise is cancelled.
     */
    private void loadVideo(String id) {
        // Stops the previous exercise's video right away instead of waiting for the new config to
        // arrive.
        player.stop();
        AppController.getInstance().requestQueue.cancelAll(this);
        StringRequest videoRequest = new StringRequest(Request.Method.GET, getString(R.string.vimeo_player) + id + "/config",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Each entry in request.files.progressive describes one file and has a
                            // width and a url.
                            JSONArray files = new JSONObject(response).getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
                            for (int i = 0; i < files.length(); i++) {
                                // The width is compared as text, so both a numeric 640 and the
                                // string "640" match. The loop does not break, so if several
                                // entries match, each one prepares the player and the last one
                                // wins. If none match, nothing plays and the thumbnail stays
                                // visible.
                                if (files.getJSONObject(i).get("width").toString().equals("640")) {
                                    // The two flags reset the playback position and keep the
                                    // player's state for the new source.
                                    player.prepare(new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer-codelab"))
                                            .createMediaSource(Uri.parse(files.getJSONObject(i).getString("url"))), true, false);
                                    // Without autoplay the video is prepared but paused until the
                                    // play button is tapped.
                                    player.setPlayWhenReady(autoplay);
                                    if (autoplay)
                                        thumbnailView.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            AppController.logMessage("Exception", e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A config failure is only logged. The countdown, the swipe and the
                        // thumbnail keep working for that exercise.
                        AppController.logMessage("error", "" + error.toString());
                    }
                });
        // The tag is this activity, which matches cancelAll(this) above and in onDestroy.
        videoRequest.setTag(this);
        AppController.getInstance().requestQueue.add(videoRequest);
    }

    private void finishWorkout() {
        player.stop();
        // The "update" extra defaults to false, so nothing is reported unless the caller asks for
        // it.
        if (update) {
            reportProgress();
        } else {
            AppController.getInstance().showToast("Workout complete", this, Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Reports the day done; on success the daily reminder is set for this time tomorrow.
     */
    public void reportProgress() {
        // onCreate made this dialog non-cancellable, so it blocks the screen until one of the
        // listeners dismisses it.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.updateProgress),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        AppController.logMessage("response", response);
                        try {
                            // When status is false or the body cannot be parsed, the screen stays
                            // open. next() will not call finishWorkout again, so the report is not
                            // sent again from this screen.
                            if (new JSONObject(response).getBoolean("status")) {
                                AppController.getInstance().scheduleDailyReminder(SwipeUpVideos.this, AppController.requestCode);
                                AppController.getInstance().showToast("Workout complete. See you tomorrow!", SwipeUpVideos.this, Toast.LENGTH_LONG);
                                finish();
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", SwipeUpVideos.this);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", SwipeUpVideos.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        AppController.getInstance().showErrorDialog(volleyError, SwipeUpVideos.this);
                    }
                }
        ) {
            // This method has no @Override annotation, but its signature matches
            // Request.getHeaders, so it still overrides that method.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // If no token is stored, an empty token is sent.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("workout_id", workoutId);
                params.put("week", week);
                params.put("day", day);
                AppController.logMessage("params", "workout_id " + workoutId + " week " + week + " day " + day);
                return params;
            }
        };
        // The timeout comes from AppController. retry() rethrows the error it is given, so Volley
        // never retries: the first timeout or failure goes straight to the error listener. The
        // retry count only reports AppController's value.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                AppController.logMessage("error", "" + volleyError.toString());
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return AppController.getInstance().retryCount;
            }
        });
        AppController.getInstance().requestQueue.add(stringRequest);
    }

    @Override
    public void onInit(int status) {
        // When initialisation fails, speechReady stays false and speak() does nothing for the rest
        // of the session.
        if (status != TextToSpeech.SUCCESS)
            return;
        // A value of -1 never reaches this line, because onCreate creates no engine for it. The
        // default 1 selects ENGLISH, and a stored 3 selects ITALIAN.
        Locale locale = voiceLanguages[AppController.getInstance().preferences.getInt("language", 1)];
        textToSpeech.setLanguage(locale);
        // Engines name their voices with the gender, e.g. "en-us-x-sfg#female_1-local".
        boolean female = AppController.getInstance().preferences.getInt("voice_coach_gender", 0) == 1;
        // The first voice that matches both the language and the gender wins. If none matches, the
        // engine keeps its default voice for the locale set above.
        if (textToSpeech.getVoices() != null) {
            for (Voice voice : textToSpeech.getVoices()) {
                if (voice.getLocale().getLanguage().equals(locale.getLanguage()) && voice.getName().contains("female") == female) {
                    textToSpeech.setVoice(voice);
                    break;
                }
            }
        }
        // The first announcement from show() was probably dropped while speechReady was false, so
        // the current item is announced here. The guard skips this when the workout is already
        // past its last item.
        speechReady = true;
        if (current < exercises.size())
            speak(exercises.get(current).label + ", " + exercises.get(current).caption);
    }

    private void speak(String text) {
        if (speechReady)
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "coach");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_up_videos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screen_title_swipe_up_videos);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        week = getIntent().getStringExtra("week");
        day = getIntent().getStringExtra("day");
        workoutId = getIntent().getStringExtra("workout_id");
        // Defaults to false, so a caller has to pass true before progress is reported.
        update = getIntent().getBooleanExtra("update", false);
        // Read once, so changing the setting in the middle of a workout has no effect on this
        // screen.
        autoplay = AppController.getInstance().preferences.getBoolean("autoplay", true);

        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        playerView = (SimpleExoPlayerView) findViewById(R.id.video_view);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        playButton = (ImageView) findViewById(R.id.play);
        groupText = (TextView) findViewById(R.id.exercise_group);
        nameText = (TextView) findViewById(R.id.exercise_name);
        valueText = (TextView) findViewById(R.id.exercise_value);
        countText = (TextView) findViewById(R.id.exercise_count);

        // The player and the views must exist before next() runs at the end of onCreate, because
        // show() and loadVideo use them immediately.
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), new DefaultTrackSelector(), new DefaultLoadControl());
        playerView.setPlayer(player);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video may still be buffering when play is tapped. With playWhenReady set, it
                // starts as soon as it is ready.
                playButton.setVisibility(View.GONE);
                thumbnailView.setVisibility(View.GONE);
                player.setPlayWhenReady(true);
            }
        });

        CircleGestureListener gestureListener = new CircleGestureListener();
        gestureListener.setListener(new CircleGestureListener.ScrollListener() {
            @Override
            public void onVerticalScroll(float distance) {
                // The distance is the previous minus the current position, so a swipe up is
                // positive. One swipe moves one exercise on.
                if (distance > 0 && !swiped) {
                    swiped = true;
                    next();
                }
            }

            @Override
            public void onHorizontalScroll(float distance) {
            }
        });
        gestureDetector = new GestureDetector(this, gestureListener);
        findViewById(R.id.swipe_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector reports a vertical scroll many times during one drag. Re-arming
                // only on ACTION_DOWN makes a single drag advance by exactly one exercise.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    swiped = false;
                return gestureDetector.onTouchEvent(event);
            }
        });

        // -1 is "Mute": no voice coach at all.
        if (AppController.getInstance().preferences.getInt("language", 1) >= 0)
            textToSpeech = new TextToSpeech(this, this);

        // If the list is empty, the call to next() below sets current to 0, which equals size 0,
        // so the workout finishes at once.
        loadExercises(getIntent().getStringExtra("exercises"));
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending tick and the tagged config requests are stopped before the player is
        // released, so no late tick or config callback reaches a released player.
        handler.removeCallbacks(countdown);
        AppController.getInstance().requestQueue.cancelAll(this);
        player.release();
        if (textToSpeech != null)
            textToSpeech.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the up arrow in the middle of a workout reports nothing.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
