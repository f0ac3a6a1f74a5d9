/*
 * Shows a feed of posts in a list, fetched with a form POST that sends the stored token and a
 * fixed groupId of "0". onCreateView builds the dialog, the list and its adapter over the posts
 * field, then calls loadFeed. A tap on a post is handed to GroupNewsFeed.openPost, and the
 * try-again text reruns loadFeed. The success callback clears and refills posts from the response
 * and refreshes the adapter, the error callback reveals the try-again text, and onDetach cancels
 * the pending request.
 */
package com.valtezo.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.AppController;
import com.valtezo.app.GroupNewsFeed;
import com.valtezo.app.R;
import com.valtezo.app.adapter.NewsFeedAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.WorkoutSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedFragment extends Fragment {

    private String param1;
    private String param2;
    private OnFragmentInteractionListener mListener;
    ProgressDialog progressDialog;
    TextView tryAgainText;
    /**
     * Created in the constructor so it exists before onCreateView hands it to the adapter; later
     * it is refilled in place and never replaced.
     */
    ArrayList<WorkoutSession> posts;
     NewsFeedAdapter adapter;
    ListView listView;

    public NewsFeedFragment() {
        posts=new ArrayList<>();
    }

    /**
     * Although public, it needs onCreateView to have run first, because it uses progressDialog,
     * tryAgainText and adapter.
     */
    public void loadFeed() {
        progressDialog.show();
        AppController.logMessage("getFeed",getResources().getString(R.string.base_url) + getResources().getString(R.string.getFeed));
        StringRequest getFeed = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getFeed),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        AppController.logMessage("response",response);
                        // Any delivered response hides the try-again text, whatever its content.
                        tryAgainText.setVisibility(View.GONE);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                             boolean status=jsonObject.getBoolean("status");
                            if (status) {

                                // The check compares the text form of the feed value. A feed of ""
                                // only shows the "No Posts" toast and keeps the old posts. An
                                // empty JSON array has the text "[]", so it passes, clears posts
                                // and leaves the list empty.
                                if(!jsonObject.get("feed").toString().isEmpty()){

                                    String baseUrl=jsonObject.getString("baseUrl");
                                    JSONArray feedArray=jsonObject.getJSONArray("feed");
                                    // Cleared only after baseUrl and feed have been read, so a
                                    // missing or non-array key throws before the old posts are
                                    // lost.
                                    posts.clear();
                                    for(int i=0;i<feedArray.length();i++){

                                        String id=feedArray.getJSONObject(i).get("id").toString();
                                        String user_id=feedArray.getJSONObject(i).get("user_id").toString();
                                        String vimeo=feedArray.getJSONObject(i).get("vimeo").toString();
                                        String youtube=feedArray.getJSONObject(i).get("youtube").toString();
                                        // Only pic gets the baseUrl prefix; user_pic, link and the
                                        // video fields are kept exactly as sent.
                                        String pic=baseUrl+feedArray.getJSONObject(i).get("pic").toString();
                                        String title=feedArray.getJSONObject(i).get("title").toString();
                                        String subtext=feedArray.getJSONObject(i).get("subtext").toString();
                                        String timestamp=feedArray.getJSONObject(i).get("timestamp").toString();
                                        String link=feedArray.getJSONObject(i).get("link").toString();
                                        String details=feedArray.getJSONObject(i).get("details").toString();
                                        String type=feedArray.getJSONObject(i).get("type").toString();
                                        String userpic=feedArray.getJSONObject(i).get("user_pic").toString();
                                        String username=feedArray.getJSONObject(i).get("user_name").toString();

                                        // Arguments follow the WorkoutSession constructor order.
                                        // The click handler reads type, link, youtubeId and
                                        // vimeoId from these objects.
                                        posts.add(new WorkoutSession(id,user_id,type,vimeo,youtube,pic,title,subtext,timestamp,link,details,userpic,username));
                                    }

                                    // A single refresh after the whole loop rather than one per
                                    // post.
                                    adapter.notifyDataSetChanged();
                                }
                                else{
                                    Toast.makeText(getActivity(),"No Posts. Stay tuned !",Toast.LENGTH_LONG).show();
                                }
                                }
                            else {

                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", getActivity());
                                }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",getActivity());
                        }
                        // Runs after every branch of the try, including the catch, so the dialog
                        // closes for any delivered response.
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
        })
        {
            // Supplies the request headers as a single form Content-Type entry.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                return header;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body. The token comes from
                // AppController's shared preferences.
                Map<String, String> params = new HashMap<>();
                params.put("token",AppController.getInstance().preferences.getString("token",""));
                params.put("groupId","0");
                // Only the parameter names are logged so the token stays out of the log
                AppController.logMessage("params", ""+params.keySet().toString());
                return params;
            }
        };

        // The timeout comes from AppController's shared requestTimeout on each attempt.
        getFeed.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            // Rethrowing ends the request at its first failure, so onErrorResponse runs without a
            // retry.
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
        // Tagged with this fragment, so onDetach can cancel it before its callbacks run without
        // an activity. Logged before queuing. The response arrives later on the main thread.
        getFeed.setTag(this);
        AppController.logMessage("request","getFeed"+" :sent");

        AppController.getInstance().requestQueue.add(getFeed);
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
        View view = inflater.inflate(R.layout.fragment_news_feed, container, false);

        // Created before loadFeed first runs. Because it is not cancelable, only the callbacks
        // close it.
        progressDialog = new AnimatedProgressDialog(getActivity(),R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        listView=(ListView)view.findViewById(R.id.postsListview);
        tryAgainText=(TextView)view.findViewById(R.id.tryAgain);

        // The adapter and the click handler both read the posts field, so a list position is also
        // an index into posts.
        adapter=new NewsFeedAdapter(getActivity(),posts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Only LINK and VIDEO posts react to taps, as they do in a group's feed.
                GroupNewsFeed.openPost(getActivity(), posts.get(position));


            }
        });
        // A tap repeats the full load, clearing and refilling posts on success.
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppController.logMessage("getFeed","getFeed");
                loadFeed();
            }
        });

        // Runs each time the view is created, so the feed is fetched again whenever the view is
        // rebuilt.
        loadFeed();


        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancels only requests tagged with this fragment, which here means the feed request from
        // loadFeed.
        AppController.getInstance().requestQueue.cancelAll(this);
    }


    public interface OnFragmentInteractionListener {

    }
}
