package com.inmobi.androidsdk.impl.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that controls the rotation about the X axis of a View in 3D space.
 */
public class RotateX3DAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    private final boolean reverse;
    private Camera camera;

    /**
     * Creates a new 3D X rotation animation with the specified parameters.
     * 
     * @param fromDegrees
     *            the start angle of the 3D X rotation
     * @param toDegrees
     *            the end angle of the 3D X rotation
     * @param pivotX
     *            the X center of the 3D X rotation
     * @param pivotY
     *            the Y center of the 3D X rotation
     * @param depth
     *            the depth of the 3D X rotation motion
     * @param reverse
     *            true if the translation should be reversed, false otherwise
     */
    public RotateX3DAnimation(float fromDegrees, float toDegrees, float pivotX,
            float pivotY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear blend of the angles: from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);
        final float centerX = pivotX;
        final float centerY = pivotY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // With reverse the Z offset grows from 0 to depth; otherwise it shrinks from depth to 0.
        // For depth 300 at time 0.25, that is 75 versus 225.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateX(degrees);
        camera.getMatrix(matrix);
        // Restoring undoes this frame's translate and rotate, so the next frame does not build on
        // them.
        camera.restore();

        // Camera rotates about the origin. Shifting the pivot to the origin first and back
        // afterwards makes the rotation turn about (pivotX, pivotY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here rather than in the constructor, so applyTransformation must
        // not run before initialize or it dereferences a null camera.
        this.camera = new Camera();
    }
}
