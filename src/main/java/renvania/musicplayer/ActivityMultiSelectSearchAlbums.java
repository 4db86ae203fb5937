/*
 * Shows the albums that match a search query in a grid, lets the user pick several, and then
 * plays, shuffles, queues, adds to a playlist, shares or deletes the songs of the picked albums
 * through the bound MainService. When the service connects, loadAlbums groups the visible songs
 * into Folder objects and filters them by the intent's query. restoreSelectionFromIntent then
 * applies a preselected album and scroll position taken from the intent. The selection is kept in
 * two lists, Folder entries and the song paths of those albums, and the select and deselect
 * helpers change both together. A timer refreshes the bottom playback bar from the service, and
 * most actions end in returnToSearch, which reopens ActivitySearch and finishes this screen.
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
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectSearchAlbums extends LocalizedActivity implements ToggleListener, ChangeListener {

    //For service
    MainService musicService;
    /**
     * Set true once the service connects. onResume binds only while this is false, and onDestroy
     * unbinds only while it is true.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    //For timing
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences sp;

    //First screen of search result
    GridView albumsGV;
    SelectableAlbumAdapter standardAlbumAdapter;

    //Contents
    ArrayList<Folder> allAlbums, filteredAlbums;
    /**
     * Every visible song from the service, sorted by upper-cased title. It is rebuilt on each
     * loadAlbums call, and the album grouping is derived from it.
     */
    ArrayList<Song> allSongs;

    //Selected items
    ArrayList<String> selectedAlbumUris;
    /**
     * Kept in step with selectedAlbumUris, which holds the song paths of every selected album. The
     * play, queue, share, playlist and delete actions all act on those paths, and this list is
     * used for the count shown in the header.
     */
    ArrayList<Folder> selectedAlbums;
    /**
     * Flipped only by toggleSelectAll, which uses it to decide between selecting every filtered
     * album and clearing the selection.
     */
    boolean allSelected = false;

    //Main Screen
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    TextView headerText;

    //Bottom Status
    ImageView playPause, albumArtImage;
    TextView songTitle, songArtist;
    LayoutInflater layoutInflater;
    /**
     * Last play state the timer read from the service. playPauseButtonClicked relies on it to
     * choose between pause and resume.
     */
    boolean playing = false;
    /**
     * Starts empty, so the first timer tick that sees a current song fills in the bottom bar.
     */
    String currentUri = "";
    /**
     * Read from the "theme" preference. Values 0 up to bkImg.length - 1 index bkImg, -1 selects
     * the custom wallpaper file, and any other value falls back to bkImg[0].
     */
    int THEME = 0;

    //Query
    String query = "";

    //Scroll memory
    Parcelable albumsGVState;

    /**
     * Background drawables indexed by THEME in applyWindowTheme.
     */
    int[] bkImg = {R.drawable.z_bk_1, 2131165412};

    //Menu on first screen
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu menu1 = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, menu1.getMenu());
            menu1.getMenu().removeItem(R.id.select_all);
            menu1.show();
            menu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        }
                        else if(item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        }
                        else if(item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        }
                        else if(item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        }
                        else if(item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(view);
                        }
                        else if(item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        }
                        else if(item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Acts as a toggle. When everything is selected, it clears both lists and leaves the screen.
     * Otherwise it selects every filtered album, and reselectAlbums rebuilds the selection in
     * filtered order. The header then shows the new count.
     */
    public void toggleSelectAll() {
        try {
            if(allSelected) {
                selectedAlbums.clear();
                selectedAlbumUris.clear();
                allSelected = false;
                returnToSearch();
            }
            else {
                // Both lists are cleared first because selectAlbum appends without checking, so
                // albums that were already picked would otherwise add their song paths twice.
                selectedAlbums.clear();
                selectedAlbumUris.clear();
                for(int i=0; i<filteredAlbums.size(); i++) {
                    selectAlbum(filteredAlbums.get(i).getName(), filteredAlbums.get(i).getFolder());
                }
                reselectAlbums();
                allSelected = true;
                standardAlbumAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {}
    }

    public void backButtonClicked(View view) {
        returnToSearch();
    }

    /**
     * Menu item ids for playlists are their index in the service's playlist list, in group 1 with
     * order i+1. For example, with three playlists the ids are 0, 1 and 2, and tapping the second
     * passes 1 to addSelectionToPlaylist. The make_playlist item comes from the menu resource and
     * opens the naming dialog instead.
     */
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedAlbums.size()>0) {
                PopupMenu menu1 = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu1.getMenu());
                try {
                    for (int i = 0; i<musicService.getPlaylists().size(); i++) {
                        menu1.getMenu().add(1, i, i+1, ((Playlist) musicService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {}
                menu1.show();
                menu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if(item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            }
                            else {
                                addSelectionToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {}
                        return false;
                    }
                });
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Each selected song path is parsed into a Uri and sent with ACTION_SEND_MULTIPLE as audio
     * through a chooser. returnToSearch runs first, but the chooser is still started from this
     * activity within the same call.
     */
    public void shareSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                returnToSearch();
                ArrayList<Uri> list = new ArrayList<>();
                for (int i = 0; i < selectedAlbumUris.size(); i++) {
                    list.add(Uri.parse(selectedAlbumUris.get(i)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedAlbums.size()>0) {
                confirmDeleteSelectedAlbums();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Copies the selected song paths into an array and appends them to the end of the service
     * queue, then leaves the screen.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if(selectedAlbums.size()>0) {
                String[] uris;
                uris = new String[selectedAlbumUris.size()];
                for (int i = 0; i< selectedAlbumUris.size(); i++) {
                    uris[i] = selectedAlbumUris.get(i);
                }
                musicService.enqueueLast(uris);
                returnToSearch();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Shows a non-cancellable waiting dialog, converts the path strings to Uris and starts
     * DeleteAlbumsTask. The Handler is created here, on the calling UI thread, so the task's
     * result is posted back to that thread. The original strings are also passed so the service
     * can drop those songs afterwards.
     */
    public void deleteAlbums(ArrayList<String> uris) {
        LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog dialog = alertDialogBuilder.show();
        ArrayList<Uri> list = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            list.add(Uri.parse(uris.get(i)));
        }
        //background thread to delete
        Handler handler = new Handler();
        new DeleteAlbumsTask(this, this, list, null, "", handler, dialog, uris).start();
    }

    /**
     * Asks for confirmation first. OK closes the prompt and hands the current selectedAlbumUris
     * list to deleteAlbums, while Cancel only closes it.
     */
    public void confirmDeleteSelectedAlbums() {
        try {
            if(selectedAlbumUris.size()>0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_songs));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteAlbums(selectedAlbumUris);
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * playlist_id is the menu item id, which is the playlist's index in getPlaylists. Its name is
     * looked up at that index and the selected paths are added to that playlist.
     */
    public void addSelectionToPlaylist(int playlist_id) {
        try {
            musicService.addSongsToPlaylist(((Playlist) musicService.getPlaylists().get(playlist_id)).getName(), selectedAlbumUris);
            returnToSearch();
        } catch (Exception e) {}
    }

    /**
     * The typed name is trimmed. If it is blank, a toast is shown and no playlist is made.
     * Otherwise a playlist holding all selected paths is created and the screen is left. The
     * dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout promptsView = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText userInput = (EditText) promptsView.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String tmp = userInput.getText().toString().trim();
                    if (!tmp.isEmpty()) {
                        musicService.createPlaylistWithSongs(selectedAlbumUris, tmp);
                        returnToSearch();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception e) {}
    }

    /**
     * Starts the first selected path, then replaces the queue with the whole selection. The queue
     * is labelled with the albums title, an empty queue title, unmodified and selected.
     */
    public void playSelectedItems(View view) {
        try {
            if(selectedAlbums.size()>0) {
                String[] uris;
                uris = new String[selectedAlbumUris.size()];
                for (int i = 0; i< selectedAlbumUris.size(); i++) {
                    uris[i] = selectedAlbumUris.get(i);
                }
                musicService.playSong(uris[0]);
                musicService.resetQueues(uris);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.albums));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void playSelectedItemsNext(View view) {
        try {
            if (selectedAlbums.size()>0) {
                String[] uris;
                uris = new String[selectedAlbumUris.size()];
                for (int i = 0; i< selectedAlbumUris.size(); i++) {
                    uris[i] = selectedAlbumUris.get(i);
                }
                musicService.enqueueNext(uris);
                returnToSearch();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Picks the starting song with nextInt(size), which returns a value from 0 to size - 1. For
     * example, five selected paths give an index from 0 to 4. The queue is then set up the same
     * way as in playSelectedItems, and repeat mode 3 is set before leaving.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedAlbums.size()>0) {
                String[] uris;
                uris = new String[selectedAlbumUris.size()];
                for (int i = 0; i< selectedAlbumUris.size(); i++) {
                    uris[i] = selectedAlbumUris.get(i);
                }
                Random rn = new Random();
                String song = selectedAlbumUris.get(rn.nextInt(selectedAlbumUris.size()));
                musicService.playSong(song);
                musicService.resetQueues(uris);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.albums));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                musicService.setRepeatMode(3);
                returnToSearch();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Uses the cached playing flag, so a tap just after a state change that the timer has not seen
     * yet acts on the old state.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                musicService.pausePlayback();
            }
            else {
                musicService.resumePlayback();
            }
        } catch (Exception e) {}
    }

    public void nextButtonClicked(View view) {
        try {
            musicService.skipToNext();
        } catch (Exception e) {}
    }

    public void prevButtonClicked(View view) {
        try {
            musicService.restartOrPrevious();
        } catch (Exception e) {}
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a
     * new one.
     */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * The tapped item's tag is a ViewHolder whose titleText and artistText identify the album. The
     * selection is toggled and the item's selector is recoloured directly, without refreshing the
     * adapter. reselectAlbums then resyncs both lists. When the last album is deselected, the
     * count reaches zero and the screen returns to search.
     */
    public void albumClicked(View view) {
        try {
            String album = ((ViewHolder) view.getTag()).titleText;
            String artist = ((ViewHolder) view.getTag()).artistText;
            if (isSelected(album, artist)) {
                deselectAlbum(album, artist);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectAlbum(album, artist);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor2);
            }
            reselectAlbums();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            if (selectedAlbums.size()==0) {
                returnToSearch();
            }
        } catch (Exception e) {}
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Walks three levels up from the menu button to the grid item that carries the ViewHolder tag,
     * so the button toggles selection like tapping the item.
     */
    public void openAlbumMenu(View view) {
        View parent = (View)view.getParent().getParent().getParent();
        albumClicked(parent);
    }

    // Reduces common spelling variants so that loosely typed queries still match
    public String normalizeQuery(String tmp) {
        try {
            tmp = tmp.replace("-", " ");
            tmp = tmp.replace("_", " ");
            tmp = tmp.replace(".", "");

            tmp = tmp.replace("au","o");
            tmp = tmp.replace("aa", "a");
            tmp = tmp.replace("ee", "i");
            tmp = tmp.replace("oo", "u");
            tmp = tmp.replace("ai", "e");
            tmp = tmp.replace("sh", "s");
            tmp = tmp.replace("q", "k");
            tmp = tmp.replace("gh", "g");
            tmp = tmp.replace("z", "j");
            tmp = tmp.replace("ph", "f");
            tmp = tmp.replace("chh", "ch");
            tmp = tmp.replace("kkh", "kh");

            tmp = tmp.replace("n ", " ");

            tmp = tmp.replace("aye", "ae");
            tmp = tmp.replace("ei", "e");
            tmp = tmp.replace("iya", "ia");
            tmp = tmp.replace("iyo", "io");
            tmp = tmp.replace("ah", "eh");
            tmp = tmp.replace("yeh", "ye");
            tmp = tmp.replace("in'", "ing");
            tmp = tmp.trim();
        } catch (Exception e) {}
        return tmp;
    }

    /**
     * Sets the system bar colours and then the window background. With THEME -1 it decodes
     * custom_wallpaper_org.png from the app's files directory and returns early; if the file is
     * missing, the background is left as it was. An out-of-range THEME such as 5, with two entries
     * in bkImg, falls back to bkImg[0].
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int background;
            if (THEME >= 0 && THEME < bkImg.length) {
                background = bkImg[THEME];
            }
            else {
                //custom wallpaper
                if (THEME == -1) {
                    File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                    return;
                }
                background = bkImg[0];
            }
            window.setBackgroundDrawableResource(background);
        } catch (Exception e) {}
    }

    /**
     * Saves the grid's scroll state before the adapter is replaced and restores it afterwards, so
     * a reload keeps the user's place. Each stage has its own try, so a failure in one stage still
     * lets the later stages run with whatever lists exist.
     */
    public void loadAlbums() {
        try {
            albumsGVState = albumsGV.onSaveInstanceState();
        } catch (Exception e) {}
        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(musicService.getVisibleSongs());
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {}
        try {
            allAlbums = new ArrayList<>();
            // Groups songs into Folder objects. A song is added to the Folder that findAlbum
            // returns; when none is found, a new Folder is started using the song's path.
            for (int i=0; i< allSongs.size(); i++) {
                if(findAlbum(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum())!=null) {
                    findAlbum(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum()).addSong(allSongs.get(i));
                }
                else {
                    Folder tmpFolder = new Folder(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum(), allSongs.get(i).getPath());
                    tmpFolder.addSong(allSongs.get(i));
                    allAlbums.add(tmpFolder);
                }
            }
            allAlbums.sort(new Comparator<Folder>() {
                @Override
                public int compare(Folder a, Folder b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        } catch (Exception e) {}
        // Builds the result in two passes. The first pass keeps albums whose name or folder starts
        // with the query, compared raw or normalized. The second pass keeps albums where the query
        // starts a later word, that is, follows a space. With the query "love", "Love Songs" comes
        // from the first pass and "Endless Love" from the second. An empty query matches every
        // album in the first pass. A null query throws, which leaves the list empty.
        try {
            filteredAlbums = new ArrayList<>();
            //same start
            for (int i=0; i<allAlbums.size(); i++) {
                if(allAlbums.get(i).getName().toLowerCase().startsWith(query.toLowerCase()) || normalizeQuery(allAlbums.get(i).getName().toLowerCase()).startsWith(normalizeQuery(query.toLowerCase()))) {
                    filteredAlbums.add(allAlbums.get(i));
                }
                else if(allAlbums.get(i).getFolder().toLowerCase().startsWith(query.toLowerCase()) || normalizeQuery(allAlbums.get(i).getFolder().toLowerCase()).startsWith(normalizeQuery(query.toLowerCase()))) {
                    if(!containsAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                }
            }
            //starts after space
            for (int i=0; i<allAlbums.size(); i++) {
                // containsAlbum stops an album matched in the first pass from being added again
                // here.
                if(allAlbums.get(i).getName().toLowerCase().contains(" " + query.toLowerCase()) || normalizeQuery(allAlbums.get(i).getName().toLowerCase()).contains(" " + normalizeQuery(query.toLowerCase()))) {
                    if(!containsAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                }
                else if(allAlbums.get(i).getFolder().toLowerCase().contains(" " + query.toLowerCase()) || normalizeQuery(allAlbums.get(i).getFolder().toLowerCase()).contains(" " + normalizeQuery(query.toLowerCase()))) {
                    if(!containsAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                }
            }
        } catch (Exception e) {}
        try {
            standardAlbumAdapter = new SelectableAlbumAdapter(this, filteredAlbums);
            albumsGV.setAdapter(standardAlbumAdapter);
        } catch (Exception e) {}
        try {
            albumsGV.onRestoreInstanceState(albumsGVState);
        } catch (Exception e) {}
    }

    /**
     * Matches on album name alone, ignoring case, against the filtered list being built.
     */
    public boolean containsAlbum(String album, String artist) {
        for (int i=0; i<filteredAlbums.size(); i++) {
            if(filteredAlbums.get(i).getName().equalsIgnoreCase(album)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first album in allAlbums whose name equals the first argument, ignoring case, or
     * null when there is none.
     */
    public Folder findAlbum(String album, String artist) {
        for (int i=0; i<allAlbums.size(); i++) {
            if(album.equalsIgnoreCase(allAlbums.get(i).getName())) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    public Folder findFilteredAlbum(String album, String artist) {
        for (int i=0; i<filteredAlbums.size(); i++) {
            if(filteredAlbums.get(i).getName().equalsIgnoreCase(album)) {
                return filteredAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Selection lookup, compared by album name ignoring case. It returns the first match or null.
     */
    public Folder findSelectedAlbum(String album, String artist) {
        for (int i=0; i<selectedAlbums.size(); i++) {
            if(selectedAlbums.get(i).getName().equalsIgnoreCase(album)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    public boolean isSelected(String album, String artist) {
        if(findSelectedAlbum(album, artist)!=null) {
            return true;
        }
        return false;
    }

    /**
     * Removes the album's Folder and every occurrence of its song paths. The paths are taken from
     * the service's songs for that album and artist.
     */
    public void deselectAlbum(String album, String artist) {
        selectedAlbums.remove(findFilteredAlbum(album, artist));
        selectedAlbumUris.removeAll(musicService.getSongPaths(musicService.getSongsByAlbum(album, artist)));
    }

    /**
     * Appends without checking for duplicates. albumClicked checks isSelected first, and the bulk
     * callers clear both lists beforehand.
     */
    public void selectAlbum(String album, String artist) {
        selectedAlbums.add(findFilteredAlbum(album, artist));
        selectedAlbumUris.addAll(musicService.getSongPaths(musicService.getSongsByAlbum(album, artist)));
    }

    /**
     * Passes the grid's first visible position and the top offset of its first child, so
     * ActivitySearch can restore its scroll. intent_extra names this screen as the sender. finish
     * sits outside the try, so the activity closes even when the grid has no child and
     * getChildAt(0) throws before the search screen is started.
     */
    public void returnToSearch() {
        try {
            int tmp1 = albumsGV.getFirstVisiblePosition();
            int tmp2 = albumsGV.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_search_albums");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
        finish();
    }

    /**
     * Keeps only the selected albums that are still in the filtered list, in filtered order. It
     * then clears both lists and reselects those albums, so the paths match the Folder list again.
     */
    public void reselectAlbums() {
        try {
            ArrayList<Folder> list2 = new ArrayList<>();
            for (int i=0; i<filteredAlbums.size(); i++) {
                if(findSelectedAlbum(filteredAlbums.get(i).getName(), filteredAlbums.get(i).getFolder())!=null) { //found
                    list2.add(filteredAlbums.get(i));
                }
            }
            selectedAlbums.clear();
            selectedAlbumUris.clear();
            for (int i = 0; i<list2.size(); i++) {
                selectAlbum(list2.get(i).getName(), list2.get(i).getFolder());
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the extras and then removes them, so a later onResume does not reapply the same scroll
     * or preselection. tmp2 is only checked for presence. tmp3 and tmp4 are passed to selectAlbum
     * as the album and artist.
     */
    public void restoreSelectionFromIntent() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");
            if (tmp1 != -1 && tmp2 != -1) {
                albumsGV.setSelection(tmp1);
            }
            if (tmp3 != null && tmp4 != null) {
                selectAlbum(tmp3, tmp4);
                standardAlbumAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception e) {}
    }

    /**
     * Registered with the service as a queue listener in onServiceConnected. Any notification
     * closes this screen.
     */
    @Override
    public void onChanged(boolean isChanged)
    {
        finish();
    }

    public void reloadTheme(){
        try {
            THEME = sp.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {}
    }

    /**
     * The grid is inflated on its own and becomes the only page of the ViewPager. The selection
     * lists are created here, before any service callback can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_albums);

        LinearLayout l0 = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);
        View view1 = layoutInflater.inflate(R.layout.gridview, null);
        albumsGV = (GridView) view1;

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(1, new String[] {getString(R.string.albums)}, new View[] {albumsGV});
        viewPager.setAdapter(viewPagerAdapter);

        try {
            sp = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            THEME = sp.getInt("theme", 0);
        } catch (Exception e) {}

        try {
            selectedAlbumUris = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception e) {}

        albumArtImage = (ImageView) findViewById(R.id.album_art);
        songTitle = (TextView) findViewById(R.id.song_name);
        songArtist = (TextView) findViewById(R.id.artist_name);
        playPause = (ImageView) findViewById(R.id.play_pause);

        //Background Update
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread. Posting to a Handler created in
                // onCreate moves the view updates onto the UI thread. Until the service is bound,
                // the service calls throw, and the try blocks swallow that.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            //Update play button
                            if(playing!=musicService.isPlaying()) {
                                playing=musicService.isPlaying();
                                if (playing)
                                    playPause.setImageResource(2131165373);
                                else
                                    playPause.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception e) {}

                        try {
                            //Update bottom player view
                            if(!currentUri.equals(musicService.getCurrentUri())) {
                                currentUri=musicService.getCurrentUri();
                                songTitle.setText(musicService.getCurrentTitle());
                                songArtist.setText(musicService.getCurrentArtist());
                                albumArtImage.setImageBitmap(musicService.getAlbumArt());
                                standardAlbumAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {}

                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }

    /**
     * On connect it stores the service, registers as a queue listener and reads search_query.
     * loadAlbums must run before restoreSelectionFromIntent, because the restore needs the adapter
     * and filteredAlbums.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                musicService.addQueueListener(ActivityMultiSelectSearchAlbums.this);
            } catch (Exception e) {}

            try {
                query = getIntent().getStringExtra("search_query");
            } catch (Exception e) {}

            loadAlbums();
            restoreSelectionFromIntent();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * setIntent makes later getIntent calls, such as the restore in onResume, see the extras of
     * the newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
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

    /**
     * Binding is asynchronous, so on the first resume the restore happens in onServiceConnected.
     * When the service is already bound, the new intent's extras are applied here.
     */
    @Override
    public void onResume() {
        try {
            if(!serviceBound) {
                serviceIntent = new Intent(ActivityMultiSelectSearchAlbums.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}

        reloadTheme();

        try {
            if (serviceBound) {
                restoreSelectionFromIntent();
            }
        } catch (Exception e) {}

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        returnToSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any toggle from the service rebuilds and refilters the album list.
     */
    @Override
    public void onToggled(boolean toggled) {
        loadAlbums();
    }

    /**
     * Removes the queue listener before unbinding so the service stops calling this activity. The
     * timer is cancelled so no more updates are posted to the UI thread.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                musicService.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}
        try {
            // Stop the background routine as soon as the activity is destroyed.
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Deletes each Uri with DocumentFile and counts the outcomes in run(). It then hands both
     * counts to DeleteResultRunnable through the handler passed in by deleteAlbums.
     */
    class DeleteAlbumsTask extends UriListLoader {

        final ActivityMultiSelectSearchAlbums activity;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList selectedUris;

        DeleteAlbumsTask(ActivityMultiSelectSearchAlbums activity, Context context, ArrayList uris, ArrayList extraUris, String tmp_name, Handler handler, AlertDialog dialog, ArrayList selectedUris) {
            super(context, uris, extraUris, tmp_name);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.selectedUris = selectedUris;
        }

        @Override
        public void run() {
            int deleted=0;
            int permissionDenied=0;
            boolean success;
            // Each Uri is counted exactly once. A false result and an exception both count toward
            // permissionDenied. For example, five Uris with two failures give deleted 3 and
            // permissionDenied 2.
            for(int i=0;i<uris.size();i++){
                success=true;
                try {
                    // true when the file behind the uri was deleted
                    success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete();
                } catch (Exception e) {
                    success = false;
                }
                if(success){
                    deleted++;
                }
                else {
                    permissionDenied++;
                }
            }
            // Posted to the handler because the dialog, toast and activity calls that follow must
            // run on the UI thread.
            handler.post(new DeleteResultRunnable(this, deleted, permissionDenied));
        }
    }

    /**
     * Passes both counts to SetValueTask, and run reads the inherited value. A nonzero value shows
     * the failure message formatted with that number; otherwise the success message is shown. The
     * service then removes the selected songs, and the screen returns to search.
     */
    class DeleteResultRunnable extends SetValueTask {

        final DeleteAlbumsTask task;

        DeleteResultRunnable(DeleteAlbumsTask task, int deleted, int permissionDenied) {
            super(deleted, permissionDenied);
            this.task = task;
        }

        @Override
        public void run() {
            task.dialog.cancel();
            Toast.makeText(task.activity.getApplicationContext(), (value != 0 ? String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value) : task.activity.getString(R.string.deleted_successfully)), Toast.LENGTH_SHORT).show();
            task.activity.musicService.removeSongs(task.selectedUris);
            task.activity.returnToSearch();
        }
    }
}
