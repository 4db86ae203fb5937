package renvania.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SongScanner;
import renvania.musicplayer.model.Song;
import renvania.stub.AppHost;
import renvania.stub.StorageDocumentsProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

        host.service.destroy();
        SharedPreferences prefs = host.app.getSharedPreferences("my_settings", 0);
        assertEquals(Arrays.asList("album", "albums_count", "songs_count", "artist", "songs_count"), Arrays.asList(prefs.getString("sort_songs", ""),
                prefs.getString("sort_artists", ""), prefs.getString("sort_folders", ""), prefs.getString("sort_albums", ""), prefs.getString("sort_genres", "")));
    }


    /** Opens the screen a row of a main tab leads to (the row's onClick handler) and returns it. */
    <T extends Activity> T open(ActivityMain main, AbsListView tab, int row, String handler) throws Exception
    {
        ActivityMain.class.getMethod(handler, View.class).invoke(main, tab.getAdapter().getView(row, null, tab));
        Activity screen = host.follow(main);
        host.settle();
        return (T) screen;
    }

    @Test
    public void everySortChooserOfTheGroupScreensIsAppliedAndStored() throws Exception
    {
        File music = temp.newFolder("Music");
        song(music, "Alpha", "Ann", "Kid", "Rock", 2019, 2);
        song(music, "Beta", "Bob", "Art", "Rock", 2016, 0);
        song(music, "Gamma", "Ann", "Kid", "Rock", 2024, 1);
        host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);

        ActivityFolderSongs folder = open(main, main.foldersView, 0, "folderClicked");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(folder.listView));
        folder.sortButtonClicked(null);
        choose(R.id.album);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), rows(folder.listView));
        folder.sortButtonClicked(null);
        choose(R.id.date);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), rows(folder.listView));
        folder.finish();

        ActivityGenreSongs genre = open(main, main.genresView, 0, "genreClicked");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(genre.songListView));
        genre.sortButtonClicked(null);
        choose(R.id.artist);
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), rows(genre.songListView));
        assertEquals(Arrays.asList("Art", "Kid"), rows(genre.albumGridView));
        genre.finish();

        ActivityArtistSongs artist = open(main, main.artistsView, 0, "artistClicked");
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(artist.songListView));
        artist.sortButtonClicked(null);
        choose(R.id.date);
        assertEquals(Arrays.asList("Gamma", "Alpha"), rows(artist.songListView));
        assertEquals(Arrays.asList("Kid"), rows(artist.albumGrid));
        artist.finish();

        ActivityAlbumSongs album = open(main, main.albumsView, 1, "albumClicked");
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(album.listView));
        album.sortButtonClicked(null);
        choose(R.id.track_number);
        assertEquals(Arrays.asList("Gamma", "Alpha"), rows(album.listView));

        host.service.destroy();
        SharedPreferences prefs = host.app.getSharedPreferences("my_settings", 0);
        assertEquals(Arrays.asList("date", "artist", "date", "track_number"), Arrays.asList(prefs.getString("sort_folder_songs", ""),
                prefs.getString("sort_genre_songs", ""), prefs.getString("sort_artist_songs", ""), prefs.getString("sort_album_tracks", "")));
    }

    @Test
    public void aLongPressOnEachTabOpensItsMultiSelectScreenWithThatRowSelectedAndBackReturns() throws Exception
    {
        ActivityMain main = startOnLibrary(temp.newFolder("Music"));
        main.service.createPlaylist("Mix");
        main.sortButtonClicked(null);
        choose(R.id.album);
        AbsListView[] tabs = {main.playlistsView, main.songsView, main.artistsView, main.foldersView, main.albumsView, main.genresView};
        Class<?>[] screens = {ActivityMultiSelectPlaylists.class, ActivityMultiSelect.class, ActivityMultiSelectArtists.class,
                ActivityMultiSelectFolders.class, ActivityMultiSelectAlbums.class, ActivityMultiSelectGenres.class};
        String[] returns = {"multiselect_playlists", "multiselect", "multiselect_artists", "multiselect_folders", "multiselect_albums", "multiselect_genres"};
        for (int tab = 0; tab < 6; tab++)
        {
            main.viewPager.setCurrentItem(tab);
            host.settle();
            AbsListView list = tabs[tab];
            List<String> tabRows = rows(list);
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            Activity select = host.follow(main);
            assertEquals(screens[tab], select.getClass());
            host.settle();
            assertEquals("1 selected", ((TextView) select.findViewById(R.id.header_txt)).getText().toString());
            if (tab == 1)
                assertEquals(tabRows, rows(((ActivityMultiSelect) select).listView));

            select.onBackPressed();
            assertEquals(returns[tab], shadowOf(select).peekNextStartedActivity().getStringExtra("intent_extra"));
            main.finish();
            main = (ActivityMain) host.follow(select);
            host.settle();
            assertEquals(host.current(), main);
            tabs = new AbsListView[]{main.playlistsView, main.songsView, main.artistsView, main.foldersView, main.albumsView, main.genresView};
        }
    }

    /** The songs file as the service wrote it: the titles in it. */
    List<String> songsFile() throws Exception
    {
        List<String> titles = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(host.app.getFilesDir(), "app/songs"))))
        {
            for (int i = in.readInt(); i > 0; i--)
                titles.add(((Song) in.readObject()).getTitle());
        }
        return titles;
    }

    @Test
    public void theChosenFoldersAreListedAddedRemovedAndAppliedWithARescan() throws Exception
    {
        File music = temp.newFolder("Music");
        File more = new File(music, "More");
        song(more, "Omega", "Oz", "Odd", "Ska", 2020, 0);
        ActivityMain main = startOnLibrary(music);

        main.settingsButtonClicked(null);
        ActivitySettings settings = (ActivitySettings) host.follow(main);
        settings.onChooseFoldersClicked(null);
        ActivityChooseFolders chooser = (ActivityChooseFolders) host.follow(settings);
        assertEquals(Arrays.asList("Music"), rows(chooser.listView));

        chooser.addFolderClicked(null);
        Uri moreTree = StorageDocumentsProvider.treeUri(more);
        // what the platform's retriever reads from the song through the new tree
        Uri omega = DocumentsContract.buildDocumentUriUsingTree(moreTree, "Music/More/omega.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.app, omega), MediaMetadataRetriever.METADATA_KEY_TITLE, "Omega");
        ShadowActivity.IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(chooser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(moreTree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        host.settle();
        assertEquals(Arrays.asList("More", "Music"), rows(chooser.listView));
        List<Uri> granted = new ArrayList<>();
        for (UriPermission permission : host.app.getContentResolver().getPersistedUriPermissions())
            granted.add(permission.getUri());
        assertEquals(true, granted.contains(moreTree));

        View musicRow = chooser.listView.getAdapter().getView(1, null, chooser.listView);
        chooser.removeFolderClicked(((ViewGroup) musicRow).getChildAt(1));
        assertEquals(Arrays.asList("More"), rows(chooser.listView));

        chooser.okClicked(null);
        main = (ActivityMain) host.follow(chooser);
        assertEquals(main, host.current());
        host.passTime(Duration.ofMillis(300));
        ActivityMain restarted = main;
        host.waitFor(() -> !host.service.get().loading && rows(restarted.songsView).contains("Omega"), Duration.ofSeconds(30));
        assertEquals(Arrays.asList("Omega"), rows(main.songsView));
        assertEquals(Arrays.asList(moreTree.toString()), host.service.get().getChosenFolders());
        assertEquals(Arrays.asList("Omega"), songsFile());
    }

    @Test
    public void aNewStartLoadsTheLibraryFromTheSavedFilesWithoutScanning() throws Exception
    {
        File music = temp.newFolder("Music");
        ActivityMain main = startOnLibrary(music);
        main.finish();
        host.settle();
        host.service.destroy();
        host.waitFor(() -> !host.app.getSharedPreferences("my_settings", 0).getBoolean("service_running", true), Duration.ofSeconds(5));
        new File(music, "A/alpha.mp3").delete();

        host = new AppHost(music);
        ActivityMain again = (ActivityMain) host.launch();
        host.waitFor(() -> again.songsView.getAdapter() instanceof SongAdapter, Duration.ofSeconds(10));
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), rows(again.songsView));
        assertEquals(Arrays.asList(host.tree.toString()), host.service.get().getChosenFolders());
        assertEquals(true, host.app.getSharedPreferences("my_settings", 0).getBoolean("service_running", false));
    }

    @Test
    public void theRefreshButtonRescansTheChosenFolders() throws Exception
    {
        File music = temp.newFolder("Music");
        ActivityMain main = startOnLibrary(music);
        new File(music, "A/alpha.mp3").delete();
        song(music, "Omega", "Oz", "Odd", "Ska", 2020, 0);
        host.registerTags();

        main.refreshButtonClicked(null);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        host.waitFor(() -> !host.service.get().loading && rows(main.songsView).contains("Omega"), Duration.ofSeconds(30));
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Beta", "Delta", "Gamma", "Omega"), rows(main.songsView));
        assertEquals(4, songsFile().size());
    }

    /** Runs the scanner on host's folder as the service does and returns the songs it wrote, by title. */
    List<Song> scan() throws Exception
    {
        MainService service = host.service.get();
        new SongScanner(service, service.songsFile, new ArrayList<>(Arrays.asList(host.tree.toString()))).writeSongsToFile2();
        List<Song> songs = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(service.songsFile)))
        {
            for (int i = in.readInt(); i > 0; i--)
                songs.add((Song) in.readObject());
        }
        return songs;
    }

    static List<String> titles(List<Song> songs)
    {
        List<String> out = new ArrayList<>();
        for (Song song : songs)
            out.add(song.getTitle());
        out.sort(null);
        return out;
    }

    @Test
    public void theScannerTakesAudioFilesByExtensionInAnyCaseAndDropsSongsOfTheSameTitleAndArtist() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 1, "Alpha", "Ann", "Red", "Rock").renameTo(new File(music, "a.MP3"));
        Songs.mp3(new File(music, "sub"), "c", 1, "Delta", "CID", "Blue", "Pop");
        Files.copy(Songs.mp3(music, "b", 1, "Beta", "Bob", "Red", "Rock").toPath(), new File(music, "sub/tape.ogg").toPath());
        Songs.mp3(music, "d", 1, "Delta", "Cid", "Red", "Rock");
        Songs.mp3(music, "e", 1, "Delta", "Eve", "Red", "Rock");
        Files.write(new File(music, "cover.jpg").toPath(), new byte[]{1, 2});
        Files.write(new File(music, "notes.txt").toPath(), new byte[]{1, 2});
        host = new AppHost(music);

        List<String> songs = new ArrayList<>();
        for (Song song : scan())
            songs.add(song.getTitle() + " / " + song.getAlbum().toUpperCase());
        songs.sort(null);
        // the scanner stores the artist as the song's album (Song's getAlbum); tape.ogg has no tags the retriever
        // reads: its file name stands for the title
        assertEquals(Arrays.asList("Alpha / ANN", "Beta / BOB", "Delta / CID", "Delta / EVE", "tape.ogg / UNKNOWN"), songs);
    }

    @Test
    public void aRescanReusesTheStoredSongsOfKnownFilesAndDropsTheMissingOnes() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 1, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 1, "Beta", "Bob", "Red", "Rock");
        host = new AppHost(music);
        scan();
        new File(music, "b.mp3").delete();
        Songs.mp3(music, "a", 1, "Changed", "Ann", "Red", "Rock");
        Songs.mp3(music, "c", 1, "Gamma", "Cid", "Red", "Rock");
        host.registerTags();

        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(scan()));
    }

    @Test
    public void theSearchScreenGroupsAlbumsAndArtistsAsTheMainTabsDo() throws Exception
    {
        ActivityMain main = startOnLibrary(temp.newFolder("Music"));
        main.searchButtonClicked(null);
        ActivitySearch search = (ActivitySearch) host.follow(main);
        host.passTime(Duration.ofMillis(300));
        search.searchView.setQuery("zed", false);
        host.waitFor(() -> search.songListView.getAdapter() instanceof SongAdapter && search.songListView.getAdapter().getCount() > 0, Duration.ofSeconds(5));

        assertEquals(Arrays.asList("Alpha", "Delta"), rows(search.songListView));
        assertEquals(Arrays.asList("Mid", "Two"), rows(search.albumGridView));
        assertEquals(Arrays.asList("Zed"), rows(search.artistListView));
        assertEquals("2 songs • 2 albums", column(search.artistListView, R.id.txt2).get(0));
    }
}
