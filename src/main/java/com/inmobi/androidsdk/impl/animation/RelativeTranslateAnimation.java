package com.inmobi.androidsdk.impl.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Translation whose start and end may be pixels or fractions of the view's or parent's size. They
 * are turned into pixels only once the sizes are known in initialize.
 */
public class RelativeTranslateAnimation extends Animation {

    private float fromXValue = 0.0f;
    private float toXValue = 0.0f;
    private float fromYValue = 0.0f;
    private float toYValue = 0.0f;
    /**
     * These pixel positions stay 0 until initialize resolves them.
     */
    private float startX;
    private float endX;
    private float startY;
    private float endY;

    private int fromXType = ABSOLUTE;
    private int toXType = ABSOLUTE;
    private int fromYType = ABSOLUTE;
    private int toYType = ABSOLUTE;

    /**
     * Creates a translation animation whose values are interpreted according
     * to the given types.
     * 
     * @param fromXType
     *            Specifies how fromXValue should be interpreted. One of
     *            Animation.ABSOLUTE, Animation.RELATIVE_TO_SELF, or
     *            Animation.RELATIVE_TO_PARENT.
     * @param fromXValue
     *            Used to specify the starting point of the translation in the
     *            X coordinate. If fromXType is ABSOLUTE, this should be an
     *            absolute pixel value. If fromXType is RELATIVE_TO_SELF, then
     *            this should be a percentage (where 1.0 is 100%) If fromXType
     *            is RELATIVE_TO_PARENT, then this should be a percentage (where
     *            1.0 is 100%)
     * @param toXType
     *            Specifies how toXValue should be interpreted.
     * @param toXValue
     *            Used to specify the ending point of the translation in the X
     *            coordinate.
     * @param fromYType
     *            Specifies how fromYValue should be interpreted.
     * @param fromYValue
     *            Similar to fromXValue, but for the Y coordinate.
     * @param toYType
     *            Specifies how toYValue should be interpreted.
     * @param toYValue
     *            Used to specify the ending point of the translation in the Y
     *            coordinate.
     */
    public RelativeTranslateAnimation(int fromXType, float fromXValue,
            int toXType, float toXValue, int fromYType, float fromYValue,
            int toYType, float toYValue) {
        this.fromXValue = fromXValue;
        this.toXValue = toXValue;
        this.fromYValue = fromYValue;
        this.toYValue = toYValue;

        this.fromXType = fromXType;
        this.toXType = toXType;
        this.fromYType = fromYType;
        this.toYType = toYType;
    }

    /**
     * Creates a translation animation between absolute pixel values.
     * 
     * @param fromXValue
     *            Used to specify the starting point of the translation in the
     *            X coordinate.
     * @param toXValue
     *            Used to specify the ending point of the translation in the X
     *            coordinate.
     * @param fromYValue
     *            Used to specify the starting point of the translation in the
     *            Y coordinate.
     * @param toYValue
     *            Used to specify the ending point of the translation in the Y
     *            coordinate.
     */
    public RelativeTranslateAnimation(float fromXValue, float toXValue,
            float fromYValue, float toYValue) {
        this.fromXValue = fromXValue;
        this.toXValue = toXValue;
        this.fromYValue = fromYValue;
        this.toYValue = toYValue;

        fromXType = ABSOLUTE;
        toXType = ABSOLUTE;
        fromYType = ABSOLUTE;
        toYType = ABSOLUTE;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = startX;
        float dy = startY;

        // When start and end coincide the offset stays at the start value. Interpolating would
        // give the same result.
        if (startX != endX) {
            dx = startX + ((endX - startX) * interpolatedTime);
        }
        if (startY != endY) {
            dy = startY + ((endY - startY) * interpolatedTime);
        }

        // setTranslate replaces the whole matrix, so each frame's offset is absolute rather than
        // added to the previous one.
        t.getMatrix().setTranslate(dx, dy);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize scales relative values by the matching dimension. RELATIVE_TO_SELF 0.5 with
        // width 200 gives 100 pixels, and ABSOLUTE values pass through unchanged.
        startX = resolveSize(fromXType, fromXValue, width, parentWidth);
        endX = resolveSize(toXType, toXValue, width, parentWidth);
        // Y values resolve against heights, never widths.
        startY = resolveSize(fromYType, fromYValue, height, parentHeight);
        endY = resolveSize(toYType, toYValue, height, parentHeight);
    }

}
