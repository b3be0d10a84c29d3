package app.galrevan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * <p>Observes some content provider keys and forces their default values, either on every
 * change or only when they take one of the restricted values, for example:
 * 
 * <pre>
 * HashMap&lt;String, RestrictedKeyDefinition&gt; restrictedKeys = new HashMap&lt;String, RestrictedKeyDefinition&gt;();
 * 
 * Integer[] restricted_timeouts = {0};
 * restrictedKeys.put("proximity-timeout", new RestrictedKeyDefinition("integer", true, restricted_timeouts, 180));
 * restrictedKeys.put("display-timeout", new RestrictedKeyDefinition("integer", true, restricted_timeouts, 180));
 * 
 * RestrictedKeysManager slnkProvider = new RestrictedKeysManager();
 * slnkProvider.restrictValueChanges(this, restrictedKeys);
 * </pre>
 * </p>
 */
public class RestrictedKeysManager {
	/**
	 * Forces chosen preference keys back to their defaults whenever an observed change makes them
	 * differ.
	 */
	private ContentResolver contentResolver;
	private HashMap<String, RestrictedKeyDefinition> keyDefinitions = new HashMap<String, RestrictedKeyDefinition>();
	private Context context = null;
	private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
	private ProviderPreferences settings;


	/**
	 * The observer runs on the Looper of the thread that created this manager.
	 */
	private final ContentObserver restrictedKeysObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);

			Log.d("SlnkContentProvider", className + ": restrictedKeysContentObserver: onChange: " + uri);

			// The last path segment is the preference key, matching the URI built in
			// registerKeyObserver.
			String key = uri.getLastPathSegment();
			updateValue(key);
		}
	};
	
	/**
	 * Returns null for an unknown type, so such keys never count as restricted.
	 */
	private Object getValueByType(String key, String type) {
		Object currentValue = null;
		switch (type) {
		case "string": {
			currentValue = settings.getString(key);
			break;
		}
		case "integer": {
			currentValue = settings.getInt(key);
			break;
		}
		case "long": {
			currentValue = settings.getLong(key);
			break;
		}
		case "boolean": {
			currentValue = settings.getBoolean(key);
			break;
		}
		}
		return currentValue;
	}

	private void initObserver() {
		Log.d("SlnkContentProvider", className + ": initObserver");
		settings = new ProviderPreferences(context);
		keyDefinitions.forEach(
				(key, value) -> registerKeyObserver(key, value)
		);
		validateValuesOnInit();
	}

	private void registerKeyObserver(String key, RestrictedKeyDefinition keySettings) {
		Uri keyUri = Uri.parse("content://" + context.getPackageName() + "/" + keySettings.getType() + "/preferences/" + key);
		keySettings.setKeyUri(keyUri);
		contentResolver.registerContentObserver(keyUri, true, restrictedKeysObserver);
	}

	private void validateKeyOnInit(String key, RestrictedKeyDefinition keySettings) {
		Object defaultValue = keySettings.getDefaultValue();
		boolean isDefaultValue = isValueAlreadyDefault(key, keySettings.getType(), defaultValue);
		if (!isDefaultValue) {
			Log.d("SlnkContentProvider", className + ": validateValueOnInit: found key with non-default value, so setting default value for key: " + key + ", defaultValue: " + defaultValue);
			updateValue(key);
		}
	}

	private void setDefaultValue(String key, String type, Object defaultValue) {
		Log.d("SlnkContentProvider", className + ": setDefaultValue: key: " + key + ", type: " + type + ", defaultValue: " + defaultValue);
		switch (type) {
			case "string": {
				settings.setString(key, (String) defaultValue);
				break;
			}
			case "boolean":
				settings.setBoolean(key, (Boolean) defaultValue);
				break;
			case "long":
				settings.setLong(key, (Long) defaultValue);
				break;
			case "integer":
				settings.setInt(key, (Integer) defaultValue);
				break;
		}
	}

	private void setDefaultValueForRestrictedValues(String key, Object[] valuesToRestrict, String type, Object defaultValue) {
		Log.d("SlnkContentProvider", className + ": setDefaultValueForOnlyRestrictedValues: key: " + key + ", type: " + type + ", defaultValue: " + defaultValue + ", valuesToRestrict: " + Arrays.toString(valuesToRestrict));
		if (valuesToRestrict != null && valuesToRestrict.length >= 1) {
			// the value should be parsed based on type
			Object currentValue = getValueByType(key, type);
			// The comparison uses equals, so restricted values must be the same boxed type that
			// getValueByType returns: Integer for "integer", not Long.
			if (currentValue != null && Arrays.asList(valuesToRestrict).contains(currentValue)) {
				setDefaultValue(key, type, defaultValue);
			}
		} else {
			Log.e("SlnkContentProvider", className + ": setDefaultValueForOnlyRestrictedValues: valuesToRestrict is null or empty, need to fix this in code.");
		}
	}

	/**
	 * Keys that are not defined here are ignored, because the observer may fire for other URIs.
	 */
	private void updateValue(String key) {
		if (key == null) {
			return;
		}
		RestrictedKeyDefinition keySettings = keyDefinitions.get(key);
		if (keySettings == null) {
			return;
		}
		Object defaultValue = keySettings.getDefaultValue();
		boolean isDefaultValue = isValueAlreadyDefault(key, keySettings.getType(), defaultValue);
		if (!isDefaultValue) {
			// With restricted values, only listed values are reset. Otherwise, any value other
			// than the default is reset.
			if (keySettings.hasRestrictedValuesFlag()) {
				setDefaultValueForRestrictedValues(key, keySettings.getRestrictedValues(), keySettings.getType(), defaultValue);
			} else {
				setDefaultValue(key, keySettings.getType(), defaultValue);
				Log.d("SlnkContentProvider", className + ": updateValue: onChange: setting \"" + key + "\" value to default: " + defaultValue);
			}
		}
	}

	private boolean isValueAlreadyDefault(String key, String type, Object defaultValue) {
		Object currentValue = getValueByType(key, type);
		Log.d("SlnkContentProvider", className + ": validateIfTheValueIsAlreadyDefault: key: " + key + ", type: " + type + ", currentValue: " + currentValue + ", defaultValue: " + defaultValue);
		// Objects.equals also compares boxed types, so an Integer default never equals a Long
		// current value.
		if (Objects.equals(currentValue, defaultValue)) {
			Log.i("SlnkContentProvider", className + ": validateIfTheValueIsAlreadyDefault: value for \"" + key + "\" is already default: " + currentValue);
			return true;
		}
		return false;
	}

	private void validateValuesOnInit() {
		Log.d("SlnkContentProvider", className + ": validateValueOnInit");
		keyDefinitions.forEach(
				(key, value) -> validateKeyOnInit(key, value)
		);
	}

	/**
	 * Force certain key values identified in the HashMap to an enforced value.
	 * 
	 * @param context
	 *            An Android context.
	 * @param keyDefinitions
	 *            A HashMap of string key names that identify values we wish to
	 *            override with the contained RestrictedKeyDefinition value.
	 * 
	 */
	public void restrictValueChanges(final Context context, HashMap<String, RestrictedKeyDefinition> keyDefinitions) {
		Log.d("SlnkContentProvider", className + ": restrictValueChanges");
		this.context = context;
		this.keyDefinitions = keyDefinitions;
		this.contentResolver = context.getContentResolver();

		//If we have some keys to restrict, then do so
		if(!keyDefinitions.isEmpty()){
			initObserver();
		}
	}

	public void unregisterObserver() {
		Log.d("SlnkContentProvider", className + ": unregisterObserver");
		if (contentResolver != null) {
			contentResolver.unregisterContentObserver(restrictedKeysObserver);
		}
	}

	/**
	 * Defines an override value for a key.
	 */
	public static class RestrictedKeyDefinition {
		/**
		 * The value type: "string", "integer", "long" or "boolean".
		 */
		private final String type;
		private final boolean hasRestrictedValues;
		private final Object[] restrictedValues;
		private final Object defaultValue;
		private Uri keyUri = null;

		public RestrictedKeyDefinition(String type, boolean hasRestrictedValues, Object[] restrictedValues, Object value) {
			this.type = type;
			this.hasRestrictedValues = hasRestrictedValues;
			this.restrictedValues = restrictedValues;
			defaultValue = value;
		}

		protected Object getDefaultValue() {
			return defaultValue;
		}

		/**
		 * The value type of the stored value, also used as path segment of its URI.
		 *
		 * For ex.
		 *<pre>
		 * string
		 * integer
		 * long
		 * boolean
		 * </pre>
		 */
		protected String getType() {
			return type;
		}

		/**
		 * The rogue values, for which the default value should be set.
		 */
		protected Object[] getRestrictedValues() {
			return restrictedValues;
		}

		/**
		 * If this is set to true, we should check if the value exists in restricted array and setDefault if it does.
		 * If this is set to false, the default value should be set for each onChange event
		 */
		protected boolean hasRestrictedValuesFlag() {
			return hasRestrictedValues;
		}

		protected void setKeyUri(Uri keyUri) {
			this.keyUri = keyUri;
		}
	}
}
