/*
 * Runs a multi-select screen over the songs the bound MainService returns for one genre name,
 * letting the user pick songs and then play, shuffle, queue, share, add to a playlist or delete
 * them. onResume starts and binds the service, and the connection callback then reads the genre
 * name, builds the list adapter and applies any position or preselected song passed in the intent
 * extras. The selection is a list of song path strings shared by every action and by
 * pruneSelection, which trims it to the loaded songs. A 200 ms timer mirrors the service's play
 * state and current track into the bottom bar. Nearly every action ends in returnToGenres, which
 * hands the scroll position back to ActivityGenreSongs and finishes this activity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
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

public class ActivityMultiSelectGenreSongs extends LocalizedActivity implements ToggleListener, ChangeListener
{
    /**
     * allSelected records whether the last toggleSelectAll selected everything, so the next toggle
     * clears instead; playing caches the last seen service state so the timer only swaps the icon
     * on a change.
     */
    boolean bound = false, allSelected = false, playing = false;
    Timer timer;
    Handler handler;
    MainService service;
    Intent serviceIntent;
    TimerTask timerTask;
    SharedPreferences settings;
    ListView listView;
    MultiSelectSongAdapter adapter;
    ArrayList<String> selectedSongs;
    ArrayList<Song> songs;
    ImageView playPauseButton , albumArt;
    TextView songNameView , artistNameView;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    Parcelable listState;
    /**
     * currentSongId starts empty so the first timer tick that gets a current uri from the service
     * differs from it and fills the bottom bar.
     */
    String currentSongId = "" , genreName = "";
    int theme17 = 0;
    /**
     * Indexed by theme17 in applyTheme; any index outside this array except -1 falls back to the
     * first entry.
     */
    int[] wallpapers = {R.drawable.z_bk_1 , 2131165412 };

    /**
     * Binding is asynchronous, so the list is only built here, once the service reference exists,
     * and not in onCreate.
     */
    ServiceConnection connection = new ServiceConnection () {

        @Override
        public void onServiceConnected (ComponentName componentName , IBinder iBinder) {
            try
            {
                MainService.LocalBinder mLocalBinder = (MainService.LocalBinder)iBinder;
                ActivityMultiSelectGenreSongs.this.service = mLocalBinder.getService();
                ActivityMultiSelectGenreSongs.this.bound = true;
                // Registering this activity as a queue listener means onChanged, and so finish,
                // runs when the service reports a queue change.
                service.addQueueListener((ChangeListener)ActivityMultiSelectGenreSongs.this);
            }
            catch(Exception e) {}

            try
            {
                genreName = getIntent().getStringExtra("genre_name");
            }
            catch(Exception e) {}

            // loadSongs must run before restoreSelectionFromIntent, which needs the adapter to
            // refresh and the list to hold rows before it scrolls.
            loadSongs();
            restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName) {
            ActivityMultiSelectGenreSongs.this.bound = false;
        }
    };

    /**
     * Selects every loaded song path, or clears the selection and leaves the screen when
     * everything was already selected; either way the header shows the new count.
     */
    public void toggleSelectAll () {
        try
        {
            if(allSelected)
            {
                selectedSongs.clear();
                allSelected = false;
                // returnToGenres finishes this activity, so clearing the selection ends
                // multi-select entirely.
                returnToGenres();
            }
            else
            {
                selectedSongs.clear();
                for(int i = 0; i < songs.size(); i++)
                {
                    selectedSongs.add(songs.get(i).getPath());
                }

                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            // With every path taken from songs, pruning changes nothing here unless songs holds
            // the same path twice.
            pruneSelection();

            headerText.setText(String.format(Locale.getDefault() , getString(R.string.this_many_selected) , selectedSongs.size()));

        }
        catch(Exception e) {}
    }

    public void openNowPlaying () {
        try
        {
            Intent intent = new Intent(getApplicationContext(),ActivityPlayer.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e) {}
            startActivity(intent);
        }
        catch(Exception e) {}
    }

    /**
     * Picks the window background from theme17: 0 to wallpapers.length - 1 index the array, -1
     * loads a custom image from app storage, anything else uses wallpapers[0]; for example theme17
     * = 1 uses wallpapers[1] and theme17 = 5 uses wallpapers[0].
     */
    public void applyTheme (Activity activity) {
        try
        {
            Window wind = activity.getWindow();
            wind.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            wind.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            wind.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(theme17 >= 0 && theme17 < wallpapers.length)
            {
                wind.setBackgroundDrawableResource(wallpapers[theme17]);
            }

            else if(theme17 == -1)
            {
                // With theme17 = -1 and no custom image file, the background is left as it was.
                File directory = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if(directory.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(directory.getAbsolutePath());
                    Drawable dw = new BitmapDrawable(bm);
                    wind.setBackgroundDrawable(dw);
                }
            }

            else
            {
                wind.setBackgroundDrawableResource(wallpapers[0]);
            }

        }
        catch(Exception e) {}
    }

    /**
     * Shows a non-cancelable waiting dialog and hands the paths, parsed into Uris, to a
     * DeleteSongsTask; DeleteResultRunnable closes the dialog once the task posts its counts.
     */
    public void deleteSongFiles (ArrayList<String> files) {
        LinearLayout lay = (LinearLayout)LayoutInflater.from(ActivityMultiSelectGenreSongs.this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);
        builder.setView(lay);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for(int i = 0; i < files.size(); i++)
        {
            uris.add(Uri.parse(files.get(i)));
        }
        // This handler is bound to the calling thread's looper, so the task's result is posted
        // back to the thread that showed the dialog.
        Handler handler = new Handler();
        DeleteSongsTask task = new DeleteSongsTask(this,ActivityMultiSelectGenreSongs.this,uris,null,"",handler,alertDialog,files);
        task.start();
    }

    @Override
    public void onChanged (boolean b) {
        finish();
    }

    public boolean isSelected (String song) {
        return selectedSongs.contains(song);
    }

    public void addSelectedSongsToQueue (View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                String[] songs = new String[selectedSongs.size()];
                for(int i = 0; i < selectedSongs.size(); i++)
                {
                    songs[i] = selectedSongs.get(i);
                }
                service.enqueueLast(songs);
                returnToGenres();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}

    }

    public void addSelectedToPlaylistAt (int pos) {
        try
        {
            Playlist playlist = (Playlist)service.getPlaylists().get(pos);
            service.addSongsToPlaylist(playlist.getName(),selectedSongs);

            returnToGenres();
        }
        catch(Exception e) {}
    }

    @Override
    public void onToggled (boolean b) {
        loadSongs();
    }

    /**
     * Compares against currentSongId as refreshed by the timer, so the answer can lag the service
     * by up to one 200 ms tick.
     */
    public boolean isCurrentSong (String song) {
        if(song.equals(currentSongId))
        {
            return true;
        }
        return false;
    }

    public void backButtonClicked (View v) {
        returnToGenres();
    }

    public void bottomClicked (View v) {
        openNowPlaying();
    }

    /**
     * Empty selection only shows a toast; otherwise the user must confirm before anything is
     * deleted.
     */
    public void checkAndDeleteSelectedSongs (View v) {
        try
        {
            if(selectedSongs.size() == 0)
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
                return;
            }

            showDeleteConfirmDialog();
        }
        catch(Exception e) {}
    }

    /**
     * Builds the overflow menu from menu_multi_select minus four items, then routes each remaining
     * item to the same handler the matching button uses, passing null where that handler ignores
     * its View.
     */
    public void menuButtonClicked (final View v) {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectGenreSongs.this,v);

            MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.menu_multi_select,popupMenu.getMenu());

            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);


            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick (MenuItem item) {
                    try
                    {
                        if(item.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        }

                        else if(item.getItemId() == R.id.play_selected)
                        {
                            playSelectedSongs(null);
                        }

                        else if(item.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedSongsNext(null);
                        }

                        else if(item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedSongsToQueue(null);
                        }

                        else if(item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            // The menu anchor v is passed on so the playlist chooser pops up at
                            // the same place.
                            openPlaylistChooserSelectedSongs(v);
                        }

                        else if(item.getItemId() == R.id.share_selected)
                        {
                            shareSelectedSongs(null);
                        }

                        else if(item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedSongs(null);
                        }

                    }
                    catch(Exception e) {}

                    // Returning false leaves the click unconsumed for other listeners.
                    return false;
                }
            });
        }
        catch(Exception e) {}
    }

    public void nextButtonClicked (View v) {
        try
        {
            service.skipToNext();
        }
        catch(Exception e) {}
    }

    @Override
    public void onActivityResult (int code , int code2 , Intent intent) {
        super.onActivityResult(code,code2,intent);
    }

    @Override
    public void onBackPressed () {
        returnToGenres();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genre_songs);

        LinearLayout root = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout)findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout)findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and shown as the only page of the ViewPager, under the
        // songs title.
        listView = (ListView)inflater.inflate(R.layout.listview , null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1 , new String[] {getString(R.string.songs)} , new View[] {listView});
        viewPager.setAdapter(pagerAdapter);

        try
        {
            // Theme index is stored under "theme" in the "my_settings" preferences, defaulting to
            // 0; applyThemeFromPrefs rereads it on each resume.
            settings = getApplicationContext().getSharedPreferences("my_settings",MODE_PRIVATE);
            theme17 = settings.getInt("theme" , 0);
        }
        catch(Exception e) {}

        try
        {
            selectedSongs = new ArrayList<>();
        }
        catch(Exception e) {}

        albumArt = (ImageView)findViewById(R.id.album_art);
        headerText = (TextView)findViewById(R.id.header_txt);
        songNameView = (TextView)findViewById(R.id.song_name);
        artistNameView = (TextView)findViewById(R.id.artist_name);
        playPauseButton = (ImageView)findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        // Timer ticks run on a background thread, so each tick posts its view updates to the main
        // thread through handler; before the service is bound, service is null and both try blocks
        // drop the tick.
        timerTask = new TimerTask() {
            @Override
            public void run () {
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        try
                        {
                            // The icon is only touched when the play state flips, not on every
                            // tick.
                            if(playing != service.isPlaying())
                            {
                                playing = service.isPlaying();

                                if(playing)
                                {
                                    playPauseButton.setImageResource(2131165373);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch(Exception e) {}

                        try
                        {
                            // A track change refreshes the title, artist, art and list rows, so
                            // the adapter can mark the new current song.
                            if(!currentSongId.equals(service.getCurrentUri()))
                            {
                                currentSongId = service.getCurrentUri();

                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch(Exception e) {}

                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask,100,200);

    }

    @Override
    public void onDestroy () {

        try
        {
            // The listener is removed before unbinding, while service is still the bound instance,
            // so the service no longer calls back into a destroyed activity.
            if(bound)
            {
                service.removeQueueListener((ChangeListener)this);
                unbindService(connection);
                bound = false;
            }

        }
        catch(Exception e) {}
        try
        {
            timer.cancel();
        }
        catch(Exception e) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        try
        {
            // Replacing the stored intent lets the next restoreSelectionFromIntent read the new
            // extras rather than the ones this activity was first started with.
            setIntent(intent);
        }
        catch(Exception e) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    public void onResume () {

        try
        {
            // Binding completes later, so the first resume leaves the selection restore to
            // onServiceConnected; later resumes with a live binding restore it here.
            if(!bound)
            {
                serviceIntent = new Intent(ActivityMultiSelectGenreSongs.this,MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent,connection,Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e) {}

        applyThemeFromPrefs();

        if(bound)
        {
            restoreSelectionFromIntent();
        }

        super.onResume();
    }

    @Override
    public void onStart () {

        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    /**
     * Lists every playlist under a fixed create entry; a playlist item's id is its index in
     * service.getPlaylists(), which addSelectedToPlaylistAt uses directly.
     */
    public void openPlaylistChooserSelectedSongs (final View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectGenreSongs.this,v);

                MenuInflater inflater = getMenuInflater();

                inflater.inflate(R.menu.menu_add_to_playlist,popupMenu.getMenu());

                try
                {
                    for(int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        // Group 1, item id i and order i + 1, so playlist 0 gets id 0 and is
                        // listed first among the added items.
                        popupMenu.getMenu().add(1 , i , i + 1 ,((Playlist)service.getPlaylists().get(i)).getName());
                    }
                }
                catch(Exception e) {}

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick (MenuItem item) {
                        try
                        {
                            if(item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }

                            else
                            {
                                addSelectedToPlaylistAt(item.getItemId());
                            }

                        }
                        catch(Exception e) {}

                        return false;
                    }
                });
            }

            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }

        }
        catch(Exception e) {}
    }

    /**
     * The clicked control sits inside the row, so its parent is passed on because the row carries
     * the ViewHolder tag and the selector view.
     */
    public void openSongMenu(View v)
    {
        songClicked((View)v.getParent());
    }

    public void playPauseButtonClicked (View v) {
        try
        {
            if(playing)
            {
                service.pausePlayback();
            }
            else
            {
                service.resumePlayback();
            }

        }
        catch(Exception e) {}
    }

    /**
     * Starts the first selected song, replaces the queue with the whole selection in selection
     * order and labels it with the genre name, then leaves the screen.
     */
    public void playSelectedSongs (View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                String[] files = new String[selectedSongs.size()];
                for(int i = 0; i < selectedSongs.size(); i++)
                {
                    files[i] = selectedSongs.get(i);
                }
                // playSong runs before resetQueues, so the new queue is set up around a song that
                // is already playing.
                service.playSong(files[0]);
                service.resetQueues(files);
                service.setQueueTitle(genreName);
                service.setQueueType(getString(R.string.genre));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToGenres();

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.playing_selected_songs),0).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Inserts the selection after the current song through enqueueNext, whereas
     * addSelectedSongsToQueue appends it through enqueueLast.
     */
    public void playSelectedSongsNext (View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                String[] songs = new String[selectedSongs.size()];
                for(int i = 0; i < selectedSongs.size(); i++)
                {
                    songs[i] = selectedSongs.get(i);
                }
                service.enqueueNext(songs);
                returnToGenres();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}
    }

    public void prevButtonClicked (View v) {
        try
        {
            service.restartOrPrevious();
        }
        catch(Exception e) {}
    }

    /**
     * The share chooser is started after returnToGenres has been requested, so it opens over the
     * genre screen; each path is parsed as a Uri and sent as an audio stream.
     */
    public void shareSelectedSongs (View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                returnToGenres();

                ArrayList<Uri> uris = new ArrayList<>();

                for(int i = 0; i < selectedSongs.size(); i++)
                {
                    uris.add(Uri.parse(selectedSongs.get(i)));
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM , uris);
                startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_songs)));
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Like playSelectedSongs, but starts from a random selected song and sets repeat mode 3; with
     * three songs selected, nextInt(3) picks index 0, 1 or 2.
     */
    public void shuffleButtonClicked (View v) {
        try
        {
            if(selectedSongs.size() > 0)
            {
                String[] files = new String[selectedSongs.size()];
                for(int i = 0; i < selectedSongs.size(); i++)
                {
                    files[i] = selectedSongs.get(i);
                }
                Random rand = new Random();
                String newSong = selectedSongs.get(rand.nextInt(selectedSongs.size()));

                service.playSong(newSong);
                service.resetQueues(files);
                service.setQueueTitle(genreName);
                service.setQueueType(getString(R.string.genre));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToGenres();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Toggles the row's key, the ViewHolder's dateText, in selectedSongs and recolors only that
     * row's selector instead of refreshing the whole adapter.
     */
    public void songClicked (View v) {
        try
        {
            if(isSelected(((ViewHolder)v.getTag()).dateText))
            {
                selectedSongs.remove(((ViewHolder)v.getTag()).dateText);
                ((LinearLayout)(v.findViewById(R.id.selector))).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectedSongs.add(((ViewHolder)v.getTag()).dateText);
                ((LinearLayout)(v.findViewById(R.id.selector))).setBackgroundResource(R.color.multiSelectedColor);
            }

            pruneSelection();

            headerText.setText(String.format(Locale.getDefault() , getString(R.string.this_many_selected) , selectedSongs.size()));

            // Deselecting the last song leaves multi-select and returns to the genre list.
            if(selectedSongs.size() == 0)
            {
                returnToGenres();
            }
        }
        catch(Exception e) {}
    }

    public void applyThemeFromPrefs () {
        try
        {
            theme17 = settings.getInt("theme" , 0);
            applyTheme(ActivityMultiSelectGenreSongs.this);
        }
        catch(Exception e) {}
    }

    /**
     * The entered name is trimmed and must not be empty; on success a new playlist holding the
     * whole selection is created and the screen closes, and either way the dialog is dismissed.
     */
    public void showCreatePlaylistDialog () {
        try
        {
            LinearLayout lay = (LinearLayout)(LayoutInflater.from(ActivityMultiSelectGenreSongs.this).inflate(R.layout.layout_dialog_create_playlist , null));
            final EditText editText = (EditText)(lay.findViewById(R.id.edit_text));
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);

            builder.setView(lay);

            builder.setPositiveButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialogInterface , int i) {
                    String name = editText.getText().toString();
                    name = name.trim();

                    if(!name.isEmpty())
                    {
                        service.createPlaylistWithSongs(selectedSongs , name);
                        returnToGenres();
                    }

                    else
                    {
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),0).show();
                    }
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialogInterface , int i) {
                    dialogInterface.cancel();
                }
            });

            builder.show();
        }
        catch(Exception e) {}
    }

    /**
     * The confirm button passes selectedSongs itself, not a copy, to deleteSongFiles, and the task
     * keeps it as the list handed to removeSongs.
     */
    public void showDeleteConfirmDialog () {
        try
        {
            if(selectedSongs.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);

                builder.setMessage(getResources().getString(R.string.delete_songs));

                builder.setPositiveButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialogInterface , int i) {
                        dialogInterface.cancel();
                        deleteSongFiles(selectedSongs);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialogInterface , int i) {
                        dialogInterface.cancel();
                    }
                });

                builder.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),0).show();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Sends the first visible row and its top offset as tmp1 and tmp2, plus the genre name, to
     * ActivityGenreSongs, reusing an existing instance through REORDER_TO_FRONT.
     */
    public void returnToGenres () {
        try
        {
            // With no visible row, getChildAt(0) is null, the exception is swallowed and no intent
            // is started, but finish below still runs.
            int posx = listView.getFirstVisiblePosition() , posy = listView.getChildAt(0).getTop();
            Intent intent2 = new Intent(getApplicationContext(),ActivityGenreSongs.class);

            try
            {
                intent2.putExtra("tmp1" , posx);
                intent2.putExtra("tmp2" , posy);
                intent2.putExtra("intent_extra" , "multiselect_genre_songs");
                intent2.putExtra("genre_name" , genreName);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e) {}
            startActivity(intent2);
        }
        catch(Exception e) {}
        // Kept outside the try so this activity always closes, even when building or starting the
        // intent fails.
        finish();
    }

    /**
     * Rebuilds the selection in song-list order, keeping only paths present in songs; for example
     * selected [b, x] over songs [a, b, c] becomes [b].
     */
    public void pruneSelection () {
        try
        {
            ArrayList<String> tempSongs = new ArrayList<>();
            for(int i = 0; i < songs.size(); i++)
            {
                if(isSelected(songs.get(i).getPath()))
                {
                    tempSongs.add(songs.get(i).getPath());
                }
            }
            selectedSongs.clear();
            selectedSongs.addAll(tempSongs);
        }
        catch(Exception e) {}
    }

    /**
     * Each step has its own try, so a failed load still sets an adapter over an empty list and a
     * failed save still lets the rest run.
     */
    public void loadSongs () {
        try
        {
            // The scroll state is saved before the adapter is replaced, since setAdapter resets
            // the list position.
            listState = listView.onSaveInstanceState();
        }
        catch(Exception e) {}

        try
        {
            songs = new ArrayList<>();
            // Songs come from service.getSongsByFolder with genreName as the argument; before the
            // service is bound this throws and songs stays empty.
            songs.addAll(service.getSongsByFolder(genreName));
        }
        catch(Exception e) {}

        try
        {
            adapter = new MultiSelectSongAdapter(ActivityMultiSelectGenreSongs.this , songs);
            listView.setAdapter(adapter);
        }
        catch(Exception e) {}

        try
        {
            listView.onRestoreInstanceState(listState);
        }
        catch(Exception e) {}

    }

    /**
     * Applies one-shot extras: tmp1 and tmp2 are a scroll position, with -1 meaning absent, and
     * tmp3 is a song path to preselect.
     */
    public void restoreSelectionFromIntent () {
        try
        {
            int posx = getIntent().getIntExtra("tmp1" , -1);
            int posy = getIntent().getIntExtra("tmp2" , -1);
            String tmp = getIntent().getStringExtra("tmp3");

            // Removing the extras right after reading them stops a later onResume from scrolling
            // back or adding the same song again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if(posx != -1 && posy != -1)
            {
                listView.setSelectionFromTop(posx,posy);
            }

            if(tmp != null)
            {
                // No contains check is made, so tmp3 is added even if it is already selected;
                // pruneSelection is not run here.
                selectedSongs.add(tmp);

                adapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault() , getString(R.string.this_many_selected) , selectedSongs.size()));
            }
        }
        catch(Exception e) {}
    }

    /**
     * Runs the deletions away from the dialog's thread, then reports its two counts back through
     * the handler given to it.
     */
    class DeleteSongsTask extends UriListLoader
    {
        final ActivityMultiSelectGenreSongs activity;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList files;

        DeleteSongsTask (ActivityMultiSelectGenreSongs activity , Context context , ArrayList uris , ArrayList extraData , String extraString , Handler handler , AlertDialog dialog , ArrayList files) {
            super(context,uris,extraData,extraString);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.files = files;
        }


        @Override
        public void run () {
            int num1 = 0 , num2 = 0;
            // Each Uri is counted once: num1 for a successful delete, num2 when delete returns
            // false or throws; for example three Uris with one refusal give num1 = 2 and num2 = 1.
            for(int i = 0; i < uris.size(); i++)
            {
                boolean cond = true;
                try
                {
                    DocumentFile fileAccessor = DocumentFile.fromSingleUri(context,uris.get(i));
                    if(fileAccessor.delete())
                    {
                        // deleted, counted below
                    }
                    else
                    {
                        num2++;
                        cond = false;
                    }
                }
                catch(Exception e)
                {
                    num2++;
                    cond = false;
                }

                if(cond)
                {
                    num1++;
                }
            }

            // Counts are posted to the handler because the dialog and toast must be handled on the
            // thread that owns them.
            handler.post(new DeleteResultRunnable(this,num1,num2));

        }
    }

    /**
     * Carries the counts through SetValueTask's constructor and shows the result once the deletion
     * task has finished.
     */
    class DeleteResultRunnable extends SetValueTask
    {
        final DeleteSongsTask task;

        DeleteResultRunnable (DeleteSongsTask task , int num1 , int num2) {
            super(num1,num2);
            this.task = task;
        }

        @Override
        public void run () {
            task.dialog.cancel();

            Context applicationContext;
            String message;
            // A nonzero value selects the failure message, formatted with that count; zero selects
            // the plain success message.
            if(value != 0)
            {
                applicationContext = task.activity.getApplicationContext();
                message = String.format(Locale.getDefault() , task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied) , value);
            }
            else
            {
                applicationContext = task.activity.getApplicationContext();
                message = task.activity.getString(R.string.deleted_successfully);
            }
            Toast.makeText(applicationContext,message,0).show();

            // Every path given to the task is passed to removeSongs, whichever deletions
            // succeeded.
            task.activity.service.removeSongs(task.files);

            task.activity.returnToGenres();

        }
    }
}
