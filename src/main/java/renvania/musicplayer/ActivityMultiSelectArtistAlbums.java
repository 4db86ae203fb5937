/*
 * Shows one artist's songs grouped into an album grid and lets the user select albums, then play,
 * shuffle, queue, share, delete or add them to a playlist. onResume starts and binds MainService;
 * once connected, the artist name from the intent drives loadAlbums, and applyIncomingSelection
 * then marks the album that the artist screen handed over. selectedAlbums and selectedPaths change
 * together, so the path list holds the songs of exactly the selected albums, and every action
 * hands that list to the service. Finished actions and back presses go through returnToArtist,
 * which reopens ActivityArtistSongs at the saved scroll position and finishes this screen. A timer
 * polls the service to keep the mini player current.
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
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectArtistAlbums extends LocalizedActivity implements ToggleListener, ChangeListener {
    /**
     * Set true in onServiceConnected and false on disconnect or in onDestroy; onResume binds only
     * while false, and onDestroy unbinds only while true.
     */
    boolean serviceBound = false;
    MainService service;
    Intent serviceIntent;
    SharedPreferences settings;
    GridView gridView;
    SelectableAlbumAdapter adapter;
    /**
     * Rebuilt from scratch by loadAlbums and handed to a new adapter each time, so a Folder held
     * elsewhere may belong to an older list.
     */
    ArrayList<Folder> albums;
    /**
     * Kept in step with selectedPaths: selectAlbum and deselectAlbum add or remove an album and
     * its song paths together.
     */
    ArrayList<Folder> selectedAlbums;
    /**
     * Song paths of the selected albums, in grid order after rebuildSelection; it is the list
     * every action passes to the service.
     */
    ArrayList<String> selectedPaths;
    ArrayList<Song> tracks;
    ImageView playPauseImage;
    ImageView albumArtView;
    TextView songNameView, artistNameView;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    boolean allSelected = false;
    /**
     * Last playing state the poll saw, so it can lag the service by up to one 200 ms tick;
     * playPauseButtonClicked uses it to choose between pause and resume.
     */
    boolean isPlaying = false;
    /**
     * URI the mini player last showed; whenever the service reports a different one, the poll
     * refreshes the title, artist, art and grid.
     */
    String currentSong = "";
    /**
     * Index into themeBackgrounds read from the "theme" setting; applyTheme treats -1 as the
     * custom wallpaper file and any other out-of-range value as entry 0.
     */
    int theme12 = 0;
    String artistName = "";
    TextView headerText;
    LayoutInflater layoutInflater;
    /**
     * Saved before loadAlbums replaces the adapter and restored afterwards, so a reload keeps the
     * grid's scroll position.
     */
    Parcelable gridState;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Backgrounds chosen by theme12 in applyTheme; the list has two entries, so valid indexes are
     * 0 and 1.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, 2131165412};

    /**
     * Bound in onResume; the callback below runs on the main thread after the bind succeeds.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                serviceBound = true;
                // Passes this activity, which implements ChangeListener and ToggleListener, so the
                // service can reach onChanged and onToggled; onDestroy removes it again before
                // unbinding.
                service.addQueueListener(ActivityMultiSelectArtistAlbums.this);
            } catch (Exception e) {
            }
            try {
                // The artist name has to be read before loadAlbums, because getSongsByArtist
                // filters on it.
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception e) {
            }
            // Albums must exist before applyIncomingSelection, since selectAlbum looks the album
            // up through findAlbum.
            loadAlbums();
            applyIncomingSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its old reference.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_artist_albums);


        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout footer = findViewById(org.videolan.R.id.bottom);

        headerText = findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);

        // Inflated without a parent because the pager adapter places it as its only page.
        gridView = (GridView) layoutInflater.inflate(R.layout.gridview, null);

        viewPager = findViewById(R.id.viewpager);

        // One page, titled with the albums string, whose view is the grid.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);


        try {
            // A missing preference gives theme 0; loadTheme reads it again on every resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme12 = settings.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            // Both selection lists are created empty here and are never replaced, only cleared, so
            // the methods below can rely on them being non-null.
            selectedPaths = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        // TimerTask.run executes on the timer's background thread, so the view updates are posted
        // to this Handler, which was created on the main thread.
        timer = new Timer();
        handler = new Handler();
        // Polls the service to keep the mini player in sync
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Until the service is bound, this call throws and the catch leaves
                            // the mini player as it was; later ticks try again.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying)
                                    playPauseImage.setImageResource(2131165373);
                                else
                                    playPauseImage.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }


                        try {
                            if (!currentSong.equals(service.getCurrentUri())) {
                                currentSong = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());
                                // The grid is redrawn only when the current song changes, not on
                                // every tick.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };


        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Called once the service connects and again from onToggled; the current selection lists are
     * not touched here.
     */
    public void loadAlbums() {
        try {
            // Taken from the old adapter's grid before it is replaced and restored at the end of
            // the method.
            gridState = gridView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            tracks = new ArrayList<>();
            // If the service is not yet set, addAll throws after tracks was created empty, so the
            // loop below builds no albums.
            tracks.addAll(service.getSongsByArtist(artistName));
        } catch (Exception e) {
        }

        // Group the artist's songs into albums
        try {
            albums = new ArrayList<>();
            // Each track is added to the first album whose name equals its getArtist() value
            // ignoring case, or it starts a new Folder, so the album count equals the number of
            // distinct values.
            for (int i = 0; i < tracks.size(); i++) {
                // findAlbum compares only its first argument, getArtist() (the album tag, as the
                // scanner stores it), against getName(); the second argument is not used in the match.
                if (findAlbum(tracks.get(i).getArtist(), tracks.get(i).getAlbum()) != null)
                    findAlbum(tracks.get(i).getArtist(), tracks.get(i).getAlbum()).addSong(tracks.get(i));
                else {
                    // The new album takes the artist, album and path of the first track found for
                    // it.
                    Folder f = new Folder(tracks.get(i).getArtist(), tracks.get(i).getAlbum(), tracks.get(i).getPath());
                    f.addSong(tracks.get(i));
                    albums.add(f);
                }
            }
            // Compares upper-cased names so case does not matter: "beta" and "Alpha" become "BETA"
            // and "ALPHA", and Alpha comes first.
            albums.sort(new Comparator<Folder>() {
                @Override
                public int compare(Folder lhs, Folder rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        try {
            // A new adapter is built over the new list on each reload, and it replaces the old one
            // on the grid.
            adapter = new SelectableAlbumAdapter(this, albums);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            // Put back after setAdapter, which would otherwise reset the grid to the top.
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan of albums that returns the first name match ignoring case, or null; the folder
     * argument plays no part in the match.
     */
    public Folder findAlbum(String title, String folder) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getName().equalsIgnoreCase(title)) return albums.get(i);
        }
        return null;
    }

    /**
     * The same match as findAlbum, but over the selected albums, so a name match counts as
     * selected whatever folder is passed.
     */
    public Folder findSelectedAlbum(String title, String folder) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(title))
                return selectedAlbums.get(i);
        }
        return null;
    }

    public boolean isAlbumSelected(String title, String folder) {
        return findSelectedAlbum(title, folder) != null;
    }


    /**
     * No duplicate check is made here: albumClicked first checks isAlbumSelected, while
     * rebuildSelection and toggleSelectAll clear both lists before they call it. If no album
     * matches, null is added.
     */
    public void selectAlbum(String title, String folder) {
        selectedAlbums.add(findAlbum(title, folder));
        // The paths come from the service's own album query, not from the Folder's songs, and are
        // appended after those already selected.
        selectedPaths.addAll(service.getSongPaths(service.getSongsByAlbum(title, folder)));
    }

    public void deselectAlbum(String title, String folder) {
        // Removes the first Folder equal to the one found in albums; removeAll then drops every
        // copy of each of the album's paths.
        selectedAlbums.remove(findAlbum(title, folder));
        selectedPaths.removeAll(service.getSongPaths(service.getSongsByAlbum(title, folder)));
    }

    // Re-selects the selected albums in list order so the paths follow the grid order
    public void rebuildSelection() {
        try {
            // The selected albums are collected in the grid's sorted order before the lists are
            // cleared, because findSelectedAlbum reads selectedAlbums.
            ArrayList<Folder> tmp = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                if (findSelectedAlbum(albums.get(i).getName(), albums.get(i).getFolder()) != null)
                    tmp.add(albums.get(i));
            }
            // Example: with grid A, B, C and a selection of C then A, both lists are rebuilt as A,
            // C, so A's songs come before C's.
            selectedAlbums.clear();
            selectedPaths.clear();
            for (int i = 0; i < tmp.size(); i++) {
                selectAlbum(tmp.get(i).getName(), tmp.get(i).getFolder());
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A second call from the selected state clears everything and leaves for the artist screen;
     * otherwise every album in the grid is selected.
     */
    @SuppressWarnings("unused")
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToArtist();
            } else {
                selectedAlbums.clear();
                selectedPaths.clear();
                for (int i = 0; i < albums.size(); i++)
                    selectAlbum(albums.get(i).getName(), albums.get(i).getFolder());
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            // Runs on both branches, so the header shows 0 after clearing and the album count
            // after selecting all.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    /**
     * The paths are copied into an array in grid order and added at the end of the queue; with
     * nothing selected only a toast is shown.
     */
    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] str = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    str[i] = selectedPaths.get(i);
                }
                service.enqueueLast(str);
                returnToArtist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void shareSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {

                // returnToArtist calls finish, but finish does not stop this method, so the share
                // chooser below still opens.
                returnToArtist();

                ArrayList<Uri> path = new ArrayList<>();

                for (int i = 0; i < selectedPaths.size(); i++) {
                    // Each stored path is parsed as a Uri and sent as a stream of a multiple-send
                    // intent with an audio MIME type.
                    path.add(Uri.parse(selectedPaths.get(i)));
                }

                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, path);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs)));


            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The same as addSelectedItemsToQueue except that the songs go in right after the current one.
     */
    public void playSelectedItemsNext(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] str = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    str[i] = selectedPaths.get(i);
                }
                service.enqueueNext(str);
                returnToArtist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void playSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] str = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    str[i] = selectedPaths.get(i);
                }
                // The first path, which after rebuildSelection is the first song of the first
                // selected album in grid order, starts playing, and the whole selection then
                // replaces the queues. If the selection has no paths, str[0] throws and the catch
                // skips the rest.
                service.playSong(str[0]);
                service.resetQueues(str);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToArtist();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] str = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    str[i] = selectedPaths.get(i);
                }
                // Start from a random song of the selection
                Random random = new Random();
                // nextInt(n) returns 0 to n-1, so with 5 paths any of indexes 0 to 4 may start;
                // the queue itself still holds them in grid order.
                String first = selectedPaths.get(random.nextInt(selectedPaths.size()));
                service.playSong(first);
                service.resetQueues(str);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToArtist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void checkAndDeleteSelectedItems(View v) {
        try {
            // The check is made on the album list here; confirmDelete checks the path list again.
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            confirmDelete();
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu m = new PopupMenu(this, v);
                MenuInflater mi = getMenuInflater();
                mi.inflate(R.menu.menu_add_to_playlist, m.getMenu());
                try {
                    // Each playlist gets item id i and order i+1, so the id equals its index in
                    // getPlaylists; with playlists Fav and Road, tapping Road calls
                    // addToPlaylist(1).
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        m.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                    }
                } catch (Exception e) {
                }

                // The listener is set after show, which still works because it is only read when
                // the user taps an item.
                m.show();
                m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The create item comes from the inflated menu resource; every other
                            // tap is taken as a playlist index.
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText input = dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectArtistAlbums.this);

            builder.setView(dialogView);


            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so a name of only spaces counts as empty and nothing is
                    // created.
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) {
                        service.createPlaylistWithSongs(selectedPaths, value);
                        returnToArtist();
                    } else
                        Toast.makeText(getApplicationContext(), ActivityMultiSelectArtistAlbums.this.getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    // The dialog closes on both outcomes, so an empty name needs the chooser to be
                    // reopened.
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {
        }
    }

    public void addToPlaylist(int index) {
        try {
            // index is the item id from the chooser, which matches the playlist's position only
            // while the service's list is unchanged.
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(), selectedPaths);
            returnToArtist();
        } catch (Exception e) {
        }
    }

    public void confirmDelete() {
        try {
            // When the selection has no paths, a toast is shown instead of the dialog.
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The live selectedPaths list is passed on, and the delete task later
                        // hands it to removeSongs.
                        deleteAlbums(selectedPaths);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void deleteAlbums(ArrayList<String> paths) {
        // The waiting dialog cannot be cancelled, so it stays until DeleteResultRunnable closes
        // it.
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        // Created on the main thread, so the result posted from the delete task runs there.
        final Handler handler = new Handler();

        // Deletes off the UI thread; the waiting dialog is closed when it is done
        final DeleteFilesTask deleteFilesTask = new DeleteFilesTask(this, this, uris, null, "", handler, dialog, paths);
        // No folders and an empty message are passed to UriListLoader; only the Uris and the paths
        // are used by the task.
        deleteFilesTask.start();
    }

    public void returnToArtist() {
        try {
            // The first visible item and its top offset go to the artist screen in the tmp1 and
            // tmp2 extras.
            int tmp1 = gridView.getFirstVisiblePosition();
            int tmp2 = gridView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);

            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // The tag tells ActivityArtistSongs which multi-select screen it came back from.
                intent.putExtra("intent_extra", "multiselect_artist_albums");
                intent.putExtra("artist_name", artistName);
                // Brings an existing artist screen forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }

        // Runs even when building or starting the intent failed, so this screen always closes.
        finish();
    }

    // Restores the scroll position and selects the album passed in by the caller
    public void applyIncomingSelection() {
        try {
            // -1 marks a missing scroll extra, and the position is restored only when both extras
            // are present; only tmp1 is used to scroll.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);

            String te = getIntent().getStringExtra("tmp3");
            String tf = getIntent().getStringExtra("tmp4");

            // The extras are removed once read so the next call, from onResume or a later connect,
            // does not select the album again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            if (tmp1 != -1 && tmp2 != -1) {
                gridView.setSelection(tmp1);
            }

            if (te != null && tf != null) {
                // tmp3 and tmp4 give the title and folder of the album that was long-pressed on
                // the artist screen; it is added without a duplicate check.
                selectAlbum(te, tf);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }

        } catch (Exception e) {
        }
    }

    @SuppressLint("InlinedApi")
    public void applyTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // The flag is required for the status and navigation bar colours set next to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Example: theme 1 uses the second background, -1 loads the wallpaper file, and 5
            // falls back to the first entry. If the file is missing, the window background stays
            // unchanged.
            if (theme12 >= 0 && theme12 < themeBackgrounds.length)
                window.setBackgroundDrawableResource(themeBackgrounds[theme12]);
            else if (theme12 == -1) {
                // Custom wallpaper saved in the app's files
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(d);
                }
            } else
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
        } catch (Exception e) {
        }
    }

    public void loadTheme() {
        try {
            // The setting is read again on every resume, so a theme changed elsewhere shows when
            // the user comes back.
            theme12 = settings.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so applyIncomingSelection, called from onResume, reads
            // the extras sent when this screen was brought to the front.
            setIntent(intent);
        } catch (Exception e) {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding so the service no longer calls into a
                // destroyed activity.
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        try {
            // Stops the poll; without this, the timer thread would keep posting work for this
            // activity.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the artist screen with its scroll position instead of the default back
        // handling.
        returnToArtist();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // Started as a foreground service before binding, so it keeps running after this
                // activity unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, 0x0001);
            }
        } catch (Exception e) {
        }

        loadTheme();

        // When not yet bound, applyIncomingSelection runs from onServiceConnected instead, once
        // the albums have been loaded.
        if (serviceBound)
            applyIncomingSelection();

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

    public void backButtonClicked(View v) {
        returnToArtist();
    }

    public void menuButtonClicked(final View v) {
        try {
            PopupMenu m = new PopupMenu(this, v);
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu_multi_select_albums, m.getMenu());
            // The select-all entry is taken out of the menu before it is shown.
            m.getMenu().removeItem(R.id.select_all);
            m.show();
            m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            // The tapped menu button is passed on as the anchor for the playlist
                            // popup.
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

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void openPlayer() {

        try {

            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ee) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View v) {
        try {
            // Uses the state cached by the poll, not a fresh query to the service.
            if (isPlaying)
                service.pausePlayback();
            else
                service.resumePlayback();
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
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
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ee) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void openAlbumMenu(View v) {
        // Goes up three parents from the tapped view to the grid cell whose tag is the ViewHolder,
        // so it depends on how the cell layout is nested.
        View layout = (View) v.getParent().getParent().getParent();
        albumClicked(layout);
    }

    @SuppressWarnings("unused")
    public void albumClicked(View v) {
        try {
            // The holder's titleText and artistText serve as the album's title and folder for all
            // the selection lookups.
            String title = ((ViewHolder) v.getTag()).titleText;
            String folder = ((ViewHolder) v.getTag()).artistText;
            if (isAlbumSelected(title, folder)) {
                LinearLayout selector = v.findViewById(R.id.selector);
                deselectAlbum(title, folder);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                LinearLayout selector = v.findViewById(R.id.selector);
                selectAlbum(title, folder);
                selector.setBackgroundResource(R.color.multiSelectedColor2);
            }
            // Reorders both lists into grid order after each toggle, so the song order does not
            // depend on click order.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            // Removing the last selected album leaves multi-select and returns to the artist
            // screen.
            if (selectedAlbums.size() == 0)
                returnToArtist();
        } catch (Exception e) {
        }
    }

    @Override
    public void onChanged(boolean repeat) {
        // Any change notice from the service closes this screen.
        finish();
    }

    @Override
    public void onToggled(boolean shuffle) {
        // Reloads the grid; the Folder objects in selectedAlbums still belong to the previous
        // list.
        loadAlbums();
    }

    class DeleteFilesTask extends UriListLoader {
        final ActivityMultiSelectArtistAlbums activity;
        final Handler handler;
        final AlertDialog dialog;
        /**
         * The selection's paths, kept so the result step can remove them from the service's
         * library.
         */
        final ArrayList paths;

        DeleteFilesTask(ActivityMultiSelectArtistAlbums activity, Context context, ArrayList<Uri> uris, ArrayList<String> folders, String message, Handler handler, AlertDialog progressDialog, ArrayList paths) {
            super(context, uris, folders, message);
            this.activity = activity;
            this.handler = handler;
            this.dialog = progressDialog;
            this.paths = paths;
        }

        @Override
        public void run() {
            int count = 0;
            int notDeleted = 0;

            // A file that could not be opened or deleted counts as a failure
            for (int i = 0; i < uris.size(); i++) {
                try {
                    androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));
                    // fromSingleUri wraps the given Uri; a false result counts as not deleted, and
                    // an exception such as a null wrapper counts the same way.
                    boolean deleted = f.delete();
                    if (deleted)
                        count++;
                    else
                        notDeleted++;
                } catch (Exception ignored) {
                    notDeleted++;
                }
            }
            // Both counts go to the main thread through the activity's handler.
            handler.post(new DeleteResultRunnable(this, count, notDeleted));
        }
    }

    /**
     * Runs on the main thread, closes the waiting dialog, reports the outcome, and updates the
     * service.
     */
    class DeleteResultRunnable extends SetValueTask {
        final DeleteFilesTask task;

        DeleteResultRunnable(DeleteFilesTask multiSelectArtistAlbumsActivity, int count, int notDeleted) {
            super(count, notDeleted);
            this.task = multiSelectArtistAlbumsActivity;
        }

        @Override
        public void run() {
            task.dialog.cancel();

            // value comes from SetValueTask's constructor; when it is nonzero, the failure toast
            // shows that number.
            if (value != 0) {
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            // Every selected path is removed from the service, whether or not its file was
            // deleted, and then the screen returns to the artist view.
            task.activity.service.removeSongs(task.paths);
            task.activity.returnToArtist();
        }
    }
}
