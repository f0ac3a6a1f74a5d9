/*
 * Fills gym rows in a list from WorkoutEntry objects and opens GymDetails when a row is tapped.
 * getView sets the name, address, features and image, shows or hides the premium and feature
 * views, and tags the row and offer view with the position as an Integer. A single onClick reads
 * that tag back and starts the details screen for a row tap.
 */
package com.valtezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.GymDetails;
import com.valtezo.app.R;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.WorkoutEntry;

import java.util.ArrayList;

/**
 * Gym rows built from WorkoutEntry fields: premium 1 shows the premium badge, the id goes to
 * GymDetails and the type is the feature mode.
 */
public class GymAdapter extends BaseAdapter implements View.OnClickListener {
    Activity activity;
    LayoutInflater inflater;
    ArrayList<WorkoutEntry> gyms;
    Drawable placeholder;

    public GymAdapter(Activity activity, ArrayList<WorkoutEntry> gyms){
        this.activity = activity;
        this.gyms = gyms;
        placeholder = activity.getResources().getDrawable(R.drawable.logo_placeholder);
    }

    public int getCount() {
        return gyms.size();
    }

    /**
     * Returns the position, not the WorkoutEntry.
     */
    public Object getItem(int id) {
        return id;
    }

    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched on first use and then reused.
        if(inflater == null)
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are recycled, so each view whose state varies must be set on every bind; premium
        // visibility is set both ways below.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.gym_row, null);

        LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView location = (TextView) convertView.findViewById(R.id.location);
        TextView features = (TextView) convertView.findViewById(R.id.features);
        TextView offer = (TextView) convertView.findViewById(R.id.offer);
        ImageView featuresIcon = (ImageView) convertView.findViewById(R.id.featuresIcon);
        ImageView premium = (ImageView) convertView.findViewById(R.id.premium);

        ImageView gymPic = (ImageView) convertView.findViewById(R.id.gym_pic);

        name.setText(gyms.get(position).name);
        location.setText(gyms.get(position).address);
        features.setText(gyms.get(position).features);

        if(gyms.get(position).premium == 1) {
            premium.setVisibility(View.VISIBLE);
        }
        else
        {
            premium.setVisibility(View.GONE);
        }

        // Glide loads the entry's image into gymPic on every bind, replacing whatever a recycled
        // row showed.
        Glide.with(activity).load(gyms.get(position).image).into(gymPic);

        // Any other type value leaves the feature views as the recycled row had them.
        if(gyms.get(position).type == ActivityTypes.WITH_FEATURES) {
            features.setVisibility(View.VISIBLE);
            featuresIcon.setVisibility(View.VISIBLE);
            offer.setVisibility(View.VISIBLE);
        }

        else if(gyms.get(position).type == ActivityTypes.WITHOUT_FEATURES) {
            features.setVisibility(View.GONE);
            featuresIcon.setVisibility(View.GONE);
            offer.setVisibility(View.GONE);
        }

        // The tags are Integers; onClick turns them back with toString and parseInt.
        offer.setTag( position );
        parentLayout.setTag( position );


        parentLayout.setOnClickListener(this);
        offer.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        AppController.logMessage("onClick", view.getTag().toString());
        // The position from the tag indexes gyms for the id and type sent to GymDetails.
        final int position = Integer.parseInt(view.getTag().toString());
        // Only parentLayout has a case in this switch.
        switch (view.getId()) {
            case R.id.parentLayout: {
                // The "type" extra is the value that the WITH_FEATURES and WITHOUT_FEATURES
                // checks above compare.
                Intent intent = new Intent(activity, GymDetails.class).putExtra("id", gyms.get(position).id).putExtra("type", gyms.get(position).type);
                activity.startActivity( intent );
            }
        }
    }
}
