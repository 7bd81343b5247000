/*
 * Shows a field icon that may be either a drawable resource or an emoji. setImageResource sends
 * non-negative ids to the normal ImageView path and wraps negative ones in an EmojiDrawable, which
 * draws the code point's text scaled to whatever bounds the view gives it.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon view for field icons: a positive value is a drawable resource, a negative value an emoji
 * code point (see ShelfSettings.codePointText), and 0 clears the image.
 */
public class ImageEmojiView extends ImageView {

    public ImageEmojiView(Context context) {
        super(context);
    }

    public ImageEmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        // Zero also takes this path, so it is handled by ImageView itself.
        if (resId >= 0) {
            super.setImageResource(resId);
        } else {
            // The negative value itself is passed to codePointText.
            setImageDrawable(new EmojiDrawable(ShelfSettings.codePointText(resId).toString()));
        }
    }

    /**
     * Draws the emoji text centred in its bounds, sized to fit them.
     */
    static class EmojiDrawable extends Drawable {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EmojiDrawable(String text) {
            this.text = text;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The glyph takes 80% of the shorter side, so a 100 by 60 box gets 48 px text and
            // stays inside it.
            paint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.8f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
            // down by half the glyph height, putting the glyph's middle on the centre line.
            float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            // The 48 by 48 size is used only when the view sizes itself from the drawable.
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the glyph pixels are painted, so the rest of the bounds stays see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
