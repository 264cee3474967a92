package com.telrovik.screenrecorder.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.telrovik.screenrecorder.model.Video;
import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.DaoUtil;
import unnamed.PlaybackUtils;
import unnamed.RefreshVideoEvent;
import unnamed.VideoListChangedEvent;

/**
 * Cuts a start/end range out of the video given in the "video" extra into a new MP4 beside it,
 * stores that as a new video and closes.
 */
public class TrimVideoActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "TrimVideoActivity";
    /** Shortest range that can be saved, in ms. */
    private static final int MIN_RANGE_MS = 1000;

    private Video video;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startView;
    private TextView endView;
    private TextView lengthView;
    private ProgressBar progressBar;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        video = getIntent().getParcelableExtra("video");
        if (video == null || TextUtils.isEmpty(video.path) || !new File(video.path).exists()) {
            Toast.makeText(this, getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_trim_name)).setText(
                TextUtils.isEmpty(video.name) ? new File(video.path).getName() : video.name);
        ((TextView) findViewById(R.id.tv_trim_duration)).setText(
                getString(R.string.trim_duration, PlaybackUtils.formatDuration(video.duration)));
        startBar = (SeekBar) findViewById(R.id.sb_trim_start);
        endBar = (SeekBar) findViewById(R.id.sb_trim_end);
        startView = (TextView) findViewById(R.id.tv_trim_start);
        endView = (TextView) findViewById(R.id.tv_trim_end);
        lengthView = (TextView) findViewById(R.id.tv_trim_length);
        progressBar = (ProgressBar) findViewById(R.id.pb_trim);
        saveButton = (Button) findViewById(R.id.btn_trim_save);

        // Both bars run over the whole video in ms; the range starts as all of it.
        int duration = Math.max(0, video.duration);
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(duration);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        saveButton.setOnClickListener(this);
        updateTimes();
    }

    private void updateTimes() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        startView.setText(PlaybackUtils.formatDuration(start));
        endView.setText(PlaybackUtils.formatDuration(end));
        lengthView.setText(getString(R.string.trim_length, PlaybackUtils.formatDuration(Math.max(0, end - start))));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateTimes();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_trim_save) {
            save();
        }
    }

    private void save() {
        final int start = startBar.getProgress();
        final int end = endBar.getProgress();
        if (end - start < MIN_RANGE_MS) {
            Toast.makeText(this, getString(R.string.trim_range_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        setBusy(true);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Video trimmed = trimAndStore(start, end);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTrimFinished(trimmed);
                    }
                });
            }
        }, "TrimVideo").start();
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        saveButton.setEnabled(!busy);
        startBar.setEnabled(!busy);
        endBar.setEnabled(!busy);
    }

    /**
     * Main thread. trimmed is null when cutting or storing failed.
     */
    private void onTrimFinished(Video trimmed) {
        if (trimmed == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.trim_failed), Toast.LENGTH_SHORT).show();
            if (!isFinishing()) {
                setBusy(false);
            }
            return;
        }
        EventBus.getDefault().post(new RefreshVideoEvent());
        EventBus.getDefault().post(new VideoListChangedEvent());
        Toast.makeText(getApplicationContext(), getString(R.string.trim_success), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Background thread. Writes name + "_trim" + time + ".mp4" in the source's folder and stores it
     * in the Video table; returns the stored video, or null (and no file) on failure.
     */
    private Video trimAndStore(int startMs, int endMs) {
        File source = new File(video.path);
        String baseName = source.getName();
        int dot = baseName.lastIndexOf('.');
        if (dot > 0) {
            baseName = baseName.substring(0, dot);
        }
        long now = System.currentTimeMillis();
        File target = new File(source.getParentFile(), baseName + "_trim" + now + ".mp4");

        long durationMs;
        try {
            durationMs = cut(source.getPath(), target.getPath(), startMs, endMs);
        } catch (Exception e) {
            Log.e(TAG, "trim failed: " + source, e);
            target.delete();
            return null;
        }

        Video trimmed = new Video();
        // The time of the cut keeps the id apart from every other stored video.
        trimmed.id = now;
        trimmed.path = target.getPath();
        trimmed.name = target.getName();
        trimmed.size = target.length();
        trimmed.duration = (int) durationMs;
        trimmed.mimeType = video.mimeType;
        trimmed.type = video.type;
        trimmed.orientation = video.orientation;
        trimmed.screenType = video.screenType;
        // Seconds, as the media store gives them for recorded videos.
        trimmed.dateAdded = now / 1000;
        trimmed.dateModified = now / 1000;
        if (!DaoUtil.insert(getApplicationContext(), trimmed)) {
            target.delete();
            return null;
        }
        return trimmed;
    }

    /**
     * Copies the samples between startMs and endMs of every track into dst. A video track can only
     * begin at a sync sample, so the start moves back to the sync sample at or before startMs, and
     * every track is cut from that time so they stay in step. Returns the length of the result in
     * ms.
     */
    static long cut(String src, String dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src);
        try {
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            for (Track track : movie.getTracks()) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    start = syncTimeAtOrBefore(track, start);
                    break;
                }
            }

            Movie result = new Movie();
            result.setMatrix(movie.getMatrix());
            long durationMs = 0;
            for (Track track : movie.getTracks()) {
                long[] durations = track.getSampleDurations();
                long timescale = track.getTrackMetaData().getTimescale();
                int from = nearestSample(durations, timescale, start);
                int to = nearestSample(durations, timescale, end);
                if (to <= from) {
                    continue;
                }
                Track cropped = new CroppedTrack(track, from, to);
                result.addTrack(cropped);
                durationMs = Math.max(durationMs, cropped.getDuration() * 1000 / timescale);
            }
            if (result.getTracks().isEmpty()) {
                throw new IOException("no samples between " + startMs + " and " + endMs + " ms");
            }

            Container out = new DefaultMp4Builder().build(result);
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
            return durationMs;
        } finally {
            for (Track track : movie.getTracks()) {
                track.close();
            }
        }
    }

    /**
     * Index of the sample boundary (start of sample i; durations.length = end of the track)
     * nearest to seconds.
     */
    private static int nearestSample(long[] durations, long timescale, double seconds) {
        long target = Math.round(seconds * timescale);
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            long next = time + durations[i];
            if (target < next) {
                return target - time <= next - target ? i : i + 1;
            }
            time = next;
        }
        return durations.length;
    }

    /**
     * Time in seconds of the last sync sample at or before seconds (the first one if none is).
     * Sync sample numbers are 1-based.
     */
    private static double syncTimeAtOrBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        long timescale = track.getTrackMetaData().getTimescale();
        long target = Math.round(seconds * timescale);
        long found = -1;
        long time = 0;
        int s = 0;
        for (int i = 0; i < durations.length && s < syncSamples.length; i++) {
            if (syncSamples[s] == i + 1) {
                if (time > target && found >= 0) {
                    break;
                }
                found = time;
                s++;
            }
            time += durations[i];
        }
        return found < 0 ? seconds : (double) found / timescale;
    }
}
