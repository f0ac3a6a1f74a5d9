package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The workouts of the current week (extras day, week, start, remaining, workout_id).
 */
public class WeeklyWorkout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_workout);
        setTitle(R.string.screen_title_weekly_workout);
    }

    public void openWorkout(String workoutId, boolean start) {
    }
}
