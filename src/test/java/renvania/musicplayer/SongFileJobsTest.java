/*
 * Checks the song and group menus of the main screen and the album screen by clicking each row's
 * own menu button: the details dialog, the share and ringtone intents, and deleting files from
 * disk and from the lists. start fills a Music folder with four songs, two of them in one album,
 * and scans it through StartApp. menu, rowOf and ok then work the popup menus and confirmation
 * dialogs the way a user would. Expected paths come from uri, which asks the host for the document
 * URI of each file. TagJobsTest reuses the static helpers.
 */
package renvania.musicplayer;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M6–M9 from the main screen's song and group menus: ringtone, share, details, delete. */
@RunWith(RobolectricTestRunner.class)
public class SongFileJobsTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled by start, which every test calls first; all helpers read these fields.
     */
    File music;
    AppHost host;
    ActivityMain main;

    void start() throws Exception
    {
        music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 4, "Beta", "Bob", "Blue", "Jazz");
        // album named as its artist: the album menu finds the songs whichever way the library files album and artist
        Songs.mp3(music, "c", 5, "Gamma", "Cid", "Cid", "Pop");
        Songs.mp3(music, "d", 6, "Delta", "Cid", "Cid", "Pop");
        host = new AppHost(music);
        main = StartApp.startOnFolder(host);
    }

    /** Clicks the row's menu button (its layout's android:onClick) and then the menu item. */
    static void menu(AbsListView list, int row, int item)
    {
        // With no recycled view, getView inflates the row fresh, so its menu button can be clicked
        // even when the row is off screen.
        View view = list.getAdapter().getView(row, null, list);
        view.findViewById(R.id.menu_button).performClick();
        // The popup is the latest one Robolectric recorded; the item goes straight to its click
        // listener, without the menu being shown or hit-tested.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static int rowOf(AbsListView list, String text)
    {
        // Returns the first row whose txt1 equals text, skipping rows that have no txt1, or -1
        // when no row matches; tests compare the result with 0 to check whether a name is listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txt1);
            if (name != null && name.getText().toString().equals(text))
                return i;
        }
        return -1;
    }

    /**
     * Unlike SettingsJobsTest's ok, this does not settle the host; callers wait with host.waitFor
     * instead.
     */
    static void ok()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String uri(String name)
    {
        // The document URI string of folder/name.mp3, which the details dialog and the share and
        // ringtone checks are compared against.
        return host.documentUri(new File(music, name + ".mp3")).toString();
    }

    @Test
    public void theAlbumScreensDetailsShowAlbumAndArtist() throws Exception
    {
        start();
        // albumClicked takes the row view, built here for the Red album; follow returns the album
        // screen it started, and 300 ms lets that screen fill its list.
        main.albumClicked(main.albumsView.getAdapter().getView(rowOf(main.albumsView, "Red"), null, main.albumsView));
        ActivityAlbumSongs album = (ActivityAlbumSongs) host.follow(main);
        host.passTime(Duration.ofMillis(300));
        menu(album.listView, rowOf(album.listView, "Alpha"), R.id.details);
        // The dialog's root view is reached from its name field, so every other field can be
        // looked up from one view.
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.name).getRootView();
        assertEquals("Red", text(details, R.id.album));
        assertEquals("Ann", text(details, R.id.artist));
    }

    @Test
    public void detailsShareAndRingtoneOfSongs() throws Exception
    {
        start();
        menu(main.songsView, rowOf(main.songsView, "Alpha"), R.id.details);
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.name).getRootView();
        assertEquals("Alpha", text(details, R.id.name));
        assertEquals("Red", text(details, R.id.album));
        assertEquals("Ann", text(details, R.id.artist));
        // Three seconds shown as hours, minutes and seconds.
        assertEquals("00:00:03", text(details, R.id.dur));
        assertEquals(uri("a"), text(details, R.id.file_path));
        // Size is the byte count divided by 1024 times 1024, shown with two decimals: a
        // 524288-byte file shows 0.50 MB.
        assertEquals(String.format("%.2f MB", new File(music, "a.mp3").length() / (1024 * 1024f)), text(details, R.id.size));

        menu(main.songsView, rowOf(main.songsView, "Beta"), R.id.share);
        // Share starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(uri("b")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sharing the Cid album sends both of its files in one intent, and only those two.
        menu(main.albumsView, rowOf(main.albumsView, "Cid"), R.id.share);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.contains(Uri.parse(uri("c"))) && streams.contains(Uri.parse(uri("d"))) && streams.size() == 2);

        // With write-settings refused, setting a ringtone only asks for that permission: a toast,
        // the system's write-settings page, and no ringtone stored.
        canWrite(AppOpsManager.MODE_ERRORED);
        menu(main.songsView, rowOf(main.songsView, "Alpha"), R.id.set_ringtone);
        assertEquals(main.getString(R.string.write_settings_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        // Once allowed, the same menu item stores Alpha's URI as the default ringtone.
        canWrite(AppOpsManager.MODE_ALLOWED);
        menu(main.songsView, rowOf(main.songsView, "Alpha"), R.id.set_ringtone);
        assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse(uri("a")), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    /** The user's answer on the app's write-settings page. */
    void canWrite(int mode)
    {
        // Sets the write-settings app op for this process's uid and the app's package.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), main.getPackageName(), mode);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteOneSongThenAnAlbumWithOneFileAlreadyGone() throws Exception
    {
        start();
        // Deleting Alpha: waits up to 5 seconds until both the file and its row are gone, then
        // expects the success toast and three songs left.
        menu(main.songsView, rowOf(main.songsView, "Alpha"), R.id.delete);
        ok();
        assertTrue(host.waitFor(() -> !new File(music, "a.mp3").exists() && rowOf(main.songsView, "Alpha") < 0, Duration.ofSeconds(5)));
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(3, main.songsView.getAdapter().getCount());

        // a file that cannot be deleted (here a folder holding a file) keeps its song, with no success toast
        File beta = new File(music, "b.mp3");
        // A non-empty folder named b.mp3 makes File.delete fail for that path.
        assertTrue(beta.delete() && new File(beta, "x").mkdirs());
        // Clears earlier toasts, so a null latest toast proves that none was shown.
        ShadowToast.reset();
        menu(main.songsView, rowOf(main.songsView, "Beta"), R.id.delete);
        ok();
        // Waits for the confirmation dialog to close, then settles so any toast would already have
        // been posted.
        assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(5)));
        host.settle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(rowOf(main.songsView, "Beta") >= 0);
        // Puts back an empty b.mp3 so the folder holds a plain file again; the check at the end
        // expects it to exist.
        assertTrue(new File(beta, "x").delete() && beta.delete() && beta.createNewFile());

        // c.mp3 is removed before the album delete, so only d of Cid's two files can go, and the
        // toast reports one failure through the string's placeholder.
        assertTrue(new File(music, "c.mp3").delete());
        menu(main.albumsView, rowOf(main.albumsView, "Cid"), R.id.delete);
        ok();
        assertTrue(host.waitFor(() -> !new File(music, "d.mp3").exists() && rowOf(main.songsView, "Delta") < 0, Duration.ofSeconds(5)));
        assertEquals(String.format(main.getString(R.string.delete_failed_for_this_many_files_permission_denied), 1), ShadowToast.getTextOfLatestToast());
        // Only Beta stays listed, its file is untouched, and the emptied Cid album leaves the
        // albums list.
        assertEquals(1, main.songsView.getAdapter().getCount());
        assertTrue(new File(music, "b.mp3").exists());
        assertFalse(rowOf(main.albumsView, "Cid") >= 0);
    }
}
