/*
 * Serves as the process-wide Application object that the rest of the app reaches through the
 * static getInstance() singleton. onCreate must run first: it sets up Realm, Fresco, the shared
 * preferences editor, the Volley request queue and the Facebook SDK, which the other methods rely
 * on. The remaining methods are shared helpers for user-facing dialogs, toasts and ads, for local
 * and scheduled notifications, and for notification records stored in Realm. updateDeviceId and
 * removeDeviceId register and unregister this device with the backend through Volley POST
 * requests. A false status from the register call clears the login preferences and sends the user
 * to the login screen.
 */
package com.valtezo.app;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.exoplayer2.Player;
import com.valtezo.app.custom.LocalVideoServer;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.NoteRecord;
import com.valtezo.app.model.WorkoutSession;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppController extends Application {
    /**
     * Assigned in onCreate, so getInstance() returns null for any code that runs before the
     * Application has been created.
     */
    private static AppController instance;

    /**
     * Opened in onCreate on the "app_preferences" file. preferencesEditor is one editor shared by
     * every caller, and nothing is written until someone calls commit on it.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * Timeout in milliseconds that both device-id retry policies return for each attempt.
     */
    public int requestTimeout = 2500;
    public int retryCount = 1;
    public RequestQueue requestQueue;
    public NotificationManager notificationManager;
    /**
     * notificationCounter is both the request code and the notification id in showNotification,
     * and it is incremented after each post. Every notification therefore gets its own slot and
     * its own PendingIntent, and a later one does not replace an earlier one.
     */
    public int notificationId=1;
    public Double latitude,longitude;
    public int notificationCounter=0;
    /**
     * Parsed with Byte.parseByte from a string resource, so the resource must hold a decimal value
     * from -128 to 127 or onCreate throws NumberFormatException.
     */
    public byte encryptKey;
    static int requestCode=869;
    public Boolean isSubscribed=false,isTrialActive=false,isPremium=false;
    public Bitmap croppedImage=null;

    public Player.EventListener playerListener;

    LocalVideoServer localVideoServer;

    public ArrayList<String> workoutIds=new ArrayList<>();
    public String pendingWorkoutId,city="",programTitle="";

    /**
     * Pattern gives a 12-hour time with an AM/PM marker, followed by the day, the short month name
     * and the four-digit year. getCurrentTimestamp uses it for the time stored with each saved
     * notification record.
     */
    public SimpleDateFormat dateFormat=new SimpleDateFormat("hh:mm a, dd-MMM-yyyy");

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Read by showAdInLayout to decide whether the ad container is shown or collapsed.
     */
    public Boolean adLoaded=false;

    public static void logMessage(String tag,String Message)
    {
        Log.e(tag,Message);
    }

    public static void log(String tag,String Message) {
        logMessage(tag,Message);
    }

    WorkoutSession selectedPost;

    /**
     * Builds one log entry from the exception's toString followed by every stack frame on its own
     * line, and logs it at error level.
     */
    public static void logException(Exception exception)
    {
        String trace=exception.toString()+"\n";
        StackTraceElement[] stack=exception.getStackTrace();
        for(int i=0;i<stack.length;i++)
            trace+=stack[i]+"\n";
        Log.e("Exception",trace);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm has to be initialised before any Realm.getDefaultInstance call, such as those in
        // saveNotification and getNotifications.
        Realm.init(this);
        encryptKey=Byte.parseByte(getResources().getString(R.string.encrypt));
        Fresco.initialize(this);
        // From this point getInstance() returns this object. The fields set on the following lines
        // are still null until their assignments run.
        instance = this;
        preferences=getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        preferencesEditor=preferences.edit();
        // A single queue serves the whole process. Both device-id requests add themselves to it
        // through getInstance().
        requestQueue= Volley.newRequestQueue(this);

        // The tracker only logs the old and new account tokens. startTracking below is what makes
        // it receive changes.
        com.facebook.accountkit.AccessTokenTracker tokenTracker=new com.facebook.accountkit.AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(com.facebook.accountkit.AccessToken oldToken,com.facebook.accountkit.AccessToken newToken) {
                AppController.logMessage("TokenChanged",""+oldToken+" "+newToken);
            }
        };

        tokenTracker.startTracking();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    public String getErrorMessage(VolleyError error)
    {
        // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested before
        // NetworkError or a missing connection would show the generic network message. Any error
        // type not listed here gives an empty string.
        if (error instanceof TimeoutError)
            return "Server is taking too long to respond";
        else if (error instanceof NoConnectionError)
            return "No Internet Connection";
        else if (error instanceof AuthFailureError)
            return "Error Occured, Please try later";
        else if (error instanceof ServerError)
            return "Server Error, Please try later";
        else if (error instanceof NetworkError)
            return "Network Error, Please try later";
        else if (error instanceof ParseError)
            return "Error Occured, Please try later";
        else
            return "";
    }

    /**
     * Builds the reminder notification now but delivers it later. A broadcast to
     * MyNotificationPublisher carries the built notification and uses code as its notification id,
     * and an alarm fires that broadcast once.
     */
    public void scheduleDailyReminder(Context context, int code)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("FitCoach")
                .setContentText("Its time for today's workout")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_ic_notification_a)
                .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent resultIntent = new Intent(context, Navigation.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
        // only the newest tap target for this code stays live.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,code, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();

        Intent notificationIntent = new Intent(context, MyNotificationPublisher.class);
        notificationIntent.putExtra(MyNotificationPublisher.notificationIdExtra, code);
        notificationIntent.putExtra(MyNotificationPublisher.notificationExtra, notification);
        // Uses the same code and FLAG_CANCEL_CURRENT, so calling again with an equal code replaces
        // the pending broadcast, and with it the scheduled alarm, instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // 1000*60*60*24 is 86,400,000 ms, or 24 hours, which fits in an int before being added to
        // the long clock value.
        long futureInMillis = SystemClock.elapsedRealtime() + 1000*60*60*24;

        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when the alarm is
        // due. set schedules a single delivery, not a repeating one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Maps the Volley error to its text through getErrorMessage and shows a dialog that can only
     * be closed with OK. Any exception, for example from a context that cannot host a dialog, is
     * swallowed.
     */
    public void showErrorDialog(VolleyError error, Context context)
    {
        try
        {
            logMessage("error",""+error.toString());

            String errorMessage=getErrorMessage(error);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    ;
            AlertDialog alertDialog = dialog.create();
            alertDialog.setTitle("Message");
            alertDialog.show();
        }catch (Exception e){}
    }

    /**
     * Opens the link in the Custom Tab, or, where the browser it is pinned to (Chrome) is missing,
     * in whichever browser claims the URL. The context must be an activity.
     */
    public void openLink(Context context, CustomTabsIntent customTabsIntent, Uri uri) {
        try {
            customTabsIntent.launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            // The fallback lets the system pick any activity for the URI. If none exists, this
            // call throws ActivityNotFoundException out of the method, because it sits outside the
            // try.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Shows the container and loads the ad when adLoaded is true. Otherwise it hides the container
     * and shrinks it to a 1-pixel height.
     */
    public void showAdInLayout(AdView adView, LinearLayout layout)
    {
        Log.e("condition",""+adLoaded);
        if(adLoaded)
        {
            layout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            // WRAP_CONTENT lets the layout grow back to the ad's size after a previous call set
            // its height to 1.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.setLayoutParams(params);
            try
            {
                adView.loadAd();
            }catch (Exception e){}
        }
        else
        {
            // INVISIBLE still takes up layout space, which is why the height is also forced down
            // to 1 pixel.
            layout.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.height = 1;
            layout.setLayoutParams(params);
        }
    }

    /**
     * Unlike logException, this joins the frames with no separator and leaves out the exception's
     * own message.
     */
    public void logStackTrace(Exception e)
    {
        StackTraceElement[] stack=e.getStackTrace();
        String trace="";
        for(int i=0;i<stack.length;i++)
            trace+=stack[i];
        AppController.logMessage("stackTrace",trace);
    }

    public void showMessageDialog(String message,Context context) {
        try
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    ;
            AlertDialog alertDialog = dialog.create();
            alertDialog.setTitle("Message");
            alertDialog.show();
        }catch (Exception e)
        {
            logMessage("Exception", e.toString());
        }
    }

    public void showToast(String message,Context context,int duration) {
        Toast toast;
        try {
            // Any value other than Toast.LENGTH_SHORT, including values that are not Toast
            // constants, produces a long toast.
            if (duration == Toast.LENGTH_SHORT)
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

            toast.show();
        } catch (Exception e) {
            logMessage("Exception", e.toString());
        }
    }

    public void logSubscriptionStatus(String activity,Boolean restart)
    {
        AppController.logMessage("Status","displaySubscriptionStatus "+activity+" "+restart+" "+
                getInstance().isSubscribed+" "+ getInstance().isTrialActive+" "+ getInstance().isPremium);
    }

    /**
     * screen picks the activity the notification opens: 0 opens Navigation, 1 opens GroupNewsFeed
     * with groupId and name, 3 opens GymDetails with id and the gym type, and 4 opens
     * Notifications. image is used only for screens 1 and 3.
     */
    public void showNotification(String title,String body, Bitmap image, String targetId, String name, int screen)
    {
        Intent notificationIntent=null;

        if(screen==0)
            notificationIntent=new Intent(this, Navigation.class);
        else if(screen==1) {
            notificationIntent=new Intent(this, GroupNewsFeed.class);
            notificationIntent.putExtra("groupId",targetId);
            notificationIntent.putExtra("name",name);
        }
        else if(screen==3) {
            notificationIntent=new Intent(this, GymDetails.class);
            notificationIntent.putExtra("id",targetId);
            notificationIntent.putExtra("type", ActivityTypes.TYPE_GYM);
        }
        else if(screen==4)
            notificationIntent=new Intent(this, Notifications.class);

        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target activity that is already in the
        // task and removes the activities above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the PendingIntent be sent only once. Because notificationCounter is
        // the request code, each notification has its own intent and extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                notificationCounter /* Request code */, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification_a)
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationCompat.Style style;

        // For screen 1 the picture fills the expanded view, and bigLargeIcon(null) hides the large
        // icon while expanded so the image does not appear twice. Every other screen shows the
        // full body text.
        if(screen==1) {
            notificationBuilder.setLargeIcon(image);
            style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon((Bitmap) null);
        } else if (screen==3)
        {
            notificationBuilder.setLargeIcon(image);
            style=new NotificationCompat.BigTextStyle().bigText(body);
        }else if (screen==4)
            style=new NotificationCompat.BigTextStyle().bigText(body);
        else
            style=new NotificationCompat.BigTextStyle().bigText(body);

        notificationBuilder.setStyle(style);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later a notification posted to a channel that was not created is not
        // shown. Creating a channel with an existing id does not add a second one, and title is
        // used as the channel's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting under the current counter and then incrementing it means that, for example, the
        // third notification posted since start-up uses id 2.
        notificationManager.notify(notificationCounter, notificationBuilder.build());
        notificationCounter++;
    }

    /**
     * Stores one notification record in Realm with the next free id and the current formatted
     * time. executeTransaction commits the write on success and cancels it if the body throws.
     */
    public void saveNotification(final String message,final String target,final String title,final String image,final String page)
    {
        Realm realm= Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Ids follow the highest one stored: an empty table gives null and the first id is
                // 1, while a stored maximum of 7 gives 8.
                Number currentId = realm.where(NoteRecord.class).max("id");
                final long nextId;
                if (currentId == null)
                    nextId = 1;
                else
                    nextId = currentId.intValue() + 1;

                realm.copyToRealm(new NoteRecord(message,target,title,image,page,nextId,getCurrentTimestamp()));

            }
        });
        // Closes the instance opened above once the transaction has finished, because
        // executeTransaction runs synchronously.
        realm.close();
    }

    /**
     * Formats the current epoch milliseconds as a Long, which DateFormat.format(Object) accepts as
     * a Number. It returns an empty string if formatting throws.
     */
    public String getCurrentTimestamp()
    {
        try
        {
            return getInstance().dateFormat.format(System.currentTimeMillis());
        }catch (Exception e)
        {
            AppController.logMessage("Exception",e.toString());
            return "";
        }
    }

    /**
     * Sends a form POST with did, token, platform "A" and the telephony device id. The JSON
     * "status" in the reply decides whether the registration is kept or the user is logged out.
     */
    public void updateDeviceId()
    {
        AppController.logMessage("updateDeviceId",""+getResources().getString(R.string.base_url)+getResources().getString(R.string.updateDeviceId));
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                getResources().getString(R.string.base_url)+getResources().getString(R.string.updateDeviceId),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        try{
                        JSONObject jsonObject=new JSONObject(response);
                            // getBoolean throws if "status" is missing or is not a boolean. The
                            // catch below only logs that, so no preference changes.
                            if(jsonObject.getBoolean("status")){
                                getInstance().preferencesEditor.putBoolean("update_did", true);
                                getInstance().preferencesEditor.commit();
                            }else{
                                // A refused registration first asks the server to drop this
                                // device, then clears the login flags and the stored name, so the
                                // app starts the next time as logged out.
                                removeDeviceId();
                                AppController.getInstance().preferencesEditor.putBoolean("login", false);
                                AppController.getInstance().preferencesEditor.putBoolean("user_name", false);
                                AppController.getInstance().preferencesEditor.putBoolean("update_did", false);
                                AppController.getInstance().preferencesEditor.remove("name");
                                AppController.getInstance().preferencesEditor.commit();
                                // The dialog is built on the activity held in Navigation.activity,
                                // because an Application context cannot show a dialog. If that
                                // activity cannot show one, the exception lands in the catch and
                                // is only logged.
                                new AlertDialog.Builder(Navigation.activity)
                                        .setTitle("Message")
                                        .setMessage("Max device limit exceeded !")
                                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent loginIntent = new Intent(Navigation.activity,Login.class);
                                                // started from the application context, so it needs its own task
                                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(loginIntent);
                                            }
                                        })
                                        .show();
                            }
                        }catch (Exception e)
                        {
                            AppController.logMessage("e", e.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppController.logMessage("onErrorResponse error", "" + error.toString());
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }

            @Override
            @SuppressLint("MissingPermission")
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley calls getParams when it builds the request body, so did and token are
                // read from preferences at send time and missing values are sent as empty strings.
                TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

                Map<String, String> params = new HashMap<>();

                params.put("did", AppController.getInstance().preferences.getString("did", ""));
                params.put("token",AppController.getInstance().preferences.getString("token",""));
                params.put("platform","A");
                // String concatenation turns a null device id into the text "null".
                params.put("imei",""+telephonyManager.getDeviceId());

                AppController.logMessage("params", "" + params.keySet().toString());

                return params;
            }
        };

        AppController.logMessage("request", "" + "update_did :sent");

        postRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt times out after requestTimeout, which is 2500 ms unless changed.
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public int getCurrentRetryCount() {
                // Reporting zero retries, together with retry rethrowing the error, means one
                // failed attempt goes straight to the error listener without a second try.
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                AppController.logMessage("setRetryPolicy error", "" + error.toString());
                throw error;

            }
        });
        AppController.getInstance().requestQueue.add(postRequest);
    }

    /**
     * The Upgrade button opens the store listing in a new task and then ends this process, so the
     * user leaves the app whatever they do in the store. Cancel just closes the dialog.
     */
    public void showUpgradeDialog(String message,Context context){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fitcoach.app"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setTitle("FitCoach");
        // This second setMessage on the created dialog sets the same text the builder already
        // received.
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    /**
     * Returns every stored notification record, newest id first, and logs each one. The Realm
     * instance is left open because the returned RealmResults are live and stop being usable once
     * their Realm is closed.
     */
    public RealmResults<NoteRecord> getNotifications()
    {
        // Obtain a Realm instance
        Realm realm =Realm.getDefaultInstance();
        RealmResults<NoteRecord> notifications = realm.where(NoteRecord.class).sort("id", Sort.DESCENDING).findAll();

        for (int i = 0; i < notifications.size(); i++) {
            AppController.logMessage("notifications "+i,notifications.get(i).getMessage()+" "+
                    notifications.get(i).getTime()+" "+notifications.get(i).getTitle()+" "+
                    notifications.get(i).getImage()+" "+notifications.get(i).getPage()+" "+
                    notifications.get(i).getTimestamp());
        }

        return notifications;
    }

    /**
     * Not cancelable and with only an Upgrade button, so the only way out is to open the store
     * listing, which also ends the process.
     */
    public void showOptionalUpgradeDialog(String message,Context context){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fitcoach.app"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setTitle("FitCoach");
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    /**
     * Returns the installed versionCode of this package, or 0 if the package manager cannot find
     * it.
     */
    public int getVersionCode()
    {
        PackageManager manager = getApplicationContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            AppController.logMessage("versionCode",""+info.versionCode);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppController.logMessage("NameNotFoundException",""+e.toString());
            return 0;
        }
    }

    /**
     * Same request setup as updateDeviceId but sending only did and token. The reply and any error
     * are only logged, so callers get no result from it.
     */
    public void removeDeviceId()
    {
        AppController.logMessage("removeDeviceId",""+getResources().getString(R.string.base_url)+getResources().getString(R.string.removeDeviceId));
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                getResources().getString(R.string.base_url)+getResources().getString(R.string.removeDeviceId),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppController.logMessage("onErrorResponse error", "" + error.toString());
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }

            @Override
            @SuppressLint("MissingPermission")
            protected Map<String, String> getParams() throws AuthFailureError {

                TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

                Map<String, String> params = new HashMap<>();

                params.put("did", AppController.getInstance().preferences.getString("did", ""));
                params.put("token",AppController.getInstance().preferences.getString("token",""));

                AppController.logMessage("params", "" + params.keySet().toString());

                return params;
            }
        };

        AppController.logMessage("request", "" + "removeDeviceId :sent");

        // As with updateDeviceId, each attempt uses requestTimeout, and a failure is rethrown at
        // once, so the request is tried a single time.
        postRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                AppController.logMessage("setRetryPolicy error", "" + error.toString());
                throw error;

            }
        });
        AppController.getInstance().requestQueue.add(postRequest);
    }

}
