// Stand-in for the material-preferences library's preference screen base (not served): a plain
// PreferenceActivity that inflates the preference XML named by a().
package com.lb.material_preferences_library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class b extends PreferenceActivity {
    protected abstract int a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(a());
    }
}
