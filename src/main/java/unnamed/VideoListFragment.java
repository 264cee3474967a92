/*
 * Shows the saved videos in a list: it loads them through DaoUtil, sorts them and hands them to
 * VideoListAdapter. Tapping an item plays it in VideoPlayActivity if its file still exists, and
 * otherwise shows a message and reloads the list. newInstance stores the page type in the
 * arguments and onCreate reads it back. setupView loads the list only for the video page, and also
 * writes the count into the main activity's toolbar title.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Video;
import com.telrovik.screenrecorder.ui.VideoPlayActivity;
import com.screen3recorder.me.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BasePageFragment {


	/**
	 * The page type goes into the arguments bundle so that onCreate can read it back.
	 */
	public static VideoListFragment newInstance(MainFragment.PageType pageType, String pageTitle, int position) {
		VideoListFragment videoFragment = new VideoListFragment();
		videoFragment.setTitle(pageTitle);
		videoFragment.setPosition(position);
		Bundle arguments = new Bundle();
		arguments.putSerializable("current_page", pageType);
		videoFragment.setArguments(arguments);
		return videoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			currentPage = (MainFragment.PageType) getArguments().getSerializable("current_page");
		}
	}

	public int getVideoCount() {
		if (hasVideos()) {
			return videos.size();
		}
		return 0;
	}

	public boolean hasVideos() {
		return videos.size() > 0;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void setPosition(int position) {
		super.setPosition(position);
	}


	@Override
	protected void setupView(View rootView, Bundle savedInstanceState) {
		blankTipView = rootView.findViewById(R.id.ll_blank_tip);

		listView = rootView.findViewById(R.id.list_video_view);
		adapter = new VideoListAdapter(getContext());
		adapter.setMode(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Video video = (Video) adapter.getItem(position);
				if (new File(video.path).exists()) {
					Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
					intent.putExtra("video", video);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required,
					// since an activity started from a non-activity context needs it.
					getActivity().getApplicationContext().startActivity(intent);
				} else {
					Toast.makeText(getContext(), getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
					// Passing null makes refreshVideos reload from the database instead of reusing
					// the current list.
					refreshVideos(null);
				}
			}
		});

		if (currentPage == MainFragment.PageType.VIDEO_PAGE) {
			refreshVideos(null);
			if (MainActivity.getInstance() != null) {
				// The count is read right after refreshVideos has filled the list.
				MainActivity.getInstance().setToolbarTitle(getResources().getString(R.string.main_video_title, videos.size()));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private List<Video> loadVideos() {
		List<Video> videos = new ArrayList<>();
		videos.addAll(DaoUtil.getVideos(getActivity().getApplicationContext()));
		return videos;
	}

	/**
	 * Does nothing until onCreate has set the page type and setupView has made the adapter. A null
	 * argument means load from the database. Otherwise the given list is copied into this.videos
	 * and sorted there, and the caller's list is left in its own order.
	 */
	public void refreshVideos(List<Video> videos) {
		if (currentPage == null || adapter == null) {
			return;
		}

		if (videos == null) {
			videos = loadVideos();
		}
		this.videos.clear();
		this.videos.addAll(videos);
		AppUtils.sortVideos(this.videos);
		adapter.setVideos(this.videos);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_video;
	}

	private MainFragment.PageType currentPage;
	private LinearLayout blankTipView;
	private VideoListAdapter adapter;
	private ListView listView;
	/**
	 * Starts empty, so hasVideos and getVideoCount return false and 0 before any load.
	 */
	private ArrayList<Video> videos = new ArrayList<>();
	private Listener listener;

	public interface Listener {
	}
}
