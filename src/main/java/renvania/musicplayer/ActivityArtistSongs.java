/*
 * Shows one artist's library as two swipeable pages, a song list and an album grid, and sends
 * playback, queue, playlist, tag and file actions to the bound MainService. The screen has no data
 * until onServiceConnected runs. That callback reads artist_name from the intent, and refreshLists
 * then pulls the artist's songs from the service, derives the albums and the songUris queue array,
 * and installs the adapters. A Timer polls the service every 200 ms and, through a Handler made on
 * the UI thread, keeps the mini player and the cached isPlaying and currentSongUri fields current.
 * Deletes run on worker tasks that post their results back through a Handler, and onDestroy
 * unregisters, unbinds and cancels the timer.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityArtistSongs extends LocalizedActivity implements ToggleListener, ChangeListener
{

    /**
     * Null until onServiceConnected assigns it. Calls made through it before then throw, and the
     * catch blocks around most of them swallow the failure, so an early tap simply does nothing.
     */
    MainService playbackService;
    /**
     * Set only after the binder is cast and the listeners are registered. It keeps onResume from
     * binding a second time and onDestroy from unbinding a service that was never bound.
     */
    boolean isServiceBound = false;
    Intent serviceIntent;

    /**
     * Together these fields form the polling loop built in onCreate. The timer thread only posts
     * to handler, so every view update runs on the thread that created the handler; onDestroy
     * cancels the timer.
     */
    Timer timer;
    TimerTask timerTask;
    Handler handler;

    /**
     * The last play state and URI read from the service by the polling task. They are overwritten
     * only when the service reports something different, so the mini player is redrawn only on a
     * change. playPauseButtonClicked picks pause or resume from this cached flag.
     */
    boolean isPlaying = false;
    String currentSongUri = "";
    androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * songs holds the artist's songs in the order the service returns them, under the current sort
     * key. refreshLists rebuilds albums, songUris and both adapters from it each time it runs.
     */
    ArrayList<Song> songs;
    ArrayList<Folder> albums;
    TextView headerText;
    SharedPreferences settings;

    /**
     * Index into themeBackgrounds. The value -1 selects the custom wallpaper file, and any other
     * out-of-range value falls back to entry 0.
     */
    int themeIndex = 0;
    ListView songListView;
    SongAdapter songAdapter;
    GridView albumGrid;
    AlbumAdapter albumAdapter;
    EmptySearchAdapter emptyAdapter;

    /**
     * Captured before refreshLists replaces the adapters and applied again afterward, because
     * installing a new adapter resets the scroll position.
     */
    Parcelable songListState = null;
    Parcelable albumGridState = null;
    /**
     * Song paths in the same order as songs, index for index. playSong, songClicked and
     * shuffleButtonClicked hand this array to the service as the new queue.
     */
    String[] songUris;
    /**
     * Empty until onServiceConnected copies artist_name from the intent; a missing extra makes it
     * null. Song lookup, queue titles, the header text, whole-list deletes and the multi-select
     * intents all use this value.
     */
    String artistName = "";

    LayoutInflater layoutInflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView shuffleButton;

    /**
     * Shared between the sleep timer dialog and its seek bar listener. The flag records whether
     * the bar moved, so pressing OK restarts the service timer only after a change.
     */
    int sleepMinutes = 0;
    boolean sleepMinutesChanged = false;

    /**
     * Background drawables chosen by themeIndex; positions 0 and 1 are the only valid indexes.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, 2131165412};

    /**
     * Runs from every onResume, so a theme picked on another screen applies when the user returns.
     * If settings failed to load in onCreate, the null access throws here and the window keeps its
     * current look.
     */
    public void loadTheme()
    {
        try
        {
            themeIndex = settings.getInt("theme", 0);
            applyThemeToWindow(this);
        }
        catch (Exception ignored) {}
    }

    /**
     * Colours the status and navigation bars first, then picks the window background from
     * themeIndex.
     */
    public void applyThemeToWindow(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int theme;
            // Example: index 1 uses the second drawable and index 5 falls back to the first. Index
            // -1 skips both and tries the custom wallpaper.
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length)
                theme = themeBackgrounds[themeIndex];
            else if (themeIndex == -1)
            {
                // The custom wallpaper is read from the app's private files directory, under
                // app/custom_wallpaper_org.png.
                File customImage = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (customImage.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(customImage.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
                // Returns without setting a resource. When the wallpaper file is missing, the
                // window therefore keeps whatever background it already had.
                return;
            }
            else theme = themeBackgrounds[0];

            window.setBackgroundDrawableResource(theme);
        }
        catch (Exception ignored) {}
    }

    public void openPlayer()
    {
        try
        {
            Intent new_intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
            try
            {
                new_intent.addFlags(131072);
            }
            catch (Exception ignored) {}
            startActivity(new_intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * bindService in onResume completes asynchronously, so the screen is first filled here rather
     * than in onCreate.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try
            {

                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playbackService = binder.getService();
                isServiceBound = true;

                // Registers this activity on two service listener lists. onDestroy removes both
                // registrations before it unbinds.
                playbackService.addQueueListener(ActivityArtistSongs.this);
                playbackService.addUiListener(ActivityArtistSongs.this);

            }
            catch (Exception ignored) {}

            try
            {
                // The artist is read only after the service exists, so refreshLists can query with
                // it straight away.
                artistName = getIntent().getStringExtra("artist_name");
            }
            catch (Exception e) {}

            // refreshLists runs first so the adapters exist before restoreScrollPosition moves the
            // list or grid.
            refreshLists();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; playbackService keeps its reference. The next onResume
            // sees the flag false and binds again.
            isServiceBound = false;
        }
    };

    /**
     * playlistIndex is a position in the service's playlist list, and it is also the menu item id
     * given to each playlist entry. An index out of range throws, and the add is dropped.
     */
    public void addListToPlaylist(ArrayList<String> paths, int playlistIndex)
    {
        try
        {
            playbackService.addSongsToPlaylist(playbackService.getPlaylists().get(playlistIndex).getName(), paths);
        }
        catch (Exception ignored) {}
    }

    public void addSongToPlaylist(String songPath, int playlistIndex)
    {
        try
        {
            playbackService.addSongToPlaylist(playbackService.getPlaylists().get(playlistIndex).getName(), songPath);
        }
        catch (Exception ignored) {}
    }

    /**
     * Adds the path of every song in the cached list, in displayed order, to the playlist at
     * position.
     */
    public void addWholeListToPlaylist(int position)
    {
        try
        {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
                list.add(songs.get(i).getPath());
            playbackService.addSongsToPlaylist(playbackService.getPlaylists().get(position).getName(), list);
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens the song multi-select screen. tmp1 and tmp2 carry the first visible row and its pixel
     * offset under the same keys restoreScrollPosition reads. tmp3 carries the long-pressed song,
     * and intent_extra marks the source.
     */
    public void openMultiSelectSongs(String originalSong)
    {
        try
        {
            int tmp1 = songListView.getFirstVisiblePosition();
            // With no rows on screen, getChildAt(0) is null. The call then throws and the
            // multi-select screen does not open.
            int tmp2 = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtistSongs.class);

            try
            {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", originalSong);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", artistName);
            }
            catch (Exception ignored) {}

            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Album-grid version of openMultiSelectSongs. tmp3 and tmp4 carry the pressed album and its
     * artist, and an empty grid throws at getChildAt(0), so nothing opens.
     */
    public void openMultiSelectAlbums(String originalAlbum, String originalArtist)
    {
        try
        {
            int tmp1 = albumGrid.getFirstVisiblePosition();
            int tmp2 = albumGrid.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtistAlbums.class);

            try
            {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", originalAlbum);
                intent.putExtra("tmp4", originalArtist);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", artistName);
            }
            catch (Exception ignored) {}

            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows the make-playlist entry from the menu resource plus one entry per playlist. Any item
     * other than make-playlist is treated as a playlist index.
     */
    public void addSongToPlaylist(String songPath, View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            //Add the playlists to the menu
            try
            {
                // Each playlist goes into group 1 with its index as item id and index + 1 as
                // order. Example: with playlists A and B, B gets id 1, and choosing it calls
                // addSongToPlaylist(songPath, 1).
                for (int i = 0; i < playbackService.getPlaylists().size(); i++)
                    popupMenu.getMenu().add(1, i, i + 1, playbackService.getPlaylists().get(i).getName());
            }
            catch (Exception ignored) {}

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    if (item.getItemId() == R.id.make_playlist)
                    {
                        createPlaylistWithSong(songPath);
                    }
                    else
                    {
                        addSongToPlaylist(songPath, item.getItemId());
                    }
                }
                catch (Exception ignored) {}
                return false;
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * The same popup as the single-song version, but for a list of paths. The make-playlist entry
     * opens the name dialog with all paths, and the other entries add them all to the chosen
     * playlist.
     */
    public void addListToPlaylist(ArrayList<String> paths, View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            //Add the playlists to the menu
            try
            {
                for (int i = 0; i < playbackService.getPlaylists().size(); i++)
                    popupMenu.getMenu().add(1, i, i + 1, playbackService.getPlaylists().get(i).getName());
            }
            catch (Exception ignored) {}

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    if (item.getItemId() == R.id.make_playlist)
                    {
                        showCreatePlaylistDialog(paths);
                    }
                    else
                    {
                        addListToPlaylist(paths, item.getItemId());
                    }
                }
                catch (Exception ignored) {}
                return false;
            });
        }
        catch (Exception ignored) {}
    }

    public void enqueueNear(String songPath)
    {
        try
        {
            playbackService.enqueueNextSong(songPath);
        }
        catch (Exception ignored) {}
    }

    public void enqueueLast(String songPath)
    {
        try
        {
            playbackService.enqueueLastSong(songPath);
        }
        catch (Exception ignored) {}
    }

    /**
     * Looks up the album's songs in the service by album and artist and sets their paths as the
     * service queue. It then opens the cover editor. An album with no songs shows the empty-list
     * toast instead.
     */
    public void changeAlbumCover(String album, String artist)
    {
        try
        {
            //Set queue to this list
            ArrayList<String> songPaths = new ArrayList<>();
            songPaths.addAll(playbackService.getSongPaths(playbackService.getSongsByAlbum(album, artist)));
            if (songPaths.size() > 0)
            {
                // The queue is replaced before the editor starts, and the intent itself carries
                // only edit_type.
                playbackService.setQueueSongs(songPaths);

	            //Go to Edit Tags
	            Intent intent = new Intent(ActivityArtistSongs.this, ActivityEditTags3.class);

	            intent.putExtra("edit_type", "change_cover");
	            try
	            {
	                //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
                    intent.addFlags(131072);
	            }
	            catch (Exception ignored) {}
	            startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Compares against the URI cached by the polling task, so the answer can lag the service by up
     * to one 200 ms tick.
     */
    public boolean isCurrentSong(String songName)
    {
        return songName.equals(currentSongUri);
    }

    /**
     * The path is parsed as a URI and sent as EXTRA_STREAM with an audio MIME type through the
     * system chooser.
     */
    public void shareSong(String songPath)
    {
        try
        {
            Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("audio/*");
            share_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.share_song)));
        }
        catch (Exception ignored) {}
    }

    /**
     * Every path becomes a URI in one parcelable list, so the receiving app gets all songs in a
     * single ACTION_SEND_MULTIPLE share.
     */
    public void shareSongs(ArrayList<String> songPaths)
    {
        try
        {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < songPaths.size(); i++)
                uris.add(Uri.parse(songPaths.get(i)));

            Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share_intent.setType("audio/*");
            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.share)));
        }
        catch (Exception ignored) {}
    }

    /**
     * The clicked view is the menu button inside a song row. Its grandparent is the row, and the
     * row's ViewHolder tag stores the song path in dateText. Changing how the row layout is nested
     * breaks this lookup.
     */
    public void openSongMenu(View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityArtistSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();

            //Get the corresponding song for this option
            View parentLayout = (View) view.getParent().getParent();
            // The path is read once when the menu opens, and every menu action uses that same
            // value.
            String songPath = ((ViewHolder) parentLayout.getTag()).dateText;

            //Add the onClickListener to the menu items
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    if (item.getItemId() == R.id.play)
                    {
                        playSong(songPath);
                    }
                    else if (item.getItemId() == R.id.play_next)
                    {
                        enqueueNear(songPath);
                    }
                    else if (item.getItemId() == R.id.add_to_queue)
                    {
                        enqueueLast(songPath);
                    }
                    else if (item.getItemId() == R.id.add_to_playlist)
                    {
                        addSongToPlaylist(songPath, view);
                    }
                    else if (item.getItemId() == R.id.set_ringtone)
                    {
                        setAsRingtone(songPath);
                    }
                    else if (item.getItemId() == R.id.share)
                    {
                        shareSong(songPath);
                    }
                    else if (item.getItemId() == R.id.details)
                    {
                        showSongDetails(songPath);
                    }
                    else if (item.getItemId() == R.id.delete)
                    {
                        deleteSong(songPath);
                    }
                    else if (item.getItemId() == R.id.edit_tags)
                    {
                        editSongTags(songPath);
                    }
                }
                catch (Exception ignored) {}

                return false;
            });
        }
        catch (Exception ignored) {}
    }

    public void deleteSong(String songPath)
    {
        try
        {
            showDeleteSongDialog(songPath);
        }
        catch (Exception ignored) {}
    }

    public void editSongTags(String songPath)
    {
        try
        {
            openEditTags(songPath);
        }
        catch (Exception ignored) {}
    }

    /**
     * ChangeListener callback. The screen closes whatever value on carries.
     */
    @Override
    public void onChanged(boolean on)
    {
        ActivityArtistSongs.this.finish();
    }

    /**
     * Looks up the song in the service by path. An unknown path gives null, and no dialog is
     * shown.
     */
    public void showSongDetails(String songPath)
    {
        try
        {
            Song song = playbackService.getSongByPath(songPath);
            if (song != null)
            {
                //Inflate the layout
                LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_details, null);

                //Reference views
                TextView name_view = layout.findViewById(R.id.name);
                TextView album_view = layout.findViewById(R.id.album);
                TextView artist_view = layout.findViewById(R.id.artist);
                TextView duration_view = layout.findViewById(R.id.dur);
                TextView path_view = layout.findViewById(R.id.file_path);
                TextView size_view = layout.findViewById(R.id.size);

                // Splits the duration in milliseconds into hours, minutes within the hour and
                // seconds within the minute. Example: 3,725,000 ms is shown as 01:02:05.
                String durationString = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(song.getDuration()), TimeUnit.MILLISECONDS.toMinutes(song.getDuration()) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(song.getDuration()) % TimeUnit.MINUTES.toSeconds(1));

                //Populate the list
                name_view.setText(song.getTitle());
                album_view.setText(song.getArtist());
                artist_view.setText(song.getAlbum());
                duration_view.setText(durationString);
                path_view.setText(song.getPath());

                // Size is the document's length in bytes divided by 1,048,576, so 5,242,880 bytes
                // shows as 5 MB. DocumentFile reports 0 when the length cannot be read.
                float fileSizeInMegaBytes = androidx.documentfile.provider.DocumentFile.fromSingleUri(ActivityArtistSongs.this, Uri.parse(song.getPath())).length() / (1024f * 1024f);
                size_view.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), fileSizeInMegaBytes));

                //Show the dialog
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
                builder.setView(layout);
                androidx.appcompat.app.AlertDialog dialog = builder.show();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Only OK goes on to deleteSongFile. Cancel just closes the dialog.
     */
    public void showDeleteSongDialog(String songPath)
    {
        try
        {
            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);

            builder.setMessage(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                dialog.cancel();

                //Show progress bar
                deleteSongFile(songPath);
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * The entered name is trimmed before use. A blank name shows a toast and creates nothing, and
     * the dialog closes either way.
     */
    public void showCreatePlaylistDialog(ArrayList<String> paths)
    {
        try
        {
            //Inflate the layout
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            //Reference views
            EditText edit_text = layout.findViewById(R.id.edit_text);

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                if (!edit_text.getText().toString().trim().isEmpty())
                {
                    playbackService.createPlaylistWithSongs(paths, edit_text.getText().toString().trim());
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows a waiting dialog that the user cannot cancel, turns every path into a URI and starts
     * DeleteFilesTask. The Handler is created here on the UI thread, so DeleteFilesFinished runs
     * there, closes the dialog and removes the paths from the service.
     */
    public void deleteFiles(ArrayList<String> paths)
    {
        //Show a dialog as "Loading..."
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        //Show the dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.show();

        //Generate a list of song uris
        ArrayList<Uri> songUris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++)
            songUris.add(Uri.parse(paths.get(i)));

        Handler handler = new Handler();
        // this and ActivityArtistSongs.this are the same object, used once as the owning activity
        // and once as the Context. null and the empty string fill the loader's inaccessible-URI
        // arguments.
        DeleteFilesTask task = new DeleteFilesTask(this, ActivityArtistSongs.this, songUris, null, "", handler, dialog, paths);
        task.start();
    }

    /**
     * Same flow as deleteFiles, but the result goes to DeleteFilesAndExitFinished, which also
     * finishes this activity once the deletes are handled.
     */
    public void deleteFilesAndExit(ArrayList<String> paths)
    {
        //Show a dialog as "Loading..."
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        //Show the dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.show();

        //Generate a list of song uris
        ArrayList<Uri> songUris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++)
            songUris.add(Uri.parse(paths.get(i)));

        Handler handler = new Handler();
        DeleteFilesAndExitTask task = new DeleteFilesAndExitTask(this, ActivityArtistSongs.this, songUris, null, "", handler, dialog, paths);
        task.start();
    }

    /**
     * Whole-artist delete: it removes the artist's files and then closes this screen.
     */
    public void deleteWholeList(View view)
    {
        try
        {
            String listName = artistName;
            // Paths are collected from the service when the button is pressed, not when OK is
            // pressed.
            ArrayList<String> paths = playbackService.getSongPaths(playbackService.getSongsByArtist(listName));

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);

            builder.setMessage(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                dialog.cancel();

                //Show progress bar
                deleteFilesAndExit(paths);
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Single-file version of deleteFiles. DeleteSongFileFinished removes the path from the service
     * only when the delete succeeded.
     */
    public void deleteSongFile(String songPath)
    {
        //Show a dialog as "Loading..."
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        //Show the dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog dialog = builder.show();

        Handler handler = new Handler();
        DeleteSongFileTask task = new DeleteSongFileTask(this, ActivityArtistSongs.this, Uri.parse(songPath), null, "", handler, dialog, songPath);
        task.start();
    }

    /**
     * If the path is the song already loaded, it resumes when paused instead of restarting; any
     * other path starts playing. Either way the queue is then reset to songUris and labelled with
     * the artist name and type.
     */
    public void playSong(String songPath)
    {
        try
        {
            if (playbackService.getCurrentUri().equals(songPath))
            {
                if (!playbackService.isPlaying())
                    playbackService.resumePlayback();
            }
            else
            {
                playbackService.playSong(songPath);
            }

            // songUris comes from the last refreshLists, so the new queue matches the order the
            // list shows.
            playbackService.resetQueues(songUris);
            playbackService.setQueueTitle(artistName);
            playbackService.setQueueType(getString(R.string.artist));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
        }
        catch (Exception ignored) {}
    }

    /**
     * Changing the default ringtone needs the write-settings permission.
     */
    public void setAsRingtone(String songPath)
    {
        try
        {
            // Without the permission, the user is sent to that system settings page for this
            // package and has to choose the action again afterward.
            if (Settings.System.canWrite(this))
            {
                RingtoneManager.setActualDefaultRingtoneUri(ActivityArtistSongs.this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens the playing-queue screen, reusing an existing instance as the flag comment explains.
     * queueButtonClicked opens the same screen without the flag.
     */
    public void queueClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try
            {
                //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
	            intent.addFlags(131072);
            }
            catch (Exception ignored) {}
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Tapping the bottom bar opens the full player.
     */
    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * Each action queries the service for the album's songs again at click time, rather than using
     * the cached songs list.
     */
    public void openAlbumMenu(View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityArtistSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
            popupMenu.show();

            //Get the corresponding album for this option
            View cv = (View) view.getParent().getParent().getParent();
            // The album card's ViewHolder hangs on the great-grandparent of the menu button. Its
            // titleText is the album and its artistText is the artist.
            String album_name = ((ViewHolder) cv.getTag()).titleText;
            String artist_name = ((ViewHolder) cv.getTag()).artistText;

            //Add the onClickListener to the menu items
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    // Plays the album's first song and queues all of its songs. An album with no
                    // songs throws on get(0), and the catch drops the action.
                    if (item.getItemId() == R.id.play)
                    {
                        //Play song
                        playbackService.playSong(playbackService.getSongsByAlbum(album_name, artist_name).get(0).getPath());
                        playbackService.resetQueues(playbackService.getSongUris(playbackService.getSongsByAlbum(album_name, artist_name)));
                        playbackService.setQueueTitle(album_name);
                        playbackService.setQueueType(getString(R.string.album));
                        playbackService.setQueueModified(false);
                        playbackService.setQueueSelected(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                    }
                    else if (item.getItemId() == R.id.play_next)
                    {
                        playbackService.enqueueNext(playbackService.getSongUris(playbackService.getSongsByAlbum(album_name, artist_name)));
                    }
                    else if (item.getItemId() == R.id.add_to_queue)
                    {
                        playbackService.enqueueLast(playbackService.getSongUris(playbackService.getSongsByAlbum(album_name, artist_name)));
                    }
                    else if (item.getItemId() == R.id.add_to_playlist)
                    {
                        addListToPlaylist(playbackService.getSongPaths(playbackService.getSongsByAlbum(album_name, artist_name)), view);
                    }
                    else if (item.getItemId() == R.id.rename)
                    {
                        renameAlbum(album_name, artist_name);
                    }
                    else if (item.getItemId() == R.id.change_cover)
                    {
                        changeAlbumCover(album_name, artist_name);
                    }
                    else if (item.getItemId() == R.id.share)
                    {
                        shareSongs(playbackService.getSongPaths(playbackService.getSongsByAlbum(album_name, artist_name)));
                    }
                    else if (item.getItemId() == R.id.delete)
                    {
                        deleteSongList(playbackService.getSongPaths(playbackService.getSongsByAlbum(album_name, artist_name)));
                    }
                }
                catch (Exception ignored) {}
                return false;
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * An empty list is refused with a toast. The make-playlist entry opens
     * createPlaylistAndAddWholeList, and any other entry adds all songs to the playlist whose
     * index is its item id.
     */
    public void openPlaylistChooserWholeList(View view)
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popupMenu = new PopupMenu(ActivityArtistSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            //Add the playlists to the menu
            try
            {
                for (int i = 0; i < playbackService.getPlaylists().size(); i++)
                    popupMenu.getMenu().add(1, i, i + 1, playbackService.getPlaylists().get(i).getName());
            }
            catch (Exception ignored) {}

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    if (item.getItemId() == R.id.make_playlist)
                    {
                        createPlaylistAndAddWholeList(null);
                    }
                    else
                    {
                        addWholeListToPlaylist(item.getItemId());
                    }
                }
                catch (Exception ignored) {}
                return false;
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * After confirmation, the given paths go to deleteFiles. Unlike deleteWholeList, the screen
     * stays open.
     */
    public void showDeleteListDialog(ArrayList<String> paths)
    {
        try
        {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);

            builder.setMessage(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                dialog.cancel();

                //Show progress bar
                deleteFiles(paths);
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens the overflow menu and maps each item to the matching button handler, each called with
     * a null view.
     */
    public void menuButtonClicked(View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityArtistSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_main_artist_songs, popupMenu.getMenu());
            // On the albums page (index 1) the sort item is removed, because the sort key stored
            // by setSortOrder only orders the artist's songs.
            if (viewPager.getCurrentItem() == 1)
                popupMenu.getMenu().removeItem(R.id.sort);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item ->
            {
                try
                {
                    if (item.getItemId() == R.id.sort)
                    {
                        sortButtonClicked(null);
                    }
                    else if (item.getItemId() == R.id.refresh)
                    {
                        refreshButtonClicked(null);
                    }
                    else if (item.getItemId() == R.id.search)
                    {
                        searchButtonClicked(null);
                    }
                    else if (item.getItemId() == R.id.sleep_timer)
                    {
                        sleepTimerButtonClicked(null);
                    }
                    else if (item.getItemId() == R.id.equalizer)
                    {
                        eqButtonClicked(null);
                    }
                    else if (item.getItemId() == R.id.settings)
                    {
                        settingsButtonClicked(null);
                    }
                }
                catch (Exception ignored) {}
                return false;
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Only stores the key in the service. The lists are rebuilt when refreshLists runs, which the
     * sort dialog does on OK.
     */
    public void setSortOrder(String sortKey)
    {
        try
        {
            playbackService.setSortArtistSongs(sortKey);
        }
        catch (Exception ignored) {}
    }

    /**
     * An empty list is refused with a toast before the dialog would open.
     */
    public void sortButtonClicked(View view)
    {
        if (songs.size() == 0)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /**
     * Starts a save and rescan in the service and shows a loading dialog that cannot be cancelled.
     * onToggled is where that dialog is dismissed and the lists are rebuilt.
     */
    public void refreshButtonClicked(View view)
    {
        try
        {
            playbackService.saveAndRescan();
            showLoadingDialog();
        }
        catch (Exception ignored) {}
    }

    public void openEditTags(String songPath)
    {
        try
        {
            Intent intent = new Intent(ActivityArtistSongs.this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", songPath);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Same flow as changeAlbumCover: the album's paths become the service queue, and then the
     * rename editor opens with edit_type rename_album. An album with no songs shows the empty-list
     * toast instead.
     */
    public void renameAlbum(String album, String artist)
    {
        try
        {
            //Set queue to this list
            ArrayList<String> songPaths = new ArrayList<>();
            songPaths.addAll(playbackService.getSongPaths(playbackService.getSongsByAlbum(album, artist)));
            if (songPaths.size() > 0)
            {
                playbackService.setQueueSongs(songPaths);

	            //Go to Edit Tags
	            Intent intent = new Intent(ActivityArtistSongs.this, ActivityEditTags2.class);
	            intent.putExtra("edit_type", "rename_album");
	            try
	            {
	                //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
                    intent.addFlags(131072);
	            }
	            catch (Exception ignored) {}
	            startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Playlist-creation version of addWholeListToPlaylist. It takes the same trimmed-name rules as
     * the other create dialogs.
     */
    public void createPlaylistAndAddWholeList(View view)
    {
        try
        {
            // Paths are copied from songs when the dialog opens, so a refresh while it is open
            // does not change what gets added.
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
                list.add(songs.get(i).getPath());

            //Inflate the layout
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            //Reference views
            EditText edit_text = layout.findViewById(R.id.edit_text);

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                if (!edit_text.getText().toString().trim().isEmpty())
                {
                    playbackService.createPlaylistWithSongs(list, edit_text.getText().toString().trim());
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Wraps one path in a list and runs the same name dialog as the list version.
     */
    public void createPlaylistWithSong(String songName)
    {
        try
        {
            ArrayList<String> list = new ArrayList<>();
            list.add(songName);


            //Inflate the layout
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            //Reference views
            EditText edit_text = layout.findViewById(R.id.edit_text);

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                if (!edit_text.getText().toString().trim().isEmpty())
                {
                    playbackService.createPlaylistWithSongs(list, edit_text.getText().toString().trim());
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Creates an empty playlist under the trimmed name. A blank name only shows the toast.
     */
    public void createPlaylistButtonClicked(View view)
    {
        try
        {
            //Inflate the layout
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);

            //Reference views
            EditText edit_text = layout.findViewById(R.id.edit_text);

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                if (!edit_text.getText().toString().trim().isEmpty())
                {
                    playbackService.createPlaylist(edit_text.getText().toString().trim());
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    public void deleteSongList(ArrayList<String> paths)
    {
        try
        {
            showDeleteListDialog(paths);
        }
        catch (Exception ignored) {}
    }

    /**
     * Same play-and-queue steps as playSong, with the path read from the clicked row's ViewHolder
     * dateText.
     */
    public void songClicked(View currentView)
    {
        try
        {
            // Tapping the song that is already loaded resumes it rather than restarting it from
            // the beginning.
            if (playbackService.getCurrentUri().equals(((ViewHolder) currentView.getTag()).dateText))
            {
                if (!playbackService.isPlaying())
                    playbackService.resumePlayback();
            }
            else
            {
                playbackService.playSong(((ViewHolder) currentView.getTag()).dateText);
            }

            playbackService.resetQueues(songUris);
            playbackService.setQueueTitle(artistName);
            playbackService.setQueueType(getString(R.string.artist));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
        }
        catch (Exception ignored) {}
    }

    public void eqButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void lyricsButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void searchButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

            try
            {
                //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
	            intent.addFlags(131072);
            }
            catch (Exception ignored) {}
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void settingsButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void favoritesListButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            playbackService.restartOrPrevious();
        }
        catch (Exception ignored) {}
    }

    /**
     * Decides from isPlaying as cached by the polling task, so it acts on the state seen up to 200
     * ms earlier.
     */
    public void playPauseButtonClicked(View view)
    {
        try
        {
            if (isPlaying)
                playbackService.pausePlayback();
            else
                playbackService.resumePlayback();
        }
        catch (Exception ignored) {}
    }

    public void nextButtonClicked(View view)
    {
        try
        {
            playbackService.skipToNext();
        }
        catch (Exception e) {}
    }

    public void queueButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void backButtonClicked(View view)
    {
        try
        {
            ActivityArtistSongs.this.finish();
        }
        catch (Exception ignored) {}
    }

    public void playAllButtonClicked(View view)
    {
        playWholeList();
    }

    /**
     * Plays a random song from the list, resets the queue to the whole artist list, and then sets
     * repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();

            // nextInt returns a value from 0 to size - 1. With 12 songs, any index from 0 to 11
            // can be chosen.
            String songPath = songs.get(random.nextInt(songs.size())).getPath();

            if (playbackService.getCurrentUri().equals(songPath))
            {
                if (!playbackService.isPlaying())
                    playbackService.resumePlayback();
            }
            else
            {
                playbackService.playSong(songPath);
            }

            playbackService.resetQueues(songUris);
            playbackService.setQueueTitle(artistName);
            playbackService.setQueueType(getString(R.string.artist));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);

            //Set shuffle mode for playing queue
            playbackService.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Builds a seek bar dialog preset from the service's remaining sleep time. OK restarts the
     * timer only if the bar was moved.
     */
    public void sleepTimerButtonClicked(View view)
    {
        try
        {
            //Inflate the dialog
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_sleep_timer_dialog, null);

            //Reference the views
            TextView text_view = layout.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = layout.findViewById(R.id.sleep_timer_seekbar);

            // Reset each time the dialog opens. The lines after it divide the remaining
            // milliseconds by 1000, so sleepMinutes briefly holds seconds: 600,000 ms becomes 600,
            // and values above 10,800 are capped. ImageUtils.secondsToMinutes then converts the
            // result to the bar's scale.
            sleepMinutesChanged = false;
            //Current set value
            sleepMinutes = (int) (playbackService.getSleepTimerRemaining() / 1000);
            //Limit the max value to 180 minutes (10800 sec)
            if (sleepMinutes > 10800)
                sleepMinutes = 10800;

            //Round the values in a way that the real values of the seekbar will show
            sleepMinutes = ImageUtils.secondsToMinutes(sleepMinutes);
            //Set the progress
            seekBar.setProgress(sleepMinutes);
            //Set the displayed value, too
            text_view.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));

            //Set listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    // Any progress change marks the value as changed, which is the flag the OK
                    // button checks.
                    sleepMinutes = seekBar.getProgress();
                    sleepMinutesChanged = true;

                    //Change the text to be displayed
                    if (sleepMinutes == 0)
                        text_view.setText(getString(R.string.off));
                    else text_view.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Repeats the text update without touching the flag, since onProgressChanged
                    // has already set it for any movement.
                    sleepMinutes = seekBar.getProgress();

                    //Change the text to be displayed
                    if (sleepMinutes == 0)
                        text_view.setText(getString(R.string.off));
                    else text_view.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }
            });

            //Show the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) ->
            {
                // Converts minutes to milliseconds for the service; 30 minutes gives 1,800,000 ms.
                // Moving the bar to 0 passes 0.
                if (sleepMinutesChanged)
                    playbackService.startSleepTimer(sleepMinutes * 60L * 1000L);

                // The toast follows the value shown, even when the timer was not restarted.
                if (sleepMinutes != 0)
                    Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                dialog.cancel();
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Replacing the stored intent makes getIntent return the newest one. restoreScrollPosition,
     * called from the onResume that follows, then reads that intent's tmp1, tmp2 and intent_extra.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        }
        catch (Exception ignored) {}

        super.onNewIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState ) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_artist_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottomSection = findViewById(org.videolan.R.id.bottom);
        shuffleButton = findViewById(R.id.shuffle_button);

        layoutInflater = LayoutInflater.from(this);

        // Both pages are inflated here and handed to ViewPagerAdapter as ready views. The tab
        // titles use the same order: page 0 is songs, page 1 is albums.
        songListView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        albumGrid = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        pagerAdapter = new ViewPagerAdapter(2,
                new String[]{getString(R.string.songs), getString(R.string.albums)},
                new View[]{songListView, albumGrid});
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                //Do nothing
            }

            @Override
            public void onPageSelected(int i)
            {
                try
                {
                    // The shuffle button works only on the song list, so it is hidden while the
                    // albums page is selected.
                    shuffleButton.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                //Do nothing
            }
        });
        try {
            // A limit of 2 keeps both pages alive, so the list and grid are not torn down while
            // swiping.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception ignored) { }

        //Getting the preferences object
        try
        {
            //Accessing the preferences
            Context context = getApplicationContext();
            // Mode 0 opens the preferences in private mode. loadTheme later reads the theme from
            // this same object.
            settings = context.getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
        }
        catch (Exception ignored) {}

        playPauseButton = findViewById(R.id.play_pause);
        headerText = findViewById(R.id.header_txt);

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);

        // Long-pressing a row opens multi-select with that song. While the placeholder adapter is
        // shown, songs is empty and the press is ignored. Returning true consumes the press, so no
        // normal click follows.
        songListView.setOnItemLongClickListener((adapterView, view, i, l) ->
        {
            if (songs.size() > 0)
                openMultiSelectSongs(((ViewHolder) view.getTag()).dateText);
            return true;
        });

        // Album long press works the same way, passing the pressed card's album and artist from
        // its ViewHolder.
        albumGrid.setOnItemLongClickListener((adapterView, view, i, l) ->
        {
            if (albums.size() > 0)
                openMultiSelectAlbums(((ViewHolder) view.getTag()).titleText, ((ViewHolder) view.getTag()).artistText);
            return true;
        });

        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the timer's own thread, so each tick posts its work to
                // handler. Before binding, playbackService is null, so both blocks throw and are
                // skipped.
                handler.post(() ->
                {
                    try
                    {
                        // The cached flag is compared first, so the icon is set only when the play
                        // state actually changes.
                        if (isPlaying != playbackService.isPlaying())
                        {
                            isPlaying = playbackService.isPlaying();
                            //Change the play_pause icon
                            if (isPlaying)
                                playPauseButton.setImageResource(2131165373);
                            else playPauseButton.setImageResource(R.drawable.play_1);
                        }
                    }
                    catch (Exception ignored) {}

                    try
                    {
                        // When the service moves to another song, the mini player text and art are
                        // refreshed, and the song rows are redrawn after the current URI changes.
                        if (!currentSongUri.equals(playbackService.getCurrentUri()))
                        {
                            currentSongUri = playbackService.getCurrentUri();
                            songNameView.setText(playbackService.getCurrentTitle());
                            artistNameView.setText(playbackService.getCurrentArtist());
                            albumArtView.setImageBitmap(playbackService.getAlbumArt());
                            songAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception ignored) {}
                });
            }
        };
        // The first tick comes after 100 ms and the next ones every 200 ms, until onDestroy
        // cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Shows the sort chooser with the current key checked.
     */
    public void showSortDialog()
    {
        //First, inflate the interface file
        try
        {
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityArtistSongs.this);
            LinearLayout linear_layout = (LinearLayout) layoutInflater.inflate(R.layout.chooser_sort_artist_songs, null);

            //Setting the default value
            RadioGroup sortChooser_layout = linear_layout.findViewById(R.id.sort_artist_songs_chooser);
            String sortOrder = playbackService.getSortArtistSongs();
            // The radio buttons are children 0, 2 and 4 of the group. A key that matches none of
            // them leaves no button checked.
            if (sortOrder.equalsIgnoreCase("name"))
                ((RadioButton) sortChooser_layout.getChildAt(0)).setChecked(true);
            else if (sortOrder.equalsIgnoreCase("date"))
                ((RadioButton) sortChooser_layout.getChildAt(2)).setChecked(true);
            else if (sortOrder.equalsIgnoreCase("album"))
                ((RadioButton) sortChooser_layout.getChildAt(4)).setChecked(true);

            // Each checked button saves its key at once, even before OK is pressed.
            sortChooser_layout.setOnCheckedChangeListener((group, checkedId) ->
            {
                if (checkedId == R.id.name)
                {
                    setSortOrder("name");
                }
                else if (checkedId == R.id.date)
                {
                    setSortOrder("date");
                }
                else if (checkedId == R.id.album)
                {
                    setSortOrder("album");
                }
            });

            //Showing the dialog to the user
            androidx.appcompat.app.AlertDialog.Builder dialog_builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityArtistSongs.this);
            dialog_builder.setView(linear_layout);
            // The dialog cannot be cancelled and has only an OK button, so closing it always runs
            // refreshLists with the saved key.
            dialog_builder.setCancelable(false);

            ///////Execute this code when OK is pressed//////
            dialog_builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) ->
            {
                dialog.cancel();
                refreshLists();
            });
            ////////////////////////////////////////////////
            androidx.appcompat.app.AlertDialog alert_dialog = dialog_builder.show();
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * ToggleListener callback. It rebuilds both pages and closes any loading dialog left by
     * refreshButtonClicked; swap is not used.
     */
    @Override
    public void onToggled(boolean swap)
    {
        refreshLists();
        dismissLoadingDialog();
    }

    public void themesButtonClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    public void dismissLoadingDialog()
    {
        try
        {
            if (loadingDialog != null)
                loadingDialog.cancel();
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows the media-loading dialog, which cannot be cancelled by the user.
     */
    public void showLoadingDialog()
    {
        try
        {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_loading_media_files, null);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(linearLayout);
            builder.setCancelable(false);
            // The dialog is kept so dismissLoadingDialog can close it. A second call replaces the
            // reference, and only the newest dialog can then be dismissed.
            loadingDialog = builder.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Linear scan by folder name, ignoring case. The second parameter is never read, so only the
     * first argument affects the result.
     */
    public boolean containsAlbum(String albumName, String artistName)
    {
        try
        {
            for (int i = 0; i < albums.size(); i++)
            {
                if (albums.get(i).getName().equalsIgnoreCase(albumName))
                    return true;
            }
        }
        catch (Exception ignored) {}
        return false;
    }

    /**
     * Opens the album's song screen for the tapped card, passing its album and artist names from
     * the ViewHolder.
     */
    public void albumClicked(View view)
    {
        try
        {
            //Reference views
            String clickedAlbum = ((ViewHolder) view.getTag()).titleText;
            String clickedArtist = ((ViewHolder) view.getTag()).artistText;

            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", clickedAlbum);
            intent.putExtra("artist_name", clickedArtist);

            try
            {
                //FLAG_ACTIVITY_REORDER_TO_FRONT = 131072
	            intent.addFlags(131072);
            }
            catch (Exception ignored) {}
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Applies a scroll position passed in through this screen's intent.
     */
    public void restoreScrollPosition()
    {
        try
        {
            //Restore scroll position
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String originalExtra = getIntent().getStringExtra("intent_extra");
            // The extras are removed after reading, so the position is applied once and not again
            // on every later onResume.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            // -1 is the default for an absent extra, so both numbers must be present before
            // anything moves.
            if (tmp1 != -1 && tmp2 != -1)
            {
                // The grid uses setSelection, which restores the first visible card but not its
                // pixel offset; the song list uses both values. If intent_extra is missing while
                // both numbers are present, this throws and nothing is restored.
                if (originalExtra.equalsIgnoreCase("multiselect_artist_albums"))
                {
                    albumGrid.setSelection(tmp1);
                }
                else
                {
                    songListView.setSelectionFromTop(tmp1, tmp2);
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Rebuilds everything from the service: songs, albums, songUris, adapters, header and the
     * shuffle button's visibility. Each step has its own try block, so a failing step does not
     * stop the ones after it.
     */
    public void refreshLists()
    {

        try
        {
            // Saved before the adapters are replaced and restored at the end, so the scroll
            // position survives the rebuild.
            songListState = songListView.onSaveInstanceState();
            albumGridState = albumGrid.onSaveInstanceState();
        }
        catch (Exception ignored) {}

        //Receive the artist's songs from the MainService
        try
        {
            // songs is replaced before the service call. If the call throws, songs is an empty
            // list rather than null or stale.
            songs = new ArrayList<>();
            songs.addAll(playbackService.getSongsByArtist(artistName));
        }
        catch (Exception ignored) {}

        //Get albums
        try
        {
            // One Folder is added for each song that containsAlbum does not already match, keeping
            // the first matching song's path. The list is then sorted by the uppercased name, so
            // beta and Alpha end up in the order Alpha, beta.
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
            {
                if (!containsAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum()))
                    albums.add(new Folder(songs.get(i).getArtist(), songs.get(i).getAlbum(), songs.get(i).getPath()));
            }
            //Sort albums
            albums.sort(new Comparator<Folder>()
            {
                @Override
                public int compare(Folder o1, Folder o2)
                {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
        }
        catch (Exception ignored) {}

        try
        {
            // Built in the same loop order as songs, so songUris[i] is always the path of
            // songs.get(i).
            songUris = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++)
                songUris[i] = songs.get(i).getPath();
        }
        catch (Exception ignored) {}

        //Handling songs list view
        //First, create a new Song Adapter
        try
        {
            songAdapter = new SongAdapter(ActivityArtistSongs.this, songs);
            albumAdapter = new AlbumAdapter(ActivityArtistSongs.this, albums);
            // With no songs or no albums, that page shows a one-item placeholder adapter. The grid
            // then drops to one column so the placeholder spans the full width.
            emptyAdapter = new EmptySearchAdapter(ActivityArtistSongs.this, new ArrayList<>(Collections.singleton("")));

            //Then, show the adapter on the songs view
            songListView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGrid.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            albumGrid.setNumColumns(albums.size() > 0 ? 2 : 1);
        }
        catch (Exception ignored) {}

        try
        {
            headerText.setText(getString(R.string.artist) + "  •  " + artistName);
        }
        catch (Exception ignored) {}

        try
        {
            // Applies the page rule for the shuffle button again, in case the rebuild happens
            // while the albums page is showing.
            shuffleButton.setVisibility(viewPager.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);
        }
        catch (Exception ignored) {}

        try
        {
            songListView.onRestoreInstanceState(songListState);
            albumGrid.onRestoreInstanceState(albumGridState);
        }
        catch (Exception ignored) {}
    }

    /**
     * The empty check uses the cached songs list, but playback reads the artist's songs from the
     * service again.
     */
    public void playWholeList()
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String listName = artistName;
            // Plays the first song of the fresh service list and queues all of them. If the
            // service returns nothing, get(0) throws and the action is dropped.
            playbackService.playSong(playbackService.getSongsByArtist(listName).get(0).getPath());
            playbackService.resetQueues(playbackService.getSongUris(playbackService.getSongsByArtist(listName)));
            playbackService.setQueueTitle(listName);
            playbackService.setQueueType(getString(R.string.artist));
            playbackService.setQueueModified(false);
            playbackService.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Cleans up in order: remove both listener registrations, unbind, clear the flag, then cancel
     * the timer.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (isServiceBound)
            {
                // Both listener registrations are removed before unbinding, so the service no
                // longer holds this activity as a listener.
                playbackService.removeUiListener(this);
                playbackService.removeQueueListener(this);
                unbindService(serviceConnection);
                isServiceBound = false;
            }
        }
        catch (Exception ignore) {}
        try
        {
            // Cancelling the timer stops further ticks, so nothing more is posted to handler after
            // this point.
            timer.cancel();
        }
        catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts and binds the service only while unbound, then applies the theme.
     */
    @Override
    public void onResume()
    {
        try
        {
            if (!isServiceBound)
            {
                // The service is started as a foreground service and then bound with
                // BIND_AUTO_CREATE. The screen fills in later, from onServiceConnected.
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ignored) {}

        loadTheme();

        // When already bound, onServiceConnected will not run again, so any new scroll position
        // from onNewIntent is applied here instead.
        if (isServiceBound)
            restoreScrollPosition();
        super.onResume();
    }
}
