/*
 * Shows the service's visible songs grouped into artists and filtered by a search query, and lets
 * the user pick several artists to play, shuffle, queue, share, add to a playlist or delete as one
 * batch. Binding to MainService drives the setup: onServiceConnected reads the query,
 * refreshArtists builds allArtists and filteredArtists, and restoreSearchState reapplies the
 * scroll position and any preselected artist. Each tap updates two parallel selections,
 * selectedArtists and selectedSongPaths, and every batch action reads them. A timer polls the
 * service to refresh the now-playing bar, and most actions end in returnToSearch, which reopens
 * the search screen with the scroll position and finishes this one.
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
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Multi-select screen for artist search results; it registers itself with the service as a queue
 * listener, so any queue change closes it through onChanged.
 */
@SuppressWarnings("ALL")
public class ActivityMultiSelectSearchArtists extends LocalizedActivity implements ToggleListener, ChangeListener
{
    /**
     * Song paths of every selected artist, kept in step with selectedArtists by selectArtist,
     * deselectArtist and rebuildSelection; the batch actions act on these paths, not on the
     * artists.
     */
    ArrayList<String> selectedSongPaths;
    /**
     * allArtists holds every artist built from the visible songs; filteredArtists is the subset
     * matching searchQuery and is what the list adapter shows.
     */
    ArrayList<Artist> allArtists, filteredArtists;
    ArrayList<Song> songs;

    MainService service;
    LayoutInflater inflater;
    Intent serviceIntent;

    ViewPager viewPager;
    ViewPagerAdapter adapter20;
    ListView listView;
    SelectableArtistAdapter adapter;

    ImageView playPauseButton;

    ImageView albumArtView;
    TextView songNameView, artistNameView;
    /**
     * True between onServiceConnected and onServiceDisconnected or onDestroy; onResume uses it to
     * decide whether to bind again.
     */
    boolean bound = false;
    TextView header_txt;
    Timer timer;
    TimerTask timerTask;
    Handler handler;

    /**
     * Cached play state and current song URI, so the polling task only touches the views when the
     * service reports a change.
     */
    boolean playing = false;
    String currentSongId = "";

    SharedPreferences settings;
    /**
     * Saved theme number read from settings; applyTheme maps it to a wallpaper, with -1 meaning a
     * custom image file.
     */
    int theme20 = 0;
    ArrayList<Artist> selectedArtists;

    /**
     * List scroll state saved before the adapter is replaced in refreshArtists and restored
     * afterwards, so a rebuild keeps the user's place.
     */
    Parcelable liststate;

    // Loosens spelling variants so transliterated names still match the search query
    public String normalizeName(String name)
    {
        // A null name makes the first replace throw; the catch then returns the null unchanged.
        try
        {
            name = name.replace("-", " ");
            name = name.replace("_", " ");

            name = name.replace(".", "");

            // Replacements run in this order and each one sees the result of the ones before it,
            // so reordering them changes matches. Example: "shaan" becomes "shan" at "aa", then
            // "san" at "sh", so the query "shan" (also "san") matches it.
            name = name.replace("au", "o");
            name = name.replace("aa", "a");
            name = name.replace("ee", "i");
            name = name.replace("oo", "u");

            name = name.replace("ai", "e");

            name = name.replace("sh", "s");
            name = name.replace("q", "k");
            name = name.replace("gh", "g");
            name = name.replace("z", "j");
            name = name.replace("ph", "f");

            name = name.replace("chh", "ch");
            name = name.replace("kkh", "kh");
            // Drops an "n" that ends a word before a space, so "khan ali" and "kha ali" normalize
            // alike.
            name = name.replace("n ", " ");

            name = name.replace("aye", "ae");
            name = name.replace("ei", "e");
            name = name.replace("iya", "ia");
            name = name.replace("iyo", "io");
            name = name.replace("ah", "eh");
            name = name.replace("yeh", "ye");
            name = name.replace("in'", "ing");

            // Trimming last removes spaces left by the "-", "_" or "n " replacements at either
            // end.
            name = name.trim();
        }
        catch (Exception ex)
        {

        }
        return name;
    }

    String searchQuery = "";

    /**
     * Indexed by theme20 in applyTheme; the first entry is also the fallback used for any theme
     * number outside this array other than -1.
     */
    int[] wallpaperResIds =
            {
                    R.drawable.z_bk_1,
                    2131165412
            };

    /**
     * Completes the binding started in onResume; only after this runs is service usable by the
     * list, selection and playback methods.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service2)
        {
            try
            {
                // The cast holds only for a binder returned by MainService's own onBind.
                MainService.LocalBinder binder = (MainService.LocalBinder) service2;
                service = binder.getService();
                bound = true;

                // Registering here pairs with removeQueueListener in onDestroy; from now on a
                // queue change calls onChanged and closes the screen.
                service.addQueueListener((ChangeListener) ActivityMultiSelectSearchArtists.this);
            }
            catch (Exception ex)
            {

            }
            try
            {
                // Reads the query from the launching intent; it must be set before refreshArtists,
                // which filters by it.
                searchQuery = getIntent().getStringExtra("search_query");

            }
            catch (Exception ex)
            {

            }
            // Building the list must come first, because restoreSearchState scrolls the list and
            // selects an artist looked up in filteredArtists.
            refreshArtists();
            restoreSearchState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is reset; the service field keeps its old reference.
            bound = false;
        }
    };

    /**
     * Rebuilds the artist list from the service in three steps: sort songs by title, group them
     * into artists, then filter by searchQuery into two match tiers. Each step has its own try, so
     * a failure in one leaves the others to run on whatever lists exist.
     */
    public void refreshArtists()
    {
        try
        {
            liststate = listView.onSaveInstanceState();
        }
        catch (Exception ex)
        {

        }

        try
        {
            songs = new ArrayList<>();
            songs.addAll(service.getVisibleSongs());
            // Sorting by upper-cased title before grouping leaves each artist's songs in
            // case-insensitive title order.
            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song o1, Song o2)
                {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        }
        catch (Exception ex)
        {

        }

        try
        {

            allArtists = new ArrayList<>();
            // Songs are grouped by the value of getAlbum; findArtist compares case-insensitively,
            // so "ABC" and "abc" merge under the spelling seen first.
            for (int i = 0; i < songs.size(); i++)
            {
                // findArtist is a linear scan called up to twice per song, so grouping costs about
                // songs times artists comparisons.
                if (findArtist(songs.get(i).getAlbum()) != null)
                {
                    findArtist(songs.get(i).getAlbum()).addSong(songs.get(i));
                }
                else
                {
                    Artist n = new Artist(songs.get(i).getAlbum());
                    n.addSong(songs.get(i));
                    allArtists.add(n);
                }
            }
            allArtists.sort(new Comparator<Artist>()
            {
                @Override
                public int compare(Artist o1, Artist o2)
                {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
        }
        catch (Exception ex)
        {

        }
        try
        {
            filteredArtists = new ArrayList<>();
            // First tier: artists whose name, raw or normalized, starts with the query. An empty
            // query matches every name, so all artists are shown.
            for (int i = 0; i < allArtists.size(); i++)
            {
                if (allArtists.get(i).getName().toLowerCase().startsWith(searchQuery.toLowerCase()) || normalizeName(allArtists.get(i).getName().toLowerCase()).startsWith(normalizeName(searchQuery.toLowerCase())))
                {
                    filteredArtists.add(allArtists.get(i));
                }
            }
            // Second tier: artists with a later word starting with the query, appended after the
            // prefix matches and skipped if already present. Example: query "kh" with "Khan" and
            // "Arif Khan" lists "Khan" from tier one, then "Arif Khan" from tier two.
            for (int i = 0; i < allArtists.size(); i++)
            {
                if (allArtists.get(i).getName().toLowerCase().contains(" " + searchQuery.toLowerCase()) || normalizeName(allArtists.get(i).getName().toLowerCase()).contains(" " + normalizeName(searchQuery.toLowerCase())))
                {
                    if (!containsArtist(allArtists.get(i).getName()))
                    {
                        filteredArtists.add(allArtists.get(i));
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            // A new adapter over the new filtered list replaces the old one, which is why the
            // scroll state was saved first.
            adapter = new SelectableArtistAdapter(this, filteredArtists);
            listView.setAdapter(adapter);

        }
        catch (Exception ex)
        {

        }
        try
        {
            listView.onRestoreInstanceState(liststate);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Flips between selecting every filtered artist and clearing the selection; allSelected tracks
     * which state it is in. Clearing also returns to the search screen.
     */
    public void toggleSelectAll()
    {
        try
        {
            if (allSelected)
            {
                selectedArtists.clear();
                selectedSongPaths.clear();
                allSelected = false;
                returnToSearch();
            }
            else
            {
                selectedArtists.clear();
                selectedSongPaths.clear();

                // Starts from empty lists, so each filtered artist is added once before
                // rebuildSelection reorders the paths.
                for (int i = 0; i < filteredArtists.size(); i++)
                {
                    selectArtist(filteredArtists.get(i).getName());
                }
                rebuildSelection();
                allSelected = true;
                // The adapter is notified so each row redraws with its selected background.
                adapter.notifyDataSetChanged();
            }
            header_txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Rebuilds both selection lists in filtered-list order from the artists currently selected. A
     * name selected twice ends up once, and selected artists no longer in filteredArtists are
     * dropped with their paths.
     */
    public void rebuildSelection()
    {
        try
        {
            ArrayList<Artist> newSel = new ArrayList<>();
            for (int i = 0; i < filteredArtists.size(); i++)
            {
                if (findSelectedArtist(filteredArtists.get(i).getName()) != null)
                {
                    newSel.add(filteredArtists.get(i));
                }
            }
            selectedArtists.clear();
            selectedSongPaths.clear();

            for (int i = 0; i < newSel.size(); i++)
            {
                selectArtist(newSel.get(i).getName());
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void openArtistMenu(View v)
    {
        // The tapped view is a child of the row; its parent is the row view that carries the
        // ViewHolder tag artistClicked needs.
        artistClicked((View) v.getParent());
    }

    /**
     * Toggles one row's artist, paints the row at once rather than waiting for a redraw, then
     * rebuilds the selection and updates the count in the header.
     */
    public void artistClicked(View v)
    {
        try
        {
            ViewHolder holder = (ViewHolder) v.getTag();
            String artistName = holder.artistText;

            // The match is case-insensitive, through findSelectedArtist.
            if (isSelected(artistName))
            {
                deselectArtist(artistName);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectArtist(artistName);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            rebuildSelection();
            header_txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            // Deselecting the last artist leaves nothing to act on, so the screen returns to
            // search.
            if (selectedArtists.size() == 0)
            {
                returnToSearch();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * removeAll drops every occurrence of each of the artist's paths, including copies added by an
     * earlier selectArtist.
     */
    public void deselectArtist(String name)
    {
        selectedArtists.remove(findFilteredArtist(name));
        selectedSongPaths.removeAll(service.getSongPaths(service.getSongsByArtist(name)));
    }

    /**
     * The artist object comes from filteredArtists, and the paths come from the service's own
     * artist lookup rather than from the artist's song list.
     */
    public void selectArtist(String name)
    {
        selectedArtists.add(findFilteredArtist(name));
        selectedSongPaths.addAll(service.getSongPaths(service.getSongsByArtist(name)));
    }

    public boolean isSelected(String name)
    {
        return findSelectedArtist(name) != null;
    }

    /**
     * Case-insensitive linear search of allArtists; returns the first match, or null when none
     * matches.
     */
    public Artist findArtist(String name)
    {
        for (int i = 0; i < allArtists.size(); i++)
        {
            if (name.equalsIgnoreCase(allArtists.get(i).getName()))
            {
                return allArtists.get(i);
            }
        }
        return null;
    }

    public Artist findSelectedArtist(String name)
    {
        for (int i = 0; i < selectedArtists.size(); i++)
        {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name))
            {
                return selectedArtists.get(i);
            }
        }
        return null;
    }

    public Artist findFilteredArtist(String name)
    {
        for (int i = 0; i < filteredArtists.size(); i++)
        {
            if (filteredArtists.get(i).getName().equalsIgnoreCase(name))
            {
                return filteredArtists.get(i);
            }
        }
        return null;
    }

    /**
     * Plays the first selected path and replaces the queues with all selected paths, marking the
     * queue as a clean, selected artist queue.
     */
    public void playSelectedItems(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                // The service methods take an array, so the list is copied in its current order,
                // which is filtered-list artist order after rebuildSelection.
                String[] SELECTED_PATHS = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++)
                {
                    SELECTED_PATHS[i] = selectedSongPaths.get(i);
                }

                service.playSong(SELECTED_PATHS[0]);
                service.resetQueues(SELECTED_PATHS);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Builds a popup from the add-to-playlist menu plus one item per playlist, and routes the
     * choice to playlist creation or to addToPlaylistAt.
     */
    public void openPlaylistChooserSelectedItems(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                final PopupMenu mymenu = new PopupMenu(ActivityMultiSelectSearchArtists.this, v);
                final MenuInflater mymenuinflater = getMenuInflater();
                mymenuinflater.inflate(R.menu.menu_add_to_playlist, mymenu.getMenu());
                try
                {
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        // Each playlist item gets its list index as its item id, in group 1 and
                        // ordered after the inflated items; addToPlaylistAt relies on that id
                        // being the index.
                        mymenu.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                }
                catch (Exception ex)
                {

                }
                // The popup is shown before its listener is set; the listener is still in place
                // before any item can be tapped.
                mymenu.show();

                mymenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(android.view.MenuItem item)
                    {
                        try
                        {
                            if (item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }
                            else
                            {
                                // Any id other than make_playlist is treated as a playlist index
                                // set in the loop above.
                                addToPlaylistAt(item.getItemId());
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                        // Returning false leaves the event unconsumed; the popup still closes
                        // after an item click.
                        return false;
                    }
                });
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Looks the playlist up again by index at click time and adds all selected paths to it by
     * name.
     */
    public void addToPlaylistAt(int pos)
    {
        try
        {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(pos)).getName(), selectedSongPaths);
            returnToSearch();
        }
        catch (Exception ex)
        {

        }
    }

    public void addSelectedItemsToQueue(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                String[] SELECTED_PATHS = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++)
                {
                    SELECTED_PATHS[i] = selectedSongPaths.get(i);
                }

                // Appends to the end of the queue without changing what is playing, unlike
                // playSelectedItemsNext, which uses enqueueNext.
                service.enqueueLast(SELECTED_PATHS);
                returnToSearch();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void playSelectedItemsNext(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                String[] SELECTED_PATHS = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++)
                {
                    SELECTED_PATHS[i] = selectedSongPaths.get(i);
                }

                service.enqueueNext(SELECTED_PATHS);
                returnToSearch();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Checks for a selection before asking for confirmation; confirmDelete checks the path list as
     * well.
     */
    public void checkAndDeleteSelectedItems(View v)
    {
        try
        {
            if (selectedArtists.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            confirmDelete();
        }
        catch (Exception ex)
        {

        }
    }

    boolean allSelected = false;

    /**
     * Shows the batch actions menu and routes each item to the matching method; the view v is
     * passed on so the playlist chooser can anchor to the same button.
     */
    public void menuButtonClicked(final View v)
    {
        try
        {
            final PopupMenu mymenu = new PopupMenu(ActivityMultiSelectSearchArtists.this, v);
            final MenuInflater mymenuinflater = getMenuInflater();
            mymenuinflater.inflate(R.menu.menu_multi_select_artists, mymenu.getMenu());

            // The select-all entry is removed from the menu before it is shown.
            mymenu.getMenu().removeItem(R.id.select_all);

            mymenu.show();

            mymenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(android.view.MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        }
                        else if (item.getItemId() == R.id.play_selected)
                        {
                            playSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedItemsNext(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedItemsToQueue(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            openPlaylistChooserSelectedItems(v);
                        }
                        else if (item.getItemId() == R.id.share_selected)
                        {
                            shareSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedItems(null);
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                    return false;
                }
            });
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Asks before deleting; OK closes the dialog and hands the live selectedSongPaths list to
     * deleteSongs.
     */
    public void confirmDelete()
    {
        try
        {
            if (selectedSongPaths.size() > 0)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        deleteSongs(selectedSongPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Shows a waiting dialog that cannot be dismissed, turns each path into a Uri and starts a
     * DeleteFilesTask. The task reports back through the handler created here, and the same paths
     * list is kept so the service can drop those songs afterwards.
     */
    public void deleteSongs(ArrayList<String> paths)
    {
        LinearLayout dialogBLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(dialogBLayout);
        builder.setCancelable(false);
        // The dialog handle is passed to the task; DeleteCompleteRunnable cancels it, and it is
        // the only way it closes.
        final AlertDialog dialog = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++)
        {
            uris.add(Uri.parse(paths.get(i)));
        }
        // A Handler made here is tied to this thread's looper, so the completion runnable runs on
        // the UI thread, where toasts and dialogs are allowed.
        Handler handler = new Handler();
        DeleteFilesTask task = new DeleteFilesTask(this, this, uris, null, "", handler, dialog, paths);
        task.start();
    }

    /**
     * Case-insensitive duplicate check used by the second filter tier in refreshArtists.
     */
    public boolean containsArtist(String name)
    {
        for (int i = 0; i < filteredArtists.size(); i++)
        {
            if (filteredArtists.get(i).getName().equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Any change reported by the service's queue listener closes this screen without returning to
     * search.
     */
    @Override
    public void onChanged(boolean removed)
    {
        finish();
    }

    /**
     * Starts the service in the foreground and binds to it on the first resume; later resumes
     * while bound reapply the search state from the current intent instead.
     */
    public void onResume()
    {
        try
        {
            if (!bound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }
        catch (Exception ex)
        {

        }

        loadTheme();

        // On the first resume binding has only begun, so onServiceConnected does this step once
        // the list is built.
        if (bound)
        {
            restoreSearchState();
        }

        super.onResume();
    }

    public void loadTheme()
    {
        try
        {
            theme20 = settings.getInt("theme", 0);

            applyTheme(this);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Colors the system bars and sets the window background from theme20. Example: 1 picks the
     * second array entry, -1 loads the custom wallpaper file, and 7 falls back to z_bk_1.
     */
    public void applyTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int wallpaperID = R.drawable.z_bk_1;

            if (theme20 >= 0 && theme20 < wallpaperResIds.length)
            {
                wallpaperID = wallpaperResIds[theme20];
            }
            else if (theme20 == -1)
            {
                // The custom wallpaper is read from the app's private files folder.
                File imgFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    BitmapDrawable background = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(background);
                }
                // Returns early even when the file is missing, which leaves the current window
                // background in place.
                return;
            }

            window.setBackgroundDrawableResource(wallpaperID);
        }
        catch (Exception ex)
        {

        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_artists);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        header_txt = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);

        // The list is inflated on its own and handed to the single-page ViewPager instead of being
        // found in the activity layout.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter20 = new ViewPagerAdapter(1, new String[]{getString(R.string.artists)}, new View[]{listView});
        viewPager.setAdapter(adapter20);

        try
        {
            // Mode 0 is MODE_PRIVATE; this same settings object is read again by loadTheme on each
            // resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme20 = settings.getInt("theme", 0);
        }
        catch (Exception ex)
        {

        }

        try
        {

            selectedSongPaths = new ArrayList<>();
            selectedArtists = new ArrayList<>();

        }
        catch (Exception ex)
        {

        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();

        // Polls the service every 200 ms after a 100 ms delay and posts the check to the UI thread
        // through handler, because TimerTask runs on the timer's own thread. Before binding,
        // service is null and the catch skips the update.
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Comparing with the cached value means the icon changes only when the
                            // play state flips, not on every tick.
                            if (playing != service.isPlaying())
                            {
                                playing = service.isPlaying();
                                if (playing)
                                {
                                    playPauseButton.setImageResource(2131165373);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch (Exception ex)
                        {

                        }

                        try
                        {
                            // When the current URI changes, the bar is refreshed and the adapter
                            // redraws its rows.
                            if (!currentSongId.equals(service.getCurrentUri()))
                            {
                                currentSongId = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());

                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                });
            }
        };
        // The timer keeps running until onDestroy cancels it.
        timer.schedule(timerTask, 100, 200);
    }

    public void backButtonClicked(View v)
    {
        returnToSearch();
    }

    public void bottomClicked(View v)
    {
        openPlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onStart()
    {
        super.onStart();
    }

    /**
     * Removes the queue listener before unbinding so the service holds no reference to a destroyed
     * activity, then stops the polling timer.
     */
    public void onDestroy()
    {
        try
        {
            if (bound)
            {
                service.removeQueueListener((ChangeListener) this);

                unbindService(serviceConnection);
                bound = false;
            }
        }
        catch (Exception ex)
        {

        }
        try
        {
            timer.cancel();
        }
        catch (Exception ex)
        {

        }
        super.onDestroy();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * Sends the scroll position to the search screen, brings an existing search activity to the
     * front instead of creating another, and always finishes this screen. When the list shows no
     * rows, getChildAt(0) is null, the outer catch skips the start, and only finish runs.
     */
    public void returnToSearch()
    {
        try
        {
            int t1 = listView.getFirstVisiblePosition();
            int t2 = listView.getChildAt(0).getTop();

            Intent i = new Intent(getApplicationContext(), ActivitySearch.class);
            try
            {
                // tmp1 is the first visible position and tmp2 that row's top offset in pixels, the
                // pair setSelectionFromTop needs to restore the scroll.
                i.putExtra("tmp1", t1);
                i.putExtra("tmp2", t2);
                i.putExtra("intent_extra", "multiselect_search_artists");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(i);
        }
        catch (Exception ex)
        {

        }
        finish();
    }

    public void openPlayer()
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(i);
        }
        catch (Exception ex)
        {

        }
    }

    public void prevButtonClicked(View v)
    {
        try
        {
            service.restartOrPrevious();
        }
        catch (Exception ex)
        {

        }
    }

    public void playPauseButtonClicked(View v)
    {
        try
        {
            // Chooses the call from the cached play state, which can lag the service by up to one
            // 200 ms poll.
            if (playing)
            {
                service.pausePlayback();
            }
            else
            {
                service.resumePlayback();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void nextButtonClicked(View v)
    {
        try
        {
            service.skipToNext();
        }
        catch (Exception ex)
        {

        }
    }

    public void queueClicked(View v)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(i);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Any toggle from the service rebuilds the artist list, keeping the scroll position.
     */
    @Override
    public void onToggled(boolean now_allowed)
    {
        refreshArtists();
    }

    /**
     * Shares all selected song paths as audio streams through the system chooser; the paths are
     * parsed as Uris, the same way deleteSongs does.
     */
    public void shareSelectedItems(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                // returnToSearch runs first and calls finish, but the method keeps running and
                // still starts the chooser.
                returnToSearch();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongPaths.size(); i++)
                {
                    uris.add(Uri.parse(selectedSongPaths.get(i)));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("audio/*");

                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_songs)));
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Same queue setup as playSelectedItems, except that playback starts at a random selected
     * path. Example: with 4 paths, nextInt(4) picks an index from 0 to 3.
     */
    public void shuffleButtonClicked(View v)
    {
        try
        {
            if (selectedArtists.size() > 0)
            {
                String[] SELECTED_PATHS = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++)
                {
                    SELECTED_PATHS[i] = selectedSongPaths.get(i);
                }

                Random r = new Random();
                String key = selectedSongPaths.get(r.nextInt(selectedSongPaths.size()));
                service.playSong(key);
                service.resetQueues(SELECTED_PATHS);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Asks for a playlist name; a trimmed non-empty name creates the playlist from the selected
     * paths and returns to search, while an empty one only shows a toast. The dialog closes in
     * both cases.
     */
    public void showCreatePlaylistDialog()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogBLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) dialogBLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogBLayout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String text32 = input.getText().toString();
                    text32 = text32.trim();
                    if (!text32.isEmpty())
                    {
                        service.createPlaylistWithSongs(selectedSongPaths, text32);
                        returnToSearch();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Applies one-shot extras from the intent: the scroll position in tmp1/tmp2 and an artist name
     * in tmp3 to preselect. The extras are removed once read, so a later onResume does not apply
     * them again.
     */
    public void restoreSearchState()
    {
        try
        {
            int t1 = getIntent().getIntExtra("tmp1", -1);
            int t2 = getIntent().getIntExtra("tmp2", -1);
            String path = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // -1 is the default returned when an extra is absent, so the scroll is restored only
            // when both extras were sent.
            if (t1 != -1 && t2 != -1)
            {
                listView.setSelectionFromTop(t1, t2);
            }

            if (path != null)
            {
                // Selects by name through the filtered list, so it has effect only after
                // refreshArtists has built that list.
                selectArtist(path);
                adapter.notifyDataSetChanged();
                header_txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Replacing the stored intent lets onResume's restoreSearchState read the extras from
            // the new launch instead of the old one.
            setIntent(intent);
        }
        catch (Exception ex)
        {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the search screen through returnToSearch rather than the default back
        // behavior.
        returnToSearch();
    }

    // Async delete-task to delete files
    class DeleteFilesTask extends UriListLoader
    {
        final Handler handler;
        final ActivityMultiSelectSearchArtists activity;
        final androidx.appcompat.app.AlertDialog dialog;
        final ArrayList selectedPaths;

        DeleteFilesTask
                (
                        ActivityMultiSelectSearchArtists activity,
                        Context context,
                        ArrayList<Uri> uris,
                        ArrayList<Uri> alternateUris,
                        String info,
                        Handler handler,
                        androidx.appcompat.app.AlertDialog dialog,
                        ArrayList selectedPaths
                )
        {
            super(context, uris, alternateUris, info);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.selectedPaths = selectedPaths;
        }

        @Override
        public void run()
        {
            // Counts deletions and failures; each Uri adds to exactly one of the two counts.
            int FAILED = 0;
            int DELETED = 0;

            for (int i = 0; i < uris.size(); i++)
            {
                try
                {
                    // Each Uri is wrapped as a single document and deleted; a null from
                    // fromSingleUri throws and lands in the catch.
                    if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete())
                    {
                        DELETED++;
                        continue;
                    }
                }
                catch (Exception ex)
                {

                }
                // a delete that returned false or threw counts as failed
                FAILED++;
            }

            // The counts go back to the UI thread as one runnable, since run may execute off the
            // main thread.
            handler.post(new DeleteCompleteRunnable(this, DELETED, FAILED));
        }
    }

    // after deleting completed
    class DeleteCompleteRunnable extends SetValueTask
    {
        /**
         * Holds the finished task so the runnable can reach its dialog, activity and path list.
         */
        final DeleteFilesTask task;

        DeleteCompleteRunnable(DeleteFilesTask task, int value, int value2)
        {
            super(value, value2);
            this.task = task;
        }

        @Override
        public void run()
        {
            // Closes the waiting dialog opened in deleteSongs before showing the result.
            task.dialog.cancel();

            Context applicationContext = task.activity.getApplicationContext();
            // value is the failure count. Any failure shows that count in place of the success
            // message.
            if (value != 0)
            {
                Toast.makeText(applicationContext, String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(applicationContext, task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            // The service drops every path handed to the task, whether or not its file was
            // deleted, and the screen then returns to search.
            task.activity.service.removeSongs(task.selectedPaths);

            task.activity.returnToSearch();
        }
    }
}
