/*
 * A ListView adapter over WorkoutSession posts, with a share icon on each row. getView reuses a
 * recycled row when one is given, hides all three post blocks, and then fills and shows only the
 * block that matches the post's type. The adapter itself is the click listener for every share
 * icon. Each icon carries its row index as a string tag, and onClick turns that tag back into an
 * index into items. onClick builds a message for that post's type, shows a toast, and opens a
 * share chooser.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.R;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.WorkoutSession;

import java.util.ArrayList;

/**
 * Feed rows for three post kinds. VIDEO and BLOG show the title, subtext and picture; WORKOUT
 * shows the poster's picture and name. When sharing, VIDEO uses youtubeId, BLOG uses link and
 * WORKOUT uses allExercises.
 */
public class NewsFeedAdapter extends BaseAdapter implements View.OnClickListener{
    Activity activity;
    ArrayList<WorkoutSession> items;

    LayoutInflater inflater;

    /**
     * Loaded once in the constructor and reused for every row, so getView does no resource
     * lookups.
     */
    Drawable logoDrawable,avatarPlaceholder,imagePlaceholder;

    public NewsFeedAdapter(Activity activity, ArrayList<WorkoutSession> items){
        this.activity = activity;
        this.items = items;
        this.logoDrawable = activity.getResources().getDrawable(R.mipmap.ic_launcher);
        this.avatarPlaceholder = activity.getResources().getDrawable(R.drawable.circular_user_place_holder);
        this.imagePlaceholder = activity.getResources().getDrawable(R.color.bg_gray);

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the WorkoutSession; code that needs the post has to
        // index items.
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
            // A new row is inflated only when no recycled view is passed in; the null parent means
            // the row is not attached here.
            convertView = inflater.inflate(R.layout.news_feed_row,null);
        }

        //population views
        TextView name = convertView.findViewById(R.id.name);
        TextView date = convertView.findViewById(R.id.date);
        ImageView userPic = convertView.findViewById(R.id.user_pic);
        ImageView share = convertView.findViewById(R.id.share);

        LinearLayout videoPost = convertView.findViewById(R.id.video_post);
        LinearLayout blogPost = convertView.findViewById(R.id.blog_post);
        LinearLayout workoutPost = convertView.findViewById(R.id.workoutPost);

        ImageView videoThumbnail = convertView.findViewById(R.id.video_thumbnail);
        TextView videoTitle = convertView.findViewById(R.id.videoTitle);
        TextView videoDescription = convertView.findViewById(R.id.video_description);

        ImageView blogPic = convertView.findViewById(R.id.blogPic);
        TextView blogTitle = convertView.findViewById(R.id.blogTitle);
        TextView blogDescription = convertView.findViewById(R.id.blogDescription);

        TextView workoutTitle = convertView.findViewById(R.id.workoutTitle);
        TextView workoutTime = convertView.findViewById(R.id.workoutTime);
        TextView workoutLeft = convertView.findViewById(R.id.workoutLeft);
        TextView workoutRight = convertView.findViewById(R.id.workoutRight);


        // A recycled row may still show another type's block, so all three are hidden first; a
        // post whose type matches none of the branches shows only name, date and picture views.
        videoPost.setVisibility(View.GONE);
        blogPost.setVisibility(View.GONE);
        workoutPost.setVisibility(View.GONE);

        // The date is set for every post type; type below must be non-null, since equals is called
        // on it.
        date.setText(items.get(i).formattedDate);

        if(items.get(i).type.equals(ActivityTypes.VIDEO)){
            videoPost.setVisibility(View.VISIBLE);
            // Video and blog posts are credited to the app itself with the launcher logo. An
            // avatar still loading for the recycled row's earlier post is cancelled first.
            Glide.clear(userPic);
            userPic.setImageDrawable(logoDrawable);
            name.setText("Valtezo");

            videoTitle.setText(items.get(i).title);
            videoDescription.setText(items.get(i).subtext);

            // The grey placeholder fills the thumbnail until the picUrl image arrives.
            Glide.with(activity).load(items.get(i).picUrl).placeholder(imagePlaceholder).into(videoThumbnail);

        } else if(items.get(i).type.equals(ActivityTypes.BLOG)){
            blogPost.setVisibility(View.VISIBLE);
            Glide.clear(userPic);
            userPic.setImageDrawable(logoDrawable);
            name.setText("Valtezo");

            blogTitle.setText(items.get(i).title);
            blogDescription.setText(items.get(i).subtext);

            // Same loading as the video thumbnail, but into the blog picture view.
            Glide.with(activity).load(items.get(i).picUrl).placeholder(imagePlaceholder).into(blogPic);

        } else if(items.get(i).type.equals(ActivityTypes.WORKOUT)){
            // The circular placeholder shows until the avatar at userPicUrl loads.
            Glide.with(activity).load(items.get(i).userPicUrl).placeholder(avatarPlaceholder).into(userPic);

            workoutPost.setVisibility(View.VISIBLE);
            name.setText(items.get(i).userName);
            // For example, title "Leg" gives "Valtezo Leg Workout".
            workoutTitle.setText("Valtezo "+items.get(i).title+" Workout");
            // newsFeedTime, leftWorkout and rightWorkout are set only for WORKOUT posts and stay
            // hidden for other types.
            workoutTime.setText(items.get(i).newsFeedTime);
            workoutLeft.setText(items.get(i).leftWorkout);
            workoutRight.setText(items.get(i).rightWorkout);
        }

        //set tag

        share.setTag(""+i);

        // A single listener serves every row; the tag set just above tells it which post was
        // tapped, so row 5 carries "5".
        share.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is parsed again in each branch below to fetch the same post from items.
        AppController.logMessage("onClick",view.getTag().toString());
        // If the post's type matches none of the branches, the message stays empty and only the
        // fixed trailing text is shared.
        String message = "";
        Toast.makeText(activity," Please wait ",Toast.LENGTH_LONG).show();

        if(items.get(Integer.parseInt(view.getTag().toString())).type.equals(ActivityTypes.VIDEO)){

            // The YouTube id is appended to the watch URL, so "abc" gives ".../watch?v=abc".
            message = "Check this video about "+items.get(Integer.parseInt(view.getTag().toString())).title
                    +"\n https://www.youtube.com/watch?v="+items.get(Integer.parseInt(view.getTag().toString())).youtubeId
                    +"\n\n";

        } else if(items.get(Integer.parseInt(view.getTag().toString())).type.equals(ActivityTypes.BLOG)){

            message = "Check this article about "+items.get(Integer.parseInt(view.getTag().toString())).title
                    +"\n"+items.get(Integer.parseInt(view.getTag().toString())).link
                    +"\n\n";

        } else if(items.get(Integer.parseInt(view.getTag().toString())).type.equals(ActivityTypes.WORKOUT)){

            // The exercise list goes on the line after the fixed opening sentence.
            message  = "I used valtezo to workout \n"+ items.get(Integer.parseInt(view.getTag().toString())).allExercises;

        }


        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Valtezo");
        // The per-type message comes first, followed by the fixed promotional text.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message+"\n\nCheckout VALTEZO! Your personal training fitness app!\n\nDownload it from here..\nhttps://play.google.com/store/apps/details?id=");
        // createChooser makes the user pick the target app on every share.
        activity.startActivity(Intent.createChooser(sharingIntent, "Tell a Friend"));
    }
}
