package com.mireza.planehelm;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn turned about its centre by the angle set with setTAngle.
 */
public class RotatableImageView extends ImageView {

    private int tAngle = 0;

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Angle in degrees, clockwise.
     */
    public void setTAngle(int angle) {
        tAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(tAngle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
