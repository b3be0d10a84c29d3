/*
 * Checks an EditText's text after every edit against a rule picked by an integer mode, restyles
 * the field and reports the result to an optional listener. The constructor registers an inner
 * TextWatcher whose afterTextChanged runs one of the private checks (URL scheme, HTTPS scheme,
 * e-mail pattern or integer range) and passes the result to applyValidity. setRange must be
 * called, with both bounds other than -1, for the numeric mode to enforce bounds. Text already in
 * the field is not checked until it is edited.
 */
package com.welviro.preferenceui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import preferences.Styles;

public class EditTextValidator {
    private final EditText editText;
    private final ValidationListener listener;
    /**
     * -1 in either bound means no range is set, and then any all-digit input counts as valid;
     * with a range, a leading minus sign is allowed too.
     */
    private int minValue = -1;
    private int maxValue = -1;
    private final int validationMode;

    /**
     * No check runs here, so the listener hears nothing until the first text change.
     */
    public EditTextValidator(int validationMode, EditText editText, ValidationListener listener) {
        this.validationMode = validationMode;
        this.editText = editText;
        editText.addTextChangedListener(new ValidationWatcher());
        this.listener = listener;
    }

    /**
     * Both bounds must be set for the range to apply; if either is left at -1, isNumberInRange
     * only checks for digits.
     */
    protected void setRange(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    private boolean isEmail(String input) {
        Pattern validEmailAddressRegex = Pattern.compile(
                "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = validEmailAddressRegex.matcher(input);
        return matcher.matches();
    }

    private boolean isNumberInRange(String input) {
        // Digits only, after a minus sign when a range is set, so other signs, spaces and an empty
        // string are rejected. With a range set, a value too large for an int throws and counts
        // as invalid.
        String digits = this.minValue != -1 && this.maxValue != -1 && input.startsWith("-") ? input.substring(1) : input;
        boolean isInRange = !TextUtils.isEmpty(digits) && TextUtils.isDigitsOnly(digits);
        if (isInRange && this.minValue != -1 && this.maxValue != -1) {
            try {
                int value = Integer.parseInt(input);
                isInRange = value >= this.minValue && value <= this.maxValue;
            } catch (NumberFormatException e) {
                isInRange = false;
            }
        }

        return isInRange;
    }

    private boolean isHttpsUrl(String input) {
        input = input.toLowerCase();
        return input.matches("^(https)://.*$");
    }

    private boolean isHttpUrl(String input) {
        input = input.toLowerCase();
        // Accepts the http, https and ftp schemes, each followed by "://".
        return input.matches("^(http|https|ftp)://.*$");
    }

    /**
     * Sets the field's text appearance from the result and then calls the listener, if there is
     * one. The listener is called on every handled edit, not only when the result changes.
     */
    private void applyValidity(EditText editText, boolean isValid) {
        editText.setTextAppearance(isValid ? Styles.item_error : Styles.error_input_line);
        ValidationListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onValidityChanged(isValid);
        }

    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private class ValidationWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        // The validation mode selects the check: 0 URL, 1 HTTPS URL, 2 e-mail, 9 number in range.
        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();
            switch (EditTextValidator.this.validationMode) {
                case 0:
                    EditTextValidator.this.applyValidity(EditTextValidator.this.editText,
                            EditTextValidator.this.isHttpUrl(input));
                    break;
                case 1:
                    EditTextValidator.this.applyValidity(EditTextValidator.this.editText,
                            EditTextValidator.this.isHttpsUrl(input));
                    break;
                case 2:
                    EditTextValidator.this.applyValidity(EditTextValidator.this.editText,
                            EditTextValidator.this.isEmail(input));
                    break;
                case 9:
                    EditTextValidator.this.applyValidity(EditTextValidator.this.editText,
                            EditTextValidator.this.isNumberInRange(input));
                    break;
                // Any other mode leaves the style unchanged and does not call the listener.
                default:
                    break;
            }

        }
    }

    /**
     * Receives the result of each check; the same value can arrive many times in a row.
     */
    protected interface ValidationListener {
        void onValidityChanged(boolean valid);
    }
}
