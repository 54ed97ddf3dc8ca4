// Stand-in for the "rate this app" helper library (not served): it opens the app's store page.
package org.b.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a_2 {
    public static void a(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
