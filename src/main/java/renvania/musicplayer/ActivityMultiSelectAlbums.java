/*
 * Runs a multi-select screen over the album grid, where the user taps album tiles to build a
 * selection and then plays, queues, shares, adds to a playlist or deletes every song of the chosen
 * albums. onResume starts and binds MainService; once connected, loadAlbums groups the service's
 * visible songs into Folder entries, sorts them and fills the grid, and handleIntentExtras then
 * restores the scroll position and preselects the album named in the extras. selectAlbum and
 * deselectAlbum edit selectedAlbums and selectedPaths together, and the actions read selectedPaths
 * before goBackToMain hands the scroll position to ActivityMain and finishes. A timer polls the
 * service every 200 ms to refresh the bottom player bar.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectAlbums extends LocalizedActivity implements ToggleListener, ChangeListener {

    MainService mainService;
    Intent serviceIntent;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy; onResume uses it both
     * to avoid binding twice and to decide whether it must apply the intent extras itself.
     */
    boolean serviceBound = false;

    /**
     * Copy of the service's visible songs, sorted by loadAlbums and rebuilt on each reload, so
     * edits here never touch the service's own list object.
     */
    ArrayList<Song> songs;
    /**
     * Grid entries built by loadAlbums; their order in this list is the display order that
     * rebuildSelection copies into the selection.
     */
    ArrayList<Folder> albums;
    SelectableAlbumAdapter albumAdapter;
    GridView albumGrid;
    LayoutInflater layoutInflater;

    TextView headerText;

    /**
     * Read and written only by toggleSelectAll, so a second toggle clears the selection and leaves
     * the screen even if the user had changed the selection by tapping in between.
     */
    boolean allSelected = false;

    /**
     * Selected entries are matched by getName() ignoring case in findSelectedAlbum, so they are
     * still recognised after loadAlbums replaces albums with new Folder objects.
     */
    ArrayList<Folder> selectedAlbums;
    /**
     * Song paths of all selected albums, appended album by album in selection order; the actions
     * pass this list, not selectedAlbums, to the service.
     */
    ArrayList<String> selectedPaths;

    SharedPreferences settings;
    /**
     * Wallpaper choice read from the "theme" preference: an index into wallpaperResIds, -1 for the
     * custom image, and any other value falls back to the first entry.
     */
    int theme11 = 0;
    int[] wallpaperResIds = {R.drawable.z_bk_1, R.drawable.z_bk_bat};

    // player layout
    ImageView playPauseButton, albumArt;
    TextView songNameView, artistNameView;
    boolean isPlaying = false;
    /**
     * Despite its name it stores the service's current URI, not the title; each refresh tick
     * compares against it to detect a track change.
     */
    String currentSongTitle = "";

    Timer refreshTimer;
    TimerTask refreshTask;
    Handler uiHandler;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Grid scroll state saved before loadAlbums swaps the adapter and restored right after, so a
     * reload keeps the same rows in view.
     */
    Parcelable gridState;

    // --------------------------------------------------------------
    // SERVICE CONNECTION
    // --------------------------------------------------------------
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast only works with the binder type MainService hands out; any failure here
                // is swallowed and leaves serviceBound false, yet the loading steps below still
                // run.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
                serviceBound = true;
                // As a queue listener this activity gets onChanged for any queue change from the
                // service, which closes the screen.
                mainService.addQueueListener(ActivityMultiSelectAlbums.this);
            } catch (Exception e) {
            }
            // Albums must be loaded before handleIntentExtras, because the preselection and
            // setSelection calls there act on the albums list and grid.
            loadAlbums();
            handleIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // --------------------------------------------------------------
    // UI INTEGRATION
    // --------------------------------------------------------------
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected = false;
                // Clearing everything leaves nothing to act on, so the screen closes, just as
                // albumClicked does when the count reaches zero.
                goBackToMain();
            } else {
                selectedAlbums.clear();
                selectedPaths.clear();
                for (int i = 0; i < albums.size(); i++) {
                    // selectAlbum appends each album's paths; the following rebuildSelection puts
                    // both lists into grid order.
                    selectAlbum(albums.get(i).getName(), albums.get(i).getFolder());
                }
                rebuildSelection();
                allSelected = true;
                albumAdapter.notifyDataSetChanged();
            }
            // Fills the this_many_selected format with the count; for example 7 selected albums
            // put 7 into that string.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    public void openPlayer() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new instance on top.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
    }

    public void applyTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            // draw system bar backgrounds
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            // bottom nav
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // With two entries in wallpaperResIds, themes 0 and 1 pick a bundled image, -1 tries
            // the custom file, and a value such as 5 takes the last branch and uses index 0.
            if ((theme11 >= 0) && (theme11 < wallpaperResIds.length)) {
                w.setBackgroundDrawableResource(wallpaperResIds[theme11]);
            } else if (theme11 == -1) {
                // custom wallpaper
                File f = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                // When the custom file is absent the window background is left as it was.
                if (f.exists()) {
                    String imagePath = f.getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    BitmapDrawable bg = new BitmapDrawable(bitmap);
                    w.setBackgroundDrawable(bg);
                }
            } else {
                w.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
        } catch (Exception e) {
        }
    }

    public void selectAlbum(String name, String folder) {
        // findAlbum returns null when no entry matches, and that null is added to the list as is;
        // the paths come from the service lookup by the same name and folder pair.
        selectedAlbums.add(findAlbum(name, folder));
        // Calling this twice for one album appends its paths twice; rebuildSelection later
        // rebuilds the list with each selected album once.
        selectedPaths.addAll(mainService.getSongPaths(mainService.getSongsByAlbum(name, folder)));
    }

    public void deleteFiles(final ArrayList<String> files) {
        // show waiting dialog for deleting files
        LayoutInflater li = LayoutInflater.from(ActivityMultiSelectAlbums.this);
        // The waiting dialog is not cancelable, so it stays up until DeleteAlbumsResult cancels it
        // once the deletion has finished.
        LinearLayout dialogView = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.show();

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // Each stored path is parsed as a Uri unchanged; DeleteAlbumsTask resolves these
            // through DocumentFile.
            uris.add(Uri.parse(files.get(i)));
        }

        // start job to delete files
        Handler handler = new Handler();
        // The raw path list goes along as well, so the result step can remove those songs from the
        // service's library after the files are processed.
        DeleteAlbumsTask task = new DeleteAlbumsTask(this, this, uris, null, "", handler, dialog, files);
        task.start();
    }

    // --------------------------------------------------------------
    // SERVICE QUEUE INTEGRATION
    // --------------------------------------------------------------
    @Override
    public void onChanged(boolean newSelection) {
        // Any queue change closes the screen with finish alone, so ActivityMain receives no scroll
        // extras on this path.
        finish();
    }

    // --------------------------------------------------------------
    // MULTISELECT
    // --------------------------------------------------------------
    public void addSelectedItemsToQueue(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // convert ArrayList to String[]
                String[] temp = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    temp[i] = selectedPaths.get(i);
                }

                // add selected songs to queue
                mainService.enqueueLast(temp);

                goBackToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // --------------------------------------------------------------
    // GRID CLICK
    // --------------------------------------------------------------
    public void albumClicked(View v) {
        try {
            // get selected album name and artist
            String albumName = ((ViewHolder) v.getTag()).titleText;
            String artistName = ((ViewHolder) v.getTag()).artistText;

            // check if it is selected or not
            if (isAlbumSelected(albumName, artistName)) {
                deselectAlbum(albumName, artistName);
                LinearLayout selector = (LinearLayout) v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectAlbum(albumName, artistName);
                LinearLayout selector = (LinearLayout) v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor2);
            }

            // rebuild selection after changes
            rebuildSelection();

            // update text on header
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            // if no album is selected -> go back to main screen
            if (selectedAlbums.size() == 0) {
                // An empty selection ends multi-select mode and returns to the main screen.
                goBackToMain();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan returning the first entry whose getName() equals albumName ignoring case; only
     * the name takes part in the comparison, and null is returned when nothing matches.
     */
    public Folder findAlbum(String albumName, String artist) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getName().equalsIgnoreCase(albumName)) {
                return albums.get(i);
            }
        }

        return null;
    }

    public void playPlaylist(int index) {
        try {
            // The menu item id equals the playlist's index in getPlaylists(), as assigned when
            // openPlaylistChooserSelectedItems builds the menu; a bad index throws and is
            // swallowed.
            Playlist pls = (Playlist) mainService.getPlaylists().get(index);
            mainService.addSongsToPlaylist(pls.getName(), selectedPaths);

            goBackToMain();
        } catch (Exception e) {
        }
    }

    @Override
    public void onToggled(boolean selected) {
        // rebuild list
        loadAlbums();
    }

    public void backButtonClicked(View v) {
        goBackToMain();
    }

    // --------------------------------------------------------------
    // MISC
    // --------------------------------------------------------------
    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Same name-only, case-insensitive scan as findAlbum, but over the current selection; null
     * means the album is not selected.
     */
    public Folder findSelectedAlbum(String albumName, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(albumName)) {
                return selectedAlbums.get(i);
            }
        }

        return null;
    }

    public void checkAndDeleteSelectedItems(final View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            // confirm songs delete
            confirmDeleteSelected();
        } catch (Exception e) {
        }
    }

    public boolean isAlbumSelected(String album, String artistName) {
        // Because lookup is by name alone, two entries sharing a name differing only in case count
        // as the same selection.
        return findSelectedAlbum(album, artistName) != null;
    }

    public void deselectAlbum(String name, String folder) {
        selectedAlbums.remove(findAlbum(name, folder));
        // removeAll drops every occurrence of each of the album's paths, so duplicates left by
        // repeated selection go too.
        selectedPaths.removeAll(mainService.getSongPaths(mainService.getSongsByAlbum(name, folder)));
    }

    public void menuButtonClicked(final View v) {
        try {
            // prepare popup menu for selected items
            PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbums.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            // select_all is removed from this popup, so only the play, queue, playlist, share and
            // delete actions are offered.
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            // The actions receive null as the view argument; only the playlist
                            // chooser gets v, because it anchors its own popup to it.
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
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

    // --------------------------------------------------------------
    // CONTROLS
    // --------------------------------------------------------------
    public void nextButtonClicked(View view) {
        try {
            mainService.skipToNext();
        } catch (Exception e) {
        }
    }

    // --------------------------------------------------------------
    // ACTIVITY OVERRIDES
    // --------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBackToMain so ActivityMain receives the scroll position and is
        // brought to front.
        goBackToMain();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_multi_select_albums);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        headerText = (TextView) findViewById(R.id.header_txt);

        // list container
        layoutInflater = LayoutInflater.from(ActivityMultiSelectAlbums.this);
        // The grid is inflated without a parent and handed to ViewPagerAdapter as the only page.
        albumGrid = (GridView) layoutInflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        String[] pageTitles = new String[]{getString(R.string.albums)};
        View[] innerLayouts = new View[]{albumGrid};
        // Page count 1 matches the single title and single view in the arrays above.
        pagerAdapter = new ViewPagerAdapter(1, pageTitles, innerLayouts);
        viewPager.setAdapter(pagerAdapter);

        // get theme
        try {
            // On failure settings stays null and theme11 stays 0; applyThemeFromPrefs then throws
            // on settings and leaves the window unthemed.
            settings = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            theme11 = settings.getInt("theme", 0);
        } catch (Exception e) {
        }

        // selected albums
        try {
            // The selection lists must exist before the service connects, because
            // onServiceConnected can reach selectAlbum through handleIntentExtras.
            selectedPaths = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // AUTO-REFRESH TASK
        refreshTimer = new Timer();
        uiHandler = new Handler();
        // The TimerTask runs on the Timer's own thread, so it only posts to uiHandler, which was
        // created here on the main thread, and all view updates happen there.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // see if playing state changed
                        try {
                            // The icon changes only when the service's state differs from the
                            // cached flag, avoiding a redraw on every tick.
                            if (isPlaying != mainService.isPlaying()) {
                                isPlaying = mainService.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // see if song changed
                            if (!currentSongTitle.equals(mainService.getCurrentUri())) {
                                currentSongTitle = mainService.getCurrentUri();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArt.setImageBitmap(mainService.getAlbumArt());

                                // update the list
                                albumAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding so the service stops calling onChanged on
            // this activity.
            if (serviceBound) {
                mainService.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        try {
            // Without cancelling, the timer thread would keep posting refreshes after the activity
            // is gone.
            refreshTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets the next handleIntentExtras, run from onResume,
            // read the new extras rather than the original ones.
            super.setIntent(intent);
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
            // bind the service
            if (!serviceBound) {
                serviceIntent = new Intent(ActivityMultiSelectAlbums.this, MainService.class);
                // The service is started in the foreground and bound; BIND_AUTO_CREATE creates it
                // if it is not running yet.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        // apply theme
        applyThemeFromPrefs();

        // if service already connected
        if (serviceBound) {
            // If not yet bound, onServiceConnected applies the extras after loading albums; this
            // branch covers resuming with a live binding.
            handleIntentExtras();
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

    public void openAlbumMenu(final View v) {
        // The tapped control sits three levels inside the tile, so climbing three parents reaches
        // the tile view whose tag holds the ViewHolder.
        albumClicked((View) v.getParent().getParent().getParent());
    }

    public void openPlaylistChooserSelectedItems(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // prepare popup playlist menu
                PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbums.this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        // Playlist items go into group 1 with id i and order i+1, so playPlaylist
                        // can map the id back to the list index; on failure only the items from
                        // the menu resource remain.
                        popup.getMenu().add(1, i, i + 1, ((Playlist) mainService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {
                }
                popup.show();

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // add to playlist
                            if (item.getItemId() == R.id.make_playlist) {
                                // The create-playlist item comes from the menu resource; every
                                // other id is treated as a playlist index.
                                showCreatePlaylistDialog();
                            } else {
                                playPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItems(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // convert ArrayList to String[]
                String[] temp = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    temp[i] = selectedPaths.get(i);
                }

                // start playing selected songs
                mainService.playSong(temp[0]);
                mainService.resetQueues(temp);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);

                goBackToMain();

                // The toast is shown after goBackToMain has called finish; it uses the application
                // context, so it still appears.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // convert ArrayList to String[]
                String[] temp = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    temp[i] = selectedPaths.get(i);
                }

                // add selected songs to queue
                mainService.enqueueNext(temp);

                goBackToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // --------------------------------------------------------------
    // PLAYBACK CONTROLS
    // --------------------------------------------------------------
    public void prevButtonClicked(View view) {
        try {
            mainService.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    // --------------------------------------------------------------
    // QUEUE
    // --------------------------------------------------------------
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

    public void shareSelectedItems(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // close multi-select screen
                goBackToMain();

                ArrayList<Uri> files = new ArrayList<Uri>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    files.add(Uri.parse(selectedPaths.get(i)));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            // check if there is selected item or not
            if (selectedAlbums.size() > 0) {
                // convert ArrayList to String[]
                String[] temp = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    temp[i] = selectedPaths.get(i);
                }

                // start playing selected songs
                Random random = new Random();
                // nextInt(n) returns 0 to n-1; for example 12 selected paths give a start index
                // from 0 to 11, while the queue still holds all 12 in grid order.
                int position = random.nextInt(selectedPaths.size());
                String song = selectedPaths.get(position);

                mainService.playSong(song);
                mainService.resetQueues(temp);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                // Only this shuffle path sets repeat mode 3; the other play actions leave the
                // repeat mode as it was.
                mainService.setRepeatMode(3);

                goBackToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // --------------------------------------------------------------
    // LOCAL
    // --------------------------------------------------------------
    public void applyThemeFromPrefs() {
        try {
            // Re-reads the preference so the wallpaper matches the latest setting before
            // applyTheme runs.
            theme11 = settings.getInt("theme", 0);
            applyTheme(ActivityMultiSelectAlbums.this);
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            // create layout
            LayoutInflater li = LayoutInflater.from(ActivityMultiSelectAlbums.this);
            LinearLayout dialogView = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            // build dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is trimmed, so a name made only of spaces counts as empty and is
                    // rejected with a toast.
                    String val = editText.getText().toString().trim();
                    if (!val.isEmpty()) {
                        // create a playlist with these songs
                        mainService.createPlaylistWithSongs(selectedPaths, val);

                        // go back to main activity to see it
                        goBackToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is closed in both branches, so an empty name needs a fresh open
                    // of the chooser.
                    dialog.cancel();
                }
            });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            // show dialog
            dialogBuilder.show();
        } catch (Exception e) {
        }
    }

    public void confirmDeleteSelected() {
        try {
            // This check is on paths, so albums that yield no songs never reach the confirm
            // dialog.
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
                dialogBuilder.setMessage(getResources().getString(R.string.delete_songs));
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The confirm dialog closes first, then deleteFiles shows its own waiting
                        // dialog.
                        dialog.cancel();
                        // remove songs
                        deleteFiles(selectedPaths);
                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                // show dialog
                dialogBuilder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void goBackToMain() {
        try {
            // get last visible item
            int yy = albumGrid.getFirstVisiblePosition();
            // If the grid has no child views, getChildAt(0) returns null, the catch skips
            // launching ActivityMain, and finish below still runs.
            int tmp = albumGrid.getChildAt(0).getTop();

            // go back to main screen
            Intent i = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                i.putExtra("tmp1", yy);
                i.putExtra("tmp2", tmp);
                // Tags the return with "multiselect_albums" as the value of intent_extra.
                i.putExtra("intent_extra", "multiselect_albums");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i);
        } catch (Exception e) {
        }
        // finish runs whether or not the main screen was started, so every caller leaves this
        // screen.
        finish();
    }

    public void rebuildSelection() {
        try {
            // collect selected albums in list order
            ArrayList<Folder> temp = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                if (findSelectedAlbum(albums.get(i).getName(), albums.get(i).getFolder()) != null) {
                    temp.add(albums.get(i));
                }
            }
            // rebuild selected albums (selected paths will be rebuilt as well)
            selectedAlbums.clear();
            selectedPaths.clear();
            for (int i = 0; i < temp.size(); i++) {
                selectAlbum(temp.get(i).getName(), temp.get(i).getFolder());
            }
        } catch (Exception e) {
        }
    }

    public void loadAlbums() {
        // save state
        try {
            gridState = albumGrid.onSaveInstanceState();
        } catch (Exception e) {

        }
        // fetch songs
        try {
            ArrayList<Song> tempSongs = mainService.getVisibleSongs();
            songs = new ArrayList<>();
            songs.addAll(tempSongs);

            // initial sorting
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
                }
            });

            String sort = mainService.getSortSongs();
            // "date" orders newest first by getDateAdded; "album" compares getArtist values and
            // "artist" compares getAlbum values; any other key keeps title order.
            if (sort.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        return Long.compare(rhs.getDateAdded(), lhs.getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getArtist().toUpperCase().compareTo(rhs.getArtist().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getAlbum().toUpperCase().compareTo(rhs.getAlbum().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        // gather albums
        try {
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                // A song joins the first entry whose getName() matches its getArtist() value
                // ignoring case; otherwise a new Folder is built from its getArtist(), getAlbum()
                // and getPath() values and the song added to it.
                if (findAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum()) != null) {
                    findAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum()).addSong(songs.get(i));
                } else {
                    Folder f = new Folder(songs.get(i).getArtist(), songs.get(i).getAlbum(), songs.get(i).getPath());
                    f.addSong(songs.get(i));
                    albums.add(f);
                }
            }

            // initial sorting
            albums.sort(new Comparator<Folder>() {
                @Override
                public int compare(Folder lhs, Folder rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });

            String sort = mainService.getSortAlbums();
            // "date" uses each entry's first song, newest first; "artist" compares getFolder
            // values; "songs_count" puts larger counts first, e.g. 3 against 9 gives 9 - 3 = 6, so
            // the 9-song entry comes first.
            if (sort.equalsIgnoreCase("date")) {
                albums.sort(new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        return Long.compare(rhs.getSong(0).getDateAdded(), lhs.getSong(0).getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                albums.sort(new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        return lhs.getFolder().toUpperCase().compareTo(rhs.getFolder().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("songs_count")) {
                albums.sort(new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        // build adapter
        try {
            // A fresh adapter is built on every load, so the grid always shows the current albums
            // list.
            albumAdapter = new SelectableAlbumAdapter(ActivityMultiSelectAlbums.this, albums);
            // set the list
            albumGrid.setAdapter(albumAdapter);
        } catch (Exception e) {
        }
        // restore state
        try {
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception e) {

        }
    }

    public void handleIntentExtras() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");
            // The extras are removed once read, so a later onResume on the same intent does not
            // scroll or preselect again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            // set scroll position of the list
            if ((tmp1 != -1) && (tmp2 != -1)) {
                // Only tmp1 sets the position, e.g. tmp1 12 and tmp2 40 scroll to tile 12, while
                // tmp2 only has to differ from -1.
                albumGrid.setSelection(tmp1);
            }

            // preselect the album passed in the extras
            if ((tmp3 != null) && (tmp4 != null)) {
                // tmp3 and tmp4 act as the name and folder pair; the adapter is redrawn and the
                // header count updated, e.g. to 1 on a fresh screen.
                selectAlbum(tmp3, tmp4);
                albumAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception e) {

        }
    }
}
