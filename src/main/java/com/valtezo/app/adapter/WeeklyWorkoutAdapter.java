/*
 * A list adapter for a weekly plan, where row i is shown as "Workout i+1". The 1-based
 * currentWorkout decides each row's state. The matching row shows the start button and is the only
 * row this method gives tap listeners. Earlier rows show the done mark, and later rows show
 * neither. onClick first checks canStartToday and then calls WeeklyWorkout.openWorkout with the
 * tapped row's day value. The second argument is true from the button and false from the exercise
 * text.
 */
package com.valtezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtezo.app.AppController;
import com.valtezo.app.R;
import com.valtezo.app.WeeklyWorkout;
import com.valtezo.app.model.KeyValuePair;

import java.util.ArrayList;

public class WeeklyWorkoutAdapter extends BaseAdapter implements View.OnClickListener {
    Activity activity;
    ArrayList<KeyValuePair> workouts;

    LayoutInflater inflater;

    /**
     * The 1-based number of the workout due now, compared with i+1 in getView.
     */
    int currentWorkout;
    Boolean canStartToday;
    public WeeklyWorkoutAdapter(Activity activity, ArrayList<KeyValuePair> workouts, int currentWorkout, Boolean canStartToday ){
        this.activity = activity;
        this.workouts = workouts;
        this.currentWorkout = currentWorkout;
        this.canStartToday = canStartToday;
    }
    @Override
    public int getCount() {
        return workouts.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        //load inflater
        if(inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        //inflate layout
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.weekly_workout_cell,null);
        }

        //population views
        LinearLayout exercisesLayout = convertView.findViewById(R.id.exercisesLayout);
        TextView name = convertView.findViewById(R.id.name);
        TextView exercises = convertView.findViewById(R.id.exercises);
        Button workout_start = convertView.findViewById(R.id.workout_start);
        ImageView done = convertView.findViewById(R.id.done);

        // Row 0 is shown as "Workout 1".
        name.setText("Workout "+ (i+1));
        // key is the exercise summary text. value is the row's day, which the tags below pass on to
        // openWorkout.
        exercises.setText(workouts.get(i).key);

        int currentItemNumber = i+1;
        // For example, with currentWorkout 3, rows 1 and 2 show done, row 3 shows the start
        // button, and rows 4 and up show neither.
        if(currentWorkout == currentItemNumber){
            workout_start.setVisibility(View.VISIBLE);
            done.setVisibility(View.GONE);

            // The button and the exercise area carry the same day tag, so either one opens the
            // same workout.
            workout_start.setTag(workouts.get(i).value);
            exercisesLayout.setTag(workouts.get(i).value);

            workout_start.setOnClickListener(this);
            exercisesLayout.setOnClickListener(this);

            // The early return stops the later checks from changing this row's visibility.
            return convertView;
        }
        if(currentWorkout > currentItemNumber){

            workout_start.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            // Done rows get no new tags or listeners in this method.
            return convertView;
        }
        // This is the only case left when execution reaches here, so the check always passes.
        if(currentWorkout < currentItemNumber){
            workout_start.setVisibility(View.GONE);
            done.setVisibility(View.GONE);

        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the row's day value, set only on the current row's views.
        AppController.logMessage("onClick",v.getTag().toString());
        // canStartToday is a boxed Boolean that is unboxed here, so it must be non-null.
        if(canStartToday){
            // The view id tells the start button from the exercise area, and that sets the flag
            // passed to openWorkout.
            switch (v.getId()){
                case R.id.workout_start:
                    ((WeeklyWorkout) activity).openWorkout(v.getTag().toString(), true);
                    break;
                case R.id.exercisesLayout:
                    ((WeeklyWorkout) activity).openWorkout(v.getTag().toString(), false);
                    break;
            }

        } else {
            // When canStartToday is false, every tap shows this dialog instead of opening a workout.
            AppController.getInstance().showMessageDialog("You have completed today's workout, See you tomorrow !", activity);
        }

    }
}
