/*
 * Robolectric tests that start the app with AppHost against a temporary Music folder and check the
 * first screen. With a chosen folder holding two tagged MP3 files, the songs list shows one row
 * per file, Alpha then Beta. With no folder chosen, the list shows EmptyFoldersAdapter's row, and
 * clicking it opens ActivityChooseFolders, which then asks the system for a document tree.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startsOnAFolderAndTheSongsTabListsItsSongs() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 4, "Beta", "Bob", "Blue", "Jazz");
        ActivityMain main = StartApp.startOnFolder(new AppHost(music));

        assertEquals(2, main.songsView.getAdapter().getCount());
        // Each row is built with a null convertView, and its txt1 view holds the song title.
        assertEquals("Alpha", ((TextView) main.songsView.getAdapter().getView(0, null, main.songsView).findViewById(R.id.txt1)).getText().toString());
        assertEquals("Beta", ((TextView) main.songsView.getAdapter().getView(1, null, main.songsView).findViewById(R.id.txt1)).getText().toString());
    }

    @Test
    public void withNoChosenFolderTheEmptyRowLeadsToTheFolderPicker() throws Exception
    {
        AppHost host = new AppHost(temp.newFolder("Music"));
        ActivityMain main = (ActivityMain) host.launch();
        assertTrue(main.songsView.getAdapter() instanceof EmptyFoldersAdapter);

        ((ViewGroup) main.songsView.getAdapter().getView(0, null, main.songsView)).getChildAt(1).performClick();
        Activity chooser = host.follow(main);
        assertTrue(chooser instanceof ActivityChooseFolders);
        // Time is advanced 300 ms before the check, so any delayed start of the system picker has
        // run by then.
        host.passTime(Duration.ofMillis(300));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(chooser).getNextStartedActivityForResult().intent.getAction());
    }
}
