/*
 * A ListView adapter over NoteRecord results from Realm. Each record's type code string decides
 * three things: how many description lines show, which picture loads, and what a tap does. getView
 * fills the row and tags its parent layout with the row index. onClick reads that index back and
 * acts by type. Type "1" asks the Notifications activity to load the post named by target. Type
 * "3" opens GymDetails for the target id. Type "4" opens target as a link in a Chrome custom tab.
 */
package com.valtezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.GymDetails;
import com.valtezo.app.Notifications;
import com.valtezo.app.R;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.NoteRecord;

import io.realm.RealmResults;

public class NotificationAdapter extends BaseAdapter implements View.OnClickListener {
    Activity activity;
    /**
     * Records are read by index in both getView and onClick.
     */
    RealmResults<NoteRecord> items;

    LayoutInflater inflater;

    /**
     * For type "1" taps, the activity passed here must be a Notifications activity, since onClick
     * casts it.
     */
    public NotificationAdapter(Activity activity,RealmResults<NoteRecord> items){
        this.activity = activity;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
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
            // Fetched on the first getView and kept for later rows.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        //inflate layout
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.notification_row,null);
        }

        //population views
        NoteRecord note = items.get(i);
        // The whole row is the tap target, not just the picture or the text.
        LinearLayout parent_layout = convertView.findViewById(R.id.parent_layout);

        TextView title = convertView.findViewById(R.id.title);
        TextView description = convertView.findViewById(R.id.description);
        ImageView pic = convertView.findViewById(R.id.pic);
        TextView date = convertView.findViewById(R.id.date);

        title.setText(note.getTitle());
        date.setText(note.getDate());
        // Type "1" shows at most 2 lines of description and every other type up to 10; type must
        // be non-null.
        description.setMaxLines(note.getType().equals("1") ? 2 : 10);
        description.setText(note.getDescription());

        if(note.getType().equals("1") || note.getType().equals("3")){
            // Types "1" and "3" load the record's own image URL.
            Glide.with(activity).load(note.getImage()).into(pic);
        } else if(note.getType().equals("4")){
            // Type "4" always shows the app's foreground launcher icon rather than a remote image.
            Glide.with(activity).load(R.mipmap.ic_launcher_foreground).into(pic);
        } else {
            // Other types show no picture, also on a recycled row that showed one.
            Glide.clear(pic);
        }


        //set tag
        parent_layout.setTag(""+i);

        // One listener serves every row; the index tag set above identifies the record.
        parent_layout.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Turns the "7" tag back into 7 to find the tapped record.
        int position = Integer.parseInt(v.getTag().toString());

        NoteRecord noteRecord = items.get(position);
        // Only types "1", "3" and "4" react to a tap; any other type does nothing.
        if(noteRecord.getType().equals("1")){
            ((Notifications)activity).loadPostDetails(noteRecord.getTarget());
        } else  if(noteRecord.getType().equals("3")){

            Intent intent = new Intent(activity, GymDetails.class);
            intent.putExtra("id", noteRecord.getTarget());
            // GymDetails receives the target as "id" and ActivityTypes.GYM_DETAILS as "type".
            intent.putExtra("type", ActivityTypes.GYM_DETAILS);
            activity.startActivity(intent);
        }else if(noteRecord.getType().equals("4")){

            // A null, empty or "-" target skips the whole branch, so the tap does nothing and no
            // toast appears.
            if(noteRecord.getTarget() != null && !noteRecord.getTarget().isEmpty() && !noteRecord.getTarget().equals("-")) {
                AppController.getInstance().showToast("Please Wait !",activity, Toast.LENGTH_LONG);
                android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                // The tab toolbar takes the app's primary colour and hides the page title.
                builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
                builder.setShowTitle(false);
                android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                // The intent is bound to this package instead of the user's default handler,
                // which opens it only where Chrome is missing.
                customTabsIntent.intent.setPackage("com.android.chrome");
                // The target string is parsed to a Uri and passed with the prepared tab intent to
                // AppController.openLink.
                AppController.getInstance().openLink(activity, customTabsIntent, Uri.parse(noteRecord.getTarget()));
            }

        }
    }
}
