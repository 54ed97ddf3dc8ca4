// Stand-in for the material-preferences library's preference screen base (not served): a plain
// PreferenceActivity that inflates the preference XML named by getPreferencesXmlId().
package com.lb.material_preferences_library;

import android.os.Bundle;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity {
    protected abstract int getPreferencesXmlId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }
}
