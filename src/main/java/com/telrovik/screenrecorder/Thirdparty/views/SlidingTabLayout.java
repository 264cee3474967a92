/*
 * Shows a row of tabs over a ViewPager and keeps the row in step with the pager. setViewPager
 * clears the strip and moves the private page listener from any old pager to the new one. It then
 * inflates one tab per adapter page, and tapping a tab sets the pager's current item. While pages
 * change, pageListener passes the position and drag offset to TabStrip, which draws the indicator
 * and dividers, scrolls this view to keep the tab in sight, recolours the titles and then forwards
 * the event to the listener from setOnPageChangeListener. The tab layout ids and distributeEvenly
 * are read only while tabs are built, so they must be set before setViewPager.
 */
package com.telrovik.screenrecorder.Thirdparty.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title. A tap selects
 * the page; the selected tab's title colour and the indicator line under it follow the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DIVIDER_THICKNESS_DP = 1;
    /**
     * Distance kept to the left of a tab when scrolling to it, so the previous tab stays partly
     * visible.
     */
    private static final int TITLE_OFFSET_DP = 24;

    private final TabStrip tabStrip;
    /**
     * Pixel value of TITLE_OFFSET_DP, computed once for the display density.
     */
    private final int titleOffset;

    /**
     * Read only in populateTabStrip, so changing it later has no effect until setViewPager builds
     * the tabs again.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private int titleColor = Color.LTGRAY;
    private int selectedTitleColor = Color.WHITE;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * Last state reported by the pager; onPageSelected checks it to tell a drag from a page set in
     * code.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when its tabs are narrower than the view.
        setFillViewport(true);
        titleOffset = dp(TITLE_OFFSET_DP);
        tabStrip = new TabStrip(context);
        // The strip is this scroll view's only child; every tab lives inside it.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTitleColor(int color) {
        titleColor = color;
        // Existing tabs are recoloured at once; tabs built later pick the colour up in
        // populateTabStrip.
        updateTitleColors();
    }

    public void setSelectedTitleColor(int color) {
        selectedTitleColor = color;
        updateTitleColors();
    }

    /**
     * Colours of the line under the selected tab, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The array itself is kept, not copied, and invalidate makes the next draw use it.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Colours of the separators between tabs, used in turn by tab position.
     */
    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Each tab is inflated from layoutResId; the view with textViewId (a TextView) gets the title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Receives the pager's page changes after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Removing the old tabs first lets a second call rebuild the strip instead of appending to
        // it.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Detaching from the previous pager stops its page changes from moving this strip.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // Tabs reflect the adapter's count at this moment; they are rebuilt only when
            // setViewPager is called again.
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter the strip stays empty, and TabStrip.onDraw then draws nothing.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            if (distributeEvenly) {
                // The cast holds because inflating with tabStrip as parent gives the view
                // LinearLayout parameters.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the strip evenly; with fillViewport, three tabs
                // in a 900 px view get 300 px each.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            // The listener needs a final copy of the loop index, since i keeps changing.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Puts the indicator under the current page with no slide before any scroll event arrives.
        tabStrip.onPageChanged(viewPager.getCurrentItem(), 0f);
        updateTitleColors();
    }

    private void updateTitleColors() {
        // -1 matches no tab, so without a pager every title gets titleColor and no tab is
        // selected.
        int selected = viewPager != null ? viewPager.getCurrentItem() : -1;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView titleView = (TextView) tabStrip.getChildAt(i).findViewById(tabViewTextViewId);
            if (titleView != null) {
                titleView.setTextColor(i == selected ? selectedTitleColor : titleColor);
            }
            // The selected state lets state-list backgrounds in the tab layout mark the current
            // tab.
            tabStrip.getChildAt(i).setSelected(i == selected);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Indexes outside the built tabs are ignored, for example while the strip is still empty.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // For a tab whose left edge is at 300 px, with positionOffset 0 and titleOffset 48 (24 dp
        // at density 2), the view scrolls to 252.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            // Leaves part of the previous tab in view.
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 24 dp at density 1.5 gives
        // 36.5, which becomes 36.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator and scroll only follow positions that have a tab; the outside listener
            // is told either way.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.onPageChanged(position, positionOffset);
                View selectedTab = tabStrip.getChildAt(position);
                // Scrolls part of the way across the current tab as the drag progresses: an offset
                // of 0.5 on a 200 px tab adds 100 px.
                int extraOffset = selectedTab != null ? (int) (positionOffset * selectedTab.getWidth()) : 0;
                scrollToTab(position, extraOffset);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page set without dragging gives no scroll offsets, so the indicator jumps here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            updateTitleColors();
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding so that the next onPageSelected sees the current state.
            scrollState = state;
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * The row of tab views. Draws the indicator under the selected tab (sliding towards the next
     * one while the pager is dragged) and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorThickness;
        private final int dividerThickness;
        int[] indicatorColors = {Color.WHITE};
        int[] dividerColors = {Color.GRAY};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and without this call neither the indicator
            // nor the dividers would be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (INDICATOR_THICKNESS_DP * density + 0.5f);
            // Clamped to at least one pixel so that dividers stay visible on low-density screens.
            dividerThickness = Math.max(1, (int) (DIVIDER_THICKNESS_DP * density + 0.5f));
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            if (childCount == 0) {
                return;
            }

            if (selectedPosition >= 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                // Blends the current and next tab edges by the drag offset: at 0.25, with the
                // current tab at 0–200 and the next at 200–400, the indicator spans 50–250.
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    View nextTitle = getChildAt(selectedPosition + 1);
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
                }
                paint.setColor(colorAt(indicatorColors, selectedPosition));
                canvas.drawRect(left, height - indicatorThickness, right, height, paint);
            }

            // Dividers span the middle half of the strip's height.
            int dividerTop = height / 4;
            int dividerBottom = height - dividerTop;
            // One divider sits at the right edge of each tab except the last, so n tabs get n−1
            // dividers.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorAt(dividerColors, i));
                canvas.drawRect(child.getRight(), dividerTop, child.getRight() + dividerThickness, dividerBottom, paint);
            }
        }

        private static int colorAt(int[] colors, int position) {
            // Null or empty colours give transparent paint, so that part draws nothing.
            if (colors == null || colors.length == 0) {
                return Color.TRANSPARENT;
            }
            // Colours repeat by position: with two colours, tab 3 uses the second one.
            return colors[position % colors.length];
        }
    }
}
