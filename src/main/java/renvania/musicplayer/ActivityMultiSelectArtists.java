/*
 * Lets the user pick several artist groups from a list built out of the bound playback service's
 * visible songs, then acts on every song of the chosen groups: play, shuffle, play next, enqueue,
 * add to a playlist, share or delete. Binding starts in onResume, and onServiceConnected then
 * builds the list with refreshArtists and applies the intent extras, so the list and selection
 * methods need the service field to be set first. Two parallel lists hold the selection:
 * selectedArtists for the groups and selectedUris for their song paths. selectArtist,
 * deselectArtist and rebuildSelection keep the two in step. A timer polls the service to refresh
 * the mini player, and most actions end in returnToMain, which sends the scroll position back to
 * ActivityMain and finishes this screen.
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
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

/**
 * Registers with the service as a queue listener, so onToggled rebuilds the list. As a change
 * listener, its onChanged closes the screen.
 */
public class ActivityMultiSelectArtists extends LocalizedActivity implements ToggleListener, ChangeListener {

    LayoutInflater layoutInflater;
    MainService service;
    Intent serviceIntent;
    /**
     * Set only by the service connection callbacks and cleared in onDestroy. onResume uses it to
     * decide between binding and reapplying intent extras.
     */
    boolean serviceBound = false;
    /**
     * artists is rebuilt on every refreshArtists call. selectedArtists holds entries looked up in
     * artists through findArtist.
     */
    ArrayList<Artist> artists, selectedArtists;
    ArrayList<Song> songs;
    /**
     * Song paths of every selected group, in the order they were added. The play, queue, share,
     * playlist and delete actions all read this list rather than selectedArtists.
     */
    ArrayList<String> selectedUris;
    ListView listView;
    /**
     * Scroll state saved before the adapter is replaced in refreshArtists and restored right
     * after, so a rebuild does not jump the list to the top.
     */
    Parcelable listState;
    SelectableArtistAdapter adapter;
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    /**
     * isPlaying mirrors the service's last seen play state, so the timer swaps the play/pause icon
     * only when that state changes.
     */
    boolean allSelected = false, isPlaying = false;
    /**
     * Holds the URI of the current song, despite its name. The timer compares against it and
     * redraws the mini player only when the track changes.
     */
    String currentSongTitle = "";
    ImageView albumArtView, playPauseView;
    TextView songNameView, artistNameView, headerText;


    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;


    int themeIndex = 0;
    SharedPreferences prefs6;
    /**
     * Backgrounds indexed by the stored theme number. applyWindowTheme uses an index inside this
     * array directly and falls back to entry 0 for any other value except -1.
     */
    int[] wallpapers = {R.drawable.z_bk_1, 2131165412};


    public void backButtonClicked(View v) {
        returnToMain();
    }


    /**
     * Shows the actions for the selection in a popup anchored at the tapped view. The click
     * handler returns false for every item and ignores exceptions from the chosen action.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu m = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_artists, m.getMenu());
            m.getMenu().removeItem(R.id.select_all);
            m.show();
            m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            // The menu anchor is passed on so the playlist chooser pops up at the
                            // same place.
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


    /**
     * Inserts the selected paths right after the current song in the service queue, then leaves
     * the screen. With no artist selected it only shows a toast.
     */
    public void playSelectedItemsNext(View v) {
        try {
            if (selectedArtists.size() > 0) {
                // Copies the list into an array because the service queue calls here are given
                // String arrays.
                String[] tmpPaths = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    tmpPaths[i] = selectedUris.get(i);
                }

                service.enqueueNext(tmpPaths);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    public void queueClicked(View v) {
        try {
            Intent tmp = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(tmp);
        } catch (Exception e) {
        }
    }


    /**
     * Replaces the queue with all selected paths and starts from a random one. For example, with
     * five paths nextInt(5) gives an index from 0 to 4, so any selected song may play first.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedArtists.size() > 0) {
                String[] tmpPaths = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    tmpPaths[i] = selectedUris.get(i);
                }

                Random rand = new Random();
                String startingPath = selectedUris.get(rand.nextInt(selectedUris.size()));

                service.playSong(startingPath);
                service.resetQueues(tmpPaths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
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


    /**
     * Chooses pause or resume from the cached isPlaying flag, which the timer refreshes every 200
     * ms. A tap right after a state change can therefore act on a value up to one tick old.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }


    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
        } catch (Exception e) {
        }
    }


    /**
     * Rereads the theme index on each resume, so a theme picked on another screen shows when the
     * user returns.
     */
    public void loadTheme() {
        try {
            themeIndex = prefs6.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }


    /**
     * Colors the system bars and sets the window background from the theme index. Indexes 0 and 1
     * pick an entry of wallpapers, -1 loads the custom image saved in the app's files directory,
     * and any other value uses the first wallpaper.
     */
    public void applyWindowTheme(Activity a) {
        try {
            Window w = a.getWindow();

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(a.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(a.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                w.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // When no custom image file exists, the window background is left as it was.
                if (file.exists()) {
                    Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(bMap));
                }
            } else {
                w.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Works as a toggle. When everything is selected, it clears both lists and leaves the screen.
     * Otherwise it selects every listed group in list order and redraws the rows.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedArtists.clear();
                selectedUris.clear();
                allSelected = false;
                returnToMain();
            } else {
                // Clearing first stops groups that were already selected from being added a second
                // time.
                selectedArtists.clear();
                selectedUris.clear();
                for (int i = 0; i < artists.size(); i++) {
                    selectArtist(artists.get(i).getName());
                }
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            // The header count is formatted with the device locale; for example, three selected
            // groups fill the string's number placeholder with 3.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception e) {
        }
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
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that applyIntentExtras, run from onResume while the service is
        // bound, reads the extras of the latest launch instead of the first one.
        try {
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }


    @Override
    public void onResume() {
        // Starts and binds the service on the first resume, and later resumes find it bound and
        // apply extras from onNewIntent right away. On the first resume the extras are applied in
        // onServiceConnected instead, after the list exists.
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as well as bound, so it keeps running after this screen
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        loadTheme();

        if (serviceBound) {
            applyIntentExtras();
        }

        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // Back goes through returnToMain rather than a plain finish, so the main screen receives
        // the scroll position.
        returnToMain();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds a single-page pager around a list view inflated in code, reads the theme index,
        // creates empty selection lists and starts the mini player timer. The list itself is
        // filled only once the service connects.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_artists);

        LinearLayout root = findViewById(R.id.root);

        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomView = findViewById(org.videolan.R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);

        // Inflated without a parent because the pager adapter decides where the view is attached.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);


        viewPager = findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.artists)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // Settings come from the app-private "my_settings" preferences, and a missing "theme"
            // key means index 0.
            prefs6 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs6.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            selectedUris = new ArrayList<>();
            selectedArtists = new ArrayList<>();
        } catch (Exception e) {
        }
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseView = findViewById(R.id.play_pause);

        // The Handler is created here on the main thread. The TimerTask runs on the timer's own
        // thread, but the runnables it posts run on the main thread and may touch views.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Before the service connects, service is null and these calls throw;
                            // the catch blocks absorb that until binding finishes.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();

                                if (isPlaying) {
                                    playPauseView.setImageResource(2131165373);
                                } else {
                                    playPauseView.setImageResource(R.drawable.play_1);
                                }

                            }
                        } catch (Exception e) {
                        }


                        try {
                            // Compares by URI, so the title, artist and album art are fetched and
                            // the rows redrawn only when the playing track changes.
                            if (!currentSongTitle.equals(service.getCurrentUri())) {

                                currentSongTitle = service.getCurrentUri();

                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());

                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // First run after 100 ms, then every 200 ms (five polls a second) until onDestroy cancels
        // the timer.
        timer.schedule(timerTask, 100, 200);
    }


    public void bottomClicked(View v) {
        openPlayer();
    }


    /**
     * Brings an existing player activity to the front through REORDER_TO_FRONT instead of stacking
     * a new one.
     */
    public void openPlayer() {
        try {
            Intent tmp = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(tmp);
        } catch (Exception e) {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }


    /**
     * Rebuilds the list from the service's visible songs. It copies and sorts the songs, groups
     * them into Artist entries, sorts the groups, and installs a fresh adapter while keeping the
     * scroll position.
     */
    public void refreshArtists() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            songs = new ArrayList<Song>();
            songs.addAll(service.getVisibleSongs());
            // Title order is applied first because List.sort is stable, so the later sort by date,
            // album or artist keeps songs with equal keys in title order. For example, two songs
            // of one album stay alphabetical. Any other sort setting leaves pure title order.
            songs.sort(new Comparator<Song>() {
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
            // Sort songs
            String sortType = service.getSortSongs();
            if (sortType.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        // The arguments are swapped so the newest dateAdded comes first.
                        return Long.compare(o2.getDateAdded(), o1.getDateAdded());
                    }
                });
            } else if (sortType.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            } else if (sortType.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            artists = new ArrayList<Artist>();
            // Each song joins the first group whose name matches ignoring case, otherwise it
            // starts a new group. Groups are therefore created in the order their first song
            // appears, before being sorted by name below.
            for (int i = 0; i < songs.size(); i++) {
                if (findArtist(songs.get(i).getAlbum()) != null) {
                    // findArtist is a linear scan, so grouping costs roughly one comparison per
                    // song per existing group.
                    findArtist(songs.get(i).getAlbum()).addSong(songs.get(i));
                } else {
                    Artist tmp = new Artist(songs.get(i).getAlbum());
                    tmp.addSong(songs.get(i));
                    artists.add(tmp);
                }
            }
            // Name order comes first, and the stable count sort below then keeps groups with equal
            // counts alphabetical.
            artists.sort(new Comparator<Artist>() {
                public int compare(Artist o1, Artist o2) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
            // Sort artists
            String sortType = service.getSortArtists();
            if (sortType.equalsIgnoreCase("songs_count")) {
                artists.sort(new Comparator<Artist>() {
                    public int compare(Artist o1, Artist o2) {
                        // Sorts by song count, largest first. For counts 12 and 5 the result is 5
                        // - 12 = -7, so the group with 12 songs sorts first.
                        return o2.getSongCount() - o1.getSongCount();
                    }
                });
            } else if (sortType.equalsIgnoreCase("albums_count")) {
                artists.sort(new Comparator<Artist>() {
                    public int compare(Artist o1, Artist o2) {
                        return o2.getArtistCount() - o1.getArtistCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            adapter = new SelectableArtistAdapter(this, artists);
            // Replacing the adapter resets the list's scroll, which is why listState is restored
            // right after.
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }


    public boolean isArtistSelected(String name) {
        return findSelectedArtist(name) != null;
    }


    /**
     * Scans the selection and returns the first group whose name matches ignoring case, or null
     * when none does.
     */
    public Artist findSelectedArtist(String name) {
        for (int i = 0; i < selectedArtists.size(); i++) {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name)) {
                return selectedArtists.get(i);
            }
        }
        return null;
    }


    /**
     * Returns the first group in artists whose name matches ignoring case, or null. Before the
     * first refreshArtists, artists is null and this throws.
     */
    public Artist findArtist(String name) {
        for (int i = 0; i < artists.size(); i++) {
            if (artists.get(i).getName().equalsIgnoreCase(name)) {
                return artists.get(i);
            }
        }
        return null;
    }


    /**
     * Toggles one row. It reads the group name from the row's ViewHolder tag, flips membership and
     * background color, reorders the selection, and updates the header count. It leaves the screen
     * when the last group is deselected.
     */
    public void artistClicked(View v) {
        try {
            String name = ((ViewHolder) v.getTag()).artistText;

            if (isArtistSelected(name)) {
                deselectArtist(name);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectArtist(name);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }

            // Rebuilding keeps selectedArtists and selectedUris in list order, whatever order the
            // rows were tapped in.
            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));

            // Handle non-selected state
            if (selectedArtists.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Rebuilds both selection lists in list order. It collects the selected groups as they appear
     * in artists, clears both lists, and selects each group again, which also refetches its song
     * paths from the service. For example, tapping C then A in a list A, B, C yields A, C.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Artist> tmpLst = new ArrayList<Artist>();
            for (int i = 0; i < artists.size(); i++) {
                if (findSelectedArtist(artists.get(i).getName()) != null) {
                    tmpLst.add(artists.get(i));
                }
            }
            selectedArtists.clear();
            selectedUris.clear();
            for (int i = 0; i < tmpLst.size(); i++) {
                selectArtist(tmpLst.get(i).getName());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Only checks that a group is selected; confirmDeleteSelected then also checks that the
     * selected groups contributed song paths.
     */
    public void checkAndDeleteSelectedItems(View v) {
        try {
            if (selectedArtists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            } else {
                confirmDeleteSelected();
            }
        } catch (Exception e) {
        }
    }


    public void confirmDeleteSelected() {
        try {
            if (selectedUris.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The confirm dialog is dismissed before deletion starts, and
                        // deleteArtistFiles then shows its own waiting dialog.
                        arg0.cancel();
                        deleteArtistFiles(selectedUris);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Shows a waiting dialog that cannot be cancelled, turns each path string into a Uri and hands
     * the URIs to a DeleteTask. The handler created here carries the result back to
     * DeleteFinishedRunnable, and the path list itself is also given to the task.
     */
    public void deleteArtistFiles(ArrayList<String> songs) {
        LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(ActivityMultiSelectArtists.this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectArtists.this);
        builder.setView(waitingLayout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList tmpUris = new ArrayList();
        for (int i = 0; i < songs.size(); i++) {
            tmpUris.add(Uri.parse(songs.get(i)));
        }

        Handler h = new Handler();
        DeleteTask task = new DeleteTask(ActivityMultiSelectArtists.this, ActivityMultiSelectArtists.this, tmpUris, null, "", h, dialog, songs);
        task.start();
    }


    @Override
    public void onChanged(boolean itemRemoved) {
        finish();
    }


    /**
     * Appends to both selection lists, so callers must keep them in step. Calling this twice for
     * one name adds the group and its paths twice, which is why bulk selection clears first.
     */
    public void selectArtist(String name) {
        selectedArtists.add(findArtist(name));
        selectedUris.addAll(service.getSongPaths(service.getSongsByArtist(name)));
    }


    /**
     * removeAll drops every occurrence of this group's paths, including paths shared with another
     * selected group. rebuildSelection, run afterwards in artistClicked, re-adds those paths.
     */
    public void deselectArtist(String name) {
        selectedArtists.remove(findArtist(name));
        selectedUris.removeAll(service.getSongPaths(service.getSongsByArtist(name)));
    }


    /**
     * Sends the first visible row index and its pixel offset so the main screen can restore the
     * same scroll. For example, row 7 shown 40 px above the top gives tmp1 = 7 and tmp2 = -40.
     * With an empty list getChildAt(0) is null, so no intent is sent, but finish still runs.
     */
    public void returnToMain() {
        try {
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();

            Intent tmp = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                tmp.putExtra("tmp1", index);
                tmp.putExtra("tmp2", top);
                tmp.putExtra("intent_extra", "multiselect_artists");

                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(tmp);
        } catch (Exception e) {
        }

        finish();
    }


    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedArtists.size() > 0) {
                String[] tmpPaths = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    tmpPaths[i] = selectedUris.get(i);
                }

                service.enqueueLast(tmpPaths);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Leaves the screen first, then offers every selected path as audio through the system share
     * chooser, using ACTION_SEND_MULTIPLE.
     */
    public void shareSelectedItems(View v) {
        try {
            if (selectedArtists.size() > 0) {
                returnToMain();

                ArrayList al = new ArrayList();
                for (int i = 0; i < selectedUris.size(); i++) {
                    al.add(Uri.parse(selectedUris.get(i)));
                }

                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("audio/*");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, al);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The menu icon sits inside a row, so its parent view is the one carrying the ViewHolder tag
     * that artistClicked reads.
     */
    public void openArtistMenu(View v) {
        artistClicked((View) v.getParent());
    }


    /**
     * Asks for a playlist name. A blank or whitespace-only name shows a toast and keeps the
     * selection; otherwise the service creates the playlist from selectedUris and the screen
     * closes.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout editTextLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) editTextLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(editTextLayout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString().trim();
                    if (!text.isEmpty()) {
                        service.createPlaylistWithSongs(selectedUris, text);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }


    /**
     * Lists the service's playlists under the fixed entries of the menu resource. Each playlist
     * item uses its list index as its item id, so addToPlaylist can look the playlist up by
     * position.
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedArtists.size() > 0) {
                PopupMenu m = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, m.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        // Group 1, id i, order i + 1: for example, the third playlist gets id 2
                        // and order 3.
                        m.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }
                m.show();
                m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The index refers to the playlist list as it was when the menu was built, and the service's
     * list is fetched again here to resolve the name.
     */
    public void addToPlaylist(int index) {
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(), selectedUris);
            returnToMain();
        } catch (Exception e) {
        }
    }


    /**
     * Like shuffle, but always starts from the first selected path, which after rebuildSelection
     * belongs to the topmost selected group.
     */
    public void playSelectedItems(View v) {
        try {
            if (selectedArtists.size() > 0) {
                String[] tmpPaths = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    tmpPaths[i] = selectedUris.get(i);
                }

                service.playSong(tmpPaths[0]);
                service.resetQueues(tmpPaths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Reads and removes one-shot extras: tmp1 and tmp2 restore the scroll position, and tmp3 names
     * a group to preselect. Removing them stops a later onResume from applying them twice. Missing
     * ints default to -1, which skips the scroll.
     */
    public void applyIntentExtras() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (tmp1 != -1 && tmp2 != -1) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }

            // selectArtist here skips rebuildSelection and the already-selected check, so the
            // group is appended as is.
            if (tmp3 != null) {
                selectArtist(tmp3);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            }
        } catch (Exception e) {
        }
    }


    ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, registers for queue changes, then builds the list and applies the
        // extras, in that order. Selecting a group needs the artists list and adapter to exist.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();

                serviceBound = true;

                service.addQueueListener(ActivityMultiSelectArtists.this);
            } catch (Exception e) {
            }

            refreshArtists();

            applyIntentExtras();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so the next onResume binds again.
            serviceBound = false;
        }
    };


    @Override
    public void onToggled(boolean d) {
        // Any queue toggle rebuilds the whole list, but the selection lists are left as they are.
        refreshArtists();
    }


    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        try {
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Deletes each URI through DocumentFile when run, counting successes and failures. A delete
     * that returns false or throws counts as a failure; for example, three URIs where one returns
     * false and one throws give success 1, failed 2.
     */
    class DeleteTask extends UriListLoader {

        final ActivityMultiSelectArtists activity;
        final Handler handler;
        final AlertDialog dialog;
        /**
         * The original path strings, kept so the finish step can remove these songs from the
         * service.
         */
        final ArrayList songPaths;

        DeleteTask(ActivityMultiSelectArtists activity, Context context, ArrayList uris, ArrayList extras, String cacheFileName, Handler h, AlertDialog d, ArrayList pths) {
            super(context, uris, extras, cacheFileName);

            this.activity = activity;
            this.handler = h;
            this.dialog = d;
            this.songPaths = pths;
        }

        public void run() {
            int success = 0, failed = 0;

            for (int i = 0; i < uris.size(); i++) {
                try {
                    if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                        success++;
                    } else {
                        failed++;
                    }
                } catch (Exception e) {
                    failed++;
                }
            }

            // The counts go back through the handler created in deleteArtistFiles, because the
            // finish step works with dialogs and toasts.
            handler.post(new DeleteFinishedRunnable(this, success, failed));
        }
    }

    /**
     * Runs on the handler's thread after deletion. It closes the waiting dialog and shows a
     * failure count toast when the inherited value is nonzero, or a success toast otherwise. It
     * then removes the paths from the service and returns to the main screen.
     */
    class DeleteFinishedRunnable extends SetValueTask {

        final DeleteTask task;

        DeleteFinishedRunnable(DeleteTask t, int v1, int v2) {
            super(v1, v2);
            this.task = t;
        }

        public void run() {
            task.dialog.cancel();

            if (value != 0) {
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            task.activity.service.removeSongs(task.songPaths);

            task.activity.returnToMain();
        }
    }
}
