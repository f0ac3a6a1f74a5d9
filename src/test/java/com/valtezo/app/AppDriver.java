package com.valtezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a person would under Robolectric: follows started activities, reads and taps the screen. */
public class AppDriver {
    private final List<Activity> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private Address place;
    private Dialog shownDialog;
    private String shownToast;
    private String printedToast;

    /** Starts the launcher activity, as the home screen does. */
    public AppDriver launch(Class<? extends Activity> launcher, Intent intent) {
        push(launcher, intent == null ? new Intent(RuntimeEnvironment.getApplication(), launcher) : intent, -1);
        settle();
        return this;
    }

    /** Signs a user in as a person does: launcher, Login, the phone sign-in stand-in, UserName; ends on Navigation. */
    public AppDriver signIn(String phone, String name) {
        launch(Navigation.class, null);
        tap("login");
        type("Phone number", phone);
        tap("OK");
        if (!until(() -> top() instanceof UserName || top() instanceof Navigation)) throw new AssertionError("no UserName after sign-in:\n" + screen());
        if (top() instanceof UserName) {
            type("user_name_field", name);
            tap("user_name_button");
        }
        if (!until(() -> top() instanceof Navigation)) throw new AssertionError("no Navigation after UserName:\n" + screen());
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        if (activity instanceof Navigation && ((Navigation) activity).geocoder != null && place != null)
            shadowOf(((Navigation) activity).geocoder).setFromLocation(Collections.singletonList(place));
        stack.add(activity);
        requestCodes.add(requestCode);
    }

    /** The phone's place: its last GPS fix, and the address with this city that the geocoder gives for it. */
    public AppDriver locate(double latitude, double longitude, String city) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        place = new Address(Locale.ENGLISH);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setLocality(city);
        return this;
    }

    /** A phone without Chrome: an intent that nothing on it handles fails to start, and one browser opens web pages. */
    public AppDriver withoutChrome() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("http");
        pages.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, pages);
        return this;
    }

    /**
     * Answers the newest unanswered permission prompt, as the system does: grants (or denies) what it asked for,
     * hands the answer with its request code to the activity that asked, and closes the prompt.
     */
    public AppDriver answerPermissions(boolean allow) {
        for (int k = stack.size() - 1; k >= 0; k--) {
            ShadowActivity.PermissionsRequest request = shadowOf(stack.get(k)).getLastRequestedPermission();
            if (request == null || answered.contains(request)) continue;
            answered.add(request);
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            stack.get(k).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            outside.removeIf(prompt -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.getAction()));
            settle();
            return this;
        }
        throw new AssertionError("no permission prompt is open");
    }

    /** Idles the main looper, follows the activities started or finished, until nothing changes for a moment. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 15_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 400) {
            idleMainLooper();
            if (follow()) quietSince = System.currentTimeMillis();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Waits (idling) until the condition holds or 15 s pass. */
    public boolean until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idleMainLooper();
            follow();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return condition.getAsBoolean();
    }

    /**
     * Display frames run only when the driver moves the clock on (idleMainLooper): the More tab's arrow animation
     * restarts itself for ever, and with unpaused frames every idle, also the one inside Robolectric's activity
     * setup, went on for ever.
     */
    public AppDriver() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper's due tasks and then the frames they ask for, moving the clock on frame by frame as
     * unpaused frames do, but for at most a second of frames at a time.
     */
    private static void idleMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 1000;
        looper.idle();
        for (long next; (next = ShadowChoreographer.getNextVsyncTime()) != 0 && next <= end; looper.idle())
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
    }

    /**
     * The push host: hands the intent (a data message in its extras, or a registration id with the action NEW_TOKEN)
     * to the service that the manifest registers for push messages, and waits until the service has done.
     */
    @SuppressWarnings("unchecked")
    public AppDriver deliverPush(Intent message) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo info = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        Service service = Robolectric.buildService((Class<Service>) Class.forName(info.serviceInfo.name), message).create().get();
        service.onStartCommand(message, 0, 1);
        if (!until(() -> shadowOf(service).isStoppedBySelf())) throw new AssertionError("the push service did not finish");
        settle();
        return this;
    }

    /** The newest notification in the shade. */
    public static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    /** Taps the newest notification in the shade: opens the screen of its content intent. */
    @SuppressWarnings("unchecked")
    public AppDriver openNotification() throws ClassNotFoundException {
        Notification newest = lastNotification();
        if (newest == null) throw new AssertionError("no notification is in the shade");
        Intent open = shadowOf(newest.contentIntent).getSavedIntent();
        return launch((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open);
    }

    /**
     * Lets the seconds pass on both clocks the app reads: the looper's, in 100 ms steps so that every tick runs in
     * turn, and the wall clock (VideoPlayer's hide timer, the crafting dialog's sleep), which each step waits for.
     */
    public AppDriver passTime(double seconds) {
        long start = System.currentTimeMillis();
        for (int i = 1; i <= seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            long ahead = start + i * 100L - System.currentTimeMillis();
            if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException e) { break; }
        }
        settle();
        return this;
    }

    @SuppressWarnings("unchecked")
    private boolean follow() {
        boolean changed = false;
        Activity top = top();
        if (top != null) {
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            while (next != null) {
                Intent i = next.intent;
                Class<? extends Activity> cls = null;
                if (i.getComponent() != null) {
                    try {
                        cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
                    } catch (ClassNotFoundException e) { /* not this app's: the intent opens outside */ }
                }
                if (cls == null) outside.add(i); else push(cls, i, next.requestCode);
                if (cls != null && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (stack.size() > 1) { stack.remove(0); requestCodes.remove(0); }
                }
                changed = true;
                next = shadowOf(top).getNextStartedActivityForResult();
            }
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            Activity a = stack.get(k);
            if (a.isFinishing() || a.isDestroyed()) {
                int code = requestCodes.get(k);
                stack.remove(k);
                requestCodes.remove(k);
                if (code >= 0 && k > 0) {
                    ShadowActivity sa = shadowOf(a);
                    shadowOf(stack.get(k - 1)).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
                }
                changed = true;
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != shownDialog) { shownDialog = d; changed = true; }
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(shownToast)) { shownToast = t; changed = true; }
        return changed;
    }

    /** The dialog showing over the top screen (a dialog of a screen below it stays behind it). */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        Context owner = d == null ? null : d.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return d != null && d.isShowing() && (!(owner instanceof Activity) || owner == top()) ? d : null;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private View root() {
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** The view with this id name (or, failing that, showing this text) on the dialog or the top screen. */
    public View find(String idOrText) {
        View byText = null;
        for (View v : visible(root())) {
            if (v.getId() > 0 && idOrText.equals(idName(v))) return v;
            if (byText == null && shows(v, idOrText)) byText = v;
        }
        return byText;
    }

    /** Whether the view shows this text, or this hint while it is empty. */
    private static boolean shows(View v, String text) {
        return v instanceof TextView && (text.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                || ((TextView) v).getHint() != null && text.equalsIgnoreCase(((TextView) v).getHint().toString()));
    }

    public AppDriver type(String idOrHint, String text) {
        ((EditText) find(idOrHint)).setText(text);
        return this;
    }

    public AppDriver tap(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new AssertionError("nothing shows " + idOrText + " on\n" + screen());
        return tap(v);
    }

    /** Taps the nth (1 = first) view with this id name or text, its list scrolled to it first. */
    public AppDriver tap(String idOrText, int n) {
        View v = nth(root(), idOrText, new int[] {n});
        if (v == null) throw new AssertionError("fewer than " + n + " show " + idOrText + " on\n" + screen());
        return tap(v);
    }

    private View nth(View v, String idOrText, int[] left) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ((idOrText.equals(idName(v)) || shows(v, idOrText)) && --left[0] == 0) return v;
        boolean list = v instanceof RecyclerView || v instanceof AbsListView;
        int count = v instanceof RecyclerView ? (((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount())
                : list ? ((AbsListView) v).getCount() : v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() : 0;
        for (int i = 0; i < count; i++) {
            View child = list ? row(v, i) : ((ViewGroup) v).getChildAt(i);
            View found = child == null ? null : nth(child, idOrText, left);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of a list at this position, the list scrolled to it when it is not on the screen. */
    private static View row(View list, int position) {
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            if (recycler.findViewHolderForAdapterPosition(position) == null) {
                recycler.scrollToPosition(position);
                idleMainLooper();
            }
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }
        AbsListView rows = (AbsListView) list;
        if (position < rows.getFirstVisiblePosition() || position > rows.getLastVisiblePosition()) {
            rows.setSelection(position);
            idleMainLooper();
        }
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** A finger's fling up, down, left or right across the view with this id (the screen's content when null). */
    public AppDriver swipe(String direction, String id) {
        View v = id == null ? top().findViewById(android.R.id.content) : find(id);
        if (v == null) throw new AssertionError("nothing shows " + id + " on\n" + screen());
        int way = Arrays.asList("left", "right", "up", "down").indexOf(direction);
        if (way < 0) throw new AssertionError("swipe up, down, left or right");
        float dx = way == 0 ? -1 : way == 1 ? 1 : 0, dy = way == 2 ? -1 : way == 3 ? 1 : 0;
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 6; step++) {
            float along = (step / 6f - 0.5f) * 0.6f;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + step * 10, action,
                    v.getWidth() * (0.5f + dx * along), v.getHeight() * (0.5f + dy * along), 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
        // the phone draws frames while the fling settles, and drawing moves the views' scroll animations on
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getRootView().getWidth(), v.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).idle();
            v.getRootView().draw(canvas);
        }
        settle();
        return this;
    }

    private AppDriver tap(View v) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (((AlertDialog) d).getButton(b) == v) { v.performClick(); settle(); return this; }
            }
        }
        View clickable = v;
        while (clickable != null && !clickable.isClickable() && clickable.getParent() instanceof View) {
            ViewGroup parent = (ViewGroup) clickable.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(clickable);
                list.performItemClick(clickable, pos, list.getItemIdAtPosition(pos));
                settle();
                return this;
            }
            clickable = parent;
        }
        (clickable == null ? v : clickable).performClick();
        settle();
        return this;
    }

    /** The back key: it cancels the dialog that shows, if it can be cancelled, else it goes to the top screen. */
    public AppDriver back() {
        if (dialog() != null && shadowOf(dialog()).isCancelable()) dialog().onBackPressed();
        else top().onBackPressed();
        settle();
        return this;
    }

    /** All the texts the screen shows, one line a view, with the view's id name. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + " ==\n");
        if (dialog() != null) out.append("(dialog)\n");
        for (View v : visible(root())) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString().trim();
                if (text.isEmpty() && tv.getHint() != null) text = "(" + tv.getHint() + ")";
                if (!text.isEmpty() || v instanceof EditText) {
                    out.append(v instanceof EditText ? "  [edit " : "  [").append(idName(v)).append("] ").append(text.replace("\n", " / ")).append('\n');
                }
            } else if (v instanceof ImageView && v.getId() > 0 && v.isClickable()) {
                out.append("  [button ").append(idName(v)).append("]\n");
            }
        }
        String t = toast();
        if (t != null && !t.equals(printedToast)) out.append("  toast: ").append(t).append('\n');
        printedToast = t;
        return out.toString();
    }

    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static List<View> visible(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
