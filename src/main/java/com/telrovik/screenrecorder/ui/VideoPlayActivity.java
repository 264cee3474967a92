/*
 * Plays one recorded video and lists the other stored videos below it for switching, sharing and
 * deleting. onCreate reads a Video from the launch intent and builds a header with its name,
 * duration and size. It fills the list from DaoUtil without the current video, then sets up the
 * player with a display mode parsed from screenType. Picking a row swaps it with the current
 * video. A delete removes the record and the file, then moves to the first stored video or closes
 * the screen. EventBus keeps the list in step: VideoListChangedEvent reloads it and deletes post
 * RefreshVideoEvent. A JCUserAction handler logs player actions and shows or hides the float
 * window around fullscreen and completion.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.screenrecorder.floatwindow.FloatMainView;
import com.telrovik.screenrecorder.helper.VideoPlayer;
import com.telrovik.screenrecorder.model.Video;
import com.screen3recorder.me.R;

import fm.jiecao.jcvideoplayer_lib.JCUserAction;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.VideoListAdapter;
import unnamed.RefreshVideoEvent;
import unnamed.VideoListChangedEvent;
import unnamed.FloatWindowManager;
import unnamed.PlaybackUtils;
import unnamed.DaoUtil;
import unnamed.FileUtil;
import unnamed.AppUtils;

public class VideoPlayActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static String logTag = "VideoPlayActivity";
    /**
     * 本地videoView
     */
    private VideoPlayer videoPlayer;
    /**
     * 播放视频
     */
    private Video currentVideo;
    private VideoListAdapter adapter;
    private TextView nameView;
    private TextView durationView;
    private TextView sizeView;
    private View headerView;
    /**
     * Shared with the adapter; it holds the stored videos other than currentVideo.
     */
    private List<Video> videoList = new ArrayList<>();
    private ListView listView;
    /**
     * The last thumbnail created; it is recycled in onDestroy.
     */
    private Bitmap thumbnail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        Intent intent = getIntent();
        if (intent != null) {
            this.currentVideo = intent.getParcelableExtra("video");
        }

        // A missing video, or one with a null or empty path, closes the screen before any view is
        // built.
        if (this.currentVideo == null || this.currentVideo.path == null || this.currentVideo.path.isEmpty()) {
            finish();
            return;
        }
        // initHeader must run first, because refreshList does nothing while the adapter is null.
        initHeader();
        this.refreshList(this.loadVideos());
        EventBus.getDefault().register(this);

        // The mode is 4 when screenType is empty; otherwise screenType is parsed as an int, and a
        // non-numeric value throws NumberFormatException.
        int displayMode = 4;
        if(!TextUtils.isEmpty(currentVideo.screenType)) displayMode = Integer.parseInt(currentVideo.screenType);

        videoPlayer = (VideoPlayer) findViewById(R.id.jc_video);
        videoPlayer.setUp(currentVideo.path, displayMode, currentVideo.name);
        // MINI_KIND thumbnail taken from the file; ThumbnailUtils returns null when it cannot get
        // a frame.
        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                MediaStore.Video.Thumbnails.MINI_KIND);
        videoPlayer.thumbImageView.setImageBitmap(thumbnail);

    }


    /**
     * With null input, the list reloads from DaoUtil. The current video is removed using the
     * Video's equals, and the rest is sorted by AppUtils.sortVideos. For example, stored [A,B,C]
     * with current B leaves [A,C] in sorted order.
     */
    private void refreshList(List<Video> videos) {
        if (this.adapter != null) {
            if (videos == null) videos = this.loadVideos();
            this.videoList.clear();
            this.videoList.addAll(videos);
            if (this.videoList.contains(this.currentVideo)) {
                this.videoList.remove(this.currentVideo);
            }
            AppUtils.sortVideos(this.videoList);
            this.adapter.setVideos(this.videoList);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The header is added as a non-selectable view, so list positions run one ahead of adapter
     * indexes.
     */
    protected void initHeader() {
        this.headerView = this.getLayoutInflater().inflate(R.layout.header_list, null);
        this.nameView = (TextView) this.headerView.findViewById(R.id.vp_video_name);
        this.durationView = (TextView) this.headerView.findViewById(R.id.vp_video_duration);
        this.sizeView = (TextView) this.headerView.findViewById(R.id.vp_video_size);
        this.nameView.setText(this.currentVideo.name);
        this.durationView.setText(PlaybackUtils.formatDuration(this.currentVideo.duration));
        this.sizeView.setText(this.getString(R.string.video_size) + FileUtil.formatSize(this.currentVideo.size));
        this.listView = (ListView) this.findViewById(R.id.vp_list);
        this.adapter = new VideoListAdapter(this);
        this.adapter.setMode(1);
        this.adapter.setVideos(this.videoList);
        this.listView.addHeaderView(this.headerView, null, false);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.adapter.notifyDataSetChanged();
        this.headerView.findViewById(R.id.vp_video_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.shareVideo(VideoPlayActivity.this.getApplicationContext(), "", VideoPlayActivity.this.currentVideo.path);
            }
        });
        this.headerView.findViewById(R.id.vp_video_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VideoPlayActivity.this.showDeleteDialog();
            }
        });

        // A static hook on the player class; onDestroy sets it back to null.
        VideoPlayer.setJcUserAction(new JcUserActionHandler());
    }

    /**
     * Runs on the main thread because the handler changes the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshPlayVideoPage(VideoListChangedEvent event) {
        Log.d(logTag, "event bus  RefreshPlayVideoPage()");
        this.refreshList(null);
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player has handled back itself; only otherwise does the
        // activity close.
        if (!JCVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    private void showDeleteDialog() {
        View dialogView = View.inflate(this.getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (dialogView == null) return;
        final Dialog dialog = AppUtils.showDialog(this, dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    // The database record is deleted first, then the file. If either step throws,
                    // the error is logged and the dialog still closes.
                    AppUtils.deleteVideo(VideoPlayActivity.this.getApplicationContext(), VideoPlayActivity.this.currentVideo);
                    //删除视频文件
                    FileUtil.deleteFilePath(VideoPlayActivity.this.currentVideo.path);
                    // After reloading, the first video in DaoUtil order, not sorted order, becomes
                    // current. Because currentVideo already points to it, setCurrentVideo only
                    // removes it from the list and sorts the rest.
                    videoList.clear();
                    videoList.addAll(loadVideos());
                    if (videoList.size() > 0) {
                        currentVideo = videoList.get(0);
                        setCurrentVideo(currentVideo);

                        int displayMode = 4;
                        if(!TextUtils.isEmpty(currentVideo.screenType)) displayMode = Integer.parseInt(currentVideo.screenType);

                        videoPlayer.setUp(currentVideo.path, displayMode, currentVideo.name);
                        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        videoPlayer.thumbImageView.setImageBitmap(thumbnail);
                        nameView.setText(currentVideo.name);
                        durationView.setText(PlaybackUtils.formatDuration(currentVideo.duration));
                        sizeView.setText(getString(R.string.video_size) + FileUtil.formatSize(currentVideo.size));
                    } else {
                        // No videos are left, so the screen closes.
                        VideoPlayActivity.this.finish();
                    }
                    // Posted so that other subscribers reload their lists after the delete.
                    EventBus.getDefault().post(new RefreshVideoEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns a new ArrayList, so callers can clear or change it freely.
     */
    private List<Video> loadVideos() {
        List<Video> videos = new ArrayList<>();
        videos.addAll(DaoUtil.getVideos(this.getApplicationContext()));
        return videos;
    }

    /**
     * 设置当前视频对象
     */
    private void setCurrentVideo(Video video) {
        // Null input does nothing. Otherwise the old current video goes back into the list and the
        // new one comes out. For example, list [B,C] with current A, picking C gives sorted [A,B]
        // and current C.
        if (video != null) {
            if (!videoList.contains(this.currentVideo)) {
                videoList.add(this.currentVideo);
            }
            if (videoList.contains(video)) {
                videoList.remove(video);
            }
            this.currentVideo = video;
            AppUtils.sortVideos(videoList);
            this.adapter.setVideos(videoList);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放事件订阅
        EventBus.getDefault().unregister(this);
        // Only the last thumbnail created is recycled here.
        if (thumbnail != null) {
            thumbnail.recycle();
        }
        // Clears the static action hook so the player no longer calls this activity's handler,
        // then releases all players.
        JCVideoPlayer.setJcUserAction(null);
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header sits at list position 0, so a tap on the first video row arrives as position
        // 1 and maps to adapter item 0.
        Video video = (Video) this.adapter.getItem(position - 1);
        setCurrentVideo(video);

        // The mode comes from the picked video's screenType, with the same default of 4 and the
        // same parsing.
        int displayMode = 4;
        if(!TextUtils.isEmpty(video.screenType)) displayMode = Integer.parseInt(video.screenType);

        videoPlayer.setUp(currentVideo.path, displayMode, currentVideo.name);

        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                MediaStore.Video.Thumbnails.MINI_KIND);
        videoPlayer.thumbImageView.setImageBitmap(thumbnail);

        nameView.setText(currentVideo.name);
        durationView.setText(PlaybackUtils.formatDuration(currentVideo.duration));
        sizeView.setText(getString(R.string.video_size) + FileUtil.formatSize(currentVideo.size));
    }

    class JcUserActionHandler implements JCUserAction {
        @Override
        public void onEvent(int type, String url, int screen, Object... objects) {

            // Fetched on every event. When it is null, the three cases that change visibility
            // return early.
            FloatMainView floatView = FloatWindowManager.getInstance(getApplicationContext()).getFloatMainView();

            // Most cases only log. Entering fullscreen hides the float view, while quitting
            // fullscreen or auto-completion shows it again.
            switch (type) {
                case JCUserAction.ON_CLICK_START_ICON:
                    Log.i(logTag, "ON_CLICK_START_ICON url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_CLICK_START_ERROR:
                    Log.i(logTag, "ON_CLICK_START_ERROR url is : " + url + " screen is : " + screen);
                    break;
                case 2:
                    Log.i(logTag, "ON_CLICK_START_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    break;
                case 3:
                    Log.i(logTag, "ON_CLICK_PAUSE url is : " + url + " screen is : " + screen);
                    break;
                case 4:
                    Log.i(logTag, "ON_CLICK_RESUME url is : " + url + " screen is : " + screen);
                    break;
                case 5:
                    Log.i(logTag, "ON_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_AUTO_COMPLETE:
                    Log.i(logTag, "ON_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    if (floatView == null) return;
                    floatView.setVisibility(View.VISIBLE);
                    break;

                case JCUserAction.ON_ENTER_FULLSCREEN:
                    Log.i(logTag, "ON_ENTER_FULLSCREEN url is : " + url + " screen is : " + screen);
                    if (floatView == null) return;
                    floatView.setVisibility(View.INVISIBLE);
                    break;
                case JCUserAction.ON_QUIT_FULLSCREEN:
                    Log.i(logTag, "ON_QUIT_FULLSCREEN url is : " + url + " screen is : " + screen);
                    if (floatView == null) return;
                    floatView.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    Log.i(logTag, "ON_ENTER_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    Log.i(logTag, "ON_QUIT_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    Log.i(logTag, "ON_TOUCH_SCREEN_SEEK_VOLUME url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    Log.i(logTag, "ON_TOUCH_SCREEN_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case 101:
                    Log.i(logTag, "ON_CLICK_START_THUMB url is : " + url + " screen is : " + screen);
                    break;
                case 102:
                    Log.i(logTag, "ON_CLICK_BLANK url is : " + url + " screen is : " + screen);
                    break;
                default:
                    Log.i(logTag, "unknow");
                    break;
            }

        }
    }

}
