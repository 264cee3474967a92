/*
 * Base class for the main screen's pages. It keeps a title and position set before the fragment is
 * shown. It inflates the subclass's layout without attaching it to the container, then passes the
 * created view to setupView.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePageFragment extends Fragment {
	private String title = "";
	private int position = 0;

	protected abstract int getLayoutResId();

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public int getPosition() {
		return this.position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutResId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// setupView runs after super, so subclasses receive a fully inflated root.
		setupView(view, bundle);
	}

	protected abstract void setupView(View rootView, Bundle savedInstanceState);
	
}
