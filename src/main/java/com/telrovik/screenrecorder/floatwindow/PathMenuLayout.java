/*
 * Lays children out evenly along an arc of a circle and animates them between the circle's centre
 * and the arc. onMeasure derives the radius from the arc span, child count and child size, and
 * sizes the view around it. onLayout places every child at the centre when collapsed or on the arc
 * when expanded, with the centre shifted by the anchor. toggle starts one staggered animation per
 * child and flips the expanded flag at once. When the last staggered child ends, animations are
 * cleared, layout is requested and the end listener runs.
 */
package com.telrovik.screenrecorder.floatwindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.screen3recorder.me.R;
import unnamed.PathAnimation;
import unnamed.ScreenUtils;

public class PathMenuLayout extends ViewGroup {

    /**
     * Static, so each constructor overwrites it for all instances. It is used only for the dp
     * conversion in onMeasure.
     */
    private static Context context;
    AnimationsEndListener animationEndListener = null;
    /**
     * Pixel gap added to each child's width in computeRadius and doubled in the anchor offset.
     */
    private int padding = 5;
    private int childSize;
    private int radius;
    /**
     * Degrees measured from the positive x axis. Because screen y grows downward, increasing
     * angles run clockwise, so 90 is straight down.
     */
    private float startAngle = 90f;
    private float endAngle = 270f;
    private int centerX = 0;
    private int centerY = 0;
    private boolean expanded = false;
    private int anchor = 6;// 6为默认的右侧居中

    public PathMenuLayout(Context context) {
        super(context);
        PathMenuLayout.context = context;
    }

    public PathMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
            startAngle = attributes.getFloat(R.styleable.ArcLayout_fromDegrees, 90f);
            endAngle = attributes.getFloat(R.styleable.ArcLayout_toDegrees, 270f);
            // Clamped to zero or more, and 0 when the attribute is absent. The one-argument
            // constructor leaves it at 0.
            childSize = Math.max(attributes.getDimensionPixelSize(R.styleable.ArcLayout_childSize, 0), 0);
            attributes.recycle();
        }
        PathMenuLayout.context = context;
    }

    /**
     * Smallest radius at which neighbours fit: the chord between two neighbours is 2r·sin(step/2).
     * A full 360 arc divides by the count, since the ends would meet; other arcs divide by
     * count−1. Example: arc 180, 5 children, size 100, padding 5 gives step 45 and sin 22.5° ≈
     * 0.383. Integer 105/2 = 52, and 52/0.383 ≈ 135, before the max with minRadius.
     */
    private static int computeRadius(float arc, int childCount, int childSize, int padding, int minRadius) {

        if (childCount < 2) {
            return minRadius;
        }
        float perDegree = arc == 360.0f ? arc / childCount : arc / (childCount - 1);
        double perRadius = Math.sin(Math.toRadians(perDegree / 2.0f));
        return Math.max((int) ((childSize + padding) / 2 / perRadius), minRadius);
    }

    /**
     * Stagger for one child: the interpolated fraction of a total span of delayPerItem·count.
     * Example: 5 children, baseDelay 100, factor 0.1 gives delayPerItem 10 and span 50. Index 2
     * when not expanded gives fraction 0.4 and returns 50·interp(0.4). animateChild passes this
     * result as the start offset and baseDelay as the duration.
     */
    private static long computeDuration(int childCount, boolean expanded, int index,
                                        float factor, long baseDelay, Interpolator interpolator) {
        float delayPerItem = baseDelay * factor;
        long delayAmount = (long) (reversedIndex(expanded, childCount, index) * delayPerItem);
        float duration = delayPerItem * childCount;
        float factorDelayed = delayAmount / duration;
        return (long) (duration * interpolator.getInterpolation(factorDelayed));
    }

    /**
     * Returns a childSize square centred on the arc point. Example: centre (200,200), radius 100,
     * angle 90, size 50 gives Rect(175,275,225,325). Radius 0 puts the square on the centre.
     */
    private static Rect computePosition(int rX, int rY, int radius, float startAngle, int childSize) {
        double x = rX + radius * Math.cos(Math.toRadians(startAngle));
        double y = rY + radius * Math.sin(Math.toRadians(startAngle));
        return new Rect((int) (x - childSize / 2), (int) (y - childSize / 2), (int) (x + childSize / 2), (int) (y + childSize / 2));
    }

    private static Animation createAnimation(float fromX, float toX, float fromY, float toY,
                                             long startOffset, long duration, Interpolator interpolator) {
        // The from arguments are not used; the animation always starts at zero offset. fillAfter
        // keeps the end position until onAnimationsFinished clears it.
        PathAnimation animation = new PathAnimation(0, toX, 0, toY, 0, 720);
        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * A child sits where onLayout last put it, and the target is the other state. Closing heads
     * for the centre (radius 0), and opening heads for the arc. expanded is read before toggle
     * flips it.
     */
    private void animateChild(final View c, final int visualIndex, long baseDelay) {
        boolean animExpanded = expanded;
        setAnchor(anchor);
        int clipRadius = animExpanded ? 0 : radius;
        int childCount = getChildCount();
        float perDegree = Math.abs(endAngle - startAngle) == 360.0f ? Math.abs(endAngle - startAngle) / (childCount) : Math.abs(endAngle - startAngle) / (childCount - 1);
        Rect childPos = computePosition(centerX, centerY, clipRadius, startAngle + (perDegree * visualIndex), childSize);
        final int xDelta = childPos.left - c.getLeft();
        final int yDelta = childPos.top - c.getTop();
        BaseInterpolator interpolator;
        // Opening overshoots on API 22 and above, where BaseInterpolator exists; closing, and
        // every case on older APIs, accelerates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            interpolator = expanded ? new AccelerateInterpolator() : new OvershootInterpolator(1.5f);
        } else {
            interpolator = new AccelerateInterpolator();
        }
        final long duration = computeDuration(childCount, animExpanded, visualIndex, 0.1f, baseDelay, interpolator);
        Animation anim;
        if (animExpanded) {
            anim = createSetAnimation(0f, xDelta, 0f, yDelta, duration, baseDelay, interpolator);
        } else {
            anim = createAnimation(0f, xDelta, 0f, yDelta, duration, baseDelay, interpolator);
        }
        // Marks the child with the highest stagger position: the last index when opening, index 0
        // when closing. Posting defers the cleanup until after this animation callback returns.
        final boolean isLast = reversedIndex(animExpanded, childCount, visualIndex) == (childCount - 1);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLast) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAnimationsFinished();
                        }
                    }, 0L);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty
            }
        });
        c.setAnimation(anim);
    }

    /**
     * Clearing drops the fillAfter transforms. The layout request then places children at the new
     * expanded state.
     */
    private void onAnimationsFinished() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            getChildAt(i).clearAnimation();
        }
        requestLayout();
        if (animationEndListener != null) {
            animationEndListener.onAllAnimationsEnd();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        setAnchor(anchor);
        // The centre is recomputed on every pass because it depends on the current width and
        // height. A collapsed layout stacks every child on the centre.
        int clipRadius = expanded ? radius : 0;
        int childCount = getChildCount();
        // With one child, the float division by zero gives infinity, but only the first angle,
        // startAngle, is ever used.
        float perDegree = Math.abs(endAngle - startAngle) == 360.0f ? Math.abs(endAngle - startAngle) / (childCount) : Math.abs(endAngle - startAngle) / (childCount - 1);
        float angle = startAngle;
        for (int i = 0; i < childCount; i++) {
            Rect pos = computePosition(centerX, centerY, clipRadius, angle, childSize);
            angle += perDegree;
            getChildAt(i).layout(pos.left, pos.top, pos.right, pos.bottom);
        }
    }

    public int getChildSize() {
        return childSize;
    }

    public void setChildSize(int pChildSize) {
        // Negative sizes and unchanged sizes are ignored, so no relayout is requested.
        if (childSize != pChildSize && pChildSize >= 0) {
            childSize = pChildSize;
            requestLayout();
        }
    }

    public int getRadius() {
        return radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, and the view is always square. Example: radius 135 and
        // childSize 100 give 270+100+5+20 = 395 px. Each child is measured at exactly childSize.
        float arc = Math.abs(endAngle - startAngle);
        radius = computeRadius(arc, getChildCount(), childSize, padding, ScreenUtils.dp2px(context, 70.0F));

        int size = radius * 2 + childSize + padding + 20;


        setMeasuredDimension(size, size);

        for (int i = 0, count = getChildCount(); i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY));
        }
    }

    public void setArc(float pStartAngle, float pEndAngle, int anchorValue) {
        // The anchor is always stored, but relayout is requested only when an angle changes.
        anchor = anchorValue;
        if (startAngle != pStartAngle || endAngle != pEndAngle) {
            startAngle = pStartAngle;
            endAngle = pEndAngle;
            setAnchor(anchorValue);
            requestLayout();
        }
    }

    /**
     * Offsets the centre from the view's middle by radius + 2·padding on each axis. Values 1–3
     * move it up and 7–9 down; 1, 4 and 7 move it left and 3, 6 and 9 right. Other values keep the
     * previous centre. getWidth is 0 before the first layout.
     */
    public void setAnchor(int anchorValue) {

        switch (anchorValue) {
            case 1:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 2:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 3:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 4:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2;
                break;
            case 5:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2;
                break;
            case 6:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2;
                break;
            case 7:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
            case 8:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
            case 9:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
        }
    }

    /**
     * Animations are built from the old expanded state, then the flag flips. Without animation,
     * only a relayout to the new state happens.
     */
    public void toggle(boolean pAnimate, int anchorValue) {
        anchor = anchorValue;
        if (pAnimate) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                animateChild(getChildAt(i), i, 100);
            }
        }
        expanded = !expanded;
        if (!pAnimate) {
            requestLayout();
        }
        invalidate();
    }

    public boolean isOpen() {
        return expanded;
    }

    private int getRadiusAndPadding() {
        return radius + (padding * 2);
    }

    private static Animation createSetAnimation(float fromX, float toX, float fromY, float toY,
                                                long startOffset, long duration, Interpolator interpolator) {
        // Holds a single spin animation that starts halfway into the given duration and runs for
        // the other half. Called with baseDelay 100 as the duration, that gives 50 ms after an
        // extra 50 ms offset. The from arguments are not used.
        final AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        long moveDuration = duration / 2l;
        PathAnimation spinAnimation = new PathAnimation(0, toX, 0, toY, 360, 720);
        spinAnimation.setDuration(duration - moveDuration);
        spinAnimation.setStartOffset(startOffset + moveDuration);
        spinAnimation.setInterpolator(interpolator);
        spinAnimation.setFillAfter(true);
        set.addAnimation(spinAnimation);

        return set;
    }

    public void setOnListenerAllAnimationsEnd(AnimationsEndListener listener) {
        animationEndListener = listener;
    }

    /**
     * Reverses the stagger order when the flag is set. Example: count 5, index 1 gives 3; without
     * the flag it stays 1.
     */
    private static int reversedIndex(boolean flag, int count, int index) {
        if (flag) {
            return count - 1 - index;
        }
        return index;
    }

    public interface AnimationsEndListener {
        void onAllAnimationsEnd();
    }
}
