package com.valtezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        stack.add(Robolectric.buildActivity(cls, intent).setup().get());
        requestCodes.add(requestCode);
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
                    } catch (ClassNotFoundException e) { cls = null; }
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

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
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
            if (byText == null && v instanceof TextView && (idOrText.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                    || ((TextView) v).getHint() != null && idOrText.equalsIgnoreCase(((TextView) v).getHint().toString()))) byText = v;
        }
        return byText;
    }

    public AppDriver type(String id, String text) {
        ((EditText) find(id)).setText(text);
        return this;
    }

    public AppDriver tap(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new AssertionError("nothing shows " + idOrText + " on\n" + screen());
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

    public AppDriver back() {
        top().onBackPressed();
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
