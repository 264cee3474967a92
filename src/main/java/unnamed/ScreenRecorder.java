/*
 * Records the screen into a series of MP4 clip files by mirroring a MediaProjection onto the input
 * surface of a MediaRecorder. The caller sets the projection and config, then start opens the
 * first clip. pause stops and frees the current recorder and display, and resume prepares a new
 * recorder, display and clip path, so each resume adds one more file. stop ends the session and
 * hands the list of clip paths, with the final output path, to the listener. release frees
 * resources after an error and clears the state, so the next session needs a new config.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import com.telrovik.screenrecorder.services.ScreenRecordService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScreenRecorder {

	private static volatile ScreenRecorder instance;
	private MediaRecorder recorder = null;
	private Context context;
	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;
	private Surface surface;
	private RecordListener listener;

	private ScreenRecordService.ParameterConfig config;
	private String outputPath;
	private String outputPrefix;
	/**
	 * Holds the session's clip files in recording order and is cleared only when a new session
	 * starts; the last entry is the clip being written.
	 */
	private ArrayList<String> clipPaths;

	private boolean recording;
	private boolean paused;
	/**
	 * Set by any failure. release frees native resources only when this is set, and then clears
	 * it.
	 */
	private boolean error;

	public interface RecordListener {
		void onStart();

		void onFinish(ArrayList<String> videoPath, String outputPath);

		void onPause();

		void onResume();

		void onError();
	}

	private ScreenRecorder(Context applicationContext) {
		context = applicationContext;
		clipPaths = new ArrayList<>();
	}

	public static ScreenRecorder getInstance(Context context) {
		if (instance == null) {
			synchronized (ScreenRecorder.class) {
				if (instance == null) {
					instance = new ScreenRecorder(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void setConfig(ScreenRecordService.ParameterConfig config) {
		this.config = config;
	}

	public void setProjection(MediaProjection projection) {
		this.projection = projection;
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only when the first recorder.start threw and the video-only fallback took over.
	 * A second call during a session does nothing and returns false. A missing projection or
	 * config reports onError and also returns false.
	 */
	public boolean start() {
		if (this.projection == null || config == null) {
			if (listener != null) {
				listener.onError();
			}
			return false;
		}
		boolean videoOnly = false;
		if (!recording) {
			clipPaths.clear();
			// Each new session drops the old clip list and reads a fresh output path and temp
			// directory.
			outputPath = config.outputFile.getAbsolutePath();
			outputPrefix = FileUtil.getTempDir(context);
			prepareRecorder();
			createVirtualDisplay();
			try {
				recorder.start();
				if (listener != null) {
					listener.onStart();
				}
			} catch (Exception e) {
				// fall back to a video-only recorder
				prepareVideoOnly();
				recording = true;
				videoOnly = true;
			}
			recording = true;
		}
		return videoOnly;
	}

	/**
	 * Returns the paused flag, which stays unchanged when there is no recorder or no session. If
	 * stopping the clip throws, paused keeps its old value, error is set and onError fires.
	 */
	public boolean pause() {
		if (recorder == null) {
			return paused;
		}

		if (!recording) {
			return paused;
		}

		try {
			stopClip();
			if (listener != null) {
				listener.onPause();
			}
			paused = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BasicsCapture", "basics --> service  pause error  e = " + e.toString());
			error = true;
			if (listener == null) {
				return paused;
			}
			listener.onError();
		}
		return paused;

	}

	/**
	 * Ends the pause even when the new clip fails; in that case onError is reported first.
	 */
	public void resume() {
		if (paused) {
			try {
				resumeClip();
				if (listener != null) {
					listener.onResume();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				if (listener != null) {
					listener.onError();
				}
				paused = false;
				return;
			}
			paused = false;
		}

	}

	/**
	 * Returns whether a session was running. The listener receives the live clipPaths list itself.
	 * If stopping throws, onFinish is skipped and onError fires instead; recording is cleared
	 * either way.
	 */
	public boolean stop() {
		boolean recording = this.recording;
		if (this.recording) {
			try {
				if (recorder != null) {
					recorder.stop();
					recorder.reset();
				}

				if (virtualDisplay != null) {
					virtualDisplay.release();
				}
				if (projection != null) {
					projection.stop();
				}

				if (listener != null) {
					listener.onFinish(clipPaths, outputPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				if (listener != null) {
					listener.onError();
				}
				this.recording = false;
			}
			this.recording = false;
		}
		return recording;
	}

	/**
	 * Frees the native objects only after an error; otherwise only the flags and config are reset.
	 * Because config is cleared, setConfig must be called again before the next start.
	 */
	public void release() {
		if (error) {
			try {
				if (recorder != null) {
					recorder.release();
				}

				if (virtualDisplay != null) {
					virtualDisplay.release();
				}
				if (projection != null) {
					projection.stop();
				}
				if (surface != null) {
					surface.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		error = false;
		recording = false;
		paused = false;
		config = null;
	}

	/**
	 * Both references are nulled even if stopping throws, so the next prepare begins from a new
	 * recorder; the failure then reaches pause.
	 */
	private void stopClip() {
		try {
			if (this.recorder != null) {
				this.recorder.stop();
			}
			if (this.virtualDisplay != null) {
				this.virtualDisplay.release();
				this.virtualDisplay = null;
			}
			if (this.recorder != null) {
				this.recorder.reset();
				this.recorder.release();
			}
			this.recorder = null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BasicsCapture", "Exception stopVideoClip : " + e.toString());
			this.virtualDisplay = null;
			this.recorder = null;
			throw e;
		}
	}

	/**
	 * Adds a new clip path through prepareRecorder. Exceptions from start are rethrown to resume,
	 * but createVirtualDisplay handles its own failures.
	 */
	private void resumeClip() {
		try {
			prepareRecorder();
			createVirtualDisplay();
			this.recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BasicsCapture", "Exception resumeVideoClip : " + e.toString());
			throw e;
		}
	}

	/**
	 * Every call adds one path named to the millisecond with "yyyyMMdd_HHmmss_SSS", so a clip
	 * resumed within the same second gets a path of its own.
	 */
	private void prepareRecorder() {
		// Releases any previous recorder and creates a new one, so each call configures a fresh
		// MediaRecorder.
		resetRecorder();

		try {
			String videoPath = outputPrefix
					+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".mp4";
			clipPaths.add(videoPath);

			// Audio needs both the preference and the record-audio permission. The same check
			// gates the audio encoder below, and sources are set before the format, and the format
			// before the file, size and encoders, as MediaRecorder requires.
			if (isAudioEnabled()) {
				this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			this.recorder.setOutputFile(videoPath);

			this.recorder.setVideoSize(config.width, config.height);
			this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (isAudioEnabled()) {
				this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			this.recorder.setVideoEncodingBitRate(config.bitRate);
			this.recorder.setVideoFrameRate(config.frameRate);

			this.recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			prepareAudioFallback();
		}
	}

	/**
	 * Without the record-audio permission this returns and leaves the new recorder unprepared. The
	 * later start then throws, and start() falls back to video-only. This path writes to the clip
	 * that prepareRecorder just added.
	 */
	private void prepareAudioFallback() {
		if (!PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO})) {
			return;
		}

		resetRecorder();
		try {
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			// Uses the device's high-quality camcorder profile with its frame size replaced by the
			// screen size, instead of the size, bit rate and frame rate from config.
			CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			cpHigh.videoFrameWidth = ScreenUtils.getScreenWidth(context);
			cpHigh.videoFrameHeight = ScreenUtils.getScreenHeight(context);
			this.recorder.setProfile(cpHigh);
			this.recorder.setOutputFile(clipPaths.get(clipPaths.size() - 1));
			this.recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			if (listener == null) {
				return;
			}
			listener.onError();
		}
	}

	/**
	 * Records video without audio into the clip that prepareRecorder added, and starts recording
	 * itself.
	 */
	private void prepareVideoOnly() {
		resetRecorder();
		try {
			this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			this.recorder.setOutputFile(clipPaths.get(clipPaths.size() - 1));
			this.recorder.setVideoSize(config.width, config.height);
			this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			this.recorder.setVideoEncodingBitRate(config.bitRate);
			this.recorder.setVideoFrameRate(config.frameRate);
			this.recorder.prepare();

			// The display start() made draws into the failed recorder; it is replaced.
			if (this.virtualDisplay != null) {
				this.virtualDisplay.release();
			}
			createVirtualDisplay();
			this.recorder.start();
			recording = true;
			if (listener == null) {
				return;
			}
			listener.onStart();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("BasicsCapture", "basics --> initVideo() Exception : " + e.toString());
			error = true;
			if (listener == null) {
				return;
			}
			listener.onError();
		}
	}

	private void resetRecorder() {
		try {
			if (recorder != null) {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			recorder = null;
		}
		recorder = new MediaRecorder();
	}

	/**
	 * The display draws into the current recorder's surface, which MediaRecorder provides only
	 * after prepare. A failure here sets error and reports onError without throwing, so start and
	 * resume still go on to recorder.start.
	 */
	private void createVirtualDisplay() {
		try {
			surface = recorder.getSurface();
			this.virtualDisplay = this.projection.
					createVirtualDisplay("MainScreen", config.width, config.height, config.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null,
							null);
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			if (listener != null) {
				listener.onError();
			}
			Log.w("BasicsCapture", "basics --> createVirtualDisplay()  Exception : " + e.toString());
		}
	}

	/**
	 * Audio defaults to on when the preference is unset.
	 */
	private boolean isAudioEnabled() {
		boolean audioEnabled = (boolean) PreferenceHelper.getPreference(context, "pref_enable_audio_key", true);
		return audioEnabled && PermissionUtils
				.hasPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO});
	}
}
