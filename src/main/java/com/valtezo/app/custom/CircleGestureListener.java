/*
 * Turns GestureDetector scroll events into vertical or horizontal callbacks on an optional
 * ScrollListener.
 */
package com.valtezo.app.custom;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class CircleGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface ScrollListener{
        void onVerticalScroll(float distance);
        void onHorizontalScroll(float distance);
    }

    private ScrollListener listener;

    public void setListener(ScrollListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims every down event as consumed.
        return true;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY)
    {
        if(listener==null){
            return true;
        }
        // Only moves along a single axis that exceed 1 px are reported, so a diagonal move reports
        // nothing; distances are previous minus current position.
        if(distX==0&&Math.abs(distY)>1){
            listener.onVerticalScroll(distY);
        }
        if(distY==0&&Math.abs(distX)>1){
            listener.onHorizontalScroll(distX);
        }
        return true;
    }
}
