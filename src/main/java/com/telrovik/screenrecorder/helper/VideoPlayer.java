package com.telrovik.screenrecorder.helper;

import android.content.Context;
import android.util.AttributeSet;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * The app's player view: inflated in activity_video_play (jc_video) and created by
 * JCVideoPlayer.startFullscreen through its (Context) constructor.
 */
public class VideoPlayer extends JCVideoPlayerStandard {

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
