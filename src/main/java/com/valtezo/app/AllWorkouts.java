/*
 * Reads the program's extras once in onCreate, uses the title for the toolbar, and routes the
 * three menu views through this activity's single onClick.
 */
package com.valtezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens of one program (extras workout_id, tag, title): create a workout, its diet charts
 * and all its exercises. Each is started with the same three extras.
 */
public class AllWorkouts extends AppCompatActivity implements View.OnClickListener {

    String title, workoutId, tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_workouts);

        workoutId = getIntent().getStringExtra("workout_id");
        title = getIntent().getStringExtra("title");
        tag = getIntent().getStringExtra("tag");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.create_workout).setOnClickListener(this);
        findViewById(R.id.diet_charts).setOnClickListener(this);
        findViewById(R.id.all_exercises).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view id other than the first two falls through to AllExercises. Only the three menu
        // views get this listener, so in practice that view is all_exercises.
        Class<?> screen;
        switch (view.getId()) {
            case R.id.create_workout:
                screen = CreateWorkout.class;
                break;
            case R.id.diet_charts:
                screen = DietCharts.class;
                break;
            default:
                screen = AllExercises.class;
                break;
        }
        // The extra keys match the ones this screen reads, so the next screen can read them the
        // same way. AllExercises, for example, picks its plan flag and its request from tag.
        Intent intent = new Intent(this, screen);
        intent.putExtra("workout_id", workoutId);
        intent.putExtra("tag", tag);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar closes this screen rather than opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
