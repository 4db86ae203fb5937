/*
 * Shows an album's songs in a list where the user taps rows to build a selection of song paths,
 * then applies one bulk action to it: play, shuffle, play next, enqueue, add to a playlist, share
 * or delete. Songs, queue and playback all come from MainService, which onResume binds; the
 * connection callback reads the album and artist extras, loads the songs, then restores the scroll
 * position and any preselected song passed in the intent. A timer polls the service every 200 ms
 * to refresh the mini player bar. Most actions end by reopening ActivityAlbumSongs with the
 * current scroll position and finishing this activity.
 */
package renvania.musicplayer;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectAlbumSongs
        extends LocalizedActivity implements ToggleListener, ChangeListener
{
    /**
     * Single-page pager that hosts the song ListView built in onCreate.
     */
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    LayoutInflater inflater;
    ListView listView;
    Handler handler;
    TimerTask timerTask;
    TextView headerText;
    MultiSelectAlbumSongsAdapter songListAdapter;
    /**
     * Songs of the current album as last loaded from the service by reloadSongs; syncSelection and
     * toggleSelectAll read it to keep the selection in album order.
     */
    ArrayList<Song> albumSongs;
    /**
     * Paths of the selected songs; each bulk action reads this list, and the delete flow passes
     * this same list object on to the service.
     */
    ArrayList<String> selectedSongs;
    String albumName;
    Timer timer;
    /**
     * Tracks whether the last toggleSelectAll call selected everything, so the next call clears
     * instead.
     */
    boolean allSelected;
    TextView songNameView, artistNameView;
    ImageView albumArtView;
    int[] wallpaperResIds;
    /**
     * Last URI seen from the service; the timer compares against it so the bar and list only
     * refresh when the playing song changes.
     */
    String currentSongPath;
    ImageView playPauseButton;
    /**
     * Cached play state; the timer swaps the play/pause icon only when the service's state differs
     * from this value.
     */
    boolean isPlaying;
    ImageView headerArtView;
    String artistName;
    SharedPreferences settings ;
    /**
     * Theme index read from the "theme" preference; applyWindowTheme maps it to a background.
     */
    int theme10;
    Intent serviceIntent;
    MainService mainService;
    /**
     * True between onServiceConnected and unbinding; guards against binding twice and against
     * unbinding when never bound.
     */
    boolean isBound;
    /**
     * Scroll state saved before the adapter is replaced in reloadSongs and restored right after
     * it.
     */
    Parcelable listState;

    public ActivityMultiSelectAlbumSongs()
    {
        // Starts empty so the first timer tick sees a different URI and fills in the bar.
        this.currentSongPath = "";
        this.wallpaperResIds = new int[]{R.drawable.z_bk_1, 2131165412};
        this.isPlaying = false;
        this.albumName = "";
        this.artistName = "";
        this.theme10 = 0;
        this.isBound = false;
        // The callbacks below run once the bind from onResume completes; only after that is
        // mainService usable.
        this.serviceConnection = new ServiceConnection()
        {
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                try {
                    // Each step sits in its own try so a failure, such as a missing extra or an
                    // album with no songs, does not stop the later steps.
                    mainService = ((MainService.LocalBinder)binder).getService();
                    isBound = true;
                    // Registers for queue changes; onChanged then finishes this activity.
                    mainService.addQueueListener((ChangeListener)ActivityMultiSelectAlbumSongs.this);
                }
                catch (Exception ex) {}
                try {
                    albumName = getIntent().getStringExtra("album_name");
                    artistName = getIntent().getStringExtra("artist_name");
                }
                catch (Exception ex2) {}
                try {
                    // Uses the first song of the album as the source for the header art; an empty
                    // album throws here and the header keeps its image.
                    headerArtView.setImageBitmap(ImageUtils.loadAlbumArt(ActivityMultiSelectAlbumSongs.this, ((Song)mainService.getSongsByAlbum(albumName, artistName).get(0)).getPath(), albumName));
                }
                catch (Exception ex3) {}
                // Songs must be loaded and the adapter set before the saved selection and scroll
                // position are applied, since restoring scrolls the list and refreshes that
                // adapter.
                reloadSongs();
                restoreSelectionFromIntent();
            }

            // Only clears the flag; mainService keeps its last reference.
            public void onServiceDisconnected(final ComponentName componentName) {
                isBound = false;
            }
        };
    }

    /**
     * Sets the status and navigation bar colours, then picks the window background from theme10.
     * An index inside wallpaperResIds uses that entry, -1 loads the custom image file, and any
     * other value falls back to entry 0; with two entries, theme10 = 5 gives entry 0.
     */
    public void applyWindowTheme(final Activity activity) {
        try {
            final Window window = activity.getWindow();
            window.addFlags(-2147483648);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int backgroundResId;
            if (this.theme10 >= 0 && this.theme10 < this.wallpaperResIds.length) {
                backgroundResId = this.wallpaperResIds[this.theme10];
            }
            else {
                // -1 selects the user's custom wallpaper
                if (this.theme10 == -1) {
                    final File file = new File(this.getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    // When the custom file is missing the method returns without setting any
                    // background.
                    if (file.exists()) {
                        final Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath());
                        window.setBackgroundDrawable(new BitmapDrawable(decodeFile));
                    }
                    return;
                }
                backgroundResId = this.wallpaperResIds[0];
            }
            window.setBackgroundDrawableResource(backgroundResId);
        }
        catch (Exception ex) {}
    }

    /**
     * Shows a non-cancelable waiting dialog, converts each path string to a Uri, and starts
     * DeleteFilesTask; the handler made here on the calling thread is where the task posts its
     * result, which closes the dialog.
     */
    public void deleteSongs(final ArrayList<String> list) {
        final LinearLayout linearLayout = (LinearLayout)LayoutInflater.from((Context)this).inflate(R.layout.layout_delete_waiting, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
        builder.setView((View)linearLayout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        final ArrayList<Uri> list2 = new ArrayList<Uri>();
        for (int i = 0; i < list.size(); ++i) {
            list2.add(Uri.parse(list.get(i)));
        }
        final Handler handler = new Handler();
        new DeleteFilesTask(this, (Context)this, (ArrayList)list2, (ArrayList)null, "", handler, dialog, list).start();
    }

    /**
     * Linear search of the selection list by path.
     */
    public boolean isSelected(final String s) {
        return this.selectedSongs.contains(s);
    }

    /**
     * Lets callers mark the row whose path matches the song the timer last saw playing.
     */
    public boolean isCurrentSong(final String s) {
        return s.equals(this.currentSongPath);
    }

    /**
     * Appends the selection to the end of the queue in selection order; with nothing selected it
     * only shows a toast.
     */
    public void addSelectedSongsToQueue(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                final String[] array = new String[this.selectedSongs.size()];
                for (int i = 0; i < this.selectedSongs.size(); ++i) {
                    array[i] = this.selectedSongs.get(i);
                }
                this.mainService.enqueueLast(array);
                this.returnToAlbum();
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * n is a menu item id, which openPlaylistChooserSelectedSongs sets to the playlist's index;
     * with playlists [A, B], id 1 adds the selection to B.
     */
    public void addSongToPlaylist(final int n) {
        try {
            this.mainService.addSongsToPlaylist(((Playlist)this.mainService.getPlaylists().get(n)).getName(), this.selectedSongs);
            this.returnToAlbum();
        }
        catch (Exception ignored) {
        }
    }

    public void backButtonClicked(final View view) {
        this.returnToAlbum();
    }

    public void bottomClicked(final View view) {
        this.openPlayer();
    }

    /**
     * Guards against an empty selection before asking for confirmation.
     */
    public void checkAndDeleteSelectedSongs(final View view) {
        try {
            if (this.selectedSongs.size() == 0) {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            this.showDeleteConfirmDialog();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Builds the popup from the shared multi-select menu and removes the four items that do not
     * apply here, so the select-all branch below is never reached from this menu. The listener
     * maps each remaining item id to the matching action and always returns false.
     */
    public void menuButtonClicked(final View view) {
        try {
            final PopupMenu popupMenu = new PopupMenu((Context)this, view);
            this.getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.select_all) {
                            ActivityMultiSelectAlbumSongs.this.toggleSelectAll();
                        }
                        else if (menuItem.getItemId() == R.id.play_selected) {
                            ActivityMultiSelectAlbumSongs.this.playSelectedSongs(null);
                        }
                        else if (menuItem.getItemId() == R.id.play_selected_next) {
                            ActivityMultiSelectAlbumSongs.this.playSelectedSongsNext(null);
                        }
                        else if (menuItem.getItemId() == R.id.add_selected_to_queue) {
                            ActivityMultiSelectAlbumSongs.this.addSelectedSongsToQueue(null);
                        }
                        else if (menuItem.getItemId() == R.id.add_selected_to_playlist) {
                            // The menu's anchor view is reused so the playlist chooser pops up at
                            // the same place.
                            ActivityMultiSelectAlbumSongs.this.openPlaylistChooserSelectedSongs(view);
                        }
                        else if (menuItem.getItemId() == R.id.share_selected) {
                            ActivityMultiSelectAlbumSongs.this.shareSelectedSongs(null);
                        }
                        else if (menuItem.getItemId() == R.id.delete_selected) {
                            ActivityMultiSelectAlbumSongs.this.checkAndDeleteSelectedSongs(null);
                        }
                    }
                    catch (Exception ignored) {}
                    return false;
                }
            });
        }
        catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(final View view) {
        try {
            this.mainService.skipToNext();
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
    }

    /**
     * Back leaves multi-select mode by reopening the album screen, not by a plain finish.
     */
    public void onBackPressed() {
        this.returnToAlbum();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The ListView is not in the layout directly; it is inflated separately and shown as the
        // pager's only page.
        this.setContentView(R.layout.activity_multi_select_album_songs);
        final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.root);
        final LinearLayout header = (LinearLayout) this.findViewById(R.id.header);
        final LinearLayout linearLayout2 = (LinearLayout)this.findViewById(org.videolan.R.id.bottom);
        this.inflater = LayoutInflater.from((Context)this);
        this.listView = (ListView)this.inflater.inflate(R.layout.listview, null);
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        this.pagerAdapter = new ViewPagerAdapter(1, new String[] { this.getString(R.string.songs) }, new View[] { this.listView });
        this.viewPager.setAdapter(this.pagerAdapter);
        try {
            // Theme is read here so applyTheme in onResume has settings to read from; if this
            // fails applyTheme's call on settings throws and is ignored.
            this.settings = this.getApplicationContext().getSharedPreferences("my_settings", 0);
            this.theme10 = this.settings.getInt("theme", 0);
        }
        catch (Exception ignored) {}
        try {
            this.selectedSongs = new ArrayList<String>();
        }
        catch (Exception ignored2) {}
        this.albumArtView = (ImageView)this.findViewById(R.id.album_art);
        this.headerText = (TextView)this.findViewById(R.id.header_txt);
        this.songNameView = (TextView)this.findViewById(R.id.song_name);
        this.artistNameView = (TextView) this.findViewById(R.id.artist_name);
        this.headerArtView = (ImageView)this.findViewById(R.id.img1);
        this.playPauseButton = (ImageView)this.findViewById(R.id.play_pause);
        // The task runs on the timer thread and only posts to the handler, so all view and service
        // calls below run on the thread that created the handler in onCreate.
        this.timer = new Timer();
        this.handler = new Handler();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                ActivityMultiSelectAlbumSongs.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Until the service is bound mainService is null and both blocks throw
                            // and are ignored each tick.
                            if (ActivityMultiSelectAlbumSongs.this.isPlaying != ActivityMultiSelectAlbumSongs.this.mainService.isPlaying()) {
                                ActivityMultiSelectAlbumSongs.this.isPlaying = ActivityMultiSelectAlbumSongs.this.mainService.isPlaying();
                                if (ActivityMultiSelectAlbumSongs.this.isPlaying) {
                                    ActivityMultiSelectAlbumSongs.this.playPauseButton.setImageResource(2131165373);
                                }
                                else {
                                    ActivityMultiSelectAlbumSongs.this.playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch (Exception ex) {}
                        try {
                            if (!ActivityMultiSelectAlbumSongs.this.currentSongPath.equals(ActivityMultiSelectAlbumSongs.this.mainService.getCurrentUri())) {
                                ActivityMultiSelectAlbumSongs.this.currentSongPath = ActivityMultiSelectAlbumSongs.this.mainService.getCurrentUri();
                                ActivityMultiSelectAlbumSongs.this.songNameView.setText((CharSequence)ActivityMultiSelectAlbumSongs.this.mainService.getCurrentTitle());
                                ActivityMultiSelectAlbumSongs.this.artistNameView.setText((CharSequence)ActivityMultiSelectAlbumSongs.this.mainService.getCurrentArtist());
                                ActivityMultiSelectAlbumSongs.this.albumArtView.setImageBitmap(ActivityMultiSelectAlbumSongs.this.mainService.getAlbumArt());
                                // Redraws the list so rows can update for the newly playing song.
                                ActivityMultiSelectAlbumSongs.this.songListAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception ex2) {}
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        this.timer.schedule(this.timerTask, 100L, 200L);
    }

    @Override
    public void onChanged(final boolean b) {
        // Called by the service when its queue changes, as registered in onServiceConnected.
        this.finish();
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the listener before unbinding so the service holds no callback to this
            // destroyed activity.
            if (this.isBound) {
                this.mainService.removeQueueListener((ChangeListener)this);
                this.unbindService(this.serviceConnection);
                this.isBound = false;
            }
        }
        catch (Exception ex) {}
        try {
            this.timer.cancel();
        }
        catch (Exception ex2) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        try {
            // Replaces the stored intent so restoreSelectionFromIntent in onResume reads the new
            // extras, not the ones from the first launch.
            this.setIntent(intent);
        }
        catch (Exception ex) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Starts the service as a foreground service before binding, so it keeps running after
            // this activity unbinds.
            if (! this.isBound) {
                this.serviceIntent = new Intent(this, (Class<?>)MainService.class);
                this.startForegroundService(this.serviceIntent);
                this.bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex) {}
        // Re-reading the theme on every resume picks up a theme changed on another screen.
        this.applyTheme();
        // On the first resume the bind is still pending and onServiceConnected does the restore;
        // later resumes apply any new intent extras here.
        if (this.isBound) {
            this.restoreSelectionFromIntent();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onToggled(final boolean b) {
        // Reloads the album's songs from the service when a toggle event arrives.
        this.reloadSongs();
    }

    public void openPlayer() {
        try {
            final Intent intent = new Intent(this.getApplicationContext(), (Class<?>)ActivityPlayer.class);
            try {
                intent.addFlags(131072);
            } catch (Exception ex) {}
            this.startActivity(intent);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Lists a "make playlist" item from the menu resource plus one item per playlist, where each
     * item's id is the playlist index and its order is index + 1; picking a playlist calls
     * addSongToPlaylist with that id.
     */
    public void openPlaylistChooserSelectedSongs(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                final PopupMenu popupMenu = new PopupMenu((Context)this, view);
                this.getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int i = 0; i < this.mainService.getPlaylists().size(); ++i) {
                        popupMenu.getMenu().add(1, i, i + 1, (CharSequence)((Playlist)this.mainService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception ex) {}
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        try {
                            if (menuItem.getItemId() == R.id.make_playlist) {
                                ActivityMultiSelectAlbumSongs.this.showCreatePlaylistDialog();
                            }
                            else {
                                ActivityMultiSelectAlbumSongs.this.addSongToPlaylist(menuItem.getItemId());
                            }
                        }
                        catch (Exception ignored) {}
                        return false;
                    }
                });
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored2) {
        }
    }

    /**
     * The menu button sits inside a row, so its parent is the row view whose tag holds the song
     * key; tapping it toggles selection like tapping the row.
     */
    public void openSongMenu(final View view) {
        this.songClicked((View)view.getParent());
    }

    /**
     * Uses the cached isPlaying, which can lag the service by up to one 200 ms timer tick.
     */
    public void playPauseButtonClicked(final View view) {
        try {
            if (this.isPlaying) {
                this.mainService.pausePlayback();
            }
            else {
                this.mainService.resumePlayback();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Starts the first selected song, then replaces the queue with the whole selection and labels
     * it with the album name and type.
     */
    public void playSelectedSongs(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                final String[] array = new String[this.selectedSongs.size()];
                for (int i = 0; i < this.selectedSongs.size(); ++i) {
                    array[i] = this.selectedSongs.get(i);
                }
                this.mainService.playSong(array[0]);
                this.mainService.resetQueues(array);
                this.mainService.setQueueTitle(this.albumName);
                this.mainService.setQueueType(this.getString(R.string.album));
                this.mainService.setQueueModified(false);
                this.mainService.setQueueSelected(true);
                this.returnToAlbum();
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Inserts the selection into the queue to play after the current song.
     */
    public void playSelectedSongsNext(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                final String[] array = new String[this.selectedSongs.size()];
                for (int i = 0; i < this.selectedSongs.size(); ++i) {
                    array[i] = this.selectedSongs.get(i);
                }
                this.mainService.enqueueNext(array);
                this.returnToAlbum();
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(final View view) {
        try {
            this.mainService.restartOrPrevious();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Reopens the album screen first, then sends all selected URIs in one SEND_MULTIPLE intent
     * through a chooser.
     */
    public void shareSelectedSongs(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                this.returnToAlbum();
                final ArrayList<Uri> list = new ArrayList<Uri>();
                for (int i = 0; i < this.selectedSongs.size(); ++i) {
                    list.add(Uri.parse((String)this.selectedSongs.get(i)));
                }
                final Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", (ArrayList)list);
                this.startActivity(Intent.createChooser(intent, (CharSequence)this.getResources().getString(R.string.share_songs)));
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Picks a random selected song to start, e.g. with 4 selected, nextInt(4) chooses index 0 to
     * 3, and replaces the queue with the selection in its current order, like playSelectedSongs,
     * then sets repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(final View view) {
        try {
            if (this.selectedSongs.size() > 0) {
                final String[] array = new String[this.selectedSongs.size()];
                for (int i = 0; i < this.selectedSongs.size(); ++i) {
                    array[i] = this.selectedSongs.get(i);
                }
                final Random random = new Random();
                final String s = this.selectedSongs.get(random.nextInt(this.selectedSongs.size()));
                this.mainService.playSong(s);
                this.mainService.resetQueues(array);
                this.mainService.setQueueTitle(this.albumName);
                this.mainService.setQueueType(this.getString(R.string.album));
                this.mainService.setQueueModified(false);
                this.mainService.setQueueSelected(true);
                this.mainService.setRepeatMode(3);
                this.returnToAlbum();
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * The row's ViewHolder field dateText holds the song path used as the selection key. The row's
     * selector background is recoloured at once rather than through the adapter; when the last
     * song is deselected the screen returns to the album view.
     */
    public void songClicked(final View view) {
        try {
            if (this.isSelected(((ViewHolder)view.getTag()).dateText)) {
                this.selectedSongs.remove(((ViewHolder)view.getTag()).dateText);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else {
                this.selectedSongs.add(((ViewHolder)view.getTag()).dateText);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Keeps the selection in album order after each add.
            this.syncSelection();
            this.headerText.setText((CharSequence)String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedSongs.size()));
            if (this.selectedSongs.size() == 0) {
                this.returnToAlbum();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Select-all fills the selection with every album path in album order; a second call clears it
     * and leaves multi-select mode.
     */
    public void toggleSelectAll() {
        try {
            if (this.allSelected) {
                this.selectedSongs.clear();
                this.allSelected = false;
                this.returnToAlbum();
            }
            else {
                this.selectedSongs.clear();
                for (int i = 0; i < this.albumSongs.size(); ++i) {
                    this.selectedSongs.add(this.albumSongs.get(i).getPath());
                }
                this.allSelected = true;
                this.songListAdapter.notifyDataSetChanged();
            }
            this.syncSelection();
            this.headerText.setText((CharSequence)String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedSongs.size()));
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Reads the theme preference, then repaints the window through applyWindowTheme.
     */
    public void applyTheme() {
        try {
            this.theme10 = this.settings.getInt("theme", 0);
            this.applyWindowTheme(this);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * The name is trimmed first; a blank name only shows a toast. The dialog is cancelled either
     * way, so a blank name means reopening the chooser.
     */
    public void showCreatePlaylistDialog() {
        try {
            final LinearLayout linearLayout = (LinearLayout)LayoutInflater.from((Context)this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText)linearLayout.findViewById(R.id.edit_text);
            final AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
            builder.setView((View)linearLayout);
            builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    final String trim = editText.getText().toString().trim();
                    if (!trim.isEmpty()) {
                        ActivityMultiSelectAlbumSongs.this.mainService.createPlaylistWithSongs(ActivityMultiSelectAlbumSongs.this.selectedSongs, trim);
                        ActivityMultiSelectAlbumSongs.this.returnToAlbum();
                    }
                    else {
                        Toast.makeText(ActivityMultiSelectAlbumSongs.this.getApplicationContext(), (CharSequence)ActivityMultiSelectAlbumSongs.this.getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Confirmation step; on OK the dialog is closed first and then deleteSongs starts the
     * background delete.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (this.selectedSongs.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
                builder.setMessage(this.getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        dialogInterface.cancel();
                        ActivityMultiSelectAlbumSongs.this.deleteSongs(ActivityMultiSelectAlbumSongs.this.selectedSongs);
                    }
                });
                builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
            else {
                Toast.makeText(this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Passes the first visible row and its pixel offset as tmp1 and tmp2, plus album and artist,
     * so the album screen can restore the same scroll position. When the list has no rows
     * getChildAt(0) is null, the launch is skipped, and the activity still finishes.
     */
    public void returnToAlbum() {
        try {
            final int firstVisiblePosition = this.listView.getFirstVisiblePosition();
            final int top = this.listView.getChildAt(0).getTop();
            final Intent intent = new Intent(this.getApplicationContext(), (Class<?>)ActivityAlbumSongs.class);
            try {
                intent.putExtra("tmp1", firstVisiblePosition);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_album_songs");
                intent.putExtra("album_name", this.albumName);
                intent.putExtra("artist_name", this.artistName);
                intent.addFlags(131072);
            } catch (Exception ex) {}
            this.startActivity(intent);
        }
        catch (Exception ignored4) {}
        this.finish();
    }

    /**
     * Rebuilds the selection by walking the album songs, so it keeps album order and keeps only
     * paths found in the album. Example: album [a, b, c] with selection [c, a, x] becomes [a, c].
     */
    public void syncSelection() {
        try {
            final ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < this.albumSongs.size(); ++i) {
                if (this.isSelected(this.albumSongs.get(i).getPath())) {
                    list.add(this.albumSongs.get(i).getPath());
                }
            }
            this.selectedSongs.clear();
            this.selectedSongs.addAll(list);
        }
        catch (Exception ex) {}
    }

    /**
     * A new adapter resets the list's scroll position, so the state is saved before and restored
     * after; if the service is not bound the album list stays empty.
     */
    public void reloadSongs() {
        try {
            this.listState = this.listView.onSaveInstanceState();
        }
        catch (Exception ex2) {}
        try {
            this.albumSongs = new ArrayList<Song>();
            this.albumSongs.addAll(this.mainService.getSongsByAlbum(this.albumName, this.artistName));
        }
        catch (Exception ex) {}
        try {
            this.songListAdapter = new MultiSelectAlbumSongsAdapter((Context)this, this.albumSongs);
            this.listView.setAdapter(this.songListAdapter);
        }
        catch (Exception ignored) {
        }
        try {
            this.listView.onRestoreInstanceState(this.listState);
        }
        catch (Exception ex3) {}
    }

    /**
     * Reads tmp1/tmp2 as the scroll row and offset and tmp3 as one song path to preselect, then
     * removes them so a later resume does not apply them again. -1 marks a missing value; tmp1 = 5
     * with tmp2 = 20 puts row 5 twenty pixels below the list top.
     */
    public void restoreSelectionFromIntent() {
        try {
            final int intExtra = this.getIntent().getIntExtra("tmp1", -1);
            final int intExtra2 = this.getIntent().getIntExtra("tmp2", -1);
            final String stringExtra = this.getIntent().getStringExtra("tmp3");
            this.getIntent().removeExtra("tmp1");
            this.getIntent().removeExtra("tmp2");
            this.getIntent().removeExtra("tmp3");
            if (intExtra != -1 && intExtra2 != -1) {
                this.listView.setSelectionFromTop(intExtra, intExtra2);
            }
            if (stringExtra != null) {
                this.selectedSongs.add(stringExtra);
                this.songListAdapter.notifyDataSetChanged();
                this.headerText.setText((CharSequence)String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedSongs.size()));
            }
        }
        catch (Exception ex) {}
    }

    private ServiceConnection serviceConnection;

    /**
     * Background delete of the given URIs; it counts successes and failures and hands both counts
     * to DeleteResultRunnable through the handler.
     */
    class DeleteFilesTask extends UriListLoader
    {
        final ActivityMultiSelectAlbumSongs activity;
        final ArrayList<String> paths;
        final Handler handler;
        final AlertDialog dialog;

        DeleteFilesTask(ActivityMultiSelectAlbumSongs activity, Context context, ArrayList<Uri> allUris, ArrayList<Uri> allFiles, String tag, Handler handler, AlertDialog dialog, ArrayList<String> paths) {
            super(context, allUris, allFiles, tag);

            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public void run() {
            // counts the files deleted and the files that could not be deleted
            int count1 = 0;
            int count2 = 0;
            for(int i = 0; i< uris.size(); i++){
                try {
                    // Each URI is wrapped as a single DocumentFile; a failed delete and a thrown
                    // exception both count as a failure, and the loop goes on to the next URI.
                    androidx.documentfile.provider.DocumentFile dFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));
                    if(dFile.delete())
                        count1++;
                    else
                        count2++;
                }catch (Exception ex){
                    count2++;
                }
            }
            // The result goes back through the handler, because the dialog, toasts and activity
            // calls in DeleteResultRunnable must run there.
            handler.post(new DeleteResultRunnable(this, count1, count2));
        }
    }

    /**
     * Runs through the handler after DeleteFilesTask finishes and reports its outcome.
     */
    class DeleteResultRunnable extends SetValueTask
    {
        final DeleteFilesTask task;

        DeleteResultRunnable(DeleteFilesTask task, int count1, int count2) {
            super(count1, count2);

            this.task = task;
        }

        @Override
        public void run() {
            task.dialog.cancel();
            // A nonzero value from SetValueTask shows the failure message formatted with that
            // number; zero shows the success message.
            if(value != 0)
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),value), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            ActivityMultiSelectAlbumSongs activity10 = task.activity;
            // Tells the service to drop all paths passed to the task, whether or not their files
            // were deleted, then leaves multi-select mode.
            activity10.mainService.removeSongs(task.paths);
            task.activity.returnToAlbum();
        }
    }
}
