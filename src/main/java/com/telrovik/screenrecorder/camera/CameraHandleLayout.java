/*
 * Shows a camera preview in a rounded, transparent card and lets the user resize the card from an
 * overlay of handles. A TextureView fills the card and a transparent background card lies over it.
 * The handle overlay is inflated on first use and added last, so it sits on top.
 * setVisibilityCamera toggles the handles, which hide themselves 3 seconds after being shown.
 * Touches on the scale handle go through handleTouch, which first pins the current size and then
 * scales both sides by the drag ratio within the size limits. New sizes are reported through
 * onSizeChanged, and taps on close and switch go to onHandleAction as 1 and 0.
 */
package com.telrovik.screenrecorder.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.screen3recorder.me.R;

import unnamed.BaseCameraPreview;

public class CameraHandleLayout extends CardView {
    private FrameLayout handleLayout;
    private CardView cardView;
    private View switchHandle;
    private Context context;
    private CameraHandleLayout.HandleListener listener;
    private TextureView textureView;

    private float touchSlop;

    /**
     * dragging starts true and is set true again after each release; while it is true, moves
     * inside touchSlop are dropped and the first move past it only pins the size. handleFlag
     * records whether the handles were last asked to show, and hide records whether an auto-hide
     * is pending.
     */
    private boolean dragging, handleFlag, hide;

    /**
     * cx/cy hold the latest touch and lastX/lastY the ACTION_DOWN point, both in the scale
     * handle's own coordinates; lastX/lastY are not updated during the drag, so every ratio is
     * measured from where the press began.
     */
    private float cy, lastY;
    private float scaledWidth, viewX, scaledHeight;
    private float cx, lastX;
    private float ratioX, ratioY;
    private float viewY, scale;

    /**
     * One HideRunnable is reused for every post, so removeCallbacks in cancelHide can find and
     * cancel the pending one.
     */
    private Runnable runnable;

    public CameraHandleLayout(Context context) {
        super(context, null);
        handleFlag = false;
        this.context = context;
        removeAllViews();
        // init must run before initLayoutBackground so the TextureView is added first and ends up
        // beneath the background card.
        init();
        initLayoutBackground();
    }

    private void init() {
        lastX = 0;
        cx = 0;
        lastY = 0;
        cy = 0;
        // 0 marks the slop as not yet read; handleTouch fetches it from ViewConfiguration on the
        // first touch.
        touchSlop = 0;
        viewX = 0;
        scaledWidth = 0;
        scaledHeight = 0;
        ratioY = 0;
        ratioX = 0;
        viewY = 0;
        scale = 0;
        dragging = true;
        hide = false;
        handleFlag = false;
        runnable = new CameraHandleLayout.HideRunnable(this);
        setRadius(getResources()
                .getDimensionPixelSize(R.dimen.margin_minor));
        setCardElevation(0);
        setCardBackgroundColor(Color.TRANSPARENT);
        textureView = new TextureView(context);
        // Added as the first child, so the preview lies under the background card and under the
        // handle overlay added later.
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

    }

    private FrameLayout createHandleLayout() {
        // Inflated without a parent; setHandleVisibility attaches it to this card with
        // MATCH_PARENT params.
        FrameLayout layout = (FrameLayout) CameraHandleLayout.inflate(context,
                R.layout.camera_handle_layout, null);

        // Touches on the scale handle are consumed by ScaleTouchListener and drive the resize in
        // handleTouch.
        layout.findViewById(R.id.scale_handle)
                .setOnTouchListener(new CameraHandleLayout.ScaleTouchListener(
                        this));
        layout.findViewById(R.id.close_handle).setOnClickListener(
                new CameraHandleLayout.CloseClickListener());

        // the switch handle is only offered when there is more than one camera to switch to
        if (Camera.getNumberOfCameras() > 1
                && BaseCameraPreview.isCameraSupported()) {
            switchHandle = layout.findViewById(R.id.switch_handle);
            switchHandle
                    .setOnClickListener(new CameraHandleLayout.SwitchClickListener());
            switchHandle.setVisibility(VISIBLE);
        }
        return layout;
    }

    private void initLayoutBackground() {
        // A second, transparent card with the same radius, holding an empty View, laid over the
        // TextureView.
        cardView = new CardView(context);
        cardView.setRadius(getResources()
                .getDimensionPixelSize(R.dimen.margin_minor));
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(
                context.getResources().getColor(R.color.transparent));
        cardView.setVisibility(VISIBLE);
        cardView.addView(new View(context));
        addView(cardView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Toggles from the last requested state; cancelling first drops any pending auto-hide, and
     * showing then posts a fresh one.
     */
    public void setVisibilityCamera() {
        cancelHide();
        setHandleVisibility(!handleFlag);
    }

    /**
     * Showing creates and adds the overlay only on first use and reuses it after that; hiding
     * before it exists only records the flag.
     */
    private void setHandleVisibility(boolean flag) {
        handleFlag = flag;
        if (flag) {
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(handleLayout, layoutParams);
            }
            handleLayout.setVisibility(VISIBLE);
            scheduleHide();
        } else {
            if (handleLayout == null) {
                return;
            }
            handleLayout.setVisibility(INVISIBLE);
        }
    }

    public void setOnClickEvent(CameraHandleLayout.HandleListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the current measured size into explicit layout params, so a MATCH_PARENT or
     * WRAP_CONTENT size becomes fixed pixels before scaling starts. The cast needs the parent to
     * hand out FrameLayout layout params, or it throws ClassCastException.
     */
    private void restoreWindowSize() {
        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        layoutParams.width = getWidth();
        layoutParams.height = getHeight();
        setLayoutParams(layoutParams);
        if (listener != null)
            listener.onSizeChanged(layoutParams.width, layoutParams.height);
    }

    /**
     * Removing any earlier post first keeps at most one auto-hide pending, and hide is set only
     * once a post has actually been made.
     */
    private void scheduleHide() {
        cancelHide();
        if (handleLayout == null)
            return;
        hide = true;
        handleLayout.postDelayed(runnable, 3000);
    }

    private void cancelHide() {
        hide = false;
        if (handleLayout != null) {
            handleLayout.removeCallbacks(runnable);
        }

    }

    /**
     * Each side is clamped on its own to the min and max size dimensions and truncated to int.
     * Example: with a max of 400 and a min of 100, a request of 450 x 90 becomes 400 x 100, so the
     * aspect ratio can change at the limits.
     */
    private void resizeWindow(float width, float height, boolean flag) {
        int maxSize = getResources()
                .getDimensionPixelSize(R.dimen.sc_float_camera_window_size_max);
        int minSize = getResources()
                .getDimensionPixelSize(R.dimen.sc_float_camera_window_size_min);
        int newWidth = (int) Math.max(Math.min(width, maxSize), minSize);
        int newHeight = (int) Math.max(Math.min(height, maxSize), minSize);

        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        setLayoutParams(layoutParams);
        if (listener != null) {
            listener.onSizeChanged(layoutParams.width, layoutParams.height);
        }
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public int getTextureViewH() {
        // Returns -1 when there is no TextureView, and 0 before the first layout pass.
        return textureView != null ? textureView.getHeight() : -1;
    }

    public int getTextureViewW() {
        return textureView != null ? textureView.getWidth() : -1;
    }


    /**
     * getX and getY are relative to the view that received the event, which is the scale handle.
     */
    private void handleTouch(View view, MotionEvent event) {
        this.cx = event.getX();
        this.cy = event.getY();
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = cx;
                lastY = cy;
                // Pressing cancels the pending auto-hide so the handles stay up during the
                // gesture; a release hides them directly rather than rescheduling.
                cancelHide();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // While the dead zone is armed, moves within touchSlop on both axes are dropped;
                // release actions always get through.
                if (!isReleaseAction(event.getActionMasked())) {
                    if (dragging) {
                        if (Math.abs(cx - lastX) <= touchSlop &&
                                Math.abs(cy - lastY) <= touchSlop) {
                            return;
                        }
                    }
                }

                // The first event past the slop only pins the current size and ends the dead zone. A
                // release that comes before one (a tap) pins it too, hides the handles and keeps
                // the dead zone armed for the next gesture. No scaling happens on that event.
                if (dragging) {
                    restoreWindowSize();
                    dragging = isReleaseAction(event.getActionMasked());
                    if (dragging) {
                        setHandleVisibility(false);
                    }
                    return;
                }
                // Adding the handle's offset inside the card turns each touch point into a
                // distance from the card's top-left corner, so the ratio compares the finger's
                // current distance from that corner with its distance at the press.
                viewX = view.getX();
                viewY = view.getY();
                // scale both sides by the larger of the horizontal and vertical drag ratios
                ratioX = (cx + viewX) / (lastX + viewX);
                ratioY = (cy + viewY) / (lastY + viewY);
                // Example: handle at x 200, y 150, down at (10, 10), now at (40, 20). Then ratioX =
                // 240/210 ≈ 1.14 and ratioY = 170/160 ≈ 1.06, so 1.14 is used. A 300 x 200 card is
                // asked to become about 342 x 228 after truncation.
                scale = ratioX - ratioY > 0 ? ratioX : ratioY;
                // The scale is applied to the current size, not to the size the card had when the
                // press began.
                scaledWidth = scale * getWidth();
                scaledHeight = scale * getHeight();
                boolean isReleaseAction = isReleaseAction(event.getActionMasked());
                resizeWindow(scaledWidth, scaledHeight, isReleaseAction);
                // After a release the handles hide and the dead zone is armed again for the next
                // gesture.
                if (isReleaseAction) {
                    setHandleVisibility(false);
                    dragging = true;
                }
                break;
        }
    }

    /**
     * CANCEL and OUTSIDE count as releases along with UP, so an interrupted gesture still ends the
     * drag.
     */
    private boolean
    isReleaseAction(int action) {
        return action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE;
    }

    void dispatchTouch(View view, MotionEvent event) {
        handleTouch(view, event);
    }

    static boolean isHideScheduled(CameraHandleLayout layout) {
        return layout.hide;
    }

    static FrameLayout getHandleLayout(
            CameraHandleLayout layout) {
        return layout.handleLayout;
    }

    /**
     * Returns the value just assigned.
     */
    boolean setHandleFlag(boolean b) {
        return CameraHandleLayout.this.handleFlag = b;
    }

    class ScaleTouchListener implements View.OnTouchListener {
        CameraHandleLayout layout;

        public ScaleTouchListener(CameraHandleLayout layout) {
            this.layout = layout;
        }

        public boolean onTouch(View view, MotionEvent event) {
            // Stops ancestors from intercepting so the whole drag stays with the handle, and
            // returning true consumes every event of the gesture.
            layout.requestDisallowInterceptTouchEvent(true);
            CameraHandleLayout.this.dispatchTouch(view, event);
            return true;
        }
    }

    class HideRunnable implements Runnable {
        CameraHandleLayout layout;

        public HideRunnable(CameraHandleLayout layout) {
            this.layout = layout;
        }

        /**
         * Does nothing if cancelHide ran after the post (hide is false) or the overlay was never
         * created; otherwise it hides the overlay and clears handleFlag so the next
         * setVisibilityCamera shows it again.
         */
        public void run() {
            if (CameraHandleLayout.isHideScheduled(layout)
                    && CameraHandleLayout.getHandleLayout(layout) != null) {
                CameraHandleLayout.getHandleLayout(layout)
                        .setVisibility(View.INVISIBLE);
                CameraHandleLayout.this.setHandleFlag(false);
            }
        }
    }

    class CloseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // With no listener set, taps on close and switch are ignored.
            if (CameraHandleLayout.this.listener != null) {
                CameraHandleLayout.this.listener.onHandleAction(1);
            }
        }
    }

    class SwitchClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (CameraHandleLayout.this.listener != null) {
                CameraHandleLayout.this.listener.onHandleAction(0);
            }
        }
    }

    /**
     * Receives handle taps and every size applied by restoreWindowSize or resizeWindow.
     */
    public interface HandleListener {
        void onHandleAction(int function);

        void onSizeChanged(int width, int height);
    }
}
