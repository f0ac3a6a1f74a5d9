package com.valtezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.valtezo.app.fragment.GymsFragment;
import com.valtezo.app.fragment.MoreFragment;
import com.valtezo.app.fragment.NewsFeedFragment;
import com.valtezo.app.fragment.PersonalTrainingFragment;
import com.valtezo.app.fragment.WorkoutsFragment;

/**
 * Launcher and main screen. Without the "login" preference it hands over to Login; otherwise it
 * hosts the five tabs, one fragment at a time in navigation_container.
 */
public class Navigation extends AppCompatActivity implements GymsFragment.OnGymSelectedListener,
        MoreFragment.OnFragmentInteractionListener, NewsFeedFragment.OnFragmentInteractionListener,
        PersonalTrainingFragment.OnFragmentInteractionListener, WorkoutsFragment.OnWorkoutSelectedListener {

    /**
     * The running main screen, used by AppController as the context of its dialogs.
     */
    public static Activity activity;

    public View craftingCircle;
    public Animation circleAnimation;
    public Dialog craftingDialog;

    final int[] tabIds = {R.id.navigation_tab_training, R.id.navigation_tab_workouts, R.id.navigation_tab_gyms,
            R.id.navigation_tab_feed, R.id.navigation_tab_more};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppController.getInstance().preferences.getBoolean("login", false)) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        activity = this;
        setContentView(R.layout.navigation);

        for (int i = 0; i < tabIds.length; i++) {
            final int tab = i;
            findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // After a restart the fragment manager restores the shown tab by itself.
        if (savedInstanceState == null)
            showTab(0);
    }

    void showTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case 0:
                fragment = new PersonalTrainingFragment();
                break;
            case 1:
                fragment = new WorkoutsFragment();
                break;
            case 2:
                fragment = new GymsFragment();
                break;
            case 3:
                fragment = new NewsFeedFragment();
                break;
            default:
                fragment = new MoreFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_container, fragment).commit();
        setTitle(((Button) findViewById(tabIds[tab])).getText());
    }

    public void fetchReferralCode() {
    }

    public void purchasePlan(String productId) {
    }

    public void showQuestionsPopup() {
    }

    public void onAcknowledged(boolean acknowledged) {
    }
}
