package com.welviro.preferenceui.views;

/**
 * The role word a view adds to its content description, from its itemLabel attribute:
 * 0 none, 1 button, 2 link, 3 heading.
 */
public class ItemLabel {
    private static final String[] LABELS = {"", "button", "link", "heading"};

    private final int value;

    public ItemLabel(int value) {
        this.value = value;
    }

    public String getLabel() {
        return value >= 0 && value < LABELS.length ? LABELS[value] : "";
    }
}
