package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

import java.util.List;

/**
 * Drop-down menu anchored at a view. Each row shows an OptionItem's icon (its id, a drawable) and
 * label through PreviewSizeAdapter; a tap closes the menu and reports the row's position.
 */
public class ContextMenuPopup {

    public interface MenuSelectionListener {
        void onItemSelected(List<OptionItem> items, int position);
    }

    private final Context context;

    public ContextMenuPopup(Context context) {
        this.context = context;
    }

    /**
     * verticalOffset is in pixels from the anchor's bottom edge (0 = right below it).
     */
    public void show(View anchor, final List<OptionItem> items, int verticalOffset, final MenuSelectionListener listener) {
        PreviewSizeAdapter adapter = new PreviewSizeAdapter(context, items);
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setAdapter(adapter);
        popup.setContentWidth(measureContentWidth(adapter));
        popup.setVerticalOffset(verticalOffset);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    listener.onItemSelected(items, position);
                }
            }
        });
        popup.show();
    }

    /**
     * The widest row, so the menu is not squeezed to the width of a small anchor.
     */
    private int measureContentWidth(PreviewSizeAdapter adapter) {
        ViewGroup parent = new FrameLayout(context);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, parent);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width;
    }
}
