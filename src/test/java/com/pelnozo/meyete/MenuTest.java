/*
 * Robolectric tests of the toolbar menu actions: settings, share, feedback, the social links and
 * the hidden rate item. A new AppHarness starts the activity and its local server for each test.
 * click drains previously started activities before clicking, so the intent it returns is the one
 * that menu item started. The feedback tests wait on the snackbar text, then check what the server
 * recorded.
 */
package com.pelnozo.meyete;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * JUnit creates a new instance per test method, so each test gets a freshly started harness.
     */
    private final AppHarness app = AppHarness.start();

    private Intent click(int id) {
        ShadowActivity shadow = shadowOf(app.activity);
        while (shadow.getNextStartedActivity() != null) ;
        shadow.clickMenuItem(id);
        return shadow.getNextStartedActivity();
    }

    private CheckBoxPreference box(SettingsActivity settings, int key) {
        // Looks each preference up by the resource string used as its key.
        return (CheckBoxPreference) settings.findPreference(settings.getString(key));
    }

    @Test
    public void settingsShowsTheCheckboxesAndKeepsATick() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // Stored before settings opens, so the clear box must come up ticked from the saved value,
        // while the thumbnail box shows its default of false.
        prefs.edit().putBoolean("clear_notification", true).commit();
        Intent intent = click(R.id.action_settings);
        // The settings screen is built from the intent the menu click actually started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CheckBoxPreference thumb = box(settings, R.string.settings_thumb_key);
        CheckBoxPreference clear = box(settings, R.string.settings_clear_key);
        assertEquals("Embed the thumbnail|Write the video thumbnail into MP3 files as cover art|false",
                thumb.getTitle() + "|" + thumb.getSummary() + "|" + thumb.isChecked());
        assertEquals("Clear the notification|Remove the notification when a download ends|true",
                clear.getTitle() + "|" + clear.getSummary() + "|" + clear.isChecked());
        // Clicking list position 0 toggles the thumbnail box, which must then be ticked and
        // written to the default preferences.
        settings.getListView().performItemClick(null, 0, 0);
        assertTrue(thumb.isChecked());
        assertTrue(prefs.getBoolean(settings.getString(R.string.settings_thumb_key), false));
    }

    @Test
    public void shareOpensAChooserWithSubjectAndText() {
        Intent chooser = click(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Action, MIME type and subject are joined into one string, so a single comparison checks
        // all three.
        assertEquals(Intent.ACTION_SEND + " text/plain Meyete", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Search, play and download videos with Meyete.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void sendFeedback(String text, final String snackbar) {
        click(R.id.action_feedback);
        // The dialog opened by the feedback item holds the text field, and its positive button
        // submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending runs off the main thread, so the snackbar text is polled until it matches the
        // expected message.
        AppHarness.waitFor(() -> {
            TextView view = (TextView) app.activity.findViewById(android.support.design.R.id.snackbar_text);
            return view != null && view.getText().toString().equals(snackbar);
        });
    }

    @Test
    public void feedbackIsPostedAndThanked() {
        sendFeedback("Nice app", "Thank you for your feedback!");
        assertEquals("[Nice app]", app.server.feedback.toString());
    }

    @Test
    public void feedbackThatCannotBeSentShowsTheError() throws Exception {
        // With the server set to fail, the error snackbar must appear and no feedback may be
        // stored.
        app.server.failing = true;
        sendFeedback("Nice app", "The feedback could not be sent.");
        assertTrue(app.server.feedback.isEmpty());
    }

    @Test
    public void emptyFeedbackSendsNothing() throws Exception {
        // Text of only spaces counts as empty and must give the prompt instead of a send.
        sendFeedback("  ", "Please write something first.");
        // The pause gives any background send time to reach the server before the check that none
        // did.
        Thread.sleep(500);
        assertFalse(app.server.requests.toString().contains("feedback"));
    }

    private void install(String name, int version) {
        // A PackageInfo with only a name and a version code is enough for the package manager
        // shadow to report the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = version;
        shadowOf(app.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void facebookOpensTheAppLinkForItsVersionOrTheBrowser() {
        // With the package absent the link opens in the browser. Version 3002849 gives the page
        // link and 3002850 the facewebmodal link, so the switch lies between these two version
        // codes.
        assertEquals("http://www.facebook.com/meyeteapp", click(R.id.action_facebook).getDataString());
        install("com.facebook.katana", 3002849);
        assertEquals("fb://page/meyeteapp", click(R.id.action_facebook).getDataString());
        install("com.facebook.katana", 3002850);
        assertEquals("fb://facewebmodal/f?href=http://www.facebook.com/meyeteapp", click(R.id.action_facebook).getDataString());
    }

    @Test
    public void twitterOpensTheAppOrTheBrowser() {
        assertEquals("http://twitter.com/meyeteapp", click(R.id.action_twiter).getDataString());
        // Any installed version, here 1, switches the link to the app's own scheme.
        install("com.twitter.android", 1);
        Intent intent = click(R.id.action_twiter);
        assertEquals(Intent.ACTION_VIEW + " twitter://user?screen_name=meyeteapp", intent.getAction() + " " + intent.getDataString());
    }

    @Test
    public void rateStaysHidden() {
        Menu menu = ((Toolbar) app.activity.findViewById(R.id.toolbar_lay)).getMenu();
        // The visible share item shows the menu was built, so the hidden rate item is not just an
        // unbuilt menu.
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        assertFalse(menu.findItem(R.id.action_rate).isVisible());
    }
}
