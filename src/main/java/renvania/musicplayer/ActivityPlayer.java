/*
 * Drives the full-screen player screen, which binds to MainService and mirrors its playback state
 * in the views. onResume starts and binds the service, and the ServiceConnection stores the
 * service reference and registers this activity as a queue listener. A Timer started in onCreate
 * fires every 200 ms and posts a refresh to the main thread. That refresh compares cached fields
 * with the service's current values and redraws only the parts that changed. Button handlers,
 * popup menus and dialogs send commands straight to the service, and the polling loop picks up the
 * results on a later tick rather than the handlers updating the views themselves.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.frolo.waveformseekbar.WaveformSeekBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;

public class ActivityPlayer extends LocalizedActivity implements ChangeListener {
    /**
     * Null until onServiceConnected runs, so any handler that fires earlier throws a
     * NullPointerException, which its surrounding catch absorbs.
     */
    MainService musicService;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    ImageView playPauseButton;
    ImageView repeatButton;
    ImageView albumArtView;
    TextView elapsedTimeView;
    TextView totalTimeView;
    WaveformSeekBar waveformSeekBar;
    TextView songNameView;
    TextView artistNameView;
    TextView nowPlayingView;
    ImageView favButton;
    /**
     * Opened in onCreate and read again by reloadTheme; if opening fails it stays null, and
     * reloadTheme's catch covers that.
     */
    SharedPreferences prefs11;
    /**
     * Holds the last toast from showToast so the next call can cancel it, and rapid messages
     * replace each other instead of queueing.
     */
    Toast toast;

    /**
     * Set only by the ServiceConnection callbacks and onDestroy; onResume binds only while it is
     * false, so returning to the screen does not bind twice.
     */
    boolean serviceBound = false;
    /**
     * This and the following state fields cache what the polling task last read from the service;
     * each refresh block compares against them and redraws only on a difference.
     */
    boolean playing = false;
    int repeatMode = 0;
    /**
     * Starts empty, so the first poll that returns a non-empty uri loads the title, artist,
     * favourite icon, album art and window background.
     */
    String currentSongPath = "";
    String nowPlayingText = "";
    /**
     * Zero-based index into the ordered queue, shown one-based by updateNowPlayingText, so index 2
     * of 10 prints as 3/10.
     */
    int queuePosition = -1;
    int queueSize = 0;
    int themeId = 0;
    String currentArtist = "";
    String currentAlbum = "";
    boolean modified = false;
    boolean selected = false;
    /**
     * Last album art from the service; applyWindowStyle falls back to a bundled drawable while it
     * is null.
     */
    Bitmap albumBitmap = null;
    /**
     * Where a touch on the album art went down and came up; the up handler subtracts them to tell
     * a horizontal swipe.
     */
    float touchDownX = 0;
    float touchUpX = 0;
    float touchDownY = 0;
    float touchUpY = 0;
    /**
     * True while the user drags the waveform bar; the polling task then shows the dragged time
     * instead of moving the thumb under the finger.
     */
    boolean seeking = false;

    @Override
    public void onChanged(boolean restart) {
        // Called by the service through ChangeListener after addQueueListener; whatever the
        // restart flag says, the screen closes.
        finish();
    }

    /**
     * Sleep timer choice in minutes, shared between the seek bar listener and the dialog's OK
     * button.
     */
    int sleepMinutes = 0;
    /**
     * Reset when the dialog opens and set by any progress change, so OK restarts the service timer
     * only when the user moved the bar.
     */
    boolean sleepTimerChanged = false;

    // fixed bar heights drawn by the waveform seek bar
    private int[] waveformSamples()
    {
        // A new array is built on each call; because it is constant, the drawn waveform has the
        // same shape for every song.
        return new int[] {80, 56, 78, 45, 98, 19, 67, 69, 69, 85, 73, 75, 37, 14, 13, 89, 50, 38, 56, 49, 11, 33, 75, 13, 59, 62, 48, 46, 25, 19, 91, 47, 47, 79, 12, 71, 38, 86, 51, 72, 78, 19, 98, 82, 48, 52, 53, 92, 25, 36, 89, 29, 19, 41, 13, 20, 99, 78, 11, 27, 23, 52, 20, 68, 90, 89, 79, 71, 83, 57, 20, 67, 41, 76, 89, 67, 18, 43, 36, 55, 80, 75, 86, 67, 42, 17, 98, 83, 63, 14, 79, 39, 64, 67, 51, 88, 31, 97, 31, 18};
    }

    /**
     * Colours the status and navigation bars, then uses a blurred copy of the album art as the
     * window background; the polling task calls it each time the song changes.
     */
    public void applyWindowStyle(Activity a)
    {
        try {
            Window w = a.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(a.getResources().getColor(R.color.topStatusBarColorPlayer));
            w.setNavigationBarColor(a.getResources().getColor(R.color.bottomNavColorPlayer));
            // Without art from the service, the resource drawable is decoded once and kept in
            // albumBitmap, so later calls reuse it.
            if (albumBitmap == null)
                albumBitmap = BitmapFactory.decodeResource(getResources(), 2131165275);
            // ImageUtils does the blurring; albumArtView is passed in as well as the bitmap, and
            // any failure leaves the previous background in place.
            Bitmap blurred = ImageUtils.blurBackground(this, albumArtView, albumBitmap);
            Drawable background = new BitmapDrawable(getResources(), blurred);
            w.setBackgroundDrawable(background);
        }
        catch (Exception ignored) {}
    }

    /**
     * Same dialog as createPlaylistButtonClicked, except that the new playlist is created already
     * holding the one song at path.
     */
    public void showNewPlaylistDialog(final String path)
    {
        try {
            // createPlaylistWithSongs takes a list, so the single path is wrapped in a one-element
            // list.
            final ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is trimmed, so input made only of spaces counts as empty and gets
                    // the empty-name toast instead of creating a playlist.
                    String n = editText.getText().toString().trim();
                    if (!n.isEmpty())
                        musicService.createPlaylistWithSongs(paths, n);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Despite its name, the first parameter is the song path; index selects the playlist by
     * position in getPlaylists, and the service call receives the playlist name first and the path
     * second.
     */
    public void addSongToPlaylist(String playlist, int index)
    {
        try
        {
            // An out-of-range index throws from get and is swallowed, so nothing is added.
            musicService.addSongToPlaylist(((Playlist) musicService.getPlaylists().get(index)).getName(), playlist);
        }
        catch (Exception ignored) {}
    }

    /**
     * Builds a popup from the fixed menu resource, which offers the make-playlist entry, and then
     * appends one item per existing playlist.
     */
    public void showAddToPlaylistMenu(final String path, View v) {
        try {

            final PopupMenu popup = new PopupMenu(this, v);
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                // Each playlist gets item id i, equal to its list index, and order i+1, so the
                // click handler can pass the id straight to addSongToPlaylist as an index.
                for (int i = 0; i < musicService.getPlaylists().size(); i++)
                    popup.getMenu().add(1, i, i + 1, ((Playlist) musicService.getPlaylists().get(i)).getName());
            }
            catch (Exception ignored){ }
            popup.show();
            // The listener is attached after show, which still works because selections only
            // arrive later on the main thread.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Any id other than make_playlist is taken to be a playlist index from the
                        // loop above.
                        if (item.getItemId() == R.id.make_playlist)
                            showNewPlaylistDialog(path);
                        else
                            addSongToPlaylist(path, item.getItemId());
                    }
                    catch (Exception ignored) {}
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Toggles the current song in favourites through the service, then re-reads the state to
     * refresh the heart icon at once rather than waiting for a song change.
     */
    public void addToFavoritesButtonClicked(View v)
    {
        try {
            if (musicService.isFavorite(currentSongPath))
                musicService.removeFavorite(currentSongPath);
            else
                musicService.addFavorite(currentSongPath);
            updateFavoriteIcon();
        }
        catch (Exception ignored) {}
    }

    public void addToPlaylistButtonClicked(View v)
    {
        showAddToPlaylistMenu(currentSongPath, v);
    }

    /**
     * Cancels the previous toast before showing the new one; the application context keeps the
     * toast from holding a reference to this activity.
     */
    public void showToast(String str)
    {
        try {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception ignored) {}
    }

    public void backButtonClicked(View v)
    {
        finish();
    }

    /**
     * Asks for a name and creates an empty playlist; a blank or whitespace-only name shows a
     * toast, and the dialog closes in either case.
     */
    public void createPlaylistButtonClicked(View v)
    {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String n = editText.getText().toString().trim();
                    if (!n.isEmpty())
                        musicService.createPlaylist(n);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens the lyrics screen for the current song, reading artist and title from the service
     * rather than from the cached text views.
     */
    public void lyricsButtonClicked(View v)
    {
        try {
            String artist = musicService.getCurrentArtist();
            String song = musicService.getCurrentTitle();
            Intent i = new Intent(getApplicationContext(), ActivityLyrics.class);
            i.putExtra("artist_name", artist);
            i.putExtra("song_name", song);
            try {
                // REORDER_TO_FRONT brings an existing lyrics activity forward instead of stacking
                // a second one; the other screen launchers in this class use the same flag.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    /**
     * Overflow menu; each entry routes to the matching button handler.
     */
    public void menuButtonClicked(final View anch)
    {
        try {

            final PopupMenu popup = new PopupMenu(this, anch);
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_player, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.add_to_playlist)
                            addToPlaylistButtonClicked(anch);
                        else if (item.getItemId() == R.id.share)
                            shareSongButtonClicked(null);
                        else if (item.getItemId() == R.id.sleep_timer)
                            sleepTimerButtonClicked(null);
                        else if (item.getItemId() == R.id.lyrics)
                            lyricsButtonClicked(null);
                    }
                    catch (Exception ignored) {}
                    return false;
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Playback changes are not drawn here; the polling task notices the new uri on its next tick.
     */
    public void nextButtonClicked(View v)
    {
        try {
            musicService.skipToNext();
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up the views, wires the repeat, favourite, swipe and seek listeners, and starts the
     * 200 ms polling timer; binding to the service waits for onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        LinearLayout base = findViewById(R.id.root);
        favButton = findViewById(R.id.fav_button);

        try {
            // Preferences file my_settings, key theme, defaulting to 0 when absent.
            prefs11 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeId = prefs11.getInt("theme", 0);
        }
        catch (Exception ignored) { }


        playPauseButton = findViewById(R.id.play_pause);

        repeatButton = findViewById(R.id.repeat);
        // Each click asks the service for the next mode in the cycle 0, 1, 2, 3, 0 and toasts its
        // name; the local repeatMode changes only when the polling task reads it back.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Because repeatMode is updated by the poll, two clicks within one 200 ms
                    // interval both compute the same next mode.
                    if (repeatMode == 0) {
                        musicService.setRepeatMode(1);
                        showToast(getString(R.string.repeating_this_list));
                    }
                    else if (repeatMode == 1) {
                        musicService.setRepeatMode(2);
                        showToast(getString(R.string.repeating_this_song));
                    }
                    else if (repeatMode == 2) {
                        musicService.setRepeatMode(3);
                        showToast(getString(R.string.shuffling_this_list));
                    }
                    else if (repeatMode == 3) {
                        musicService.setRepeatMode(0);
                        showToast(getString(R.string.playing_in_order));
                    }
                }
                catch (Exception ignored) {}
            }
        });

        // A long press on the heart opens the favourites list; a short press goes to
        // addToFavoritesButtonClicked.
        favButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Intent i = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
                    try {
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    catch (Exception ignored) {}
                    startActivity(i);
                }
                catch (Exception ignored) {}
                return false;
            }
        });

        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        albumArtView = findViewById(R.id.album_art);
        nowPlayingView = findViewById(R.id.now_playing);

        waveformSeekBar = findViewById(R.id.wave_form_seek_bar);

        elapsedTimeView = findViewById(R.id.elapsed_time);
        totalTimeView = findViewById(R.id.total_time);

        try {
            // Marking the text views selected lets a marquee ellipsize, when the layout sets one,
            // scroll long titles.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
            nowPlayingView.setSelected(true);
        }
        catch (Exception ignored) { }

        // horizontal swipe on the album art: right goes to the previous song, left to the next one
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = event.getX();
                        touchUpY = event.getY();
                        float deltaX = touchUpX - touchDownX;
                        float deltaY = touchUpY - touchDownY;
                        // A swipe that ends before the service is bound is ignored instead of
                        // throwing.
                        if (musicService == null)
                            break;
                        // A swipe needs more than 50 px of horizontal travel, and the vertical
                        // drift must be smaller than the horizontal. For example, down at
                        // (100,200) and up at (180,230) gives deltaX 80 and deltaY 30, and 30 lies
                        // between -80 and 80, so this goes to the previous song.
                        if (deltaX > 50)
                        {
                            if (deltaY < deltaX && deltaY > deltaX * -1)
                                musicService.skipToPrevious();
                        }
                        else if (deltaX < -50)
                        {
                            // Mirror test for a leftward swipe: with deltaX -80, deltaY must lie
                            // strictly between -80 and 80.
                            if (deltaY > deltaX && deltaY < deltaX * -1)
                                musicService.skipToNext();
                        }
                        break;

                }
                return false;
            }
        });

        // Draws the constant sample heights; progress on this bar is a fraction from 0 to 1, not a
        // time.
        waveformSeekBar.setWaveform(waveformSamples(), false);
        waveformSeekBar.setCallback(new WaveformSeekBar.Callback() {
            @Override
            public void onProgressChanged(WaveformSeekBar seekBar, float percent, boolean byUser) {

            }

            @Override
            public void onStopTrackingTouch(WaveformSeekBar seekBar) {
                seeking = false;
                // On release, the fraction is scaled by the duration; for example, 0.25 of 200000
                // ms seeks to 50000 ms.
                musicService.seekTo((int)(seekBar.getProgressPercent() * musicService.getCurrentDuration()));
            }

            @Override
            public void onStartTrackingTouch(WaveformSeekBar seekBar) {
                // Stops the polling task from writing progress while the finger is down.
                seeking = true;
            }
        });

        // TimerTask runs on the Timer's own thread, so its body only posts work to handler.
        timer = new Timer();
        // Created on the main thread in onCreate, so posted runnables run there, where touching
        // views is allowed.
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                // Each block below has its own try, so a failure in one, such as the service not
                // yet bound, does not skip the others.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Swaps the play/pause icon only when the playing state flips, and
                            // caches the new state for playPauseButtonClicked.
                            if (playing != musicService.isPlaying()) {
                                playing = musicService.isPlaying();
                                if (playing)
                                    playPauseButton.setImageResource(2131165373);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                        catch (Exception ignored) {}
                        try {
                            // Rebuilds the queue label when title, type or either flag changes.
                            // For example, title "Rock" and type "Artist" give "Rock (Artist)",
                            // and an empty title gives just the type; the selected and modified
                            // tags are appended after that.
                            if (!currentArtist.equalsIgnoreCase(musicService.getQueueTitle()) ||
                                    !currentAlbum.equalsIgnoreCase(musicService.getQueueType()) ||
                                    modified != musicService.isQueueModified() ||
                                    selected != musicService.isQueueSelected()) {
                                currentArtist = musicService.getQueueTitle();
                                currentAlbum = musicService.getQueueType();
                                modified = musicService.isQueueModified();
                                selected = musicService.isQueueSelected();
                                if (currentArtist.isEmpty())
                                    nowPlayingText = currentAlbum;
                                else
                                    nowPlayingText = currentArtist + " (" + currentAlbum + ")";
                                if (selected)
                                    nowPlayingText += " (" + getString(R.string.selected) + ")";
                                if (modified)
                                    nowPlayingText += " (" + getString(R.string.modified) + ")";
                                updateNowPlayingText();
                            }
                        }
                        catch (Exception ignored) {}
                        try {
                            // Uri comparison detects a new song; all per-song views, the favourite
                            // icon and the window background refresh together.
                            if (!currentSongPath.equals(musicService.getCurrentUri())) {
                                currentSongPath = musicService.getCurrentUri();
                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                updateNowPlayingText();
                                updateFavoriteIcon();
                                albumBitmap = musicService.getAlbumArt();
                                // Art is cropped to a square for the image view, while
                                // applyWindowStyle blurs the uncropped bitmap.
                                albumArtView.setImageBitmap(ImageUtils.cropToSquare(albumBitmap));
                                applyWindowStyle(ActivityPlayer.this);
                            }
                        }
                        catch (Exception ignored) {}
                        try {
                            String time;
                            if (!seeking) {
                                // Progress is computed in thousandths to stay in integer math; for
                                // example, position 30000 ms of 120000 ms gives 250, shown as
                                // 0.25.
                                long l2 = (musicService.getCurrentPosition() * 1000L) / musicService.getCurrentDuration();
                                waveformSeekBar.setProgressInPercentage((float)l2 / 1000);
                                // mm:ss is minutes plus leftover seconds; for example, 125000 ms
                                // is 2 minutes and 125 - 120 = 5 seconds, giving "02:05".
                                time = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentPosition()),
                                        TimeUnit.MILLISECONDS.toSeconds(musicService.getCurrentPosition())
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentPosition())));
                                elapsedTimeView.setText(time);
                                time = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentDuration()),
                                        TimeUnit.MILLISECONDS.toSeconds(musicService.getCurrentDuration())
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentDuration())));
                                totalTimeView.setText(time);
                            }
                            else {
                                // While dragging, the elapsed label previews the time under the
                                // thumb, duration times fraction, instead of the playback
                                // position.
                                long pos = (long)(musicService.getCurrentDuration() * waveformSeekBar.getProgressPercent());
                                time = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(pos),
                                        TimeUnit.MILLISECONDS.toSeconds(pos)
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos)));
                                elapsedTimeView.setText(time);
                                time = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentDuration()),
                                        TimeUnit.MILLISECONDS.toSeconds(musicService.getCurrentDuration())
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicService.getCurrentDuration())));
                                totalTimeView.setText(time);
                            }
                        }
                        catch (Exception ignored) {}
                        try {
                            // Changes the repeat icon when the service mode differs from the
                            // cache, which also completes a click on the repeat button.
                            if (repeatMode != musicService.getRepeatMode()) {
                                repeatMode = musicService.getRepeatMode();
                                if (repeatMode == 0)
                                    repeatButton.setImageResource(2131165383);
                                else if (repeatMode == 1)
                                    repeatButton.setImageResource(2131165385);
                                else if (repeatMode == 2)
                                    repeatButton.setImageResource(2131165384);
                                else if (repeatMode == 3)
                                    repeatButton.setImageResource(2131165393);
                                updateNowPlayingText();
                            }
                        }
                        catch (Exception ignored) {}
                        try {
                            // Position or size changes in the ordered queue only affect the
                            // counter suffix, so just the label is rebuilt.
                            if (queuePosition != musicService.getOrderedQueueIndex() ||
                                    queueSize != musicService.getOrderedQueueSize()) {
                                queuePosition = musicService.getOrderedQueueIndex();
                                queueSize = musicService.getOrderedQueueSize();
                                updateNowPlayingText();
                            }
                        }
                        catch (Exception ignored) {}
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed before unbinding, so the service stops calling onChanged on a
        // destroyed activity; both steps run only while bound.
        try { if (serviceBound) {
            musicService.removeQueueListener(this);
            unbindService(serviceConnection); serviceBound = false; } }
        catch (Exception ignored) {}
        // Cancelling stops further ticks; without it, the timer thread would keep posting updates
        // to views of a finished screen.
        try { timer.cancel(); }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so a later getIntent sees it rather than the launch intent.
            setIntent(intent);
        }
        catch (Exception ignored) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try {
            // The service is started as a foreground service before binding, so it keeps running
            // once this screen unbinds; binding happens on every resume while unbound.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ignored) {}
        // Re-reads the theme setting, as it may have changed on the themes screen.
        reloadTheme();
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void openEQButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    public void openFavoritesButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    public void openPlayingQueueButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    /**
     * Callbacks run on the main thread; connection stores the service and subscribes this activity
     * to queue changes.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                // From here on, a queue change in the service calls onChanged, which closes this
                // screen.
                musicService.addQueueListener(ActivityPlayer.this);
            }
            catch (Exception ignored){ }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; musicService keeps its old reference, and the next
            // onResume binds again.
            serviceBound = false;
        }
    };

    /**
     * Chooses the command from the polled playing flag, which can lag the service by up to one 200
     * ms tick.
     */
    public void playPauseButtonClicked(View v)
    {
        try {
            if (playing)
                musicService.pausePlayback();
            else
                musicService.resumePlayback();
        }
        catch (Exception ignored) {}
    }

    public void prevButtonClicked(View v)
    {
        try {
            // The service decides between restarting and going back; the polling task shows the
            // outcome.
            musicService.restartOrPrevious();
        }
        catch (Exception ignored) {}
    }

    public void searchButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    public void settingsButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    public void shareSongButtonClicked(View v)
    {
        try {
            // Shares the current uri as an audio stream through the system chooser; before the
            // first poll, currentSongPath is still empty.
            Uri uri = Uri.parse(currentSongPath);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens a non-cancellable dialog with a seek bar in minutes, seeded from the remaining sleep
     * time.
     */
    public void sleepTimerButtonClicked(View v) {
        try {

            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView text = layout.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = layout.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;
            // Remaining milliseconds become seconds and are capped at 10800, three hours, before
            // conversion to minutes for the bar.
            sleepMinutes = (int)(musicService.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 3 * 60 * 60)
                sleepMinutes = 3 * 60 * 60;
            // ImageUtils.secondsToMinutes does the conversion; the result is used directly as the
            // seek bar progress.
            sleepMinutes = ImageUtils.secondsToMinutes(sleepMinutes);
            seekBar.setProgress(sleepMinutes);
            if (sleepMinutes == 0)
                text.setText(getString(R.string.off));
            else
                text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int i, boolean b) {
                    // Any progress event marks the choice as changed, even one that ends back on
                    // the starting value.
                    sleepMinutes = s.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0)
                        text.setText(getString(R.string.off));
                    else
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Re-reads the final position on release and refreshes the label; the label
                    // reads Off at 0 minutes.
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0)
                        text.setText(getString(R.string.off));
                    else
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            // Not cancellable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Minutes become milliseconds for the service; for example, 15 gives 900000.
                    if (sleepTimerChanged)
                        musicService.startSleepTimer(sleepMinutes * 60000L);
                    // The confirmation toast shows for any non-zero value, including one left
                    // unchanged, where no new timer was started.
                    if (sleepMinutes != 0)
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ignored) {}
    }

    public void reloadTheme()
    {
        try {
            // prefs11 is null if onCreate failed to open it; the catch then leaves themeId
            // unchanged.
            themeId = prefs11.getInt("theme", 0);
        }
        catch (Exception ignored) { }

    }

    public void themesButtonClicked(View v)
    {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored) {}
            startActivity(i);
        }
        catch (Exception ignored) {}
    }

    /**
     * Chooses between two heart drawables by asking the service whether currentSongPath is a
     * favourite; it runs on song change and after each toggle.
     */
    public void updateFavoriteIcon()
    {
        try {
            if (musicService.isFavorite(currentSongPath))
                favButton.setImageResource(2131165304);
            else
                favButton.setImageResource(2131165303);
        }
        catch (Exception ignored) {}
    }

    /**
     * Appends a one-based position counter to the cached queue label; it is called from several
     * poll blocks, so the label always uses the latest text and counts.
     */
    public void updateNowPlayingText()
    {
        try {
            // With queuePosition 2 and queueSize 10, the result is the label followed by "
            // (3/10)"; the initial -1 and 0 would give " (0/0)".
            String str1 = String.format(Locale.getDefault(), "%d/%d", queuePosition + 1, queueSize);
            str1 = nowPlayingText + " (" + str1 + ")";
            nowPlayingView.setText(str1);
        }
        catch (Exception ignored) {}
    }
}
