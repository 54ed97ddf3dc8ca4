/*
 * Shows the settings screen: the base class inflates R.xml.preferences, and two preferences then
 * get a new key and colored title and summary texts. Each preference is first found by its
 * getString key and then re-keyed to the ResourceStrings value. The checkbox state is read from
 * default SharedPreferences under that new key, so the key used for lookup and the key used for
 * storage can differ.
 */
package com.pelnozo.meyete;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * getPreferencesXmlId() supplies the preference XML that the base class inflates.
 */
public class SettingsActivity extends com.lb.material_preferences_library.PreferenceActivity {
    @Override
    protected int getPreferencesXmlId() {
        return R.xml.preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views the base class
        // inflates.
        setTheme(R.style.AppTheme_Settings);
        super.onCreate(savedInstanceState);
        setupPreference(R.string.settings_thumb_key, ResourceStrings.getString(this, R.string.settings_thumb_title),ResourceStrings.getString(this, R.string.settings_thumb_summary));
        setupPreference(R.string.settings_clear_key, ResourceStrings.getString(this, R.string.settings_clear_title),ResourceStrings.getString(this, R.string.settings_clear_summary));
    }

    private void setupPreference(int preferenceName, String name, String sum) {
        // A preference missing from the XML is skipped without error.
        Preference pref = findPreference(getString(preferenceName));
        if (pref != null) {
            // The key is reset to the ResourceStrings value, which is also the key the checkbox
            // state is read from below.
            pref.setKey(ResourceStrings.getString(this, preferenceName));
            // The title and summary are wrapped in spans covering their full length, so the fixed
            // light-theme text colors apply to the whole string.
            Spannable span = new SpannableString(name);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.primary_text_light)), 0,
                    span.length(), 0);
            pref.setTitle(span);
            span = new SpannableString(sum);

            // Summary
            span.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.secondary_text_light)), 0,
                    span.length(), 0);
            pref.setSummary(span);
            if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference boxPref = (CheckBoxPreference) pref;
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
                // A key with no stored value leaves the checkbox unchecked.
                boxPref.setChecked(shared.getBoolean(ResourceStrings.getString(this, preferenceName), false));
            }
        }
    }
}
