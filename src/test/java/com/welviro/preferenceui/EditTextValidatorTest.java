package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextValidatorTest {
    /**
     * Every validator in a test reports into this one list, so the expected list runs in call
     * order across all of them.
     */
    private final List<Boolean> results = new ArrayList<>();

    private void validate(int mode, String... inputs) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        // The validator is held only by the listener it puts on the EditText, and each setText
        // then reports one result.
        new EditTextValidator(mode, editText, results::add);
        for (String input : inputs) {
            editText.setText(input);
        }
    }

    @Test
    public void eachModeChecksItsOwnForm() {
        validate(0, "ftp://files.example.com", "www.example.com");
        validate(1, "HTTPS://example.com", "http://example.com");
        validate(2, "first.last@example.co.uk", "user@localhost");
        validate(9, "123", "-1", "");
        validate(5, "anything");
        // The results of the five validators are checked together, in the order their inputs were
        // set.
        assertEquals(List.of(true, false, true, false, true, false, true, false, false), results);
    }

    @Test
    public void aRangeAppliesOnlyWithBothBounds() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        EditTextValidator validator = new EditTextValidator(9, editText, results::add);
        // A bound of -1 leaves the range unset, so "99" still passes.
        validator.setRange(-1, 10);
        editText.setText("99");
        validator.setRange(1, 10);
        editText.setText("99");
        // This is too large for an int, and it fails like any value that is out of range.
        editText.setText("99999999999");
        assertEquals(List.of(true, false, false), results);
    }
}
