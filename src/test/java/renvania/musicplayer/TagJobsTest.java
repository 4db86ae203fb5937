/*
 * Robolectric tests drive the app's tag-editing screens against real MP3 files in a temporary
 * Music folder served by AppHost, then read the files back with jaudiotagger to check what was
 * written. Each test builds the folder and host, starts the main screen with StartApp, and opens
 * an editing screen in one of two ways. It either follows a main-screen menu with host.follow, or
 * queues document URIs on the service and starts the screen with an edit_type extra (handOver).
 * Image picks are answered through the shadow activity's pending result, and saves finish off the
 * main thread. So assertions first wait with host.waitFor or advance the clock with host.passTime
 * before checking toasts, finished screens and the main lists.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** G1–G4: one song's tags and artwork, renaming an album, artist or genre, an album's cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagJobsTest
{
    /**
     * Each test gets a fresh folder that is deleted after it, so files written by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start() or directly by a test; picture() and handOver() read these fields, so calling
     * a helper before they are set would meet null.
     */
    File music;
    AppHost host;
    ActivityMain main;

    void start() throws Exception
    {
        music = temp.newFolder("Music");
        // The tests read these arguments back as length in seconds, title, artist, album and
        // genre: a.mp3 is asserted to be 3 seconds long, titled Alpha, by Ann, on album Red, genre
        // Rock.
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 4, "Beta", "Bob", "Blue", "Jazz");
        host = new AppHost(music);
        main = StartApp.startOnFolder(host);
    }

    /**
     * Reads the file from disk on every call, so each assertion sees what is there now;
     * AudioFileIO throws if the bytes are not readable audio.
     */
    static Tag tags(File file) throws Exception
    {
        AudioFile audio = AudioFileIO.read(file);
        return audio.getTag();
    }

    /** A small picture in the served folder, as the system's image picker hands it over. */
    Intent picture(int color) throws Exception
    {
        // The colour value is part of the file name, so different colours give different files and
        // the same colour overwrites the earlier one.
        File png = new File(music, "cover" + color + ".png");
        // A single-colour 8×8 image, so every pixel, including the (0,0) that artColor reads,
        // equals color.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(host.documentUri(png));
    }

    /** Answers the image picker the screen asked for with request code. */
    void pick(Activity screen, int code, int color) throws Exception
    {
        // Takes the next pending start-for-result request and checks its action, MIME type and
        // request code before answering it with RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertEquals(code, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, picture(color));
        // the picture is read on a worker thread under a waiting dialog
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(host.waitFor(() -> !waiting.isShowing(), Duration.ofSeconds(5)));
    }

    /** Hands songs to an editing screen as the main screen's group menus do. */
    Activity handOver(Class<? extends Activity> screen, String editType, File... files)
    {
        // One document-URI string per file, in argument order; the queue is set before the screen
        // is created.
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        for (File file : files)
            paths.add(host.documentUri(file).toString());
        main.service.setQueueSongs(paths);
        return host.start(new Intent(host.app, screen).putExtra("edit_type", editType));
    }

    static String text(Activity screen, int id)
    {
        // EditText extends TextView, so this also reads editable fields.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The colour of the album art an editing screen shows. */
    static int artColor(Activity screen)
    {
        // Casts to BitmapDrawable, so any other drawable throws ClassCastException; one pixel is
        // enough because every picture here is a single colour.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) screen.findViewById(R.id.album_art)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    static void type(Activity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void editOneSongsTagsAndArtwork() throws Exception
    {
        start();
        File a = new File(music, "a.mp3");
        // Opens the Alpha row's context menu and picks edit_tags; host.follow returns the screen
        // that main started.
        SongFileJobsTest.menu(main.songsView, SongFileJobsTest.rowOf(main.songsView, "Alpha"), R.id.edit_tags);
        ActivityEditTags edit = (ActivityEditTags) host.follow(main);
        // Lets the clock run so the screen can fill its fields before they are read.
        host.passTime(Duration.ofMillis(300));
        assertEquals("Alpha", text(edit, R.id.song_title));
        assertEquals("Ann", text(edit, R.id.song_artist));
        assertEquals("Red", text(edit, R.id.song_album));
        assertEquals("Rock", text(edit, R.id.song_genre));

        // an empty field is refused and nothing is written
        type(edit, R.id.song_title, "");
        long before = a.lastModified();
        edit.okClicked(null);
        // The empty title is refused with the empty_field toast, and the tag on disk still reads
        // Alpha.
        host.passTime(Duration.ofMillis(800));
        assertEquals(main.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertEquals("Alpha", tags(a).getFirst(FieldKey.TITLE));

        // a file whose tags cannot be written keeps the screen open, with no success toast and no new title
        byte[] audio = java.nio.file.Files.readAllBytes(a.toPath());
        // Three bytes are not parseable audio, so the save must fail; the real bytes are kept in
        // audio and restored after the check.
        java.nio.file.Files.write(a.toPath(), new byte[]{1, 2, 3});
        type(edit, R.id.song_title, "Omega");
        edit.okClicked(null);
        assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(5)));
        host.passTime(Duration.ofMillis(300));
        assertFalse(edit.isFinishing());
        // The latest toast is still the earlier empty_field one, which shows that the failed save
        // posted no success toast.
        assertEquals(main.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertTrue(SongFileJobsTest.rowOf(main.songsView, "Alpha") >= 0);
        // Restores the song so the later full save can succeed.
        java.nio.file.Files.write(a.toPath(), audio);

        // a picked image that cannot be opened leaves no waiting dialog up and says so
        edit.editButtonClicked(null);
        // Answers the picker with the URI of a file that was never created, so opening it fails.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(host.documentUri(new File(music, "gone.png"))));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.error_opening_image), ShadowToast.getTextOfLatestToast());

        edit.editButtonClicked(null);
        // The picker must have been started with request code 1242; the picked picture is red.
        pick(edit, 1242, Color.RED);
        type(edit, R.id.song_title, "Omega");
        type(edit, R.id.song_artist, "Otto");
        type(edit, R.id.song_album, "Orange");
        type(edit, R.id.song_track_number, "7");
        type(edit, R.id.song_year, "1999");
        type(edit, R.id.song_genre, "Soul");
        edit.okClicked(null);
        // Polls until the screen finishes, for up to five seconds.
        assertTrue(host.waitFor(edit::isFinishing, Duration.ofSeconds(5)));
        assertEquals(main.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());

        Tag tag = tags(a);
        assertEquals("Omega", tag.getFirst(FieldKey.TITLE));
        assertEquals("Otto", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Orange", tag.getFirst(FieldKey.ALBUM));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        assertEquals("Soul", tag.getFirst(FieldKey.GENRE));
        // Artwork is present after the red pick, and the track length is still 3 seconds, so the
        // audio survived the rewrite.
        assertNotNull(tag.getFirstArtwork());
        assertEquals(3, AudioFileIO.read(a).getAudioHeader().getTrackLength());
        host.passTime(Duration.ofMillis(300));
        // After the clock advances, the songs, albums and artists lists show the new title, album
        // and artist.
        assertTrue(SongFileJobsTest.rowOf(main.songsView, "Omega") >= 0);
        assertTrue(SongFileJobsTest.rowOf(main.albumsView, "Orange") >= 0);
        assertTrue(SongFileJobsTest.rowOf(main.artistsView, "Otto") >= 0);
    }

    @Test
    public void anAlbumsCachedCoverFollowsItsNewName() throws Exception
    {
        start();
        // FileOutputStream does not create parent directories, so app/album_arts must already
        // exist after start(); the file is named after Beta's album, Blue.
        File arts = new File(main.getFilesDir(), "app/album_arts");
        try (FileOutputStream out = new FileOutputStream(new File(arts, "Blue")))
        {
            Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            cover.eraseColor(Color.BLUE);
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SongFileJobsTest.menu(main.songsView, SongFileJobsTest.rowOf(main.songsView, "Beta"), R.id.edit_tags);
        ActivityEditTags edit = (ActivityEditTags) host.follow(main);
        host.passTime(Duration.ofMillis(300));
        // The edit screen shows the blue cover stored under the album's name.
        assertEquals(Color.BLUE, artColor(edit));
        type(edit, R.id.song_album, "Navy");
        edit.okClicked(null);
        assertTrue(host.waitFor(edit::isFinishing, Duration.ofSeconds(5)));
        // Renaming the album from Blue to Navy moves the stored cover: the Navy file now exists
        // and the Blue file does not.
        assertTrue(new File(arts, "Navy").exists());
        assertFalse(new File(arts, "Blue").exists());
    }

    /** The album, artist and genre menus of the main screen, each naming the group of the songs it holds. */
    @Test
    public void renameAlbumArtistAndGenreAndChangeAnAlbumsCover() throws Exception
    {
        // Skips start() because the songs here are written differently, and registerTags runs
        // before the main screen starts.
        music = temp.newFolder("Music");
        host = new AppHost(music);
        // albums named as their artist and a genre named as its folder, for the main screen's menus: they find
        // the songs whichever way the library pairs album with artist and genre with folder
        File c = Songs.mp3(music, "c", 3, "Gamma", "Cid", "Cid", "Pop");
        File d = Songs.mp3(music, "d", 3, "Delta", "Cid", "Cid", "Pop");
        File e = Songs.mp3(music, "e", 3, "Epsilon", "Eve", "Ely", "Pop");
        // g sits in subfolder G, and its genre string is that folder's document URI.
        File g = Songs.mp3(new File(music, "G"), "g", 3, "Gimel", "Gus", "Gus", host.documentUri(new File(music, "G")).toString());
        File h = Songs.mp3(music, "h", 3, "Eta", "Hal", "Hip", "Pop");
        host.registerTags();
        main = StartApp.startOnFolder(host);

        SongFileJobsTest.menu(main.albumsView, SongFileJobsTest.rowOf(main.albumsView, "Cid"), R.id.rename);
        ActivityEditTags2 rename = (ActivityEditTags2) host.follow(main);
        assertEquals("Cid", text(rename, R.id.edit_text));
        // A lone space counts as empty and is refused with the empty_name toast.
        type(rename, R.id.edit_text, " ");
        rename.okClicked(null);
        assertEquals(main.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        type(rename, R.id.edit_text, "Crimson");
        rename.okClicked(null);
        assertTrue(host.waitFor(rename::isFinishing, Duration.ofSeconds(5)));
        assertEquals(main.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        // Both songs of album Cid take the new album name, while their artist stays Cid.
        for (File file : new File[]{c, d})
        {
            assertEquals("Crimson", tags(file).getFirst(FieldKey.ALBUM));
            assertEquals("Cid", tags(file).getFirst(FieldKey.ARTIST));
        }
        assertTrue(SongFileJobsTest.rowOf(main.albumsView, "Crimson") >= 0);
        assertTrue(SongFileJobsTest.rowOf(main.artistsView, "Cid") >= 0);

        // An artist rename for song e alone; the field starts with e's artist, Eve.
        rename = (ActivityEditTags2) handOver(ActivityEditTags2.class, "rename_artist", e);
        assertEquals("Eve", text(rename, R.id.edit_text));
        type(rename, R.id.edit_text, "Ezra");
        rename.okClicked(null);
        assertTrue(host.waitFor(rename::isFinishing, Duration.ofSeconds(5)));
        assertEquals("Ezra", tags(e).getFirst(FieldKey.ARTIST));
        // The rename writes both ARTIST and ALBUM_ARTIST and leaves the album as it was.
        assertEquals("Ezra", tags(e).getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Ely", tags(e).getFirst(FieldKey.ALBUM));
        assertTrue(SongFileJobsTest.rowOf(main.artistsView, "Ezra") >= 0);
        assertTrue(SongFileJobsTest.rowOf(main.albumsView, "Ely") >= 0);

        // Opens the rename item on the first genre row; the assertions below check it on g.
        SongFileJobsTest.menu(main.genresView, 0, R.id.rename);
        rename = (ActivityEditTags2) host.follow(main);
        type(rename, R.id.edit_text, "Soul");
        rename.okClicked(null);
        assertTrue(host.waitFor(rename::isFinishing, Duration.ofSeconds(5)));
        assertEquals("Soul", tags(g).getFirst(FieldKey.GENRE));
        assertEquals("Gus", tags(g).getFirst(FieldKey.ARTIST));

        main.viewPager.setCurrentItem(4, false);
        host.passTime(Duration.ofMillis(500));
        ActivityEditTags3 cover = (ActivityEditTags3) handOver(ActivityEditTags3.class, "change_cover", h);
        // The header's second child shows the change_cover title, which confirms that this
        // edit_type opened the cover mode.
        assertEquals(main.getString(R.string.change_cover), ((TextView) ((android.view.ViewGroup) cover.findViewById(R.id.header)).getChildAt(1)).getText().toString());
        cover.editButtonClicked(null);
        pick(cover, 1242, Color.RED);
        cover.okClicked(null);
        assertTrue(host.waitFor(cover::isFinishing, Duration.ofSeconds(5)));
        assertEquals(main.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        assertNotNull(tags(h).getFirstArtwork());
        assertEquals(3, AudioFileIO.read(h).getAudioHeader().getTrackLength());
        // the grid on screen shows it
        host.passTime(Duration.ofMillis(300));
        // getChildAt counts only visible children, so the adapter row is shifted by the first
        // visible position: row 5 with row 3 at the top is child 2.
        android.view.View cell = main.albumsView.getChildAt(SongFileJobsTest.rowOf(main.albumsView, "Hip") - main.albumsView.getFirstVisiblePosition());
        android.widget.ImageView art = cell.findViewById(R.id.img1);
        // The cell's image is polled for up to three seconds until it is a bitmap whose first
        // pixel is red.
        assertTrue(host.waitFor(() -> art.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED, Duration.ofSeconds(3)));
        // and so does the change-cover screen's preview of its song
        cover = (ActivityEditTags3) handOver(ActivityEditTags3.class, "change_cover", h);
        host.passTime(Duration.ofMillis(300));
        assertEquals(Color.RED, artColor(cover));
    }
}
