/*
 * Gives a TextView a tap ripple that is painted after its text. startRipple records a centre and
 * runs a 600 ms animator whose every frame calls invalidate, and onDraw turns the animated
 * fraction into a white circle. The circle grows from radius zero to the view's longer side while
 * its alpha falls from 160 to 0. onDraw paints only while the animator is running, so a cancelled
 * or finished ripple leaves nothing behind.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

// The install button: draws a circle over itself that grows from a point and fades out
public class RippleTextView extends TextView {
    /**
     * Kept across frames; the constructor sets the colour once and onDraw changes only its alpha.
     */
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator ripple;
    private float rippleX;
    private float rippleY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    // Starts a ripple centred at (x, y) in this view's coordinates, replacing a running one
    public void startRipple(int x, int y) {
        // Cancels any earlier animator first so that two ripples never feed the same centre
        // fields.
        stopRipple();
        rippleX = x;
        rippleY = y;
        ripple = ValueAnimator.ofFloat(0, 1);
        ripple.setDuration(600);
        ripple.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        ripple.start();
    }

    public void stopRipple() {
        if (ripple != null) {
            ripple.cancel();
        }
        // Redraws even with no ripple, so a circle cut off mid-animation is cleared at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ripple != null && ripple.isRunning()) {
            float fraction = ripple.getAnimatedFraction();
            // At fraction 0.25 the alpha is (int) (160 * 0.75) = 120.
            ripplePaint.setAlpha((int) (160 * (1 - fraction)));
            // For a 200 by 80 view at fraction 0.5 the radius is 0.5 * 200 = 100.
            canvas.drawCircle(rippleX, rippleY, fraction * Math.max(getWidth(), getHeight()), ripplePaint);
        }
    }
}
