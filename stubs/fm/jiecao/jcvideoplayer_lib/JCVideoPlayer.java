/*
 * Stand-in for JCVideoPlayer of the fm.jiecao video player library (jcvideoplayer), which is not
 * served for the support library. Written from the app's callers: setUp, backPress,
 * releaseAllVideos, setJcUserAction and startFullscreen. It plays through android.widget.VideoView
 * and reports to the JCUserAction listener.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * A video surface with a start button. A tap starts playback, pauses it while playing and resumes
 * it when paused. Only one player plays at a time.
 */
public class JCVideoPlayer extends FrameLayout {

    /** Screen value of the player opened by startFullscreen, reported in its events. */
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;

    protected static final int STATE_NORMAL = 0;
    protected static final int STATE_PLAYING = 1;
    protected static final int STATE_PAUSE = 2;
    protected static final int STATE_COMPLETE = 3;
    protected static final int STATE_ERROR = 4;

    private static JCUserAction jcUserAction;
    /** The player that started playback last. */
    private static JCVideoPlayer currentPlayer;
    private static Dialog fullscreenDialog;
    private static JCVideoPlayer fullscreenPlayer;

    protected String url;
    protected int screen;
    protected Object[] objects = new Object[0];
    protected int state = STATE_NORMAL;

    protected VideoView videoView;
    protected ImageView startButton;

    public JCVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_COMPLETE);
                if (currentPlayer == JCVideoPlayer.this) {
                    currentPlayer = null;
                }
                fireEvent(JCUserAction.ON_AUTO_COMPLETE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.stopPlayback();
                setState(STATE_ERROR);
                if (currentPlayer == JCVideoPlayer.this) {
                    currentPlayer = null;
                }
                fireEvent(JCUserAction.ON_CLICK_START_ERROR);
                // Handled here, so VideoView shows no dialog of its own.
                return true;
            }
        });

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        int size = (int) (56 * getResources().getDisplayMetrics().density + 0.5f);
        addView(startButton, new LayoutParams(size, size, Gravity.CENTER));

        OnClickListener tapListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        };
        startButton.setOnClickListener(tapListener);
        setOnClickListener(tapListener);
    }

    /**
     * Sets the media to play and stops this player's current playback. objects[0], when given,
     * is the title.
     */
    public void setUp(String url, int screen, Object... objects) {
        release();
        this.url = url;
        this.screen = screen;
        this.objects = objects != null ? objects : new Object[0];
    }

    private void onTap() {
        if (state == STATE_PLAYING) {
            videoView.pause();
            setState(STATE_PAUSE);
        } else if (state == STATE_PAUSE) {
            videoView.start();
            setState(STATE_PLAYING);
        } else {
            startPlay();
        }
    }

    /**
     * Plays url from the start; any other playing player is stopped first.
     */
    protected void startPlay() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (currentPlayer != null && currentPlayer != this) {
            currentPlayer.release();
        }
        currentPlayer = this;
        videoView.setVideoPath(url);
        videoView.start();
        setState(STATE_PLAYING);
        fireEvent(JCUserAction.ON_CLICK_START_ICON);
    }

    /**
     * Stops playback and frees the media player; the player shows its start state again.
     */
    protected void release() {
        videoView.stopPlayback();
        if (currentPlayer == this) {
            currentPlayer = null;
        }
        setState(STATE_NORMAL);
    }

    protected void setState(int state) {
        this.state = state;
        startButton.setVisibility(state == STATE_PLAYING ? View.GONE : View.VISIBLE);
    }

    protected void fireEvent(int type) {
        if (jcUserAction != null) {
            jcUserAction.onEvent(type, url, screen, objects);
        }
    }

    public static void setJcUserAction(JCUserAction userAction) {
        jcUserAction = userAction;
    }

    /**
     * Shows a new player of playerClass (which needs a (Context) constructor) full screen over
     * context, an Activity, and starts playing url. objects are passed to setUp.
     */
    public static void startFullscreen(Context context, Class<?> playerClass, String url, Object... objects) {
        if (fullscreenDialog != null) {
            closeFullscreen();
        }
        JCVideoPlayer player;
        try {
            player = (JCVideoPlayer) playerClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create player " + playerClass, e);
        }
        player.setUp(url, SCREEN_WINDOW_FULLSCREEN, objects);

        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // Back goes to the dialog while it has focus; it closes the same way as backPress.
                backPress();
            }
        };
        dialog.setContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenDialog = dialog;
        fullscreenPlayer = player;
        dialog.show();
        player.fireEvent(JCUserAction.ON_ENTER_FULLSCREEN);
        player.startPlay();
    }

    /**
     * Closes the full-screen player if one is shown (true) and reports leaving full screen;
     * false when nothing is full screen.
     */
    public static boolean backPress() {
        if (fullscreenDialog == null) {
            return false;
        }
        JCVideoPlayer player = fullscreenPlayer;
        closeFullscreen();
        player.fireEvent(JCUserAction.ON_QUIT_FULLSCREEN);
        return true;
    }

    /**
     * Stops every player and closes the full-screen one without an event.
     */
    public static void releaseAllVideos() {
        if (fullscreenDialog != null) {
            closeFullscreen();
        }
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }

    private static void closeFullscreen() {
        Dialog dialog = fullscreenDialog;
        JCVideoPlayer player = fullscreenPlayer;
        fullscreenDialog = null;
        fullscreenPlayer = null;
        player.release();
        dialog.dismiss();
    }
}
