/*
 * Drives the settings screen and the main screen under Robolectric, then checks what each setting
 * or prompt leaves behind: the song list, stored preferences, the tab the next launch opens, and
 * the intents the screens start. Each test builds an AppHost on a temporary Music folder filled by
 * Songs. It reaches the main screen through StartApp.startOnFolder, or through host.launch when no
 * scan is wanted, and opens settings through the main screen's button. Dialogs are answered with
 * ok(), and host.settle or host.passTime runs after each action so posted work has finished before
 * the checks. The helpers share the host field, so start must run before settings or ok.
 */
package renvania.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs T2–T6 and the main screen's permission and rating paths M20, M21 (ids in notes/jobs.md). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
    /**
     * Gives each test a fresh folder that is removed afterwards, so song files never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start or by the test itself; settings and ok read it, so one of those must run first.
     */
    AppHost host;

    ActivityMain start(File music) throws Exception
    {
        // Replaces the host for this test, so every later helper call works on this folder.
        host = new AppHost(music);
        // Returns the main screen only after the folder has been added through the chooser and
        // scanned.
        return StartApp.startOnFolder(host);
    }

    /** The app started on a folder of one song. */
    ActivityMain start() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        return start(music);
    }

    ActivitySettings settings(ActivityMain main)
    {
        // The clicked view is passed as null, as in every handler call in these tests; host.follow
        // returns the screen the main screen started, cast here to ActivitySettings.
        main.settingsButtonClicked(null);
        return (ActivitySettings) host.follow(main);
    }

    static AlertDialog dialog()
    {
        // The dialog Robolectric saw shown last; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void ok()
    {
        // Presses the positive button of the newest dialog, then settles the host so the work the
        // answer started has run before the next assertion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    static List<String> titles(ActivityMain main)
    {
        List<String> out = new ArrayList<>();
        // Builds every row afresh with no recycled view and reads its txt1 text, so rows off
        // screen are included too; an empty adapter gives an empty list.
        for (int i = 0; i < main.songsView.getAdapter().getCount(); i++)
            out.add(((TextView) main.songsView.getAdapter().getView(i, null, main.songsView).findViewById(R.id.txt1)).getText().toString());
        return out;
    }

    @Test
    public void hidingShortClipsTakesSongsShorterThanTheChosenSecondsOffTheLists() throws Exception
    {
        File music = temp.newFolder("Music");
        // Songs of 14, 15 and 40 seconds straddle the 15-second limit chosen below: 14 must go
        // while 15, exactly at the limit, stays, so only songs strictly shorter than the chosen
        // seconds are hidden.
        Songs.mp3(music, "a", 14, "Short", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 15, "Just", "Ann", "Red", "Rock");
        Songs.mp3(music, "c", 40, "Long", "Ann", "Red", "Rock");
        ActivityMain main = start(music);
        ActivitySettings settings = settings(main);

        settings.onHideShortClipsClicked(null);
        ((SeekBar) dialog().findViewById(R.id.hide_short_clips_seekbar)).setProgress(1);
        assertEquals("15 seconds", ((TextView) dialog().findViewById(R.id.hide_short_clips_txt)).getText().toString());
        ok();
        assertEquals(Arrays.asList("Just", "Long"), titles(main));

        // The stored value is read only after the settings screen has finished and the service is
        // destroyed, so the check holds whether the value is written on confirm or on shutdown; a
        // missing key reads as 0 and fails.
        settings.finish();
        host.settle();
        host.service.destroy();
        host.settle();
        assertEquals(15, host.app.getSharedPreferences("my_settings", 0).getInt("hide_short_clips", 0));
    }

    @Test
    public void theChosenStartScreenIsTheTabTheNextStartOpens() throws Exception
    {
        ActivityMain main = start();
        ActivitySettings settings = settings(main);
        settings.onStartScreenClicked(null);
        // Picking the albums option stores 4, the same index the view pager opens on next launch;
        // the default of 1 in getInt means a missing key fails the check.
        dialog().findViewById(R.id.albums).performClick();
        ok();
        assertEquals(4, host.app.getSharedPreferences("my_settings", 0).getInt("start_screen", 1));

        // A fresh launch on the same host must read the stored value and open tab 4.
        ActivityMain next = (ActivityMain) host.launch();
        assertEquals(4, next.viewPager.getCurrentItem());
    }

    @Test
    public void aChosenLanguageRestartsTheAppAndItsScreensSpeakIt() throws Exception
    {
        ActivityMain main = start();
        ActivitySettings settings = settings(main);
        settings.onLanguageClicked(null);
        // Confirming a language restarts the app; follow then returns the new main screen that
        // settings started.
        dialog().findViewById(R.id.spanish).performClick();
        ok();

        ActivityMain restarted = (ActivityMain) host.follow(settings);
        // Tabs 1 and 3 and the start-screen dialog's songs option must all read in Spanish after
        // the restart.
        assertEquals("Canciones", restarted.tabLayout.getTabAt(1).getText().toString());
        assertEquals("Carpetas", restarted.tabLayout.getTabAt(3).getText().toString());
        ActivitySettings again = settings(restarted);
        again.onStartScreenClicked(null);
        assertEquals("Canciones", ((TextView) dialog().findViewById(R.id.songs)).getText().toString());
    }

    @Test
    public void rescanFromTheSettingsRestartsTheAppAndFindsNewSongs() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        ActivityMain main = start(music);
        // The second song is written only after the first scan has ended, so only a rescan can
        // list it.
        Songs.mp3(music, "b", 3, "Beta", "Bob", "Blue", "Jazz");
        host.registerTags();

        ActivitySettings settings = settings(main);
        settings.onRescanMediaFilesClicked(null);
        ActivityMain restarted = (ActivityMain) host.follow(settings);
        // After 300 ms of simulated time, waits up to 30 seconds for the service to stop loading
        // and for the list to hold both songs.
        host.passTime(Duration.ofMillis(300));
        host.waitFor(() -> !host.service.get().loading && titles(restarted).size() == 2, Duration.ofSeconds(30));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(restarted));
    }

    @Test
    public void aboutShowsTheVersionAndFeedbackAndTranslateOpenAMailToTheMaker() throws Exception
    {
        ActivityMain main = start();
        ActivitySettings settings = settings(main);
        settings.aboutClicked(null);
        Activity about = host.follow(settings);
        // The about screen is the activity settings started; its version label is read straight
        // from the view.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_ver_txt)).getText().toString());

        settings.onFeedbackClicked(null);
        // getNextStartedActivity consumes the recorded intent, so the translate check below reads
        // the next intent and not this one again.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback "));
        // Feedback also shows a toast asking the user to type a message.
        assertEquals(settings.getString(R.string.please_type_your_message), ShadowToast.getTextOfLatestToast());

        settings.onTranslateClicked(null);
        mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Translate "));
    }

    /** The request for the app's settings page (code 1238) the activity made last. */
    static ShadowActivity.IntentForResult appSettingsRequest(Activity activity)
    {
        // Takes the started-for-result requests in order and drops any whose code is not 1238, so
        // earlier requests from the same activity don't hide the settings one; every request
        // passed over is consumed.
        ShadowActivity.IntentForResult request;
        do
            request = shadowOf(activity).getNextStartedActivityForResult();
        while (request.requestCode != 1238);
        return request;
    }

    @Test
    public void withoutStorageReadTheAppAsksForItThroughTheAppSettingsUntilGranted() throws Exception
    {
        ActivityMain main = start();
        // The permission dialog is opened by hand and kept, so the end of the test can check that
        // this first dialog is closed; its positive answer leads to the app's settings page.
        main.showPermissionDialog();
        Dialog asking = dialog();
        ok();
        ShadowActivity.IntentForResult request = appSettingsRequest(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, request.intent.getAction());

        // The user comes back without granting: storage read is denied and the result is
        // cancelled, so the screen must show its permission dialog again and keep
        // permissionGranted false.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(main.permissionDialog.isShowing());
        assertEquals(false, main.permissionGranted);

        // The permission is granted first and the dialog's button pressed again, which starts a
        // second settings request that appSettingsRequest finds past any earlier ones.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        request = appSettingsRequest(main);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();
        // After the granted return, neither dialog is showing and permissionGranted is true.
        assertEquals(false, main.permissionDialog.isShowing());
        assertEquals(true, main.permissionGranted);
        assertEquals(false, asking.isShowing());
    }

    @Test
    public void leavingTheAppOnItsTwentiethStartAsksOnceForARating() throws Exception
    {
        File music = temp.newFolder("Music");
        host = new AppHost(music);
        // Stores 18 past starts before the first launch; commit writes at once, so the launch
        // reads the value.
        SharedPreferences prefs = host.app.getSharedPreferences("my_settings", 0);
        prefs.edit().putLong("app_start_times", 18).commit();
        // By the test's count this launch is the nineteenth, and leaving it must start nothing.
        ActivityMain main = (ActivityMain) host.launch();
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());

        main = (ActivityMain) host.launch();
        main.onBackPressed();
        // On the twentieth launch, leaving opens the store's details page for this package, bound
        // to the store app's package, shows the rating toast and stores ratings_given.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(main.getString(R.string.rate_this_app_tell_others_what_you_think), ShadowToast.getTextOfLatestToast());
        assertEquals(true, prefs.getBoolean("ratings_given", false));

        // With ratings_given stored, a further start and exit starts no activity.
        main = (ActivityMain) host.launch();
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
