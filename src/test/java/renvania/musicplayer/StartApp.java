/*
 * Serves two uses: a shared start-up routine for the test classes, and a manual run that prints
 * what the app lists for a real folder. startOnFolder takes a host through the same screens a user
 * would (main screen, folder chooser, back). It then waits until the service has stopped loading
 * and the scan dialog has appeared and closed. The manual run reads the songs adapter row by row
 * and saves a screenshot at the fixed 411 by 891 dp screen size set on the class.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

/**
 * The start (README): runs the app under Robolectric on the folder given as -Dmusic.folder=DIR. A user adds the
 * folder through the app's folder chooser, the app scans it, and the main screen's song list is printed; a
 * screenshot goes to target/main-screen.png. Not a test: Surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp
{
    /** Launches the app and adds host's folder as a user does; returns the main screen once the scan has ended. */
    public static ActivityMain startOnFolder(AppHost host)
    {
        // On this first launch there is no folder yet; the add-folder item opens the chooser,
        // which host.follow returns.
        ActivityMain first = (ActivityMain) host.launch();
        first.addFolderListItemClicked(null);
        Activity chooser = host.follow(first);
        // 300 ms of simulated time lets the chooser load before a folder is picked.
        host.passTime(Duration.ofMillis(300));
        host.pickFolder(chooser);
        // Going back returns to a new main screen, which scans the added folder.
        chooser.onBackPressed();
        ActivityMain main = (ActivityMain) host.follow(chooser);
        host.passTime(Duration.ofMillis(300));
        // The dialog must exist and be closed, so the wait can't end before the scan dialog has
        // been shown; the wait's result is not checked, so the screen is returned after 30 seconds
        // either way.
        host.waitFor(() -> !host.service.get().loading && main.scanDialog != null && !main.scanDialog.isShowing(), Duration.ofSeconds(30));
        return main;
    }

    @Test
    public void start() throws Exception
    {
        // Without -Dmusic.folder, the working directory is scanned.
        AppHost host = new AppHost(new File(System.getProperty("music.folder", ".")));
        ActivityMain main = startOnFolder(host);
        ListAdapter songs = main.songsView.getAdapter();
        System.out.println("Songs tab of " + host.folder + ": " + songs.getCount() + " rows");
        for (int i = 0; i < songs.getCount(); i++)
        {
            View row = songs.getView(i, null, main.songsView);
            // Rows with no second text line print only their first.
            TextView second = row.findViewById(R.id.txt2);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txt1)).getText() + (second == null ? "" : "  |  " + second.getText()));
        }
        // The path is relative to the working directory, and the absolute path is printed so it
        // can be found.
        File png = new File("target/main-screen.png");
        host.screenshot(main, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
