/*
 * A preference that shows the title of the selected ringtone as its summary and opens the system
 * ringtone picker on click. The hosting context must be a BasePreferencesActivity: the constructor
 * casts it to get the ringtone helper, and onClick casts it to start the picker under a random
 * request code. selectedUri is the shared state. The constructor loads it from the data store,
 * resolveUri may rewrite and persist it while building the summary, and setRingtoneUri replaces it
 * with the picked Uri. The framework default hooks are overridden to use the helper's default Uri
 * for the configured type.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Random;

import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ConfigPreferenceDataStore;
import app.restrictions.BasePreferencesActivity;

public class SlnkRingtonePreference extends SlnkPreference {
    private Object defaultValue;
    private boolean valueAsSummary;
    private String selectedUri;
    private int ringtoneType;
    /**
     * Must be assigned before readAttributes, which asks it for the default Uri.
     */
    private SlnkRingtoneManager ringtoneHelper;
    /**
     * Set by onClick and cleared to 0 by setRingtoneUri; exposed through getRequestCode.
     */
    private int requestCode;

    public SlnkRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringtoneHelper = ((BasePreferencesActivity) getContext()).getRingtoneHelper();
        readAttributes(attrs);
        setPreferenceDataStore(new ConfigPreferenceDataStore(getContext(), valueAsSummary));
        // The initial selection is the stored string, or the default Uri string when nothing is
        // stored.
        selectedUri = getPreferenceDataStore().getString(getKey(), defaultValue.toString());
        setSummaryProvider(this::resolveSummary);
    }

    private void readAttributes(AttributeSet attrs) {
        AttributeReader attributeReader = new AttributeReader(getContext(), attrs);
        defaultValue = attributeReader.getString(Attrs.valueStyleable, Attrs.valueIndex);
        valueAsSummary = attributeReader.getBoolean(Attrs.flagStyleable, Attrs.flagIndex, false);
        ringtoneType = attributeReader.getInt(
                Attrs.widthStyleable,
                Attrs.ringtoneTypeIndex,
                RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION
                 | RingtoneManager.TYPE_ALARM);

        // From here on, defaultValue is the helper's default Uri for ringtoneType; the summary
        // fallback and the picker defaults use it.
        defaultValue = ringtoneHelper.getDefaultUri(ringtoneType).toString();
    }

    // Resolves a stored value to a ringtone title, falling back to the default ringtone
    private String resolveUri(String uriVal) {
        String ringtoneTitle = null;

        if (!TextUtils.isEmpty(uriVal)) {
            // A stored value equal to the default title, ignoring case, is shown as is.
            if (uriVal.equalsIgnoreCase(ringtoneHelper.defaultRingtoneTitle)) {
                return uriVal;
            } else if (uriVal.startsWith("content://")) {
                // content Uris are turned into a title, with the default Uri string supplied as
                // the helper's fallback.
                ringtoneTitle = ringtoneHelper.getTitleForUri(getContext(), uriVal, defaultValue.toString());
            } else {
                // Any other non-empty text is treated as a ringtone title. It is converted to its
                // Uri, that Uri is persisted and resolved again, and selectedUri is updated.
                String ringtoneUri = ringtoneHelper.getUriForTitle(uriVal);
                if (ringtoneUri != null) {
                    persistString(ringtoneUri);
                    ringtoneTitle = resolveUri(ringtoneUri);
                    selectedUri = ringtoneUri;
                }
            }
        }
        // When nothing resolves, including an empty or null value, the default Uri is persisted,
        // becomes the selection and is resolved instead.
        if (ringtoneTitle == null) {
            String fallbackUri = this.defaultValue.toString();
            persistString(fallbackUri);
            ringtoneTitle = resolveUri(fallbackUri);
            selectedUri = fallbackUri;
        }
        return ringtoneTitle;
    }

    private CharSequence resolveSummary(Preference preference) {
        // Building the summary can persist a replacement value as a side effect of resolveUri.
        return resolveSelectedUri();
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRingtoneUri(Uri uri) {
        // A null Uri, which the picker returns for Silent, is stored as the helper's default
        // title, and resolveUri later shows that title as is.
        selectedUri = uri != null ? uri.toString() : ringtoneHelper.defaultRingtoneTitle;
        persistString(selectedUri);
        requestCode = 0;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected void onClick() {
        super.onClick();
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getTitle());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        // The picker offers both a Default entry and a Silent entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultValue.toString()));
        Uri existingUri = null;
        // When the selection is the default title, no existing Uri is passed; with no selection at
        // all, the default Uri is passed.
        if (selectedUri != null) {
            if (!selectedUri.equalsIgnoreCase(ringtoneHelper.defaultRingtoneTitle)) {
                existingUri = Uri.parse(selectedUri);
            }
        } else {
            existingUri = Uri.parse(defaultValue.toString());
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        // nextInt(100) gives 0 to 99, so the request code falls in 101 to 200.
        requestCode = new Random().nextInt(100) + 101;
        ((BasePreferencesActivity) getContext()).startActivityForResult(intent, requestCode);
    }

    protected String resolveSelectedUri() {
        return resolveUri(selectedUri);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Both default hooks ignore the framework's input and use the helper's default Uri string.
        return defaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(this.defaultValue);
    }
}
