/*
 * Lets the user pick several music folders at once and then play, queue, shuffle, share, add to a
 * playlist or delete every song in them. The folder list is built in loadFolders by grouping the
 * bound MainService's visible songs by folder, once the service connects. Tapping a row toggles
 * that folder in selectedFolders and selectedPaths, and every bulk action then reads those lists.
 * A Timer polls the service every 200 ms and posts mini-player updates to the main thread. Leaving
 * goes through returnToMain, which passes the scroll position to ActivityMain as intent extras and
 * finishes this activity.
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
import android.view.MenuInflater;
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

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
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
import renvania.musicplayer.model.SongCollection;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Once bound, the activity registers itself with service.addQueueListener and unregisters in
 * onDestroy. onToggled reloads the folder list and onChanged closes the screen.
 */
public class ActivityMultiSelectFolders extends LocalizedActivity implements ToggleListener, ChangeListener {
    /**
     * Set to true only in onServiceConnected, and back to false on disconnect or in onDestroy.
     * onResume binds only while this is false.
     */
    boolean serviceBound = false;
    Intent serviceIntent;
    /**
     * Stays null until onServiceConnected, so service calls made before that throw and are
     * swallowed by the surrounding catch blocks.
     */
    MainService service;
    /**
     * Opened on "my_settings" in onCreate; its "theme" int selects the window background.
     */
    SharedPreferences prefs8;

    TextView headerText;
    LayoutInflater inflater;
    ArrayList<Song> songs;
    /**
     * Rebuilt on each loadFolders call, one SongCollection per distinct song folder, in display
     * order; findFolder searches it by name.
     */
    ArrayList<SongCollection> folders;
    /**
     * Holds the folders the user picked. After rebuildSelection it holds each picked folder once,
     * in the order of the folders list.
     */
    ArrayList<SongCollection> selectedFolders;
    /**
     * Holds the song paths of every folder in selectedFolders; selectFolder and deselectFolder
     * change both lists together. The bulk actions hand this list to the service.
     */
    ArrayList<String> selectedPaths;

    Parcelable listState;
    ListView listView;
    SelectableFolderAdapter folderAdapter;
    /**
     * Only toggleSelectAll reads or changes this flag, so a later tap on a row does not reset it.
     */
    boolean allSelected = false;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ImageView albumArtImage;
    ImageView playPauseImage;
    TextView artistNameText;
    TextView songNameText;
    Timer timer;
    /**
     * Last play state shown on the play/pause button; the timer tick changes the image only when
     * the service's state differs from this value.
     */
    boolean isPlaying = false;
    /**
     * Last current-song URI seen by the timer tick; a change triggers a refresh of the mini-player
     * texts, the art and the list.
     */
    String currentSongPath = "";
    Handler handler;
    TimerTask timerTask;
    int theme15 = 0;
    /**
     * Indexed by theme15 in applyWindowTheme; out-of-range values other than -1 fall back to entry
     * 0.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1,
            2131165412,
    };

    @Override
    public void onToggled(boolean withCover) {
        // The folder list is rebuilt from the service's current songs each time this callback
        // fires.
        loadFolders();
    }

    public void addSelectedItemsToQueue(View v) {
        try {
            // The check uses the folder count, and the path list is then copied into an array in
            // selection order for enqueueLast.
            if (selectedFolders.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int x = 0; x < selectedPaths.size(); x++) {
                    uris[x] = selectedPaths.get(x);
                }
                service.enqueueLast(uris);
                // Returns to the main screen only after the songs have been queued; a thrown
                // exception skips both steps.
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addToPlaylist(int index) {
        try {
            // The index is the menu item id given to each playlist in
            // openPlaylistChooserSelectedItems, so item x maps to service.getPlaylists().get(x).
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(index)).getName(), selectedPaths);
            returnToMain();
        } catch (Exception e) {
        }
    }

    public void applyTheme() {
        try {
            // The theme is reread on each onResume, so a change made in another screen is applied
            // when this one comes back.
            theme15 = prefs8.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // This flag must be set for setStatusBarColor and setNavigationBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // The range check picks a built-in background. For example, theme15 = 1 with two
            // entries gives wallpapers[1], while theme15 = 5 falls through to the last branch and
            // gives wallpapers[0].
            if (theme15 >= 0 && theme15 < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[theme15]);
            } else if (theme15 == -1) {
                // -1 selects the custom wallpaper file
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // When the custom file is absent, no background is set here and the window keeps
                // the one it had.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    public void backButtonClicked(View v) {
        returnToMain();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void checkAndDeleteSelectedItems(View v) {
        try {
            // An empty selection only shows a toast; otherwise confirmation is asked before
            // anything is deleted.
            if (selectedFolders.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {
        }
    }

    public void deleteFolders(ArrayList<String> deletedPaths) {
        // Shows a non-cancelable waiting dialog, turns each path into a Uri and starts a
        // DeleteFoldersTask. The dialog stays up until DeleteResultTask cancels it.
        LayoutInflater inflater = (LayoutInflater.from(ActivityMultiSelectFolders.this));
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectFolders.this);
        builder.setView(layout);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < deletedPaths.size(); i++)
            uris.add(Uri.parse(deletedPaths.get(i)));
        // This no-argument Handler is bound to the calling thread's looper, so the result task
        // posted to it runs on the UI thread that started the deletion.
        Handler handler = new Handler();
        DeleteFoldersTask task = new DeleteFoldersTask(this, ActivityMultiSelectFolders.this, uris, null, "", handler, dialog, deletedPaths);
        task.start();
    }

    public void deselectFolder(String folderPath) {
        // Removes the folder object found by name, then removes from selectedPaths every path the
        // service returns for getSongsByGenre with this same string.
        selectedFolders.remove(findFolder(folderPath));
        selectedPaths.removeAll(service.getSongPaths(service.getSongsByGenre(folderPath)));
    }

    public void folderClicked(View v) {
        try {
            // The row's ViewHolder tag carries the folder name in pathText; that name is the key
            // used for every selection lookup.
            ViewHolder h = (ViewHolder) v.getTag();
            String filePath = h.pathText;
            // The tap toggles the selection and recolors the row root at once, without waiting for
            // the adapter to redraw.
            if (isSelected(filePath)) {
                deselectFolder(filePath);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectFolder(filePath);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Rebuilding keeps selectedFolders and selectedPaths in list order no matter in which
            // order the rows were tapped.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
            // Deselecting the last folder leaves the screen, so a selection of zero is never shown
            // here.
            if (selectedFolders.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear, case-insensitive search by name that returns the first match, or null when no folder
     * has that name.
     */
    public SongCollection findFolder(String folderPath) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getName().equalsIgnoreCase(folderPath)) {
                return folders.get(i);
            }
        }
        return null;
    }

    /**
     * Same case-insensitive lookup as findFolder, but over the selected folders only; isSelected
     * depends on its null result.
     */
    public SongCollection findSelectedFolder(String folderPath) {
        for (int i = 0; i < selectedFolders.size(); i++) {
            if (selectedFolders.get(i).getName().equalsIgnoreCase(folderPath)) {
                return selectedFolders.get(i);
            }
        }
        return null;
    }

    public boolean isSelected(String filePath) {
        return findSelectedFolder(filePath) != null;
    }

    public void loadFolders() {
        try {
            // The scroll state is saved first because replacing the adapter below resets the list
            // to the top; it is restored at the end.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getVisibleSongs());
            // Titles are sorted first, and List.sort is stable, so songs that tie under the chosen
            // sort key below stay ordered by upper-cased title.
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
            String sortBy = service.getSortSongs();
            if (sortBy.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Arguments are reversed so the newest dateAdded comes first; for example
                        // 200 sorts before 100.
                        return Long.compare(o2.getDateAdded(), o1.getDateAdded());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            folders = new ArrayList<>();
            // Songs are grouped in sorted order, so each folder's songs keep that order, and the
            // cover comes from the first song of that folder.
            for (int i = 0; i < songs.size(); i++) {
                if (findFolder(songs.get(i).getFolder()) != null) {
                    findFolder(songs.get(i).getFolder()).addSong(songs.get(i));
                } else {
                    SongCollection col = new SongCollection(songs.get(i).getCover(), songs.get(i).getFolder());
                    col.addSong(songs.get(i));
                    folders.add(col);
                }
            }
            // Folders are sorted by upper-cased path first, so a stable song-count sort afterwards
            // keeps equal counts in path order.
            folders.sort(new Comparator<SongCollection>() {
                @Override
                public int compare(SongCollection o1, SongCollection o2) {
                    return o1.getPath().toUpperCase().compareTo(o2.getPath().toUpperCase());
                }
            });
            if (service.getSortFolders().equalsIgnoreCase("songs_count")) {
                folders.sort(new Comparator<SongCollection>() {
                    @Override
                    public int compare(SongCollection o1, SongCollection o2) {
                        // Descending count: a folder with 5 songs against one with 3 gives 3 - 5 =
                        // -2, so the 5-song folder is placed first.
                        return o2.getSongCount() - o1.getSongCount();
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // A new adapter is created over the fresh list rather than notifying the old one,
            // because the folders list object itself was replaced.
            folderAdapter = new SelectableFolderAdapter(this, folders);
            listView.setAdapter(folderAdapter);
        } catch (Exception e) {
        }
        try {
            // Puts back the scroll position saved at the top, so a reload triggered by onToggled
            // does not move the user's view.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void menuButtonClicked(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            // Inflates the bulk-action menu and removes its select_all entry before showing it.
            inflater.inflate(R.menu.menu_multi_select_folders, menu.getMenu());
            menu.getMenu().removeItem(R.id.select_all);
            menu.show();
            // The listener is attached after show(); each item id is sent to the matching bulk
            // action, and the buttons that use a view get null instead.
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The menu's anchor view is passed on so the playlist chooser opens at
                            // the same place.
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through returnToMain so the scroll position reaches ActivityMain
        // instead of the activity just finishing.
        returnToMain();
    }

    @Override
    public void onChanged(boolean songFromFile) {
        // Any change reported by the service closes this screen, because the folder selection may
        // no longer match the library.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list view is inflated by itself and handed to a one-page ViewPagerAdapter titled
        // with the folders string, which hosts it in the pager.
        setContentView(R.layout.activity_multi_select_folders);
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(org.videolan.R.id.bottom);
        headerText = findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.folders)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // The preferences are opened before theme15 is read, because applyTheme and
            // applyWindowTheme depend on both.
            prefs8 = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme15 = prefs8.getInt("theme", 0);
        } catch (Exception e) {
        }
        try {
            // Both selection lists start empty here, so the bulk actions can check their size
            // before the service is bound.
            selectedPaths = new ArrayList<>();
            selectedFolders = new ArrayList<>();
        } catch (Exception e) {
        }
        albumArtImage = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // Timer runs its task on a background thread, so all view work is posted to the handler
        // created here on the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Compares against the cached state so the image is swapped only on a
                            // change, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseImage.setImageResource(2131165373);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // A new current URI updates the titles and art and redraws the list
                            // rows; folderAdapter is null until the service connects, and that
                            // failure is caught.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArtImage.setImageBitmap(service.getAlbumArt());
                                folderAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first tick runs after 100 ms and the rest every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding so the service no longer calls back
                // into a destroyed activity.
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        try {
            // Cancelling stops further ticks, which would otherwise keep posting view updates
            // after destruction.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets restoreScrollFromIntent read the new extras on the
            // next onResume.
            setIntent(intent);
        } catch (Exception e) {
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
            // Starts the service in the foreground and binds to it. serviceBound turns true only
            // in onServiceConnected, so on the first resume the restore below is skipped and the
            // connection callback does it instead.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        applyTheme();
        // On later resumes the service is already bound, so extras brought by a new intent are
        // applied here.
        if (serviceBound) {
            restoreScrollFromIntent();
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

    public void openFolderMenu(View v) {
        // The button sits inside the row, so its parent is the row view that carries the
        // ViewHolder tag folderClicked needs.
        folderClicked((View) v.getParent());
    }

    public void openPlayer() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of creating
                // another one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedFolders.size() > 0) {
                PopupMenu menu = new PopupMenu(this, v);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, menu.getMenu());
                try {
                    // Each playlist becomes an item in group 1 whose id is its index x and whose
                    // order is x + 1; addToPlaylist uses that id as the index.
                    for (int x = 0; x < service.getPlaylists().size(); x++) {
                        menu.getMenu().add(1, x, x + 1, ((Playlist) service.getPlaylists().get(x)).getName());
                    }
                } catch (Exception e) {
                }
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The make_playlist entry from the menu resource opens the name
                            // dialog; any other id is taken as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View v) {
        try {
            // Acts on the cached isPlaying from the timer, so a tap within 200 ms of a state
            // change can use the old value.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItems(View v) {
        try {
            if (selectedFolders.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int x = 0; x < selectedPaths.size(); x++) {
                    uris[x] = selectedPaths.get(x);
                }
                // The first selected path in list order starts playback, then the whole selection
                // replaces the queues, and the queue is marked as a folders queue that is
                // unmodified and selected.
                service.playSong(uris[0]);
                service.resetQueues(uris);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.folders));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_folders), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            if (selectedFolders.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int x = 0; x < selectedPaths.size(); x++) {
                    uris[x] = selectedPaths.get(x);
                }
                // Unlike playSelectedItems, the current queue is kept and the selection is passed
                // to enqueueNext.
                service.enqueueNext(uris);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            service.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps only the folders that are still in the folders list and still selected, in list order,
     * then reselects them from scratch. For example, tapping B then A with the list [A, B] gives
     * selectedFolders [A, B] and A's paths before B's, and each folder appears once.
     */
    public void rebuildSelection() {
        try {
            ArrayList<SongCollection> temp = new ArrayList<>();
            for (int x = 0; x < folders.size(); x++) {
                if (findSelectedFolder(folders.get(x).getName()) != null) {
                    temp.add(folders.get(x));
                }
            }
            selectedFolders.clear();
            selectedPaths.clear();
            for (int x = 0; x < temp.size(); x++) {
                selectFolder(temp.get(x).getName());
            }
        } catch (Exception e) {
        }
    }

    public void restoreScrollFromIntent() {
        try {
            // The extras tmp1/tmp2 carry a list position and pixel offset, and tmp3 a folder to
            // preselect; -1 and null mean the extra is absent.
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            String path = getIntent().getStringExtra("tmp3");
            // The extras are removed once read so a later onResume does not scroll or select
            // again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (index != -1 && top != -1) {
                listView.setSelectionFromTop(index, top);
            }
            // A folder passed in by the caller is selected at once, so the screen opens with one
            // selected row and a header count to match.
            if (path != null) {
                selectFolder(path);
                folderAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
            }
        } catch (Exception e) {
        }
    }

    public void returnToMain() {
        try {
            // Records the first visible row and its pixel offset so ActivityMain can open at the
            // same scroll position.
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            Intent i = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                i.putExtra("tmp1", index);
                i.putExtra("tmp2", top);
                // The "multiselect_folders" marker travels with the position so ActivityMain can
                // tell which list the extras belong to.
                i.putExtra("intent_extra", "multiselect_folders");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
        // finish runs outside the try, so the activity closes even when building or starting the
        // intent threw, for example when the list has no visible child.
        finish();
    }

    public void selectFolder(String path) {
        // Adds the folder found by name, then appends every path the service returns for
        // getSongsByGenre with this same string.
        selectedFolders.add(findFolder(path));
        selectedPaths.addAll(service.getSongPaths(service.getSongsByGenre(path)));
    }

    public void shareSelectedItems(View v) {
        try {
            if (selectedFolders.size() > 0) {
                // returnToMain finishes the activity first; the chooser is still started from it
                // with one content Uri per selected song.
                returnToMain();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris.add(Uri.parse(selectedPaths.get(i)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            if (selectedFolders.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int x = 0; x < selectedPaths.size(); x++) {
                    uris[x] = selectedPaths.get(x);
                }
                Random ran = new Random();
                // Playback starts at a random selected path, with nextInt bounded by the path
                // count, while the queue keeps the selection order; repeat mode 3 is set
                // afterwards.
                String firstOne = selectedPaths.get(ran.nextInt(selectedPaths.size()));
                service.playSong(firstOne);
                service.resetQueues(uris);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.folders));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater.from(ActivityMultiSelectFolders.this));
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectFolders.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so a name made only of spaces counts as empty and shows
                    // the empty-name toast instead of creating a playlist.
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(ActivityMultiSelectFolders.this.selectedPaths, name);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is closed in both cases, so an empty name means reopening the
                    // chooser to try again.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    public void showDeleteConfirmDialog() {
        try {
            // Checks paths rather than folders, so selected folders that yield no song paths still
            // get the no-selection toast.
            if (selectedPaths.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectFolders.this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed first, then the deletion starts with its own
                        // waiting dialog.
                        dialog.cancel();
                        deleteFolders(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The binder is cast to the service's local binder to get the MainService
                // instance; the flag and the listener are set before the folders load.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addQueueListener(ActivityMultiSelectFolders.this);
            } catch (Exception e) {
            }
            // Loading runs only after the service exists, since every song comes from it; the
            // restore comes after so its position and preselected folder apply to the filled list.
            loadFolders();
            restoreScrollFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference is kept and calls on it go through
            // the usual catch blocks.
            serviceBound = false;
        }
    };

    public void toggleSelectAll() {
        try {
            // Deselecting all leaves the screen, the same as unticking the last folder by hand.
            if (allSelected) {
                selectedFolders.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedFolders.clear();
                selectedPaths.clear();
                for (int x = 0; x < folders.size(); x++) {
                    selectFolder(folders.get(x).getName());
                }
                // The selection is rebuilt right after selecting every folder, so each folder
                // appears once and selectedPaths follows list order.
                rebuildSelection();
                allSelected = true;
                folderAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Deletes each Uri through DocumentFile and posts a single result to the handler when all are
     * done.
     */
    class DeleteFoldersTask extends UriListLoader {
        /**
         * Despite its name, this field holds the owning activity; DeleteResultTask uses it for
         * toasts, the service and navigation.
         */
        final ActivityMultiSelectFolders folders;
        final Handler handler;
        final androidx.appcompat.app.AlertDialog dialog;
        final ArrayList deletedPaths;

        DeleteFoldersTask(ActivityMultiSelectFolders f, Context context, ArrayList<Uri> uris, ArrayList arrayList, String string, Handler h, androidx.appcompat.app.AlertDialog d, ArrayList deletedFiles) {
            super(context, uris, arrayList, string);
            folders = f;
            handler = h;
            dialog = d;
            deletedPaths = deletedFiles;
        }

        @Override
        public void run() {
            // counts deleted and failed files, a thrown exception counts as a failure
            int valueFail = 0;
            int valueSuccess = 0;
            // Each Uri is tried on its own, so one failure does not stop the rest. For example,
            // three Uris with two deleted give valueSuccess 2 and valueFail 1.
            for (int i = 0; i < uris.size(); i++) {
                boolean createResult = false;
                try {
                    createResult = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete();
                } catch (Exception e) {
                }
                if (createResult) valueSuccess++;
                else valueFail++;
            }
            // The counts are handed to DeleteResultTask through the handler, so the dialog, toasts
            // and navigation run on the handler's thread.
            handler.post(new DeleteResultTask(this, valueSuccess, valueFail));
        }
    }

    /**
     * Closes the waiting dialog, reports the outcome, removes the paths from the service and
     * returns to the main screen.
     */
    class DeleteResultTask extends SetValueTask {
        final DeleteFoldersTask task;

        DeleteResultTask(DeleteFoldersTask t, int valueSuccess, int valueFail) {
            super(valueSuccess, valueFail);
            task = t;
        }

        @Override
        public void run() {
            task.dialog.cancel();
            // A nonzero inherited value shows the failure toast with that number; zero shows the
            // success toast.
            if (value != 0) {
                Toast.makeText(task.folders.getApplicationContext(), String.format(Locale.getDefault(), task.folders.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.folders.getApplicationContext(), task.folders.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            // The service removes every requested path whether or not its file was deleted, and
            // the activity then returns to the main screen.
            task.folders.service.removeSongs(task.deletedPaths);
            task.folders.returnToMain();
        }
    }
}
