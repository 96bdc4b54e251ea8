// A small working stand-in for Badge (cn.nekocode.badge), written from the app's calls: a
// drawable that draws one text on a rounded rectangle of the badge colour.
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {
    public static final int TYPE_ONLY_ONE_TEXT = 2;

    private final Builder config;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private BadgeDrawable(Builder builder) {
        config = builder;
        backgroundPaint.setColor(builder.badgeColor);
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private String text() {
        return (config.text1 != null) ? config.text1 : "";
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(textPaint.measureText(text()) + config.paddingLeft + config.paddingRight);
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return Math.round(metrics.descent - metrics.ascent + config.paddingTop + config.paddingBottom);
    }

    /** The badge keeps its intrinsic size, centred in the bounds it is given. */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = Math.min(getIntrinsicWidth(), bounds.width());
        float height = Math.min(getIntrinsicHeight(), bounds.height());
        rect.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
                bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
        canvas.drawRoundRect(rect, config.cornerRadius, config.cornerRadius, backgroundPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = rect.top + config.paddingTop - metrics.ascent
                + (height - getIntrinsicHeight()) / 2f;
        float x = rect.left + config.paddingLeft + (width - config.paddingLeft - config.paddingRight) / 2f;
        canvas.drawText(text(), x, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int type = TYPE_ONLY_ONE_TEXT;
        private float paddingLeft, paddingTop, paddingRight, paddingBottom, paddingCenter;
        private float cornerRadius;
        private float textSize = 24f;
        private int textColor = Color.WHITE;
        private int badgeColor = 0xFFCC3333;
        private String text1 = "";

        public Builder() {
        }

        /** Only TYPE_ONLY_ONE_TEXT is drawn: text1 on the badge. */
        public Builder type(int type) {
            // The stored type is never read by draw(), so every badge here shows text1 alone,
            // unlike the library, whose other types draw a number badge or two texts.
            this.type = type;
            return this;
        }

        /** Padding around the text; center is the gap between two texts, unused by one text. */
        public Builder padding(float left, float top, float right, float bottom, float center) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            paddingCenter = center;
            return this;
        }

        public Builder cornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder textSize(float size) {
            textSize = size;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder badgeColor(int color) {
            badgeColor = color;
            return this;
        }

        public Builder text1(String text) {
            text1 = text;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
