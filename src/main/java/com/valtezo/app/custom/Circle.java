/*
 * Draws a custom circular gauge. It puts a fixed icon, scaled to 95 by 85 dp, in the middle, then
 * a full ring in the dark primary colour, then an accent arc from the top of that ring. The arc's
 * length comes from sweepAngle, which setAngle writes and getAngle reads; CircleAnimation uses
 * these two to move the arc between values.
 */
package com.valtezo.app.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valtezo.app.R;

/**
 * Draws a circle with a progress arc and a centred icon
 */
public class Circle extends View {

    /**
     * Stroke width in pixels, shared by both ring paints.
     */
    final int strokeWidth = 15;
    final int maxAngle = 50 ;

    private final Paint strokePaint;
    private final Paint accentPaint;
    private final Paint textPaint;

    private float sweepAngle;
    private RectF arcBounds = null;
    int iconRes = R.drawable.new_bw_icon;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(strokeWidth);
        accentPaint.setColor(getResources().getColor(R.color.colorAccent));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

        textPaint = new Paint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
        textPaint.setTextSize(57);
        textPaint.setTextAlign(Paint.Align.CENTER);

        sweepAngle = 0;
    }

    /**
     * Scales by screen density and truncates, e.g. 95 dp at density 1.5 gives 142.5, stored as 142
     * px.
     */
    private int dpToPx(int dp){
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    public float getAngle() {
        return sweepAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is decoded and scaled again on every draw.
        Bitmap originalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.crafting_b);
        Bitmap resizedImage = Bitmap.createScaledBitmap(originalIcon, dpToPx(95),  dpToPx(85), false);
        canvas.drawBitmap(resizedImage, canvas.getWidth()/2 - resizedImage.getWidth()/2, canvas.getHeight()/2 - resizedImage.getHeight()/2, null);

        // Builds a square inset 50 px from the top and bottom and centred horizontally, e.g. a
        // 600x400 canvas gives left 150, right 450, top 50, bottom 350, a 300 px square; when
        // height exceeds width the offset turns negative and the square runs past the sides.
        arcBounds = new RectF(50 + (canvas.getWidth()-canvas.getHeight())/2, 50, canvas.getWidth()-50 - (canvas.getWidth()-canvas.getHeight())/2, canvas.getHeight()-50);
        // The radius is half the square's width, so the ring touches the square's sides.
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.right - arcBounds.centerX(), strokePaint);
        // Android measures angles clockwise from 3 o'clock, so 270 starts the arc at 12 o'clock
        // and a positive sweep runs clockwise.
        canvas.drawArc(arcBounds,270, sweepAngle, false, accentPaint);
    }


    /**
     * Only stores the angle; it does not redraw by itself.
     */
    public void setAngle(float angle) {
        sweepAngle = angle;
    }

    public void setCurrentIcon(int iconRes) {
        this.iconRes = iconRes;
    }
}
