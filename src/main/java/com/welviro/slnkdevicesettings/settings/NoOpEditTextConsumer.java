/*
 * A one-argument Kotlin function over EditText that does nothing, used as the default edit-text
 * hook of SlnkEditTextPreference.
 */
package com.welviro.slnkdevicesettings.settings;

import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NoOpEditTextConsumer extends Lambda implements Function1 {
    public static final NoOpEditTextConsumer INSTANCE = new NoOpEditTextConsumer();

    NoOpEditTextConsumer() {
        super(1);
    }

    @Override
    public Object invoke(Object editText) {
        // A non-EditText argument throws ClassCastException, and null fails the not-null check in
        // accept; the result is always Unit.
        accept((EditText) editText);
        return Unit.INSTANCE;
    }

    public final void accept(EditText it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }
}
