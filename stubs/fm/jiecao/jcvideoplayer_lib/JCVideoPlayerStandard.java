/*
 * Stand-in for JCVideoPlayerStandard of the fm.jiecao video player library (jcvideoplayer), which
 * is not served for the support library. Written from the app's callers: the public
 * thumbImageView, the title given to setUp, and a full-screen button.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * JCVideoPlayer with a thumbnail shown while nothing plays, the title (setUp's objects[0]) along
 * the top and a button that opens the same media full screen.
 */
public class JCVideoPlayerStandard extends JCVideoPlayer {

    public ImageView thumbImageView;
    public TextView titleTextView;
    protected ImageView fullscreenButton;

    public JCVideoPlayerStandard(Context context) {
        super(context);
        initStandard(context);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStandard(context);
    }

    private void initStandard(Context context) {
        float density = getResources().getDisplayMetrics().density;

        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbImageView.setBackgroundColor(Color.BLACK);
        // Above the video surface, below the start button.
        addView(thumbImageView, 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(0x66000000);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = (int) (8 * density + 0.5f);
        titleTextView.setPadding(padding, padding, padding, padding);
        addView(titleTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        int size = (int) (40 * density + 0.5f);
        addView(fullscreenButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startFullscreen(getContext(), JCVideoPlayerStandard.this.getClass(), url, objects);
            }
        });
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        Object title = this.objects.length > 0 ? this.objects[0] : null;
        titleTextView.setText(title != null ? title.toString() : "");
        fullscreenButton.setVisibility(screen == SCREEN_WINDOW_FULLSCREEN ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setState(int state) {
        super.setState(state);
        // The picture covers the surface until playback starts and again once it has ended.
        thumbImageView.setVisibility(state == STATE_PLAYING || state == STATE_PAUSE ? View.GONE : View.VISIBLE);
    }
}
