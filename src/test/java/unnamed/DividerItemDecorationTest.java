/*
 * Checks DividerItemDecoration in a horizontal RecyclerView. Three 50 px items, each tagged
 * has_divider, are measured and laid out in an exact 300 by 50 list with a 4 px ShapeDrawable as
 * the divider. onDraw then runs, and the bounds that the drawable last received are compared with
 * the second item's right edge.
 */
package unnamed;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.screen3recorder.me.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The list divider in a horizontal list: it is drawn in the gap reserved to the right of each item
 * that asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class DividerItemDecorationTest {

    @Test
    public void aHorizontalDividerFillsTheGapRightOfItsItem() {
        Application app = RuntimeEnvironment.getApplication();
        ShapeDrawable divider = new ShapeDrawable();
        // In a horizontal list, the drawable's intrinsic width sets the gap that the decoration
        // reserves after each item.
        divider.setIntrinsicWidth(4);
        DividerItemDecoration decoration = new DividerItemDecoration(app, divider);
        decoration.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app, LinearLayoutManager.HORIZONTAL, false));
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                // The has_divider tag marks the item as one that asks for a divider; without it no
                // gap is reserved.
                item.setTag(R.id.has_divider, true);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Exact measure specs fix the list at 300 by 50, so the item positions do not depend on
        // any parent.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 50);

        // onDraw gets a bare Canvas and a null state; only the bounds it sets on the drawable are
        // checked.
        decoration.onDraw(new Canvas(), list, null);
        // The last drawn divider follows the second item (50 wide, then 4 px of gap each).
        assertEquals(104, list.getChildAt(1).getRight());
        // The divider starts at the item's right edge, 104, and spans the 4 px of intrinsic width,
        // ending at 108.
        assertEquals(104, divider.getBounds().left);
        assertEquals(108, divider.getBounds().right);
    }
}
