package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;

/**
 * A small rounded label laid over a target view. The target is moved into a new FrameLayout that
 * takes its place in the parent (same index and layout params), and the badge sits in that frame.
 * setGravity and setBadgePosition place the badge in the frame; its text is always centred. A new
 * badge is hidden until show().
 */
public class BadgeView extends TextView {
    /** Centred on the target. */
    public static final int POSITION_CENTER = 5;
    /** At the target's right edge, vertically centred; also where a new badge sits. */
    public static final int POSITION_CENTER_VERTICAL_RIGHT = 7;

    private final GradientDrawable background = new GradientDrawable();
    private int badgeGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    private int horizontalMargin;
    private int verticalMargin;

    public static BadgeView attachTo(Context context, View target) {
        return new BadgeView(context, target);
    }

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are in dp scaled by density; at density 2 the corner radius is 20 px and the
        // minimum width 40 px.
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(10 * density);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        // setTextSize(float) takes sp.
        setTextSize(12);
        setMaxLines(1);
        setMinWidth((int) (20 * density));
        setPadding((int) (5 * density), (int) (2 * density), (int) (5 * density), (int) (2 * density));
        // super, so this centres the text; this class's own setGravity would move the badge
        // instead.
        super.setGravity(Gravity.CENTER);
        setVisibility(View.GONE);

        // The target must already have a ViewGroup parent; a detached target fails here.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // A view can have only one parent, so the target leaves its parent before going into the
        // frame.
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        // A 0 size is a weighted one; inside the frame the target fills what the weight gives.
        frame.addView(target, new FrameLayout.LayoutParams(
                params.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.width,
                params.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.height));
        // Added after the target, so the badge draws on top of it.
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The frame takes the target's old index and the same layout params object, so the parent
        // lays it out as it did the target.
        parent.addView(frame, index, params);
        // Needed because any setGravity call made before this point returned before the badge had
        // frame params.
        applyPlacement();
    }

    public void setBadgePosition(int position) {
        // Positions other than the two constants are ignored.
        switch (position) {
            case POSITION_CENTER:
                setGravity(Gravity.CENTER);
                break;
            case POSITION_CENTER_VERTICAL_RIGHT:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }
    }

    /**
     * Places the badge in the target's frame (e.g. Gravity.TOP | Gravity.RIGHT).
     */
    @Override
    public void setGravity(int gravity) {
        badgeGravity = gravity;
        applyPlacement();
    }

    /**
     * Pixels between the badge and the edges it is placed at; a centred badge is moved right and
     * down by them.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyPlacement();
    }

    public void setBadgeBackgroundColor(int color) {
        // Recolours this badge's own drawable in place.
        background.setColor(color);
    }

    /**
     * Shows the amount as a price, e.g. 25.5 as "$25.50".
     */
    public void setPaymentAmount(float amount) {
        setText(getContext().getString(R.string.ui_badge_payment_amount, amount));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPlacement() {
        // TextView's constructor may set a gravity before the badge is in its frame.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Only the edges the badge sits against get a margin, e.g. RIGHT | CENTER_VERTICAL with
        // margins (4, 6) gives left 0, top 6, right 4, bottom 0.
        boolean right = (badgeGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        boolean bottom = (badgeGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        params.gravity = badgeGravity;
        params.setMargins(right ? 0 : horizontalMargin, bottom ? 0 : verticalMargin,
                right ? horizontalMargin : 0, bottom ? verticalMargin : 0);
        // Setting the params back makes the new placement take effect.
        setLayoutParams(params);
    }
}
