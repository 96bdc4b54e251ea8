package hk.ralteto.schoolinkdev.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One line of text laid over the whole activity, across its width, centred at a fraction of the
 * content's height. It takes no touches, so the screen below keeps working.
 */
public class ScreenWatermark extends TextView {
    private final Activity activity;
    private float verticalPosition = 0.5f;

    public ScreenWatermark(Activity activity) {
        super(activity);
        this.activity = activity;
        setSingleLine();
        // Takes no clicks or focus, so touches go to the views below.
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Where the line's middle sits, from 0 (top of the content) to 1 (bottom).
     */
    public void setVerticalPosition(float verticalPosition) {
        this.verticalPosition = verticalPosition;
        // Lays out again so that onLayout applies the new translation.
        requestLayout();
    }

    public void show() {
        // Adds the view only once; calling show again while it is shown does nothing.
        if (getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setTranslationY(((View) getParent()).getHeight() * verticalPosition - getHeight() / 2f);
    }
}
