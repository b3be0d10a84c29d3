/*
 * Implements the card delegate by keeping radius, padding and color on the card's
 * RoundRectDrawable background and elevation on the card view itself. initialize and onRecalculate
 * both reapply the current radius through updateBackground, which first configures the drawable
 * and then derives the card's content padding from it. Every call needs the card's background to
 * be a RoundRectDrawable, since the cast fails otherwise.
 */
package cardview;

import android.content.res.ColorStateList;

class CardViewImpl
        implements CardViewDelegate {
    CardViewImpl() {
    }

    private RoundRectDrawable getCardBackground(CardState cardState) {
        return (RoundRectDrawable) cardState.getCardBackground();
    }

    @Override
    public float getRadius(CardState cardState) {
        return getCardBackground(cardState).getRadius();
    }

    @Override
    public float getPadding(CardState cardState) {
        return getCardBackground(cardState).getPadding();
    }

    @Override
    public void setRadius(CardState cardState, float radius) {
        getCardBackground(cardState).setRadius(radius);
    }

    @Override
    public float getMinWidth(CardState cardState) {
        // The minimum size is the drawable's padding on both sides, e.g. padding 4 gives 8;
        // getMinHeight uses the same rule.
        return getPadding(cardState) * 2.0F;
    }

    @Override
    public ColorStateList getBackgroundColor(CardState cardState) {
        return getCardBackground(cardState).getColor();
    }

    @Override
    public float getMinHeight(CardState cardState) {
        return getPadding(cardState) * 2.0F;
    }

    @Override
    public float getElevation(CardState cardState) {
        return cardState.getCardView().getElevation();
    }

    @Override
    public void setElevation(CardState cardState, float elevation) {
        cardState.getCardView().setElevation(elevation);
    }

    @Override
    public void setBackgroundColor(CardState cardState, ColorStateList color) {
        getCardBackground(cardState).setColor(color);
    }

    @Override
    public void initialize(CardState cardState) {
        updateBackground(cardState, getRadius(cardState));
    }

    @Override
    public void onRecalculate(CardState cardState) {
        updateBackground(cardState, getRadius(cardState));
    }

    @Override
    public void onReset() {
    }

    @Override
    public void updateBackground(CardState cardState, float radius) {
        // The drawable must be updated first, because updatePadding then reads its new radius and
        // padding.
        getCardBackground(cardState).setRadiusAndPadding(radius, cardState.getUseCompatPadding(), cardState.getPreventCornerOverlap());
        updatePadding(cardState);
    }

    public void updatePadding(CardState cardState) {
        // Without compat padding the content sits flush, so all four paddings are zero.
        if (!cardState.getUseCompatPadding()) {
            cardState.setPadding(0, 0, 0, 0);
            return;
        }
        float radius = getRadius(cardState);
        float padding = getPadding(cardState);
        // Fractional insets round up so the padding is never below the computed value, e.g. 3.2
        // becomes 4; left and right share one value, top and bottom another.
        int horizontalPadding = (int) Math.ceil(RoundRectHelper.calculateHorizontalPadding(radius, padding, cardState.getPreventCornerOverlap()));
        int verticalPadding = (int) Math.ceil(RoundRectHelper.calculateVerticalPadding(radius, padding, cardState.getPreventCornerOverlap()));
        cardState.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
}
