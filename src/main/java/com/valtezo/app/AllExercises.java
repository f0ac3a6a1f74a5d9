/*
 * Loads one program's exercises from the backend into a list, then lets the user play, download or
 * unlock each one. onCreate reads the extras, picks the plan flag and calls requestExercises,
 * whose reply refills the exercises list that VideoAdapter shows in place. A download goes through
 * requestStoragePermission, whose grant starts a DownloadTask; that task writes the file videoFile
 * names and marks the row downloaded, and playLocalVideo later serves that same file. The progress
 * dialog must exist before requestExercises runs, because the request shows it at once.
 */
package com.valtezo.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.valtezo.app.adapter.VideoAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.custom.LocalVideoServer;
import com.valtezo.app.custom.ProgressTextController;
import com.valtezo.app.model.Exercise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exercise videos of the program in the "tag" extra, fetched from getExercises. Without the
 * plan flag of the tag only the first five rows play; the others open the subscription screen. A
 * video can be downloaded (after the storage permission), and a downloaded one plays from the
 * device through LocalVideoServer.
 */
public class AllExercises extends AppCompatActivity {
    /**
     * Whether every row is unlocked; without it only the first five are.
     */
    public boolean subscribed;
    public int selectedIndex;
    /**
     * The video id of the row being played locally.
     */
    public String videoId;
    /**
     * What the storage permission is requested for; 1 is a download.
     */
    public int requestMode;

    /**
     * Blocking spinner built in onCreate; requestExercises shows it, and both the response path
     * and the error path dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Each DownloadTask.onPreExecute replaces it with a new dialog, and that task's progress and
     * end callbacks then use it.
     */
    ProgressTextController downloadDialog;
    ListView exerciseListView;
    /**
     * Shown only after a network error; tapping it sends requestExercises again.
     */
    TextView tryAgainText;
    VideoAdapter videoAdapter;
    /**
     * This is the one list VideoAdapter was built with, so it is changed only in place (clear,
     * add, flag updates) and then notifyDataSetChanged is called; assigning a new list would leave
     * the adapter showing the old one.
     */
    ArrayList<Exercise> exercises = new ArrayList<>();

    /**
     * Copied from the launching intent's extras; tag selects both the plan flag in onCreate and
     * the exercises the backend returns.
     */
    String title, workoutId, tag;

    /**
     * Posts token and tag as a form to base_url plus getExercises and rebuilds the list from the
     * reply. The retry text can call it again without duplicating rows, because the list is
     * cleared before rows are added.
     */
    public void requestExercises() {
        progressDialog.show();
        AppController.logMessage("getExercises", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.getExercises));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.getExercises),

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        tryAgainText.setVisibility(View.GONE);
                        AppController.logMessage("response", response);
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);

                            // A false status keeps whatever rows were shown before and only
                            // reports an error.
                            if (jsonRootObject.getBoolean("status")) {
                                JSONArray exercisesArray = jsonRootObject.getJSONArray("exercises");
                                // Clearing first stops a repeat request from adding duplicate
                                // rows. If parsing fails part way, the rows read so far stay, and
                                // the catch below shows an error.
                                exercises.clear();
                                for (int i = 0; i < exercisesArray.length(); i++) {
                                    JSONObject exercise = exercisesArray.getJSONObject(i);
                                    String video = exercise.getString("video");
                                    // Each row's downloaded flag depends on whether the file for
                                    // its video id already exists, so files saved on earlier
                                    // visits show as downloaded at once.
                                    exercises.add(new Exercise(exercise.getString("name"), exercise.getString("thumbnail"),
                                            video, exercise.getString("download"), videoFile(video).exists()));
                                }

                                if (exercisesArray.length() == 0) {
                                    AppController.getInstance().showToast("No Exercises", AllExercises.this, Toast.LENGTH_SHORT);
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", AllExercises.this);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", AllExercises.this);
                        }
                        // Runs after success, a false status and a parse error alike, so the list
                        // and the spinner are brought up to date in each case.
                        videoAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure leaves the current rows untouched and only reveals the
                        // retry text.
                        tryAgainText.setVisibility(View.VISIBLE);
                        AppController.getInstance().showToast("Unable to connect !", AllExercises.this, Toast.LENGTH_SHORT);
                        progressDialog.dismiss();
                        AppController.logMessage("error", "" + volleyError.toString());
                    }
                }
        ) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("tag", tag);
                AppController.logMessage("params", "tag " + tag);
                return params;
            }
        };
        // retry rethrows every error, so Volley gives up after the first failure or after one
        // timeout of requestTimeout ms, whatever getCurrentRetryCount returns.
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
        AppController.logMessage("request", "getExercises :sent");
        AppController.getInstance().requestQueue.add(stringRequest);
    }

    /**
     * Where the video with this id is saved on the device.
     */
    File videoFile(String id) {
        // The file lives in the app's own external Movies folder; for the id abc it is abc.mp4
        // there. DownloadTask writes this file, and playLocalVideo and the list build read it, so
        // all three use the same name.
        return new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), id + ".mp4");
    }

    /**
     * Plays the downloaded file of videoId: the shared LocalVideoServer serves it and
     * VideoPlayerActivity plays its URL.
     */
    public void playLocalVideo() {
        try {
            // The server is created once and kept on AppController, so later plays reuse it.
            if (AppController.getInstance().localVideoServer == null)
                AppController.getInstance().localVideoServer = new LocalVideoServer();
            // start is given the downloaded file and returns the URL the player opens. An
            // IOException from it shows a message instead of opening the player.
            String url = AppController.getInstance().localVideoServer.start(videoFile(videoId));
            startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("url", url));
        } catch (IOException e) {
            AppController.logMessage("IOException", e.toString());
            AppController.getInstance().showMessageDialog("Unable to play the video, Please try later", this);
        }
    }

    /**
     * The plans are bought on the main screen's first tab, where a new Navigation opens.
     */
    public void openSubscriptionScreen() {
        AppController.getInstance().showToast("Subscribe to unlock all the exercises", this, Toast.LENGTH_SHORT);
        // CLEAR_TOP closes the screens stacked above a Navigation already in the task, so this
        // screen is closed as well.
        startActivity(new Intent(this, Navigation.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * position indexes exercises and is read only when the permission is granted, so it must still
     * point at the same row at that time. The outcome arrives through Dexter's listener, which can
     * be called straight away when the permission is already held.
     */
    public void requestStoragePermission(final int position) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Only requestMode 1 starts a download; with any other mode a grant does
                        // nothing here.
                        if (requestMode == 1)
                            new DownloadTask(exercises.get(position)).execute();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        AppController.getInstance().showMessageDialog("Storage permission is needed to download the video", AllExercises.this);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system prompt without showing an explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Saves the exercise's video file, every byte XORed with AppController.encryptKey
     * (LocalVideoServer undoes it), with the progress in KB. A failed download leaves no file.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * These are fixed when the task is created, so every later callback refers to the row and
         * file chosen when the download began.
         */
        final Exercise exercise;
        final File file;
        /**
         * Read once, when the task is built. XOR with the same byte twice gives back the original
         * byte, so the saved file can only be read with this same key.
         */
        final byte key = AppController.getInstance().encryptKey;

        DownloadTask(Exercise exercise) {
            this.exercise = exercise;
            file = videoFile(exercise.videoId);
        }

        @Override
        protected void onPreExecute() {
            downloadDialog = new ProgressTextController(AllExercises.this);
            downloadDialog.setMessage("Downloading " + exercise.name);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(exercise.downloadUrl).openConnection();
                // getContentLength returns -1 when the server sends no length, and the dialog's
                // maximum then becomes 0.
                int total = connection.getContentLength(), done = 0;
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                // XORed in the buffer before it is written.
                for (int read; (read = input.read(buffer)) > 0; ) {
                    for (int i = 0; i < read; i++)
                        buffer[i] ^= key;
                    output.write(buffer, 0, read);
                    done += read;
                    // Both values are whole KB by integer division: for a 5,000,000-byte video the
                    // maximum is 4882, and after the first 8192-byte chunk the progress is 8.
                    publishProgress(done / 1024, total / 1024);
                }
                output.close();
                input.close();
                return true;
            } catch (IOException e) {
                AppController.logMessage("download", e.toString());
                // A partial file would make videoFile().exists() report the video as downloaded on
                // the next list load, so it is removed.
                file.delete();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the KB done and values[1] the KB total, in the order publishProgress
            // sends them.
            downloadDialog.setMax(values[1]);
            downloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            downloadDialog.dismiss();
            if (saved) {
                // This sets the flag on the same Exercise object that sits in exercises, so the
                // adapter refresh shows the row as downloaded without fetching again.
                exercise.downloaded = true;
                videoAdapter.notifyDataSetChanged();
                AppController.getInstance().showToast("Video downloaded", AllExercises.this, Toast.LENGTH_SHORT);
            } else {
                AppController.getInstance().showMessageDialog("Unable to download the video, Please try later", AllExercises.this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_exercises);

        workoutId = getIntent().getStringExtra("workout_id");
        title = getIntent().getStringExtra("title");
        tag = getIntent().getStringExtra("tag");

        // The plan flags are bw, yoga and gym in this order (see WorkoutsFragment).
        subscribed = tag.contains("bw") ? AppController.getInstance().isSubscribed
                : tag.contains("yoga") ? AppController.getInstance().isTrialActive : AppController.getInstance().isPremium;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title + " Exercises");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Built before the first requestExercises below, which shows it immediately.
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        tryAgainText = (TextView) findViewById(R.id.tryAgain);
        exerciseListView = (ListView) findViewById(R.id.exercises_listView);
        // The adapter holds the exercises list itself, so later in-place changes reach it.
        videoAdapter = new VideoAdapter(this, exercises);
        exerciseListView.setAdapter(videoAdapter);

        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestExercises();
            }
        });

        // The first fetch runs on every creation of this screen, including a recreation after a
        // configuration change.
        requestExercises();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes this screen, returning to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
