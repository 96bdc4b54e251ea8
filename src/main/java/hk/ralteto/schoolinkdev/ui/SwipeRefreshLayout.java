package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container, as used in its layouts.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    /**
     * Used when creating the view in code; the two-argument constructor is used for layouts.
     */
    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
