/*
 * Shows the stored pictures as a list and opens a tapped one in an external image viewer. The page
 * type travels in the fragment arguments, and setupView loads the list only for the picture page.
 * updatePictures is the one path that refills the shared pictures list. It uses either a given
 * list or, when passed null, DaoUtil, then sorts the result and pushes it to the adapter.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telrovik.screenrecorder.model.Picture;
import com.screen3recorder.me.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.MainFragment.PageType;

public class PictureFragment extends BasePageFragment {

	private PageType pageType;
	private ListView listView;
	private LinearLayout blankTip;
	private PictureListAdapter adapter;

	private ArrayList<Picture> pictures = new ArrayList<>();

	/**
	 * The page type goes into the argument Bundle under "current_page", so Android restores it
	 * when the fragment is re-created. Title and position are plain fields set directly.
	 */
	public static PictureFragment newInstance(PageType pageType, String title, int position) {
		PictureFragment f = new PictureFragment();
		f.setTitle(title);
		f.setPosition(position);
		Bundle args = new Bundle();
		args.putSerializable("current_page", pageType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without arguments pageType stays null, and updatePictures then does nothing.
		if (getArguments() != null) {
			pageType = (PageType) getArguments().getSerializable("current_page");
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_picture;
	}

	public int getPictureCount() {
		return hasPictures() ? pictures.size() : 0;
	}

	public boolean hasPictures() {
		return pictures.size() > 0;
	}

	@Override
	protected void setupView(View rootView, Bundle savedInstanceState) {
		blankTip = (LinearLayout) rootView.findViewById(R.id.ll_blank_tip);
		listView = (ListView)rootView.findViewById(R.id.list_video_view);
		adapter = new PictureListAdapter(getContext());
		adapter.setMode(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Picture picture = (Picture)adapter.getItem(position);
				// An entry may point to a file deleted since it was stored. In that case a toast
				// is shown and the list is reloaded from DaoUtil instead of launching a viewer.
				if (new File(picture.uri).exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The stored value is a plain path: viewers get it as this app's content Uri.
					intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(picture.uri)), "image/*");
					// Without the read grant the receiving app could not open this content Uri.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} else {
					Toast.makeText(getContext(), getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
					updatePictures(null);
				}
			}
		});

		// Pages of another type get an adapter but no data.
		if(pageType == PageType.PICTURE_PAGE) {
			updatePictures(null);
		}
		adapter.notifyDataSetChanged();
	}

	private List<Picture> loadPictures() {
		List<Picture> pictureList = new ArrayList<>();
		pictureList.addAll(DaoUtil.getPictures(getActivity().getApplicationContext()));
		return pictureList;
	}

	public void updatePictures(List<Picture> pictureList) {
		// Both must be set. Before setupView the adapter is null, so calls from MainFragment's
		// onCreate or event handlers at that point are ignored.
		if (pageType != null && adapter != null) {
			if (pictureList == null) {
				pictureList = loadPictures();
			}
			// The same list instance is cleared and refilled each time, then handed to the
			// adapter.
			pictures.clear();
			pictures.addAll(pictureList);
			AppUtils.sortPictures(pictures);
			adapter.setPictures(pictures);
			adapter.notifyDataSetChanged();
		}
	}

}
