package cardview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A card's background: a rectangle with rounded corners filled with the colour for the card's
 * state, inset by the padding when compat padding is on.
 */
final class RoundRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private float radius;
    private ColorStateList color;
    private boolean insetForPadding;

    RoundRectDrawable(ColorStateList color, float radius, float padding) {
        this.color = color;
        this.radius = radius;
        this.padding = padding;
    }

    float getRadius() {
        return radius;
    }

    float getPadding() {
        return padding;
    }

    void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    ColorStateList getColor() {
        return color;
    }

    void setColor(ColorStateList color) {
        this.color = color;
        invalidateSelf();
    }

    /** Corner overlap moves only the content (CardViewImpl.updatePadding), not the background. */
    void setRadiusAndPadding(float radius, boolean useCompatPadding, boolean preventCornerOverlap) {
        this.radius = radius;
        this.insetForPadding = useCompatPadding;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        if (insetForPadding) {
            bounds.inset(padding, padding);
        }
        paint.setColor(color.getColorForState(getState(), color.getDefaultColor()));
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override
    public boolean isStateful() {
        return color.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        return color.isStateful();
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
        return PixelFormat.TRANSLUCENT;
    }
}
