/*
 * Shows a workout's exercises as an expandable list and opens the video screen for them; the
 * exercises arrive as a JSON string extra. Items go into a warmup group until the first item of
 * type "2", which starts a workout group. onCreate reads the intent extras, gives the adapter the
 * shared groups list and sets the click listeners, and only then calls loadExercises.
 * loadExercises fills groups in place, and since the adapter holds that same list object,
 * notifyDataSetChanged is enough to show the new rows. The button and a tap on any exercise both
 * hand the same extras to SwipeUpVideos and close this screen.
 */
package com.valtezo.app.ExpandableListView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.R;
import com.valtezo.app.SwipeUpVideos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpandableList extends android.support.v7.app.AppCompatActivity {
    /**
     * Filled by loadExercises and read by the adapter through the same reference passed to
     * setGroups.
     */
    List<ExerciseGroup> groups = new ArrayList<ExerciseGroup>();
    private AnimatedExpandableListView exerciseList;
    private ExpandableListAdapter adapter;
    /**
     * Only workoutId has the "" initializer; onCreate sets all three from the intent, and both
     * click handlers forward them as string extras.
     */
    String week, day, workoutId = "";
    Button createWorkoutButton;
    TextView focusText;
    /**
     * Boxed; set from the "update" extra, false when absent, and forwarded unchanged.
     */
    Boolean update;

    /**
     * Builds groups from a JSON array whose objects each give thumbnail, name, duration,
     * repetitions and type as strings, with duration and repetitions parsed as integers. Items are
     * added to the open group in array order. The first type "2" item closes the warmup group and
     * starts the workout group, and every later item goes there. If no item has type "2", all
     * items stay in the one warmup group, whose subtitle then shows only the count.
     */
    private void loadExercises(String exercises) {
        JSONArray videoList;
        // Tracks which group is open: "1" for warmup, "2" for workout.
        String currentGroupNumber = "1";
        try {
            videoList = new JSONArray(exercises);
            ExerciseGroup currentGroup = new ExerciseGroup();
            currentGroup.title = "Warmup ";
            int totalTime = 0, exerciseCount = 0;
            for (int x = 0; x < videoList.length(); x++) {

                String thumbnail = videoList.getJSONObject(x).getString("thumbnail");
                String name = videoList.getJSONObject(x).getString("name");
                int duration = Integer.parseInt(videoList.getJSONObject(x).getString("duration"));
                int repetitions = Integer.parseInt(videoList.getJSONObject(x).getString("repetitions"));
                String type = videoList.getJSONObject(x).getString("type");


                String title;
                ExerciseItem item = new ExerciseItem();

                // Type "1" is timed, so its duration adds to the group time and the title reads,
                // for example, "30s Squats". Any other type is shown by repetitions, as in "12x
                // Lunges", and adds no time.
                if(type.equals("1")) {
                    totalTime = totalTime + duration;
                    title = duration + "s " + name;
                }
                else {
                    title = repetitions + "x " + name;
                }


                item.text = title;
                item.thumbnailUrl = thumbnail;


                // currentGroupNumber "1" means the warmup group is still open. It changes to "2" here,
                // so this block runs at most once.
                if(currentGroupNumber.equals("1") && type.equals("2"))
                {
                    // Whole minutes come from the full total before the remainder is taken, so 135
                    // seconds gives 2 min and then 15 sec.
                    int minutes = totalTime / 60;
                    if(totalTime >= 60)
                    {
                        // the seconds past the whole minutes
                        totalTime = totalTime % 60;
                    }
                    // Only a zero or negative total gets here, and it is shown as 0 sec.
                    if(totalTime < 1)
                    {
                        totalTime = 0;
                    }
                    // For example, three timed items of 25s give "3 exercises | 1 min 15 sec".
                    // exerciseCount excludes the current item, because that item goes into the
                    // new group below.
                    currentGroup.subtitle = exerciseCount + " exercises | " + minutes + " min " + totalTime + " sec";
                    groups.add(currentGroup);
                    // Each group is expanded as it is added, so the list opens with the items
                    // visible.
                    exerciseList.expandGroup(groups.size() - 1);
                    currentGroup = new ExerciseGroup();
                    currentGroup.title = "Workout ";
                    currentGroupNumber = "2";
                    // Both counters restart so the workout group's figures cover only its own
                    // items.
                    exerciseCount = 0;
                    totalTime = 0;
                }
                currentGroup.items.add(item);
                exerciseCount++;
            }
            // The group still open after the loop gets only an item count, with no time, and is
            // added here.
            currentGroup.subtitle = exerciseCount + " exercises ";
            groups.add(currentGroup);
            exerciseList.expandGroup(groups.size() - 1);

            } catch (JSONException e) {
            // A JSON error stops parsing: groups already added remain, the open group is not
            // added, and the list is still refreshed below.
            AppController.logMessage("JSONException", e.toString());
        }
        // Runs after success or failure, so the list shows whatever groups were added.
        adapter.notifyDataSetChanged();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandable_list);

        // The toolbar acts as the action bar with an up arrow, which onOptionsItemSelected
        // handles.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Exercises");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // These extras are kept in fields for the click listeners. The exercises and baseUrl
        // extras are read again from the intent at click time.
        week = getIntent().getStringExtra("week");
        day = getIntent().getStringExtra("day");
        workoutId = getIntent().getStringExtra("workout_id");
        update = getIntent().getBooleanExtra("update", false);

        // The adapter gets the activity's own groups list, so later additions in loadExercises
        // reach it.
        adapter = new ExpandableListAdapter(this);
        adapter.setGroups(groups);
        createWorkoutButton = (Button) findViewById(R.id.createWorkout);
        focusText = (TextView) findViewById(R.id.focus);
        exerciseList = (AnimatedExpandableListView) findViewById(R.id.listView);
        exerciseList.setAdapter(adapter);
        // A divider height of zero removes the lines between rows.
        exerciseList.setDividerHeight(0);
        focusText.setText(getIntent().getStringExtra("focus"));

        createWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the original exercises JSON and baseUrl unchanged, together with week,
                // workout_id, day and update.
                final Intent intent = new Intent(ExpandableList.this, SwipeUpVideos.class);
                intent.putExtra("exercises", getIntent().getStringExtra("exercises"));
                intent.putExtra("week", ""+ week);
                intent.putExtra("workout_id", "" + workoutId);
                intent.putExtra("day", "" + day);
                intent.putExtra("update", update);
                intent.putExtra("baseUrl", getIntent().getStringExtra("baseUrl"));

                startActivity(intent);
                // Calling finish after startActivity closes this list, so going back from the
                // video screen does not return to it.
                finish();
            }
        });

        exerciseList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id) {
                // The arrow icon is changed by hand to match the new state: down when collapsing,
                // up when expanding.
                if (exerciseList.isGroupExpanded(groupPosition)) {
                    exerciseList.collapseGroupWithAnimation(groupPosition);
                    // v is the tapped group row. A missing arrow throws, which is only logged, and
                    // the collapse still happens.
                    try {
                        ((ImageView) v.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);

                    } catch (Exception e) {
                        AppController.logMessage("Exception", e.toString());
                    }
                } else {
                    exerciseList.expandGroupWithAnimation(groupPosition);
                    try {
                        ((ImageView) v.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);

                    } catch (Exception e) {
                        AppController.logMessage("Exception", e.toString());
                    }
                }
                // Returning true consumes the tap, so only the animated expand or collapse above
                // runs and the list's default toggle does not.
                return true;
            }
        });

        exerciseList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(final ExpandableListView parent, final View v, int groupPosition, final int childPosition, final long id) {
                // Any exercise tap opens the same screen with the same extras as the button. The
                // tapped group and child positions are not passed on.
                final Intent intent = new Intent(ExpandableList.this, SwipeUpVideos.class);
                intent.putExtra("exercises", getIntent().getStringExtra("exercises"));
                intent.putExtra("week", "" + week);
                intent.putExtra("workout_id", "" + workoutId);
                intent.putExtra("day", "" + day);
                intent.putExtra("update", update);
                intent.putExtra("baseUrl", getIntent().getStringExtra("baseUrl"));

                startActivity(intent);
                finish();
                return false;
            }
        });

        // Called last, after exerciseList and adapter exist, because loadExercises expands groups
        // and notifies the adapter.
        loadExercises(getIntent().getStringExtra("exercises"));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow just closes this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One expandable header: title and subtitle fill the group row, and items become its child
     * rows.
     */
    private static class ExerciseGroup {
        String title;
        String subtitle;
        List<ExerciseItem> items = new ArrayList<ExerciseItem>();
    }

    /**
     * One child row: the text built in loadExercises and the image URL that Glide loads.
     */
    private static class ExerciseItem {
        String text;
        String thumbnailUrl;
    }

    /**
     * Cached views of a group row, stored in the row's tag so a recycled row needs no
     * findViewById.
     */
    private static class GroupViewHolder {
        TextView titleView;
        TextView subtitleView;
    }

    private static class ChildViewHolder {
        TextView titleView;
        ImageView thumbnailView;
    }

    /**
     * Serves groups and their items to AnimatedExpandableListView; child rows come from
     * getRealChildView and group rows from getGroupView.
     */
    private class ExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;

        /**
         * Shadows the activity field of the same name; setGroups must run before the list asks for
         * counts or views.
         */
        private List<ExerciseGroup> groups;

        public ExpandableListAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setGroups(final List<ExerciseGroup> groups) {
            this.groups = groups;
        }

        @Override
        public ExerciseItem getChild(final int groupPosition, final int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Ids are simply positions within the group.
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                                     View convertView, final ViewGroup parent) {
            ChildViewHolder holder;
            final ExerciseItem item = getChild(groupPosition, childPosition);
            // A new row is inflated and its views cached in a ChildViewHolder tag; a recycled row
            // reuses that tag.
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.textTitle);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.titleView.setText(item.text);
            // The thumbnail is loaded on every bind, because a recycled row still shows the
            // previous item's image.
            Glide.with(ExpandableList.this).load(item.thumbnailUrl).into(holder.thumbnailView);

            return convertView;
        }

        @Override
        public int getRealChildrenCount(final int groupPosition) {
            return groups.get(groupPosition).items.size();
        }

        @Override
        public ExerciseGroup getGroup(final int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                                 final ViewGroup parent) {
            GroupViewHolder holder;
            final ExerciseGroup group = getGroup(groupPosition);
            // The same holder pattern as the child rows, caching the title and subtitle views.
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.group_item, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.textTitle);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.textsubtext);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.titleView.setText(group.title);
            holder.subtitleView.setText(group.subtitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Children must be selectable for the activity's OnChildClickListener to get taps.
            return true;
        }
    }
}
