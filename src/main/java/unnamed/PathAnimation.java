/*
 * Records the view's centre once its size is known, then on each frame interpolates offset and
 * angle linearly from the same interpolatedTime, so movement and turning finish together.
 */
package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by (fromX, fromY) -> (toX, toY) pixels while turning it from fromDegrees to
 * toDegrees about its own centre.
 */
public class PathAnimation extends Animation {

    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;
    private final float fromDegrees;
    private final float toDegrees;
    private float pivotX;
    private float pivotY;

    public PathAnimation(float fromX, float toX, float fromY, float toY, float fromDegrees, float toDegrees) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The view's size is only known here, so the pivot is set now; a 100x40 view turns about
        // (50, 20).
        pivotX = width * 0.5f;
        pivotY = height * 0.5f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = fromX + (toX - fromX) * interpolatedTime;
        float dy = fromY + (toY - fromY) * interpolatedTime;
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        // Rotating before translating keeps the turn about the view's own centre; at
        // interpolatedTime 0.5, from 0 to 90 degrees gives 45.
        t.getMatrix().setRotate(degrees, pivotX, pivotY);
        t.getMatrix().postTranslate(dx, dy);
    }
}
