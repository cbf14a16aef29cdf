/*
 * Draws one tab view per ViewPager page in a horizontally scrolling row and slides an indicator
 * bar under the selected tab as the pager moves. setCustomTabView and setDistributeEvenly must be
 * called before setViewPager, because populateTabStrip reads those settings once, when it inflates
 * the tabs. The inner TabStrip holds the selected position and the scroll fraction. The page
 * listener updates both values, and onDraw interpolates the bar between two neighbouring tabs.
 */
package com.fenlevel.sbi.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlevel.sbi.R;

/**
 * Tab strip over a ViewPager: one tab view per page with its title and, for a TabAdapter, its
 * badge. A tap selects the page, and paging moves the indicator under the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport set, a strip narrower than the screen is stretched to the full width,
        // which lets evenly weighted tabs share all of it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Both ids are needed: a zero layout id makes inflate fail, and the text view id must exist
     * inside that layout.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Only the first color is used; calling this with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.paint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset is the fraction, from 0 up to 1, of the way from page position to
                // the next one; onDraw uses it to place the bar between the two tabs.
                tabStrip.moveTo(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.moveTo(position, 0f);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));

            // The badge view is optional: a tab layout without R.id.badge simply shows no badge.
            TextView badge = (TextView) tabView.findViewById(R.id.badge);
            CharSequence badgeText = adapter instanceof TabAdapter ? ((TabAdapter) adapter).getBadgeText(i) : null;
            if (badge != null) {
                badge.setText(badgeText);
                // Null text hides the badge, so adapters that are not a TabAdapter never show one.
                badge.setVisibility(badgeText == null ? View.GONE : View.VISIBLE);
            }

            if (distributeEvenly) {
                // Inflating with tabStrip as parent, without attaching, gives LinearLayout params,
                // so this cast holds; width 0 with weight 1 splits the strip equally.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }

        // Puts the bar under the pager's current page without any offset, e.g. when the pager was
        // already on page 2 before the tabs were built.
        tabStrip.moveTo(viewPager.getCurrentItem(), 0f);
    }

    /**
     * The row of tab views; draws the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        final Paint paint = new Paint();
        int selectedPosition;
        float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(0xFFFFFFFF);
        }

        /**
         * Also marks only the tab at position as selected, so selector backgrounds and text colors
         * follow the page.
         */
        void moveTo(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getChildCount() == 0) {
                return;
            }

            // Math.min keeps the index valid when the selected position is past the last tab.
            View selected = getChildAt(Math.min(selectedPosition, getChildCount() - 1));
            float left = selected.getLeft();
            float right = selected.getRight();
            // The bar moves toward the next tab by the scroll fraction. For example, tab 1 spans
            // 200..400, tab 2 spans 400..650 and the offset is 0.5: the bar then runs from 300 to
            // 525.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }

            // The bar is 3 dp thick at the bottom edge; at density 2 that is a 6-pixel band.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
