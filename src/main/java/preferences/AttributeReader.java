/*
 * Reads single values from an XML attribute set for a given styleable array, falling back to the
 * caller's default when no attribute set was given. Each getter obtains its own TypedArray, reads
 * one index and recycles it before returning, so no TypedArray outlives a call and reading several
 * attributes repeats the lookup.
 */
package preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

public class AttributeReader {

    private Context context;



    /**
     * May be null; every getter then returns its default, and getString returns null.
     */
    private AttributeSet attrs;

    public AttributeReader(Context context, AttributeSet attrs) {
        this.context = context;

        this.attrs = attrs;

    }

    public boolean getBoolean(int[] styleable, int index, boolean defaultValue) {
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            boolean value = ta.getBoolean(index, defaultValue);
            // The TypedArray is recycled as soon as the value is copied out, since it must not be
            // used after recycle.
            ta.recycle();
            return value;
        }
        return defaultValue;
    }


    public int getInt(int[] styleable, int index, int defaultValue) {
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            int value = ta.getInt(index, defaultValue);
            ta.recycle();
            return value;
        }
        return defaultValue;
    }

    public int getResourceId(int[] styleable, int index, int defaultValue) {
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            int value = ta.getResourceId(index, defaultValue);
            ta.recycle();
            return value;
        }
        return defaultValue;
    }


    public String getString(int[] styleable, int index) {
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            String value = ta.getString(index);
            ta.recycle();
            return value;
        }
        // With no attribute set there is no default to give back, so the result is null; a missing
        // attribute likewise yields null from TypedArray.getString.
        return null;
    }

    public String getStringOr(int[] styleable, int index, String defaultValue) {
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            String value = ta.getString(index);
            ta.recycle();
            // Null and empty strings both count as absent, so an attribute set to an empty string
            // still gives defaultValue.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return defaultValue;
    }


    public Set<String> getStringSet(int[] styleable, int index, Set<String> defaultValue) {
        Set<String> values = null;
        if (this.attrs != null) {
            TypedArray ta = this.context.obtainStyledAttributes(this.attrs, styleable);
            CharSequence[] textArray = ta.getTextArray(index);
            if (textArray != null) {
                // A HashSet drops duplicate entries and keeps no order, e.g. {a, b, a} becomes {a,
                // b}.
                values = new HashSet<>();
                for (CharSequence text : textArray) {
                    values.add(text.toString());
                }
            }

            ta.recycle();
        }
        // A missing array and an empty one both give defaultValue, which may itself be null.
        if ((values == null) || (values.size() == 0)) {
            return defaultValue;
        }
        return values;
    }
}
