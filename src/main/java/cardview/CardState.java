package cardview;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A card: its view, the background drawn behind it and its padding options.
 */
final class CardState {
    private final View cardView;
    private final Drawable cardBackground;
    private final boolean useCompatPadding;
    private final boolean preventCornerOverlap;

    CardState(View cardView, Drawable cardBackground, boolean useCompatPadding, boolean preventCornerOverlap) {
        this.cardView = cardView;
        this.cardBackground = cardBackground;
        this.useCompatPadding = useCompatPadding;
        this.preventCornerOverlap = preventCornerOverlap;
        cardView.setBackground(cardBackground);
    }

    View getCardView() {
        return cardView;
    }

    Drawable getCardBackground() {
        return cardBackground;
    }

    boolean getUseCompatPadding() {
        return useCompatPadding;
    }

    boolean getPreventCornerOverlap() {
        return preventCornerOverlap;
    }

    /** Insets the card's content. */
    void setPadding(int left, int top, int right, int bottom) {
        cardView.setPadding(left, top, right, bottom);
    }
}
