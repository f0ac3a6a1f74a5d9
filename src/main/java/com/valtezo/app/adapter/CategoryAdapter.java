/*
 * Binds category tiles in a RecyclerView; each category's type chooses the image source, the label
 * backdrop and what a tap does. Type 1 tiles load a remote image and open GroupNewsFeed for their
 * group. Type 0 tiles load a bundled resource and run a fixed action that openCategory picks by
 * the tile's list position. Each bound row is tagged with its position as a string, and the click
 * listeners read that tag at tap time. Taps cast the context to Navigation, so the adapter must be
 * created with a Navigation activity.
 */
package com.valtezo.app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valtezo.app.AppController;
import com.valtezo.app.GroupNewsFeed;
import com.valtezo.app.Menu;
import com.valtezo.app.Navigation;
import com.valtezo.app.R;
import com.valtezo.app.model.Category;

import java.util.ArrayList;

/**
 * RecyclerView adapter for category tiles. The getItemCount() shown here returns the category count, and
 * onCreateViewHolder and onBindViewHolder create and bind CategoryViewHolder.
 */
public class CategoryAdapter extends RecyclerView.Adapter {
    ArrayList<Category> categories;
    Context context;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindCategory((CategoryViewHolder) viewHolder, i);
    }

    public void bindCategory(final CategoryViewHolder holder, int i) {
        // 130 dp in pixels, for example 260 px at density 2.0; both image loads decode to this
        // size.
        int px = (int) (130 * context.getResources().getDisplayMetrics().density);
        AppController.logMessage("image", "" + categories.get(i).imageUrl);
        if (categories.get(i).type == 1) {
            holder.nameView.setBackgroundColor(context.getResources().getColor(R.color.transparent_black_light));
            // The decoded bitmap becomes the background of imageContainer rather than the content
            // of an ImageView.
            Glide.with(context).load(categories.get(i).imageUrl).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(px, px) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    BitmapDrawable tileBackground = new BitmapDrawable(context.getResources(), resource);
                    holder.imageContainer.setBackground(tileBackground);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so the listener uses the position from this
                    // holder's most recent bind.
                    Intent intent = new Intent( ( Navigation ) context, GroupNewsFeed.class );
                    intent.putExtra("groupId", categories.get(Integer.parseInt(holder.itemView.getTag().toString())).groupId);
                    intent.putExtra("name", categories.get(Integer.parseInt(holder.itemView.getTag().toString())).name);
                    ((Navigation)context).startActivity(intent);
                }
            });
        } else if (categories.get(i).type == 0) {
            // Type 0 tiles use the bundled imageRes with a clear label backdrop. A type other than
            // 0 or 1 gets no image or listener from this method.
            holder.nameView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            Glide.with(context).load(categories.get(i).imageRes).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(px, px) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    BitmapDrawable tileBackground = new BitmapDrawable(context.getResources(), resource);
                    holder.imageContainer.setBackground(tileBackground);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position decides the action, not any category field, so the order of
                    // type 0 entries must match the cases in openCategory.
                    openCategory(Integer.parseInt(holder.itemView.getTag().toString()));
                }
            });
        }

        holder.nameView.setText(categories.get(i).name);
        // Both click listeners parse this string back into an index into categories.
        holder.itemView.setTag("" + i);
    }

    /**
     * Maps a tile position to its action: 0 asks Navigation for the referral code, 1 to 3 open
     * outside pages, 4 starts Menu, and any other position does nothing.
     */
    private void openCategory(int i)
    {
        switch (i) {
            case 0:
                ((Navigation)context).fetchReferralCode();
                break;

            case 1:
                Toast.makeText(context, "Please Wait !", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse("http://instagram.com/_u/exampleapp");
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Setting the package aims the intent at that installed app. If no activity
                // handles it, the ActivityNotFoundException branch opens the plain web page
                // instead.
                instagramIntent.setPackage("com.instagram.android");
                try {
                    context.startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleapp")));
                }
                break;

            case 2:
                Toast.makeText(context, "Please Wait !", Toast.LENGTH_SHORT).show();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")));
                break;

            case 3:
                Toast.makeText(context, "Please Wait !", Toast.LENGTH_SHORT).show();
                // Opens the page through the app's own URI scheme.
                Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                context.startActivity(fb);
                break;

            case 4:
                context.startActivity(new Intent(context, Menu.class));
                break;
        }
    }

    /**
     * viewType is not used; every row inflates the category_row layout.
     */
    public CategoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_row, parent, false);
        return new CategoryViewHolder(itemView);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RelativeLayout imageContainer;

        /**
         * Caches the image container and the name label once per holder.
         */
        public CategoryViewHolder(View itemView) {
            super(itemView);
            imageContainer = (RelativeLayout) itemView.findViewById(R.id.category_img);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
        }
    }
}
