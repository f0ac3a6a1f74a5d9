/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the "images" extra, opened at
 * the page given by the "position" extra. Each URL is wrapped in a BannerItem whose other fields
 * are empty. The banner inflates one page layout per item. Binding a page loads its image through
 * Glide into a zoomable SubsamplingScaleImageView.
 */
package com.valtezo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ymex.widget.banner.Banner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.valtezo.app.data.BannerItem;

import java.util.ArrayList;

public class GymGallery extends AppCompatActivity {
    int startPosition;
    private Banner banner;
    ArrayList<BannerItem> galleryItems = new ArrayList<>();
    ArrayList<String> imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_gallery);
        banner = findViewById(R.id.banner);
        banner.setOrientation(Banner.HORIZONTAL);
        imageUrls = getIntent().getStringArrayListExtra("images");
        startPosition = getIntent().getIntExtra("position",0);
        for(int i=0;i<imageUrls.size();i++) {
            galleryItems.add(new BannerItem(imageUrls.get(i),"","",""));
        }
        banner.createView(new cn.ymex.widget.banner.callback.CreateViewCallBack() {
            @Override
            public View createView(Context context, ViewGroup parent, int viewType) {
                return LayoutInflater.from(context).inflate(R.layout.activity_gallery, null);
            }

        }).bindView(new cn.ymex.widget.banner.callback.BindViewCallBack<View, BannerItem>() {

            @Override
            public void bindView(View itemView, BannerItem item, int position) {
                // Reads the URL from galleryItems by position rather than from the item argument.
                AppController.logMessage("bindView",position+" "+galleryItems.get(position).getImageUrl());
                final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) itemView.findViewById(R.id.imageView);
                // Loaded as a Bitmap into a SimpleTarget so the decoded image can be wrapped in an
                // ImageSource, which is what the scale view accepts.
                Glide.with(GymGallery.this).load(galleryItems.get(position).getImageUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imageView.setImage(ImageSource.bitmap(resource));
                    }
                });

            }
        });

        banner.execute(galleryItems);
        // Jumps to the requested page after the items are set; the position defaults to 0.
        banner.setCurrentItem(startPosition);
    }
}
