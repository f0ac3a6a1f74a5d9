/*
 * A RecyclerView adapter that shows a list of image URLs, one image per gym_gallery_row.
 * onCreateViewHolder hands off to inflateHolder, and onBindViewHolder hands off to bindItem.
 * bindItem loads the URL with Glide and sets up a tap handler. When mode equals
 * ActivityTypes.GYM_DETAILS, a tap opens GymGallery with the whole URL list and the tapped index.
 * In that mode the context must be a GymDetails activity, because it is cast to that type before
 * starting the activity.
 */
package com.valtezo.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.GymDetails;
import com.valtezo.app.GymGallery;
import com.valtezo.app.R;
import com.valtezo.app.model.ActivityTypes;

import java.util.ArrayList;

/**
 * The adapter uses the raw RecyclerView.Adapter type, so holders arrive as RecyclerView.ViewHolder
 * and are cast in onBindViewHolder.
 */
public class GymGalleryAdapter extends RecyclerView.Adapter  {

    Context context;
    ArrayList<String> imageUrls;
    /**
     * Compared against ActivityTypes.GYM_DETAILS on each tap; with any other value a tap only
     * logs.
     */
    int mode;

    public GymGalleryAdapter(Context context, ArrayList<String> imageUrls,int mode) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.mode = mode;
    }



    @Override
    public int getItemCount() {
        return imageUrls.size();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because every holder comes from inflateHolder, which builds this class's
        // ViewHolder.
        bindItem((ViewHolder) holder, position);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        LinearLayout container;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.gym_gallery_iv);
            container = view.findViewById(R.id.parentLayout);

        }

    }

    public void bindItem(final ViewHolder holder, final int position) {

        Glide.with(context).load(imageUrls.get(position)).into(holder.image);

        // The position is stored as a string tag and parsed back on click, so position 3 becomes
        // "3" and then 3 again.
        holder.container.setTag("" + position);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.logMessage("gym_gallery_iv","onClick");
                if(mode ==  ActivityTypes.GYM_DETAILS) {
                    // GymGallery receives the same URL list plus the tapped index, so it can start
                    // at the tapped image.
                    Intent intent = new Intent(context, GymGallery.class);
                    intent.putStringArrayListExtra("images", imageUrls);
                    intent.putExtra("position", Integer.parseInt(holder.container.getTag().toString()));
                    ((GymDetails)context).startActivity(intent);
                }
            }
        });

    }

    public ViewHolder inflateHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the row's layout params apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.gym_gallery_row, parent, false);
        ViewHolder holder = new ViewHolder(itemView);

        return holder;
    }

}
