/*
 * Stand-in for the user-action listener of the fm.jiecao video player library (jcvideoplayer), which
 * is not served for the support library. Written from the app's callers (VideoPlayActivity,
 * RecordingCompletedActivity); JCVideoPlayer fires these events.
 */
package fm.jiecao.jcvideoplayer_lib;

public interface JCUserAction {
    /** Playback started (start button or a full-screen player starting by itself). */
    int ON_CLICK_START_ICON = 0;
    /** The media could not be played. */
    int ON_CLICK_START_ERROR = 1;
    /** Playback reached the end. */
    int ON_AUTO_COMPLETE = 6;
    int ON_ENTER_FULLSCREEN = 7;
    int ON_QUIT_FULLSCREEN = 8;

    /**
     * url, screen and objects are those the firing player was set up with.
     */
    void onEvent(int type, String url, int screen, Object... objects);
}
