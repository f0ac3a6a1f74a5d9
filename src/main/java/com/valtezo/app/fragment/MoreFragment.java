/*
 * Builds a screen with a horizontal banner slider above a three-column grid of categories, both
 * filled from one GET request. onCreateView sets up the views, the progress dialog, the banner's
 * create and bind callbacks and the grid adapter, then calls loadMoreHome. loadMoreHome queues a
 * Volley request on AppController's shared queue. Its success callback clears and refills the
 * banners and categories lists and hands them to the slider and the adapter. Its error callback
 * shows the try-again text, and a tap on that text calls loadMoreHome again.
 */
package com.valtezo.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ymex.widget.banner.Banner;

import com.bumptech.glide.Glide;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.AppController;
import com.valtezo.app.R;
import com.valtezo.app.adapter.CategoryAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.data.BannerItem;
import com.valtezo.app.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreFragment extends android.support.v4.app.Fragment{

    private String param1;
    private String param2;
    private OnFragmentInteractionListener mListener;
    ProgressDialog progressDialog;
    Banner banner;
    CategoryAdapter adapter;
    TextView tryAgainText;



    /**
     * Both lists are created once and then refilled in place on each successful load rather than
     * replaced. The adapter is constructed with categories, and the bind and click callbacks index
     * banners by position.
     */
    ArrayList<BannerItem> banners=new ArrayList<>();
    ArrayList<Category> categories=new ArrayList<>();
    private ImageView arrowImage;

    /**
     * Needs onCreateView to have already created progressDialog, tryAgainText, banner and adapter,
     * which is why it is the last call there. Both callbacks end by dismissing the dialog.
     */
    private void loadMoreHome() {

        progressDialog.show();

        AppController.logMessage("getMoreHome",getResources().getString(R.string.base_url) + getResources().getString(R.string.getMoreHome));


        StringRequest getMoreHome = new StringRequest(Request.Method.GET,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getMoreHome),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Any delivered response hides the try-again text, even one with status
                        // false or unparsable JSON; only the error listener shows it.
                        tryAgainText.setVisibility(View.GONE);


                        AppController.logMessage("response", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // With status false nothing is changed. A parse failure part-way
                            // leaves earlier steps applied and falls to the catch below.
                            if (jsonObject.getBoolean("status")) {


                                //Banners

                                String baseUrl=jsonObject.get("baseUrl").toString();
                                JSONArray bannersArray=jsonObject.getJSONArray("banners");
                                banners.clear();
                                for(int i=0;i<bannersArray.length();i++){
                                    AppController.logMessage("pic",baseUrl+bannersArray.getJSONObject(i).get("image").toString());
                                    // Each image path is prefixed with the response's baseUrl; for
                                    // example, baseUrl "base/" and image "a.jpg" give
                                    // "base/a.jpg". The two trailing empty strings fill the
                                    // remaining BannerItem arguments.
                                    banners.add(new BannerItem(baseUrl+bannersArray.getJSONObject(i).get("image").toString(),bannersArray.getJSONObject(i).get("link").toString(),"",""));
                                }

                                // This runs before categories are parsed, so a failure in the
                                // categories part still leaves the new banners passed to the
                                // slider.
                                banner.execute(banners);




                                //categories
                                JSONArray cats=jsonObject.getJSONArray("categories");

                                // The grid is rebuilt from scratch. Five fixed entries come first,
                                // each with a drawable resource, a 0 flag and an empty name and
                                // image. One entry per server category follows, with its name, a
                                // baseUrl-prefixed image, a 1 flag and no drawable. A response
                                // with three categories gives eight items, which the three-column
                                // grid lays out as rows of three, three and two.
                                categories.clear();

                                //static
                                categories.add(new Category("R","","",0,R.drawable.invite));
                                categories.add(new Category("I","","",0,R.drawable.insta_c));
                                categories.add(new Category("Y","","",0,R.drawable.youtube_cat));
                                categories.add(new Category("F","","",0,R.drawable.fb_cat));
                                categories.add(new Category("L","","",0,R.drawable.lang_cat));

                                //Dynamic
                                for(int i=0;i<cats.length();i++){
                                    String id=cats.getJSONObject(i).get("id").toString();
                                    String name=cats.getJSONObject(i).get("name").toString();
                                    String image=baseUrl+cats.getJSONObject(i).get("image").toString();
                                    categories.add(new Category(id,name,image,1,0));

                                }

                                // One full refresh, made only after the fixed and server entries
                                // are both in place.
                                adapter.notifyDataSetChanged();


                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", getActivity());
                            }
                        } catch (Exception e) {
                            // Any JSON failure lands here, including a missing banners, categories
                            // or baseUrl key.
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",getActivity());
                        }



                        // Reached after both the success branch and the catch, so the dialog
                        // closes for every delivered response.
                        progressDialog.dismiss();

                    }
                }, new Response.ErrorListener()

        {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                tryAgainText.setVisibility(View.VISIBLE);
                AppController.getInstance().showToast("Unable to connect !", getActivity(), Toast.LENGTH_SHORT);
                AppController.logMessage("error",""+error.toString());

            }
        });
        // The timeout is read from AppController's shared requestTimeout on each attempt.
        getMoreHome.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            // Rethrowing makes Volley give up after the first failure, so a timeout goes straight
            // to onErrorResponse. With getCurrentRetryCount fixed at 0, the request is sent only
            // once.
            @Override
            public void retry(VolleyError error) throws VolleyError {
                AppController.logMessage("error", error.toString());
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });
        // Volley delivers the callbacks on the main thread, which is why they can touch views
        // directly.
        AppController.getInstance().requestQueue.add(getMoreHome);
        AppController.logMessage("request","getMoreHome"+" :sent");

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a RuntimeException that names the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // param1 and param2 are read only when arguments were supplied; otherwise they stay null.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        tryAgainText = (TextView)view.findViewById(R.id.tryAgain);

        arrowImage=(ImageView)view.findViewById(R.id.arrow);

        // The animation is loaded once and reused. Each end restarts it and sets it on the view
        // again, so it plays in a loop for as long as the view lives.
        final Animation arrowAnimation= AnimationUtils.loadAnimation(getActivity(),R.anim.out_to_top_half);
        arrowImage.setAnimation(arrowAnimation);
        arrowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                AppController.logMessage("onAnimationEnd","onAnimationEnd");

                // Restart to keep the arrow animating
                arrowAnimation.start();
                arrowImage.setAnimation(arrowAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });



        // Created before loadMoreHome first runs. Because it is not cancelable, the user waits
        // until a callback dismisses it.
        progressDialog = new AnimatedProgressDialog(getActivity(), R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);



        banner=(Banner) view.findViewById(R.id.banner);
        banner.setOrientation(Banner.HORIZONTAL);
        // The slider inflates more_slider for every page, and the chained call then registers how
        // each page is bound.
        banner.createView(new cn.ymex.widget.banner.callback.CreateViewCallBack() {

            @Override
            public View createView(Context context, ViewGroup parent, int viewType) {
                return LayoutInflater.from(context).inflate(R.layout.more_slider,null);
            }
        }).bindView(new cn.ymex.widget.banner.callback.BindViewCallBack<View, BannerItem>() {
            // Reads banners by position rather than itemData, so the list must match what was last
            // passed to banner.execute.
            @Override
            public void bindView(final View v, BannerItem itemData, final int position) {

                AppController.logMessage("bindView", position + " " +
                        banners.get(position).getImageUrl());


                ImageView im=(ImageView)v.findViewById(R.id.more_slider_image);
                // Glide loads the full URL, which was built with baseUrl during parsing, into this
                // page's image view.
                Glide.with(getActivity()).load(banners.get(position).getImageUrl()).into(im);
                // The tag carries the banner position for the click handler
                im.setTag(""+position);
                // A new listener is set each time a page is bound and replaces any earlier one on
                // that view, so the tag read in onClick matches the current position.
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(),"Please Wait !",Toast.LENGTH_SHORT).show();
                        android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                        builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        builder.setShowTitle(false);
                        android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                        // The custom tab is pinned to a single browser package before
                        // AppController.openLink receives it along with the banner's link.
                        customTabsIntent.intent.setPackage("com.android.chrome");
                        // The tag string is parsed back to an int to pick the banner; for example,
                        // tag "2" opens banners.get(2).link.
                        AppController.getInstance().openLink(getActivity(), customTabsIntent, Uri.parse(banners.get(Integer.parseInt(v.getTag().toString())).link));
                    }
                });


            }
        });


        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Three columns per row. The adapter is built over the categories field, so a refill only
        // needs notifyDataSetChanged.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new CategoryAdapter(getActivity(), categories);
        recyclerView.setAdapter(adapter);


        // Retrying reruns the whole load, which clears and refills both lists.
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreHome();
            }
        });

        // Runs each time the view is created, so the data is fetched again whenever the view is
        // rebuilt.
        loadMoreHome();


        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {

    }
}
