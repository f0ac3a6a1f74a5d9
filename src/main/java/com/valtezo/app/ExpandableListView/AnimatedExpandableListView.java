package com.valtezo.app.ExpandableListView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with the child rows growing from, or
 * shrinking to, zero height. Only rows on screen are animated.
 */
public class AnimatedExpandableListView extends android.widget.ExpandableListView {
    private static final long ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean expandGroupWithAnimation(final int groupPosition) {
        boolean expanded = expandGroup(groupPosition);
        // The child rows exist only after the next layout, so they are looked up just before
        // that frame is drawn.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                // Skips the frame drawn at full height when rows were just shrunk to zero.
                return !animateChildren(groupPosition, true);
            }
        });
        return expanded;
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        // The group is collapsed at the end of the animation, or at once when no row is on screen.
        if (animateChildren(groupPosition, false))
            return true;
        return collapseGroup(groupPosition);
    }

    /**
     * Animates the visible child rows of the group from 0 to their height (expand) or back to 0
     * (collapse, then collapses the group), and restores their layout height at the end. Returns
     * false when no child row of the group is on screen.
     */
    private boolean animateChildren(final int groupPosition, final boolean expand) {
        final List<View> rows = new ArrayList<View>();
        int firstPosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(firstPosition + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPosition)
                rows.add(getChildAt(i));
        }
        if (rows.isEmpty())
            return false;

        final int[] heights = new int[rows.size()];
        final int[] layoutHeights = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            heights[i] = rows.get(i).getHeight();
            layoutHeights[i] = rows.get(i).getLayoutParams().height;
        }

        final ValueAnimator animator = ValueAnimator.ofFloat(expand ? 0f : 1f, expand ? 1f : 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRowHeights(rows, heights, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (int i = 0; i < rows.size(); i++) {
                    ViewGroup.LayoutParams params = rows.get(i).getLayoutParams();
                    params.height = layoutHeights[i];
                    rows.get(i).setLayoutParams(params);
                }
                if (!expand)
                    collapseGroup(groupPosition);
            }
        });
        setRowHeights(rows, heights, expand ? 0f : 1f);
        animator.start();
        return true;
    }

    private void setRowHeights(List<View> rows, int[] heights, float fraction) {
        for (int i = 0; i < rows.size(); i++) {
            ViewGroup.LayoutParams params = rows.get(i).getLayoutParams();
            params.height = (int) (heights[i] * fraction);
            rows.get(i).setLayoutParams(params);
        }
    }

    /**
     * Adapters supply their child rows through getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
