/*
 * Lists exercise videos for the AllExercises screen; getView and onClick cast the activity to
 * AllExercises, so it must host this adapter. Each row shows a numbered name, a thumbnail, and
 * either a play-local icon or a download icon, chosen by whether the video is downloaded. Unless
 * the activity's subscribed flag is set, rows from position 5 on are greyed out, and their play
 * and download taps open the subscription screen. Taps write the selected position, and for
 * playback the video id, into the activity's fields before calling its methods.
 */
package com.valtezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtezo.app.AllExercises;
import com.valtezo.app.R;
import com.valtezo.app.VideoPlayer;
import com.valtezo.app.model.Exercise;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter implements View.OnClickListener {
    Activity activity;
    LayoutInflater inflater;
    ArrayList<Exercise> videos;

    public VideoAdapter(Activity activity, ArrayList<Exercise> videos){
        this.activity = activity;
        this.videos = videos;
    }

    public int getCount() {
        return videos.size();
    }

    /**
     * Returns the position, not the Exercise.
     */
    public Object getItem(int id) {
        return id;
    }

    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null)
            convertView = inflater.inflate(R.layout.video_row, null);

        TextView name = (TextView) convertView.findViewById(R.id.name);
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        ImageView play = (ImageView) convertView.findViewById(R.id.play);
        ImageView playLocal = (ImageView) convertView.findViewById(R.id.playLocal);
        ImageView download = (ImageView) convertView.findViewById(R.id.download);
        LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.parent_layout);

        // Numbering starts at 1, so position 0 shows a bold "#1" before the name, rendered from
        // HTML.
        name.setText(Html.fromHtml("<p><b>#" + (position+1) + " </b> " + videos.get(position).name + "</p>"));
        Glide.with(activity).load(videos.get(position).thumbnail).into(thumbnail);

        float alpha = 1;
        // Positions 0 to 4 stay free; position 5, shown as #6, is greyed and its thumbnail drawn
        // at half opacity when not subscribed.
        if(!((AllExercises)activity).subscribed && position >= 5) {
            name.setTextColor(activity.getResources().getColor(R.color.gray));
            alpha = 0.5f;
        }
        else {
            // Setting black here resets a recycled row that was greyed before.
            name.setTextColor(activity.getResources().getColor(R.color.black));
        }


        thumbnail.setAlpha(alpha);

        // The downloaded flag shows exactly one of playLocal and download.
        if(videos.get(position).downloaded) {
            playLocal.setVisibility(View.VISIBLE);
            download.setVisibility(View.GONE);
        }
        else {
            playLocal.setVisibility(View.GONE);
            download.setVisibility(View.VISIBLE);
        }

        // Every tappable view carries the position string, so one onClick can find the item.
        parentLayout.setTag(position + "");
        play.setTag(position + "");
        download.setTag(position + "");
        playLocal.setTag(position + "");

        playLocal.setOnClickListener(this);
        play.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
        download.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // selectedIndex is set for every tap, before the switch on the tapped view.
        int position = Integer.parseInt(view.getTag().toString());
        ((AllExercises)activity).selectedIndex = position;
        switch(view.getId())
        {
            // A playLocal tap has no subscription check; it sets videoId and then calls
            // playLocalVideo.
            case R.id.playLocal:
                ((AllExercises)activity).videoId = videos.get(position).videoId;
                ((AllExercises)activity).playLocalVideo();
                break;

            case R.id.parent_layout:
            case R.id.play:
                // The same gate as in getView: subscribed, or one of the first five positions.
                if(((AllExercises)activity).subscribed || position < 5) {
                    if (videos.get(position).downloaded) {
                        ((AllExercises) activity).videoId = videos.get(position).videoId;
                        ((AllExercises) activity).playLocalVideo();
                    } else {
                        // A video that is not downloaded is streamed by its id in VideoPlayer.
                        activity.startActivity(new Intent(activity, VideoPlayer.class).putExtra("url", videos.get(position).videoId));
                    }
                }
                else
                {
                    ((AllExercises)activity).openSubscriptionScreen();
                }
                break;

            case R.id.download:
                // When allowed, requestMode is set to 1 before the activity is asked for storage
                // permission for this position.
                if(((AllExercises)activity).subscribed || position < 5) {
                    ((AllExercises)activity).requestMode = 1;
                    ((AllExercises) activity).requestStoragePermission(position);
                }
                else
                {
                    ((AllExercises)activity).openSubscriptionScreen();
                }
                break;

        }
    }
}
