package renvania.musicplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;

/** Library jobs: scan and load, the chosen folders, the six tabs, sorting and multi-select (ids in notes/jobs.md). */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A tagged song file dated in the given year (the file's modification time is the song's date added). */
    static File song(File dir, String title, String artist, String album, String genre, int year, int track) throws Exception
    {
        File file = Songs.mp3(dir, title.toLowerCase(), 3, title, artist, album, genre);
        if (track > 0)
        {
            AudioFile audio = AudioFileIO.read(file);
            audio.getTag().setField(FieldKey.TRACK, String.valueOf(track));
            audio.commit();
        }
        file.setLastModified(LocalDate.of(year, 6, 1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        return file;
    }

    /** The first line of each row (txt1), top to bottom. */
    static List<String> rows(AbsListView list)
    {
        return column(list, R.id.txt1);
    }

    static List<String> column(AbsListView list, int id)
    {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        return out;
    }

    /** In the dialog on screen, checks the radio button and presses OK. */
    void choose(int radio)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    AppHost host;

    ActivityMain startOnLibrary(File music) throws Exception
    {
        // A(Alpha) and B(Beta, Gamma, Delta); Zed has two albums
        song(new File(music, "A"), "Alpha", "Zed", "Mid", "Rock", 2019, 0);
        song(new File(music, "B"), "Beta", "Amy", "Zoo", "Jazz", 2024, 0);
        song(new File(music, "B"), "Gamma", "Moe", "Abc", "Rock", 2016, 0);
        song(new File(music, "B"), "Delta", "Zed", "Two", "Pop", 2021, 0);
        host = new AppHost(music);
        return StartApp.startOnFolder(host);
    }

    @Test
    public void theSixTabsGroupTheLibraryAndTheMiniPlayerShowsTheArtist() throws Exception
    {
        ActivityMain main = startOnLibrary(temp.newFolder("Music"));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.tabLayout.getTabCount(); i++)
            titles.add(main.tabLayout.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Playlists", "Songs", "Artists", "Folders", "Albums", "Genres"), titles);
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), rows(main.songsView));
        assertEquals(Arrays.asList("Zed", "Amy", "Zed", "Moe"), column(main.songsView, R.id.txt2));
        assertEquals(Arrays.asList("Amy", "Moe", "Zed"), rows(main.artistsView));
        assertEquals("1 song • 1 album", column(main.artistsView, R.id.txt2).get(0));
        assertEquals("2 songs • 2 albums", column(main.artistsView, R.id.txt2).get(2));
        assertEquals(Arrays.asList("A", "B"), rows(main.foldersView));
        assertEquals(Arrays.asList("Abc", "Mid", "Two", "Zoo"), rows(main.albumsView));
        assertEquals(Arrays.asList("Moe", "Zed", "Zed", "Amy"), column(main.albumsView, R.id.txt2));
        assertEquals(Arrays.asList("Jazz", "Pop", "Rock"), rows(main.genresView));
        assertEquals("2 songs • 2 albums", column(main.genresView, R.id.txt2).get(2));
        // the mini-player shows the current song (the first one after loading): title and artist
        host.waitFor(() -> main.songNameView.getText().length() > 0, Duration.ofSeconds(5));
        assertEquals("Alpha", main.songNameView.getText().toString());
        assertEquals("Zed", main.artistNameView.getText().toString());
    }

    @Test
    public void everySortChooserOfTheMainTabsIsAppliedAndStored() throws Exception
    {
        ActivityMain main = startOnLibrary(temp.newFolder("Music"));

        main.sortButtonClicked(null);
        choose(R.id.date);
        assertEquals(Arrays.asList("Beta", "Delta", "Alpha", "Gamma"), rows(main.songsView));
        main.sortButtonClicked(null);
        choose(R.id.album);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Delta", "Beta"), rows(main.songsView));

        main.viewPager.setCurrentItem(2);
        main.sortButtonClicked(null);
        choose(R.id.albums_count);
        assertEquals(Arrays.asList("Zed", "Amy", "Moe"), rows(main.artistsView));

        main.viewPager.setCurrentItem(3);
        main.sortButtonClicked(null);
        choose(R.id.songs_count);
        assertEquals(Arrays.asList("B", "A"), rows(main.foldersView));

        main.viewPager.setCurrentItem(4);
        main.sortButtonClicked(null);
        choose(R.id.artist);
        assertEquals(Arrays.asList("Zoo", "Abc", "Mid", "Two"), rows(main.albumsView));

        main.viewPager.setCurrentItem(5);
        main.sortButtonClicked(null);
        choose(R.id.songs_count);
        assertEquals(Arrays.asList("Rock", "Jazz", "Pop"), rows(main.genresView));
    }

}
