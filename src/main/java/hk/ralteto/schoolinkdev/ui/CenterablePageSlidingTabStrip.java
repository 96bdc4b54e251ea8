package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A PagerSlidingTabStrip that keeps the selected tab in the middle of the strip.
 */
public class CenterablePageSlidingTabStrip extends PagerSlidingTabStrip {

    public CenterablePageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getScrollTarget(View tab, float offset) {
        // Puts the tab's middle at the strip's middle. A 200-wide tab at 400 in a 1000-wide strip
        // gives 400 + 100 - 500 = 0.
        return tab.getLeft() + (int) (offset * tab.getWidth()) + tab.getWidth() / 2 - getWidth() / 2;
    }
}
