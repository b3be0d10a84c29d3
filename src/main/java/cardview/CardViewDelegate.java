package cardview;

import android.content.res.ColorStateList;

/**
 * How a card's background, corners, padding and elevation are kept for a CardState.
 */
interface CardViewDelegate {
    float getRadius(CardState cardState);

    float getPadding(CardState cardState);

    void setRadius(CardState cardState, float radius);

    float getMinWidth(CardState cardState);

    float getMinHeight(CardState cardState);

    ColorStateList getBackgroundColor(CardState cardState);

    float getElevation(CardState cardState);

    void setElevation(CardState cardState, float elevation);

    void setBackgroundColor(CardState cardState, ColorStateList color);

    void initialize(CardState cardState);

    void onRecalculate(CardState cardState);

    void onReset();

    void updateBackground(CardState cardState, float radius);
}
