package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The workouts of one program (extras workout_id, tag, title).
 */
public class AllWorkouts extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_workouts);
        setTitle(R.string.screen_title_all_workouts);
    }
}
