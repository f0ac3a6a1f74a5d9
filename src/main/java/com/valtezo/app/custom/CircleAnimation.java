/*
 * Moves a Circle's arc in a straight line from its angle at construction to a target angle,
 * writing the angle on every animation frame.
 */
package com.valtezo.app.custom;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the sweep angle of a Circle
 */
public class CircleAnimation extends Animation {

    private Circle circle;

    private float startAngle;
            private float targetAngle;

            public CircleAnimation(Circle circle, int newAngle) {
                // The start angle is read once here, not when the animation begins.
                startAngle = circle.getAngle();
                        targetAngle = newAngle;
                        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear interpolation, e.g. start 0, target 180 and interpolatedTime 0.5 give 90.
        float angle = startAngle + (targetAngle - startAngle) * interpolatedTime;
        circle.setAngle(angle);
        circle.requestLayout();
    }
}
