/*
 * Shows the songs of one folder as a multi-select list with a now-playing bar and runs bulk
 * actions on the checked paths. Binding to MainService in onResume leads to onServiceConnected,
 * which reads the folder path, fills the list and restores the scroll position and initial pick
 * passed as intent extras. A 200 ms timer mirrors the service's play state and current song into
 * the bottom bar. Selections live in selectedSongs as path strings. Each action (play, shuffle,
 * enqueue, playlist, share, delete) hands those paths to the service and then leaves through
 * returnToFolderList, which restarts ActivityFolderSongs at the same scroll spot and finishes this
 * screen.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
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
import android.view.WindowManager;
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
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Receives queue callbacks from the service through the listener it registers once bound, so both
 * callbacks can arrive only after onServiceConnected.
 */
public class ActivityMultiSelectFolderSongs extends LocalizedActivity implements ToggleListener, ChangeListener {
    LayoutInflater layoutInflater;
    int themeIndex = 0;
    ListView listView;
    /**
     * Backgrounds indexed by the stored theme number; any index outside this array other than -1
     * falls back to the first entry.
     */
    int[] wallpapers = new int[]{R.drawable.z_bk_1, 2131165412};
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences preferences;
    MultiSelectSongAdapter adapter;
    ArrayList<Song> songs;
    /**
     * Paths of the checked songs, not Song objects; syncSelection keeps them in list order and
     * drops paths that are no longer in songs.
     */
    ArrayList<String> selectedSongs;
    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    MainService service;
    Intent serviceIntent;
    /**
     * Guards every service call made outside the timer and decides in onResume whether a new bind
     * is needed or only the selection restore.
     */
    boolean serviceBound = false;
    /**
     * Flips on each select-all toggle; a second toggle clears the selection and leaves the screen.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the timer, so the button icon is only reset when the state actually
     * changes; play/pause also reads it to choose pause or resume.
     */
    boolean playing = false;
    /**
     * Starts empty so the first timer tick with a playing song fills the bottom bar; isCurrentSong
     * compares against it.
     */
    String currentSongPath = "";
    TextView headerText;
    String folderPath;
    /**
     * Scroll state saved before the adapter is replaced in reloadSongs and put back afterwards, so
     * a reload does not jump to the top.
     */
    Parcelable listState;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // The cast works only for a binder from the same process; if it fails, the catch
                // leaves service null and serviceBound false, while the song load below still runs
                // and fails quietly.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addQueueListener(ActivityMultiSelectFolderSongs.this);
            } catch (Exception ignored) {

            }
            try {
                // The folder path is read here rather than in onCreate so that an intent delivered
                // through onNewIntent is honoured on the next bind.
                folderPath = getIntent().getStringExtra("folder_path");
            } catch (Exception ignored) {

            }
            // The list can be filled only now because the songs come from the bound service;
            // restoring the selection must follow, since it needs the adapter this call creates.
            reloadSongs();
            restoreSelectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_folder_songs);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        layoutInflater = LayoutInflater.from(this);
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager holds a single page, the song list inflated above, titled with the songs
        // string.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // Mode 0 is the private mode; the theme number read here is read again on each resume
            // in applyTheme.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception ignored) {

        }
        try {
            selectedSongs = new ArrayList<>();
        } catch (Exception ignored) {

        }
        albumArt = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // The timer thread may not touch views, so each tick posts its work to the main-thread
        // handler; before binding, service is null and both blocks end quietly in their catches.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        try {
                            // Only a change in play state swaps the icon, so most ticks do no view
                            // work.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(2131165373);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {

                        }
                        try {
                            // A new current URI refreshes title, artist, art and the list rows
                            // together.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100L, 200L);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding, so the service keeps no reference to this
            // destroyed activity.
            if (serviceBound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {

        }
        try {
            // Without this cancel the timer thread would keep posting updates to views that no
            // longer exist.
            timer.cancel();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets restoreSelectionState and the next folder-path read
            // see the new extras instead of the first ones.
            setIntent(intent);
        } catch (Exception ignored) {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // The first resume starts the service in the foreground and binds; later resumes skip
            // this while the binding holds.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {

        }
        applyTheme();
        // On the first resume the bind is not finished yet, so the restore runs from
        // onServiceConnected instead; later resumes restore here.
        if (serviceBound) {
            restoreSelectionState();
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
    public void onToggled(boolean check) {
        // Any toggle reported by the service rebuilds the list from the service's current data.
        reloadSongs();
    }

    @Override
    public void onChanged(boolean check) {
        // Any reported queue change closes this screen.
        finish();
    }

    public void applyTheme() {
        try {
            // The theme is read again on each resume, so a change made on another screen shows up
            // on return.
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {

        }
    }

    public void reloadSongs() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {

        }
        try {
            songs = new ArrayList<>();
            // The list is rebuilt from getSongsByGenre with folderPath; if the call throws, songs
            // stays an empty list and the adapter below shows no rows.
            songs.addAll(service.getSongsByGenre(folderPath));
        } catch (Exception ignored) {

        }
        try {
            // A new adapter is made on each reload rather than refreshing the old one, which is
            // why the scroll state is saved and restored around it.
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception ignored) {

        }
        try {
            // Puts back the scroll state taken before the adapter swap.
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {

        }
    }

    public void restoreSelectionState() {
        try {
            // tmp1 and tmp2 carry the first visible row and its top offset, tmp3 a song path to
            // pre-select; -1 and null mean absent.
            int p1 = getIntent().getIntExtra("tmp1", -1);
            int p2 = getIntent().getIntExtra("tmp2", -1);
            String p3 = getIntent().getStringExtra("tmp3");
            // The extras are removed after one use so a later resume does not scroll back or add
            // the same path again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // Both values must be present; for example tmp1=12, tmp2=-30 puts row 12 at 30 px
            // above the top of the list.
            if (p1 != -1 && p2 != -1) {
                listView.setSelectionFromTop(p1, p2);
            }
            // The passed path is appended without a duplicate check, and the header count is
            // refreshed to match.
            if (p3 != null) {
                selectedSongs.add(p3);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception ignored) {

        }
    }

    @SuppressWarnings("deprecation")
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Index 0 or 1 picks a packaged background; -1 selects the user's saved image;
            // anything else, for example 5, falls back to the first entry.
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception ignored) {

        }
    }

    public void returnToFolderList() {
        try {
            // The first visible row and its top pixel offset are saved so the folder screen can
            // restore the same scroll spot.
            int index = listView.getFirstVisiblePosition();
            // With no visible rows, getChildAt(0) gives null, the outer catch skips starting the
            // folder screen, and only finish() runs.
            int top = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // These extras tell the folder screen which mode it is returning from and which
                // folder to show.
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("folder_path", folderPath);
                // Reorder-to-front brings an existing folder screen forward instead of stacking a
                // new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
        // finish() runs even when starting the folder screen failed, so this screen always closes.
        finish();
    }

    public void toggleSelectAll() {
        try {
            // A second toggle clears everything and leaves; the sync and header update below then
            // run on an already finishing screen.
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;
                returnToFolderList();
            } else {
                selectedSongs.clear();
                // Selects every loaded path in list order, replacing any partial selection.
                for (int i = 0; i < songs.size(); i++) {
                    selectedSongs.add(songs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception ignored) {

        }
    }

    public void playSelectedSongs(View v) {
        try {
            String msg = "";
            // With no selection, only the toast with the no-song message is shown and nothing is
            // sent to the service.
            if (selectedSongs.size() > 0) {
                msg = getResources().getString(R.string.playing_selected_songs);
                String[] tmp = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    tmp[i] = selectedSongs.get(i);
                }
                // Playback starts with the first selected path, then the queues are replaced by
                // the whole selection, titled with the folder path and typed as a folder queue.
                service.playSong(tmp[0]);
                service.resetQueues(tmp);
                service.setQueueTitle(folderPath);
                service.setQueueType(getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToFolderList();
            } else {
                msg = getResources().getString(R.string.no_song_selected);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {

        }
    }

    public void playSelectedSongsNext(View v) {
        try {
            // Sends the selection to enqueueNext in selection order, then leaves; an empty
            // selection only shows a toast.
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    tmp[i] = selectedSongs.get(i);
                }
                service.enqueueNext(tmp);
                returnToFolderList();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void addSelectedSongsToQueue(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    tmp[i] = selectedSongs.get(i);
                }
                // Same as play-next, but the paths go to enqueueLast.
                service.enqueueLast(tmp);
                returnToFolderList();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            String msg = "";
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    tmp[i] = selectedSongs.get(i);
                }
                Random random = new Random();
                // The start song is drawn uniformly from the selection; for example with three
                // paths nextInt(3) gives 0, 1 or 2.
                String target = selectedSongs.get(random.nextInt(selectedSongs.size()));
                service.playSong(target);
                service.resetQueues(tmp);
                service.setQueueTitle(folderPath);
                service.setQueueType(getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // After the queue is set up the repeat mode is set to 3 before leaving the screen.
                service.setRepeatMode(3);
                returnToFolderList();
            } else {
                msg = getResources().getString(R.string.no_song_selected);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void openPlaylistChooserSelectedSongs(View v) {
        try {
            String msg = "";
            if (selectedSongs.size() > 0) {
                // The popup holds the inflated menu with the new-playlist item, followed by one
                // item per existing playlist.
                PopupMenu pm = new PopupMenu(ActivityMultiSelectFolderSongs.this, v);
                this.getMenuInflater().inflate(R.menu.menu_add_to_playlist, pm.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        // Each playlist item gets its list index as item id, in group 1, ordered
                        // index+1; addToPlaylist relies on the id being that index.
                        pm.getMenu().add(1, i, (i + 1), ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                } catch (Exception ignored) {

                }
                pm.show();
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The new-playlist item opens the name dialog; every other id is
                            // treated as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                // Passes the item id straight on as the index into getPlaylists.
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception ignored) {

                        }
                        return false;
                    }
                });
            } else {
                msg = getResources().getString(R.string.no_song_selected);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void addToPlaylist(int index) {
        try {
            // Looks the playlist up again by index and adds the selected paths under its name,
            // then leaves the screen.
            String name = ((Playlist) service.getPlaylists().get(index)).getName();
            service.addSongsToPlaylist(name, selectedSongs);
            returnToFolderList();
        } catch (Exception ignored) {

        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setView(layout);
            String txt1 = getResources().getString(R.string.ok);
            d.setPositiveButton(txt1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Leading and trailing spaces are trimmed, so a name of only spaces counts as
                    // empty and is refused with a toast.
                    String t = editText.getText().toString().trim();
                    if (!t.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongs, t);
                        returnToFolderList();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes whether or not the playlist was created.
                    dialog.cancel();
                }
            });
            String txt2 = getResources().getString(R.string.cancel);
            d.setNegativeButton(txt2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            d.show();
        } catch (Exception ignored) {

        }
    }

    public void shareSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                // The screen is told to finish before the share chooser starts, so the chooser
                // returns to the folder screen.
                returnToFolderList();
                ArrayList<Uri> files = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    // Each stored path string is parsed as a Uri and sent as an EXTRA_STREAM
                    // entry.
                    files.add(Uri.parse(selectedSongs.get(i)));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * A linear search of the selection list, used for each membership check.
     */
    public boolean isSelected(String p) {
        return selectedSongs.contains(p);
    }

    public void syncSelection() {
        try {
            // Keeps only paths still present in songs, in list order; for example songs a,b,c with
            // selection c,a,x become a,c.
            ArrayList<String> tmp = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    tmp.add(songs.get(i).getPath());
                }
            }
            selectedSongs.clear();
            selectedSongs.addAll(tmp);
        } catch (Exception ignored) {

        }
    }

    /**
     * Compares against the URI last seen by the timer; throws if p is null.
     */
    public boolean isCurrentSong(String p) {
        return p.equals(currentSongPath);
    }

    public void songClicked(View multiSelectorView) {
        try {
            // The row's ViewHolder field dateText holds the path used as the selection key.
            if (isSelected(((ViewHolder) multiSelectorView.getTag()).dateText)) {
                selectedSongs.remove(((ViewHolder) multiSelectorView.getTag()).dateText);
                ((LinearLayout) multiSelectorView.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((ViewHolder) multiSelectorView.getTag()).dateText);
                ((LinearLayout) multiSelectorView.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            // Removing the last selected song leaves multi-select and returns to the folder
            // screen.
            if (selectedSongs.size() == 0) {
                returnToFolderList();
            }
        } catch (Exception ignored) {

        }
    }

    public void prevButtonClicked(View v) {
        try {
            service.restartOrPrevious();
        } catch (Exception ignored) {

        }
    }

    public void playPauseButtonClicked(View v) {
        try {
            // Uses the timer's cached state, so a press within one 200 ms tick of a state change
            // may act on the old state.
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ignored) {

        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
        } catch (Exception ignored) {

        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Reorder-to-front reuses an open player screen instead of starting another.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public void checkAndDeleteSelectedSongs(View v) {
        try {
            // An empty selection stops here with a toast; the dialog method checks the count again
            // itself.
            if (selectedSongs.size() == 0) {
                String msg = getResources().getString(R.string.no_song_selected);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                return;
            }
            showDeleteConfirmDialog();
        } catch (Exception ignored) {

        }
    }

    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder d = new AlertDialog.Builder(this);
                d.setMessage(getResources().getString(R.string.delete_songs));
                String txt1 = getResources().getString(R.string.ok);
                d.setPositiveButton(txt1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The live selectedSongs list itself is passed, so the delete task works
                        // on this activity's list.
                        deleteSongs(selectedSongs);
                    }
                });
                String txt2 = getResources().getString(R.string.cancel);
                d.setNegativeButton(txt2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                d.show();
            } else {
                String msg = getResources().getString(R.string.no_song_selected);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void backButtonClicked(View v) {
        returnToFolderList();
    }

    public void menuButtonClicked(View v) {
        try {
            final View button = v;
            PopupMenu pm = new PopupMenu(ActivityMultiSelectFolderSongs.this, button);
            this.getMenuInflater().inflate(R.menu.menu_multi_select, pm.getMenu());
            // These items are removed before showing, so select-all, favourites and
            // remove-from-playlist are not offered on this screen.
            pm.getMenu().removeItem(R.id.select_all);
            pm.getMenu().removeItem(R.id.add_selected_to_favorites);
            pm.getMenu().removeItem(R.id.remove_selected_from_favorites);
            pm.getMenu().removeItem(R.id.remove_selected_from_playlist);
            pm.show();
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(button);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception ignored) {

                    }
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    public void openSongMenu(View v) {
        // A tap on a child view inside a row toggles the whole row, passing the parent view that
        // carries the ViewHolder tag.
        songClicked((View) v.getParent());
    }

    public void deleteSongs(ArrayList<String> filePaths) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setView(layout);
        // The waiting dialog cannot be dismissed by the user; DeleteCompleteTask closes it when
        // the delete finishes.
        d.setCancelable(false);
        AlertDialog alert = d.show();
        // Each path string is parsed into a Uri for the delete task, which also receives the
        // original path list.
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < filePaths.size(); i++) {
            uris.add(Uri.parse(filePaths.get(i)));
        }
        Handler handler = new Handler();
        // The task gets this activity, the URIs, a main-thread handler, the waiting dialog and the
        // paths, and is started on its own.
        DeleteSongsTask loader = new DeleteSongsTask(this, this, uris, null, "", handler, alert, filePaths);
        loader.start();
    }

    @Override
    public void onActivityResult(int req, int res, Intent intent) {
        super.onActivityResult(req, res, intent);
    }

    /**
     * Back returns to the folder list at the same scroll position instead of simply finishing.
     */
    @Override
    public void onBackPressed() {
        returnToFolderList();
    }
}
