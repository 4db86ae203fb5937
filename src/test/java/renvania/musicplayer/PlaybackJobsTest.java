/*
 * Drives the real app under Robolectric through its playing jobs from end to end. Each test builds
 * a temporary folder of three generated MP3s and starts the app on it through AppHost. It then
 * clicks views, sends intents or calls listeners, moves the virtual clock on, and checks both
 * MainService's state and what the screens draw. start() fills the shared fields (host, service,
 * main screen and the three document URIs), so every test must call it first, directly or through
 * openPlayer, and call it only once. The private helpers at the bottom act for the user or the
 * system: touches, popup menu picks, PendingIntent delivery and widget rendering.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of playing: from the lists and the mini-player bar, in MainService (pause, resume, track end, repeat and
 * shuffle, focus, calls, headphones, sleep timer), on the player screen, in the notification and media session, in the
 * widget and on the lyrics screen. Each test starts the app on a folder of three songs (Alpha 2 s, Beta 2 s, Gamma 4 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest
{
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the songs written
     * by one test never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start(). The close test swaps host and svc for a second start of the app, while main
     * keeps the first screen.
     */
    AppHost host;
    MainService svc;
    /**
     * Document URIs of Alpha, Beta and Gamma as strings, the form that getCurrentUri and the queue
     * getters return, so the tests can compare them with equals.
     */
    String a, b, c;
    ActivityMain main;

    /**
     * Every caller ignores the returned activity and reads the main field instead.
     */
    private ActivityMain start() throws Exception
    {
        // newFolder fails if a folder of that name already exists, so start() can run only once
        // per test.
        File music = temp.newFolder("Music");
        // The number is the song's length in seconds. Alpha and Beta last 2 s and Gamma 4 s, and
        // the timed checks below are worked out from these lengths.
        File fa = Songs.mp3(music, "a", 2, "Alpha", "Ann", "Red", "Rock");
        File fb = Songs.mp3(music, "b", 2, "Beta", "Bob", "Blue", "Jazz");
        File fc = Songs.mp3(music, "c", 4, "Gamma", "Cid", "Green", "Pop");
        host = new AppHost(music);
        main = StartApp.startOnFolder(host);
        svc = host.service.get();
        a = host.documentUri(fa).toString();
        b = host.documentUri(fb).toString();
        c = host.documentUri(fc).toString();
        return main;
    }

    /** M2 and the mini-player bar: a song row plays the list in screen order; the bar pauses, skips and opens the player. */
    @Test
    public void aSongRowPlaysTheListAndTheBarControlsIt() throws Exception
    {
        start();
        // Row 1 is Beta in screen order. Clicking a row makes the whole shown list the queue and
        // starts at that row, so the queue is a,b,c and b is playing.
        row(main.songsView, 1).performClick();
        host.settle();
        assertTrue(svc.isPlaying());
        assertEquals(b, svc.getCurrentUri());
        assertArrayEquals(new String[] {a, b, c}, svc.getOrderedQueue());
        // The all-songs list gives an empty queue title and takes its type from the all_songs
        // string.
        assertEquals("", svc.getQueueTitle());
        assertEquals(main.getString(R.string.all_songs), svc.getQueueType());
        View playPause = main.findViewById(R.id.play_pause);
        // The bar refreshes after the service changes, so the check polls for up to five seconds
        // until both the name and the pause icon are shown.
        assertTrue(host.waitFor(() -> "Beta".contentEquals(((TextView) main.findViewById(R.id.song_name)).getText()) && icon(playPause) == R.drawable.pause_1, Duration.ofSeconds(5)));

        playPause.performClick();
        host.settle();
        assertFalse(svc.isPlaying());
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.play_1, Duration.ofSeconds(5)));
        // Next from Beta reaches Gamma and keeps playing.
        button(main, R.string.btn_next).performClick();
        host.settle();
        assertEquals(c, svc.getCurrentUri());
        assertTrue(svc.isPlaying());
        // Next on the last song with repeat off stays on Gamma and only shows the last-song toast,
        // with no wrap to Alpha.
        button(main, R.string.btn_next).performClick();
        host.settle();
        assertEquals(c, svc.getCurrentUri());
        assertEquals(main.getString(R.string.this_is_the_last_song_in_queue), ShadowToast.getTextOfLatestToast());
        // Previous goes back one place in the queue, from c to b, and the bar's name follows.
        button(main, R.string.btn_prev).performClick();
        host.settle();
        assertEquals(b, svc.getCurrentUri());
        assertTrue(host.waitFor(() -> "Beta".contentEquals(((TextView) main.findViewById(R.id.song_name)).getText()), Duration.ofSeconds(5)));

        // The bar's body opens the player, and follow returns the activity that the click started.
        main.findViewById(R.id.bottom).performClick();
        assertTrue(host.follow(main) instanceof ActivityPlayer);
    }

    /** M3: play all starts the first song of the list; shuffle all plays the shuffled list from the song it picked. */
    @Test
    public void playAllAndShuffleAll() throws Exception
    {
        start();
        // Play all starts at the list's first row, here Alpha, with the queue in screen order.
        button(main, R.string.btn_play_all).performClick();
        host.settle();
        assertEquals(a, svc.getCurrentUri());
        assertTrue(svc.isPlaying());
        assertArrayEquals(new String[] {a, b, c}, svc.getOrderedQueue());
        assertEquals(main.getString(R.string.playing_this_list), ShadowToast.getTextOfLatestToast());

        // The shuffle button sets repeat mode 3 and rebuilds the queue shuffled with the chosen
        // song first. The rest of the order is random, so only the first element and the length
        // are checked.
        main.findViewById(R.id.shuffle_button).performClick();
        host.settle();
        assertTrue(svc.isPlaying());
        assertEquals(3, svc.getRepeatMode());
        assertEquals(svc.getCurrentUri(), svc.getQueueUris()[0]);
        assertEquals(3, svc.getQueueUris().length);
        assertEquals(main.getString(R.string.all_songs), svc.getQueueType());
        assertEquals(main.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());
    }

    /** D2: a detail list (favourites) plays its songs as its queue, typed by the list; shuffle plays it shuffled. */
    @Test
    public void theFavouritesListPlaysItsSongs() throws Exception
    {
        start();
        // Favourites are added c first, then a, and the list keeps that order, so row 1 is a and
        // the queue becomes c,a.
        svc.addFavorite(c);
        svc.addFavorite(a);
        main.findViewById(R.id.favorites_playlist_button).performClick();
        ActivityFavoriteSongs favorites = (ActivityFavoriteSongs) host.follow(main);
        assertEquals(2, favorites.listView.getAdapter().getCount());
        // The click goes to the row's text_container child, not to the row itself.
        row(favorites.listView, 1).findViewById(R.id.text_container).performClick();
        host.settle();
        assertEquals(a, svc.getCurrentUri());
        assertTrue(svc.isPlaying());
        assertArrayEquals(new String[] {c, a}, svc.getOrderedQueue());
        assertEquals("", svc.getQueueTitle());
        assertEquals(main.getString(R.string.favorites), svc.getQueueType());

        // Shuffling the two-song favourites queue keeps it at two songs, with the current one
        // first.
        button(favorites, R.string.btn_shuffle).performClick();
        host.settle();
        assertEquals(3, svc.getRepeatMode());
        assertEquals(svc.getCurrentUri(), svc.getQueueUris()[0]);
        assertEquals(2, svc.getQueueUris().length);
        assertEquals(main.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());

        // Playing a row of the main list afterwards replaces the favourites queue with the full
        // list in screen order and the all-songs type.
        row(main.songsView, 1).performClick();
        host.settle();
        assertArrayEquals(new String[] {a, b, c}, svc.getOrderedQueue());
        assertEquals(main.getString(R.string.all_songs), svc.getQueueType());
    }

    /** S4: pause keeps the position, resume goes on from it. */
    @Test
    public void pauseAndResumeKeepThePosition() throws Exception
    {
        start();
        // Row 2 is Gamma, which lasts 4 s, so the pauses and waits below stay well inside the
        // song.
        row(main.songsView, 2).performClick();
        View playPause = main.findViewById(R.id.play_pause);
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.pause_1, Duration.ofSeconds(5)));
        // After one second the position is at least 1000 ms. The upper bound of 3000 leaves room
        // for any time the wait above let pass.
        host.passTime(Duration.ofSeconds(1));
        playPause.performClick();
        host.settle();
        long paused = svc.getCurrentPosition();
        assertFalse(svc.isPlaying());
        assertTrue(String.valueOf(paused), paused >= 1000 && paused < 3000);
        // A further second while paused must leave the position exactly where it was.
        host.passTime(Duration.ofSeconds(1));
        assertEquals(paused, svc.getCurrentPosition());

        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.play_1, Duration.ofSeconds(5)));
        playPause.performClick();
        // 100 ms lets the resume take effect. The new position must lie within 500 ms after the
        // paused one, which shows that playback went on from that point and did not restart at 0.
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());
        assertEquals(c, svc.getCurrentUri());
        long resumed = svc.getCurrentPosition();
        assertTrue(paused + " -> " + resumed, resumed >= paused && resumed < paused + 500);
    }

    /** S5: a song's end plays the next; the end of the last one stops with the last-song message; previous stops at the first. */
    @Test
    public void trackEndMovesOnAndStopsAfterTheLast() throws Exception
    {
        start();
        // Beta lasts 2 s, so after 2.5 s it has ended and Gamma plays. Another 4.5 s takes Gamma
        // past its 4 s end, and as the last song with repeat off it stays current but stops.
        row(main.songsView, 1).performClick();
        host.passTime(Duration.ofMillis(2500));
        assertEquals(c, svc.getCurrentUri());
        assertTrue(svc.isPlaying());
        host.passTime(Duration.ofMillis(4500));
        assertEquals(c, svc.getCurrentUri());
        assertFalse(svc.isPlaying());
        assertEquals(main.getString(R.string.this_is_the_last_song_in_queue), ShadowToast.getTextOfLatestToast());

        // Row 0 is Alpha, the first song, so previous stays on it and shows the first-song toast.
        row(main.songsView, 0).performClick();
        host.settle();
        button(main, R.string.btn_prev).performClick();
        host.settle();
        assertEquals(a, svc.getCurrentUri());
        assertEquals(main.getString(R.string.this_is_the_first_song_in_queue), ShadowToast.getTextOfLatestToast());
    }

    /** P1: the player shows the song, its times, the waveform progress and its place in the queue. */
    @Test
    public void thePlayerShowsTheSongAndItsPlaceInTheQueue() throws Exception
    {
        // Gamma is the third of three in the all-songs queue, which gives "(3/3)". Its 4 s length
        // is written as 00:04.
        ActivityPlayer player = openPlayer(2);
        assertTrue(host.waitFor(() -> "Gamma".contentEquals(text(player, R.id.song_name)), Duration.ofSeconds(5)));
        assertEquals(svc.getCurrentArtist(), text(player, R.id.artist_name));
        assertEquals(player.getString(R.string.all_songs) + " (3/3)", text(player, R.id.now_playing));
        assertEquals("00:04", text(player, R.id.total_time));
        // After 2 s of Gamma's 4 s the elapsed time reads 00:02 and the waveform stands at 2/4 =
        // 0.5, within 0.1.
        host.passTime(Duration.ofSeconds(2));
        assertTrue(host.waitFor(() -> "00:02".equals(text(player, R.id.elapsed_time)), Duration.ofSeconds(1)));
        assertEquals(0.5f, player.waveformSeekBar.getProgressPercent(), 0.1f);
        assertEquals(R.drawable.pause_1, icon(player.findViewById(R.id.play_pause)));
    }

    /** P2: the player's transport, a swipe on the art and a drag on the waveform. */
    @Test
    public void thePlayerControlsPlayback() throws Exception
    {
        // Player opened on Alpha. Its play/pause, next and previous act on the service just as the
        // bar's do.
        ActivityPlayer player = openPlayer(0);
        View playPause = player.findViewById(R.id.play_pause);
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.pause_1, Duration.ofSeconds(5)));
        playPause.performClick();
        host.settle();
        assertFalse(svc.isPlaying());
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.play_1, Duration.ofSeconds(5)));
        playPause.performClick();
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());
        button(player, R.string.btn_next).performClick();
        host.settle();
        assertEquals(b, svc.getCurrentUri());
        button(player, R.string.btn_prev).performClick();
        host.settle();
        assertEquals(a, svc.getCurrentUri());

        View art = player.findViewById(R.id.album_art);
        // A swipe from x 300 to x 100 (leftwards) goes to the next song. The reverse swipe goes
        // back.
        swipe(art, 300, 100);
        assertEquals(b, svc.getCurrentUri());
        swipe(art, 100, 300);
        assertEquals(a, svc.getCurrentUri());

        // Two nexts from Alpha reach Gamma, whose 4 s length makes the waveform positions easy to
        // check.
        button(player, R.string.btn_next).performClick();
        button(player, R.string.btn_next).performClick();
        host.settle();
        assertEquals(c, svc.getCurrentUri());
        View wave = player.findViewById(R.id.wave_form_seek_bar);
        // A down and up at three quarters of the bar's width seeks Gamma to 0.75 × 4000 = 3000 ms,
        // within 150 ms.
        touch(wave, MotionEvent.ACTION_DOWN, wave.getWidth() * 0.75f, 10);
        touch(wave, MotionEvent.ACTION_UP, wave.getWidth() * 0.75f, 10);
        host.settle();
        assertEquals(3000, svc.getCurrentPosition(), 150);
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.pause_1, Duration.ofSeconds(5)));
        // Pausing before the second touch shows that a seek at one quarter leaves playback paused.
        // The later resume then starts near 0.25 × 4000 = 1000 ms.
        playPause.performClick();
        touch(wave, MotionEvent.ACTION_DOWN, wave.getWidth() * 0.25f, 10);
        touch(wave, MotionEvent.ACTION_UP, wave.getWidth() * 0.25f, 10);
        host.settle();
        assertFalse(svc.isPlaying());
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.play_1, Duration.ofSeconds(5)));
        playPause.performClick();
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());
        assertEquals(1000, svc.getCurrentPosition(), 250);
    }

    /** P3 and S6: the repeat button cycles the modes with their icons and messages, and a track end follows the mode. */
    @Test
    public void theRepeatButtonCyclesTheModes() throws Exception
    {
        // Player opened on Beta with repeat off. Each click moves to the next mode: 0 → 1 → 2 → 3
        // → 0.
        ActivityPlayer player = openPlayer(1);
        View repeat = player.findViewById(R.id.repeat);
        assertEquals(R.drawable.repeat_off, icon(repeat));

        repeat.performClick();
        // The toast is checked straight after the click, while the icon change is waited for.
        assertEquals(player.getString(R.string.repeating_this_list), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> icon(repeat) == R.drawable.repeat_queue, Duration.ofSeconds(5)));
        assertEquals(1, svc.getRepeatMode());
        // Mode 1 repeats the list. Beta (up to 2 s left) and Gamma (4 s) end within 6 s, so
        // reaching Alpha within 8 s shows the queue wrapped round.
        assertTrue(host.waitFor(() -> a.equals(svc.getCurrentUri()), Duration.ofSeconds(8)));
        assertTrue(svc.isPlaying());

        repeat.performClick();
        assertEquals(player.getString(R.string.repeating_this_song), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> icon(repeat) == R.drawable.repeat_one, Duration.ofSeconds(5)));
        assertEquals(2, svc.getRepeatMode());
        // Mode 2 repeats one song. 2.5 s is longer than Alpha's 2 s, yet Alpha is still current
        // and playing.
        host.passTime(Duration.ofMillis(2500));
        assertEquals(a, svc.getCurrentUri());
        assertTrue(svc.isPlaying());

        repeat.performClick();
        assertEquals(player.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> icon(repeat) == R.drawable.shuffle_on, Duration.ofSeconds(5)));
        assertEquals(3, svc.getRepeatMode());
        // Mode 3 shuffles with the current song, Alpha, put first in the queue.
        assertEquals(a, svc.getQueueUris()[0]);

        repeat.performClick();
        assertEquals(player.getString(R.string.playing_in_order), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> icon(repeat) == R.drawable.repeat_off, Duration.ofSeconds(5)));
        assertEquals(0, svc.getRepeatMode());
    }

    /** P4 and P6: the favourite toggle and its icon; the player's buttons open the other screens. */
    @Test
    public void thePlayerTogglesTheFavouriteAndOpensTheOtherScreens() throws Exception
    {
        ActivityPlayer player = openPlayer(0);
        View fav = player.findViewById(R.id.fav_button);
        assertTrue(host.waitFor(() -> "Alpha".contentEquals(text(player, R.id.song_name)), Duration.ofSeconds(5)));
        assertEquals(R.drawable.fav_off, icon(fav));
        fav.performClick();
        // Each click flips the favourite state in the service and swaps the icon at once, with no
        // wait needed.
        assertTrue(svc.isFavorite(a));
        assertEquals(R.drawable.fav_on, icon(fav));
        fav.performClick();
        assertFalse(svc.isFavorite(a));
        assertEquals(R.drawable.fav_off, icon(fav));

        // The two arrays pair up by index: each button text with the screen class it should start.
        int[] buttons = {R.string.btn_open_playing_queue, R.string.btn_open_favorites, R.string.btn_open_eq, R.string.btn_search, R.string.btn_themes, R.string.btn_settings};
        Class<?>[] screens = {ActivityPlayingQueue.class, ActivityFavoriteSongs.class, ActivityEqualizer.class, ActivitySearch.class, ActivityThemes.class, ActivitySettings.class};
        for (int i = 0; i < buttons.length; i++)
        {
            button(player, buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the recorded list, so each pass sees
            // only the intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
        // Back finishes the player rather than starting a new screen.
        button(player, R.string.btn_back).performClick();
        assertTrue(player.isFinishing());
    }

    /** P5: the player's menu: add to playlist, share, sleep timer and lyrics. */
    @Test
    public void thePlayerMenu() throws Exception
    {
        ActivityPlayer player = openPlayer(0);
        assertTrue(host.waitFor(() -> "Alpha".contentEquals(text(player, R.id.song_name)), Duration.ofSeconds(5)));
        // Mix is created before the menu opens. The test relies on it being the popup's last item.
        svc.createPlaylist("Mix");
        View menuButton = button(player, R.string.btn_menu);

        menu(player, menuButton, R.id.add_to_playlist);
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the chosen item, in place of a real tap on the
        // popup.
        shadowOf(playlists).getOnMenuItemClickListener().onMenuItemClick(playlists.getMenu().getItem(playlists.getMenu().size() - 1));
        playlists.dismiss();
        assertEquals(Arrays.asList(a), svc.getSongPaths(svc.getPlaylistSongs("Mix")));
        // The make_playlist item opens a name dialog. " New " is typed with spaces yet the
        // playlist is found as "New", so the name is trimmed before use.
        menu(player, menuButton, R.id.add_to_playlist);
        playlists = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(playlists).getOnMenuItemClickListener().onMenuItemClick(playlists.getMenu().findItem(R.id.make_playlist));
        playlists.dismiss();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_text)).setText(" New ");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList(a), svc.getSongPaths(svc.getPlaylistSongs("New")));

        // Share starts a chooser whose wrapped ACTION_SEND carries the current song's URI as its
        // stream.
        menu(player, menuButton, R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The sleep timer item opens a dialog at once. It is dismissed here so that later dialogs
        // are the latest ones.
        menu(player, menuButton, R.id.sleep_timer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        menu(player, menuButton, R.id.lyrics);
        assertEquals(ActivityLyrics.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    /** S9: the notification shows the song with prev, play/pause, next and close; its buttons and the media session drive playback. */
    @Test
    public void theNotificationAndTheMediaSessionControlPlayback() throws Exception
    {
        start();
        // 200 ms lets the service post its foreground notification for Beta.
        row(main.songsView, 1).performClick();
        host.passTime(Duration.ofMillis(200));
        Notification shown = shadowOf(svc).getLastForegroundNotification();
        // The test fixes the foreground notification id at 7066.
        assertEquals(7066, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("Beta", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(svc.getCurrentArtist(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The four actions are, in order, previous, play/pause, next and close. The play/pause
        // icon shows pause while music plays.
        assertEquals(4, shown.actions.length);
        assertEquals(R.drawable.player_pause_normal, shown.actions[1].getIcon().getResId());
        assertEquals(ActivityMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Firing the play/pause action pauses, and the notification is rebuilt with the play icon.
        // Firing it again resumes.
        send(shown.actions[1].actionIntent);
        assertFalse(svc.isPlaying());
        assertEquals(R.drawable.player_play_normal, shadowOf(svc).getLastForegroundNotification().actions[1].getIcon().getResId());
        send(shown.actions[1].actionIntent);
        assertTrue(svc.isPlaying());
        send(shown.actions[2].actionIntent);
        assertEquals(c, svc.getCurrentUri());
        send(shown.actions[0].actionIntent);
        assertEquals(b, svc.getCurrentUri());

        // The system's part: media buttons (headset, lock screen) reach the callback the service gave its session
        MediaSession.Callback buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(svc.mediaSession, "mCallback"), "mCallback");
        // Each callback is followed by settle, so that any work it queued runs before the state is
        // read.
        buttons.onSkipToNext();
        host.settle();
        assertEquals(c, svc.getCurrentUri());
        buttons.onPause();
        host.settle();
        assertFalse(svc.isPlaying());
        buttons.onPlay();
        host.settle();
        assertTrue(svc.isPlaying());
        buttons.onSkipToPrevious();
        host.settle();
        assertEquals(b, svc.getCurrentUri());
    }

    /** S10 and S4: close in the notification pauses, closes the screens and ends the service, which saves; the next start resumes the song where it was. */
    @Test
    public void closeInTheNotificationEndsTheServiceAndTheNextStartResumes() throws Exception
    {
        // Player opened on Gamma. After one second the close action (index 3) is fired.
        ActivityPlayer player = openPlayer(2);
        host.passTime(Duration.ofSeconds(1));
        send(shadowOf(svc).getLastForegroundNotification().actions[3].actionIntent);
        assertFalse(svc.isPlaying());
        long paused = svc.getCurrentPosition();
        // Close both finishes the open screens and stops the service from within itself.
        assertTrue(player.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // The system would destroy a service that has stopped itself. The test does this by hand,
        // then checks the foreground state ends.
        host.service.destroy();
        assertTrue(host.waitFor(() -> shadowOf(svc).isForegroundStopped(), Duration.ofSeconds(5)));
        // The default passed to getBoolean is true, so a missing key fails the check: the service
        // must have written false before it ended.
        assertFalse(host.app.getSharedPreferences("my_settings", 0).getBoolean("service_running", true));

        // A new host on the same folder stands for a fresh start of the app. The main screen shows
        // Gamma restored, and play resumes within 150 ms of the saved position.
        host = new AppHost(host.folder);
        svc = host.service.get();
        ActivityMain again = (ActivityMain) host.launch();
        assertTrue(host.waitFor(() -> "Gamma".equals(text(again, R.id.song_name)), Duration.ofSeconds(5)));
        again.findViewById(R.id.play_pause).performClick();
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());
        assertEquals(c, svc.getCurrentUri());
        assertEquals(paused, svc.getCurrentPosition(), 150);
    }

    /** S11, S12, S13: focus loss pauses and its return resumes; a ringing call and unplugged headphones pause. */
    @Test
    public void focusLossACallAndHeadphonesOutPause() throws Exception
    {
        start();
        row(main.songsView, 2).performClick();
        host.passTime(Duration.ofSeconds(1));
        // The service's most recent focus request is read from the shadow AudioManager, so its
        // listener can be called as the system would call it.
        ShadowAudioManager.AudioFocusRequest request = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        // A transient loss pauses and a later gain resumes at the same position, within 150 ms.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertFalse(svc.isPlaying());
        long paused = svc.getCurrentPosition();
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());
        assertEquals(paused, svc.getCurrentPosition(), 150);

        // A ringing call pauses. A later focus gain resumes it.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        host.settle();
        assertFalse(svc.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.passTime(Duration.ofMillis(100));
        assertTrue(svc.isPlaying());

        // The becoming-noisy broadcast (headphones out) pauses, and unlike the other two a later
        // focus gain does not resume playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle();
        assertFalse(svc.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertFalse(svc.isPlaying());
    }

    /** S14 and M17: the sleep timer set in its dialog shows its time, pauses with a notification when it runs out, and 0 cancels it. */
    @Test
    public void theSleepTimerPausesWhenItRunsOut() throws Exception
    {
        start();
        row(main.songsView, 0).performClick();
        // Repeat mode 1 keeps the 8 s queue looping, so music still plays when the one-minute
        // timer runs out. Without it playback would stop long before.
        svc.setRepeatMode(1);
        sleepTimer(main, 1);
        assertEquals(String.format(main.getString(R.string.music_will_stop_after_this_many_minutes), 1), ShadowToast.getTextOfLatestToast());
        // Right after setting, about 60000 ms remain, within 1000.
        assertEquals(60000, svc.getSleepTimerRemaining(), 1000);
        // Half a minute later the reopened dialog still shows one minute. Its negative button
        // closes it without changing the timer.
        longTime(Duration.ofSeconds(30));
        button(main, R.string.btn_sleep_timer).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(main.getString(R.string.this_many_minutes), 1), ((TextView) shown.findViewById(R.id.sleep_timer_txt)).getText().toString());
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Setting 0 cancels the timer, so nothing remains.
        sleepTimer(main, 0);
        assertEquals(0, svc.getSleepTimerRemaining());
        sleepTimer(main, 1);
        // The timer is set again. At 31 s playback goes on, and at 61 s it has paused and posted a
        // notification with id 0 saying so.
        longTime(Duration.ofSeconds(31));
        assertTrue(svc.isPlaying());
        longTime(Duration.ofSeconds(30));
        assertFalse(svc.isPlaying());
        Notification paused = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(main.getString(R.string.playback_paused_by_sleep_timer), paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** W1, W2: the placed widget shows title and artist; its prev, play/pause and next drive playback, its body opens the app. */
    @Test
    public void theWidgetShowsTheSongAndControlsPlayback() throws Exception
    {
        start();
        row(main.songsView, 1).performClick();
        host.passTime(Duration.ofMillis(200));
        // createWidget places a Widget1 instance and runs its update, which asks the service to
        // refresh. Delivering the started intents lets the service fill remoteViews.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(Widget1.class, R.layout.layout_widget_1);
        View placed = widgets.getViewFor(id);
        deliverStartedServices();
        View shown = widget();
        // The widget line joins title and artist with two spaces, a bullet and two spaces on each
        // side.
        assertEquals("Beta  \u2022  " + svc.getCurrentArtist(), ((TextView) shown.findViewById(R.id.widtxt1)).getText().toString());
        assertEquals(R.drawable.notify_pause1, icon(shown.findViewById(R.id.widpause)));

        // Clicks on the first placed view still reach the service, through the pending intents it
        // was built with.
        placed.findViewById(R.id.widpause).performClick();
        deliverStartedServices();
        assertFalse(svc.isPlaying());
        assertEquals(R.drawable.notify_play1, icon(widget().findViewById(R.id.widpause)));
        placed.findViewById(R.id.widnext).performClick();
        deliverStartedServices();
        assertEquals(c, svc.getCurrentUri());
        assertTrue(svc.isPlaying());
        // previous is clicked on a fresh render of the service's latest views.
        widget().findViewById(R.id.widprev).performClick();
        deliverStartedServices();
        assertEquals(b, svc.getCurrentUri());
        // The widget's body opens the main screen.
        placed.findViewById(R.id.widget1root).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // an update in the background, where the system refuses the foreground start, still sets the click targets
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The wrapping context throws from startForegroundService, as the system may do in the
        // background. The update must still bind the buttons, since pause works afterwards.
        new Widget1().onUpdate(new ContextWrapper(host.app)
        {
            @Override
            public ComponentName startForegroundService(Intent service)
            {
                throw new IllegalStateException("not allowed in the background");
            }
        }, AppWidgetManager.getInstance(host.app), new int[]{id});
        assertNotSame(placed, widgets.getViewFor(id));
        widgets.getViewFor(id).findViewById(R.id.widpause).performClick();
        deliverStartedServices();
        assertFalse(svc.isPlaying());
    }

    /** The widget as the home screen shows it after the service's last update (the host's part of updateAppWidget). */
    private View widget()
    {
        // Inflates the service's current RemoteViews into a new view, using a FrameLayout as the
        // parent for layout parameters.
        return svc.remoteViews.apply(host.app, new FrameLayout(host.app));
    }

    /** L1, L2: the lyrics screen searches the web for the playing song; its controls and seek bar drive playback. */
    @Test
    public void theLyricsScreenSearchesForTheSongAndControlsPlayback() throws Exception
    {
        // Lyrics opened from the player's menu while Gamma plays. The page is a web search for the
        // artist, the title and "lyrics", URL-encoded as UTF-8.
        ActivityPlayer player = openPlayer(2);
        menu(player, button(player, R.string.btn_menu), R.id.lyrics);
        ActivityLyrics lyrics = (ActivityLyrics) host.follow(player);
        WebView web = lyrics.findViewById(R.id.lyrics_web_view);
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, Duration.ofSeconds(5)));
        assertEquals("https://www.google.com/search?q=" + URLEncoder.encode(svc.getCurrentArtist() + " Gamma lyrics", "utf-8"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Gamma", text(lyrics, R.id.song_name));

        SeekBar seek = lyrics.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener's start and stop calls wrap the change as a drag would. Progress 500 puts
        // Gamma at 2000 ms, half of its 4000 ms.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onStopTrackingTouch(seek);
        host.settle();
        assertEquals(2000, svc.getCurrentPosition(), 150);
        View playPause = lyrics.findViewById(R.id.play_pause);
        assertTrue(host.waitFor(() -> icon(playPause) == R.drawable.pause_1, Duration.ofSeconds(5)));
        playPause.performClick();
        host.settle();
        assertFalse(svc.isPlaying());
        // Previous moves to Beta. The screen updates its title and loads a new search for Beta.
        button(lyrics, R.string.btn_prev).performClick();
        host.settle();
        assertEquals(b, svc.getCurrentUri());
        assertTrue(host.waitFor(() -> "Beta".equals(text(lyrics, R.id.song_name)), Duration.ofSeconds(5)));
        assertEquals("https://www.google.com/search?q=" + URLEncoder.encode(svc.getCurrentArtist() + " Beta lyrics", "utf-8"), shadowOf(web).getLastLoadedUrl());
        button(lyrics, R.string.btn_next).performClick();
        host.settle();
        assertEquals(c, svc.getCurrentUri());
    }

    /** Sets the sleep timer in the main screen's dialog as a user does: the bar moved to minutes, then OK. */
    private void sleepTimer(ActivityMain main, int minutes)
    {
        // The dialog is opened with the main screen's sleep timer button and read back as the
        // latest dialog.
        button(main, R.string.btn_sleep_timer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.sleep_timer_seekbar);
        // setProgress does nothing when the value is unchanged, so a different value is set first
        // and the second call fires the listener. For 0 it goes 1 → 0; for any other value it goes
        // 0 → minutes.
        bar.setProgress(minutes == 0 ? 1 : 0);
        bar.setProgress(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Lets a long time pass on the device's clock at once; the main thread's work runs in its order. */
    private void longTime(Duration time)
    {
        // idleFor moves the main looper's clock forward by the whole duration and runs the delayed
        // tasks that fall due, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    /** The host's part in a PendingIntent to MainService: the intent reaches onStartCommand. */
    private void send(PendingIntent intent)
    {
        // Acts as the system would when firing the intent: the saved intent goes to onStartCommand
        // with flags 0 and start id 1. Then 200 ms let its effects take place.
        svc.onStartCommand(shadowOf(intent).getSavedIntent(), 0, 1);
        host.passTime(Duration.ofMillis(200));
    }

    /** The host's part in startService/startForegroundService: the intents asked for reach MainService's onStartCommand. */
    private void deliverStartedServices()
    {
        host.settle();
        // Takes queued service starts until none are left. Only those aimed at MainService are
        // delivered, and the rest are dropped.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
            if (MainService.class.getName().equals(intent.getComponent().getClassName()))
                svc.onStartCommand(intent, 0, 1);
        host.passTime(Duration.ofMillis(200));
    }

    /**
     * Starts the app, plays the given row, opens the player from the bar and lets it settle.
     */
    private ActivityPlayer openPlayer(int song) throws Exception
    {
        start();
        row(main.songsView, song).performClick();
        host.settle();
        main.findViewById(R.id.bottom).performClick();
        ActivityPlayer player = (ActivityPlayer) host.follow(main);
        host.settle();
        return player;
    }

    private void menu(Activity activity, View button, int item)
    {
        // Opens the popup with a real click, then calls its listener with the item found by id,
        // since a popup item cannot be tapped here.
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        popup.dismiss();
        host.settle();
    }

    private void swipe(View view, float fromX, float toX)
    {
        // Only a down and an up are sent, with no move events between them. The small change in y
        // keeps the gesture mostly sideways.
        touch(view, MotionEvent.ACTION_DOWN, fromX, 100);
        touch(view, MotionEvent.ACTION_UP, toX, 110);
        host.settle();
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Both time stamps and the meta state are 0. The event is recycled back to the pool, so it
        // must not be used after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(Activity activity, int id)
    {
        // Fails with a cast or null-pointer error if the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int icon(View image)
    {
        // Robolectric records the resource a drawable was made from. This works only when the icon
        // was set from a resource id.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static View row(ListView list, int i)
    {
        // A null convertView makes the adapter build a new row view on each call. Clicks on it run
        // the listeners the adapter binds.
        return list.getAdapter().getView(i, null, list);
    }

    /** The button showing the text of string resource text, found in activity's window. */
    static View button(Activity activity, int text)
    {
        // Searches the window's whole view tree by the button's shown text, so the test does not
        // depend on view ids.
        View found = find(activity.getWindow().getDecorView(), activity.getString(text));
        if (found == null)
            throw new AssertionError("no button " + activity.getString(text));
        return found;
    }

    /**
     * Depth-first search in child order that returns the first match. Only Button instances count,
     * and contentEquals compares the text even when it is a styled CharSequence.
     */
    private static View find(View view, String text)
    {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
