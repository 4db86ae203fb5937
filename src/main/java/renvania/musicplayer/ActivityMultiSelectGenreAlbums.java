/*
 * Shows the albums of one genre in a grid and lets the user pick several of them, then play,
 * shuffle, queue, share, add to a playlist or delete every song in the picked albums. The activity
 * binds to MainService in onResume, and only after the connection arrives does it read the genre
 * name, build the albums from the service's songs and apply any preselection passed in the intent.
 * Two lists are kept in step: selectedAlbums holds the chosen Folder objects and selectedPaths the
 * song paths of those albums, and every action reads selectedPaths. Almost every action ends in
 * returnToGenreSongs, which hands the scroll position back to ActivityGenreSongs and finishes this
 * screen. A timer polls the service to keep the bottom player bar current.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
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

public class ActivityMultiSelectGenreAlbums extends LocalizedActivity implements ToggleListener, ChangeListener {
    /**
     * Set in onServiceConnected; most actions call into it and rely on the surrounding try blocks
     * if it is still null.
     */
    MainService service;
    GridView gridView;
    /**
     * The genre's songs as returned by the service, before being grouped into albums.
     */
    ArrayList<Song> genreAlbums;
    /**
     * Albums built from genreAlbums and sorted by name; the grid adapter and all lookups by name
     * read this list.
     */
    ArrayList<Folder> allAlbums;
    TextView headerText;
    /**
     * Guards against binding twice in onResume and against unbinding in onDestroy when no binding
     * was made.
     */
    boolean serviceBound=false;
    Intent serviceIntent;
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    /**
     * Only toggleSelectAll reads or changes this; selecting or deselecting single albums leaves it
     * as it is.
     */
    boolean allSelected=false;
    SelectableAlbumAdapter adapter;
    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;
    /**
     * Last play state seen by the polling task, compared with the service each tick so the button
     * image changes only on a change.
     */
    boolean isPlaying=false;
    /**
     * Last current URI seen by the polling task; starting empty makes the first tick with a
     * differing URI fill in the player bar.
     */
    String currentSongId="";
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Kept in grid order by reselectAlbums, and paired with selectedPaths, which holds the song
     * paths of exactly these albums.
     */
    ArrayList<Folder> selectedAlbums;
    ArrayList<String> selectedPaths;
    SharedPreferences preferences;
    /**
     * Grid scroll state saved at the start of loadAlbums and restored after the new adapter is
     * set, so reloading does not jump to the top.
     */
    Parcelable gridState;
    /**
     * Wallpaper choice from preferences: 0 or 1 index wallpaperResIds, -1 means the custom image
     * file, and any other value falls back to index 0.
     */
    int theme16=0;
    String genreName="";
    int[] wallpaperResIds={

            R.drawable.z_bk_1,
            R.drawable.built_in_wallpaper_2

    };

    /**
     * Everything that needs the service runs here rather than in onCreate, because the service is
     * only reachable once this callback fires.
     */
    ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.LocalBinder binder=(MainService.LocalBinder)iBinder;
                service=binder.getService();
                serviceBound=true;
                // Registering as queue listener means any queue change calls onChanged, which
                // closes this screen.
                service.addQueueListener((ChangeListener) ActivityMultiSelectGenreAlbums.this);


            }catch (Exception ignored){


            }try {
                Intent intent=getIntent();
                // Read here, not in onCreate, so that loadAlbums right below uses the name of the
                // intent currently set, including one delivered through onNewIntent.
                genreName=intent.getStringExtra("genre_name");


            }catch (Exception ignored){}
            loadAlbums();
            handleIncomingSelection();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound=false;

        }
    };

    /**
     * When everything is already selected this clears the selection and leaves the screen;
     * otherwise it selects every album in allAlbums, rebuilds the lists through reselectAlbums and
     * redraws the grid. Either way the header count is rewritten, using the size of selectedAlbums
     * after the change.
     */
    public void toggleSelectAll(){
        try {

            if (allSelected){

                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected=false;
                returnToGenreSongs();
            }else {

                // Cleared first so that albums already picked are not added a second time by the
                // loop below.
                selectedAlbums.clear();
                selectedPaths.clear();

                for (int i=0;i<allAlbums.size();i++){

                    selectAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getFolder());
                }
                reselectAlbums();
                allSelected=true;

                adapter.notifyDataSetChanged();



            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        }catch (Exception ignored){

        }
    }
    
    /**
     * Brings the existing player screen forward if one is in the task instead of stacking a new
     * copy.
     */
    public void openPlayer(){

        try {
            Intent intent=new Intent(getApplicationContext(),ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);

        }catch (Exception ignored){}

    }
    /**
     * Colours the system bars and picks the window background from theme16. For example theme16 of
     * 1 uses the second built-in wallpaper, -1 loads the saved custom image if that file exists
     * (nothing is set if it is missing), and 5 falls back to the first wallpaper.
     */
    public void applyTheme(Activity activity){

        try {

            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));


            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // The length check keeps an out-of-range saved value from indexing past the array.
            if (theme16>=0&&theme16<wallpaperResIds.length){
                window.setBackgroundDrawableResource(wallpaperResIds[theme16]);



            }else if (theme16==-1){

                // -1 selects the user's own wallpaper stored in the app files
                File extractedFile=new File(getFilesDir().getPath()+"/app/custom_wallpaper_org.png");
                if (extractedFile.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(extractedFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);


                }

            }else {
                window.setBackgroundDrawableResource(wallpaperResIds[0]);

            }


        }catch (Exception ignored){}

    }
    /**
     * Adds the matching Folder and all of that album's song paths; it does not check for an
     * existing entry, so callers clear the lists or rely on reselectAlbums to rebuild them without
     * repeats.
     */
    public void selectAlbum(String albumName, String albumPath){

        selectedAlbums.add(findAlbum(albumName, albumPath));
        // The service resolves the album to songs and then to paths, so the paths come from the
        // service and not from the Folder object.
        selectedPaths.addAll(service.getSongPaths(service.getSongsByAlbum(albumName, albumPath)));
    }
    /**
     * Shows a dialog that cannot be dismissed by the user, turns each path string into a Uri with
     * Uri.parse and starts DeleteFilesTask with both forms. The Handler is created here on the
     * calling thread, so DeleteResultTask later runs on that thread and can touch the dialog and
     * show toasts.
     */
    public void deleteFiles(ArrayList<String> paths){
        LinearLayout linearLayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder aBuilder=new AlertDialog.Builder(this);
        aBuilder.setView(linearLayout);
        aBuilder.setCancelable(false);
        AlertDialog dialog=aBuilder.show();

        ArrayList<Uri> uris=new ArrayList<>();
        for (int i=0;i<paths.size();i++){
            uris.add(Uri.parse(paths.get(i)));
        }
        
        Handler handler=new Handler();
        DeleteFilesTask task=new DeleteFilesTask(this,this,uris, null,"",handler,dialog,paths);
        task.start();



    }

    @Override
    public void onChanged(boolean addOrRemove) {

        // Called by the service for queue changes; since every queue action here also leaves the
        // screen, the activity simply finishes.
        finish();
    }
    /**
     * Appends every selected song path to the end of the service queue, then goes back to the
     * genre screen; with nothing selected it only shows a toast.
     */
    public void addSelectedItemsToQueue(View view){

        try {
            if (selectedAlbums.size()>0){
                String[] songPaths=new String[selectedPaths.size()];
                for (int i=0;i<selectedPaths.size();i++){

                    songPaths[i]=selectedPaths.get(i);
                }
                service.enqueueLast(songPaths);
                returnToGenreSongs();

            }else
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
        }catch (Exception ignored){}
    }
    /**
     * Toggles one grid item. The ViewHolder tag supplies the two strings used as album name and
     * path, the item's selector background is recoloured at once, and reselectAlbums then puts
     * both lists back into grid order. Dropping the last selected album leaves the screen.
     */
    public void albumClicked(View view){


        try {

            String albumName=((ViewHolder)view.getTag()).titleText;
            String albumPath=((ViewHolder)view.getTag()).artistText;
            if (isSelected(albumName, albumPath)){
                deselectAlbum(albumName, albumPath);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }else {

                selectAlbum(albumName, albumPath);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }
            reselectAlbums();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            if (selectedAlbums.size()==0){
                returnToGenreSongs();
            }

        }catch (Exception ignored){}
        
    }
    
    /**
     * Linear search by name only, ignoring case; albumPath plays no part, so the first album whose
     * name matches is returned, or null when none does.
     */
    public Folder findAlbum(String albumName, String albumPath){

        for (int i=0;i<allAlbums.size();i++) {
            if (allAlbums.get(i).getName().equalsIgnoreCase(albumName)) {

                return allAlbums.get(i);
            }
        }
        return null;
    }
    
    /**
     * The index is the menu item id, which openPlaylistChooserSelectedItems set to the playlist's
     * position in the service list; an index out of range throws and is swallowed.
     */
    public void addToPlaylist(int index){

        try {

            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(index)).getName(),selectedPaths);
            returnToGenreSongs();

        }catch (Exception ignored){}
        
    }

    /**
     * A like toggle reloads and regroups the albums; the selection lists are not rebuilt here.
     */
    @Override
    public void onToggled(boolean liked) {
        loadAlbums();
    }

    public void backButtonClicked(View view) {
        returnToGenreSongs();
        
    }
    
    public void bottomClicked(View view){
        
        openPlayer();
        
    }
    
    /**
     * Same name-only, case-insensitive match as findAlbum, but over the selected albums; artist is
     * not used.
     */
    public Folder findSelectedAlbum(String title, String artist){

        for (int i=0;i<selectedAlbums.size();i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(title)) {

                return selectedAlbums.get(i);
            }
        }
        return null;
    }
    
    /**
     * Entry point for the delete action: empty selection only shows a toast, otherwise the
     * confirmation dialog decides.
     */
    public void checkAndDeleteSelectedItems(View view){

        try {

            if (selectedAlbums.size()==0){

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }else {


                confirmDelete();


            }

        }catch (Exception ignored){}
        
    }
    
    /**
     * True when an album with this name is in selectedAlbums, so two albums sharing a name count
     * as one for selection.
     */
    public boolean isSelected(String title, String artist){

        return findSelectedAlbum(title,artist)!=null;

    }
    
    /**
     * Removes the Folder found by name and every path of that album; removeAll drops all
     * occurrences of those paths from selectedPaths.
     */
    public void deselectAlbum(String title, String artist){

        selectedAlbums.remove(findAlbum(title, artist));
        ArrayList<String> paths=service.getSongPaths(service.getSongsByAlbum(title, artist));
        selectedPaths.removeAll(paths);


    }

    /**
     * Builds the action menu from the shared multi-select resource and removes its select-all
     * entry before showing it, so the popup offers the other actions only. Each entry calls the
     * matching action method with a null view, except the playlist entry, which needs the clicked
     * view to anchor its own popup.
     */
    public void menuButtonClicked(View view) {

        try {

            PopupMenu popupMenu=new PopupMenu(ActivityMultiSelectGenreAlbums.this,view);
            MenuInflater menuInflater=getMenuInflater();
            menuInflater.inflate(R.menu.menu_multi_select_albums,popupMenu.getMenu());
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {

                        int id=menuItem.getItemId();
                        if (id==R.id.select_all){
                            toggleSelectAll();

                        }else if (id==R.id.play_selected){

                            playSelectedItems(null);

                        }else if (id==R.id.play_selected_next){

                            playSelectedItemsNext(null);

                        }else if (id==R.id.add_selected_to_queue){

                            addSelectedItemsToQueue(null);

                        }else if (id==R.id.add_selected_to_playlist){
                            // Passes the menu button's view so the playlist popup opens next to
                            // it.
                            openPlaylistChooserSelectedItems(view);
                        }else if (id==R.id.share_selected){

                            shareSelectedItems(null);

                        }else if (id==R.id.delete_selected){

                            checkAndDeleteSelectedItems(null);

                        }

                    }catch (Exception ignored){}
                    // Returning false leaves the click unconsumed; each action has already run by
                    // this point.
                    return false;
                }
            });

        }catch (Exception ignored){}

    }

    public void nextButtonClicked(View view) {

        try {

            service.skipToNext();

        }catch (Exception ignored){}

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);



    }

    /**
     * Back is routed through returnToGenreSongs so the genre screen gets the scroll position and
     * genre name, not only a plain finish.
     */
    @Override
    public void onBackPressed() {

        returnToGenreSongs();

    }

    /**
     * Builds the layout, wraps the grid in a one-page ViewPager, reads the theme preference,
     * creates the empty selection lists and starts the player-bar polling. The service is not
     * bound here; that happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genre_albums);
        LinearLayout rootLayout=findViewById(R.id.root);
        LinearLayout headerLayout=findViewById(R.id.header);
        LinearLayout bottomLayout=findViewById(R.id.bottom);
        headerText=findViewById(R.id.header_txt);


        inflater=LayoutInflater.from(this);
        // Inflated without a parent because the ViewPagerAdapter owns and attaches it as its
        // single page.
        gridView=(GridView) inflater.inflate(R.layout.gridview,null);

        viewPager=findViewById(R.id.viewpager);
        pagerAdapter=new ViewPagerAdapter(1,new String[]{getString(R.string.albums)},new View[]{gridView});

        viewPager.setAdapter(pagerAdapter);

        try {
            preferences=getApplicationContext().getSharedPreferences("my_settings",MODE_PRIVATE);
            theme16=preferences.getInt("theme",0);
        }catch (Exception ignored){}

        try {

            // Created before any service callback can arrive, since selectAlbum and deselectAlbum
            // add to and remove from these lists.
            selectedPaths=new ArrayList<>();
            selectedAlbums=new ArrayList<>();

        }catch (Exception ignored){}
        albumArt=findViewById(R.id.album_art);
        songNameText=findViewById(R.id.song_name);
        artistNameText=findViewById(R.id.artist_name);
        playPauseButton=findViewById(R.id.play_pause);
        timer=new Timer();
        handler=new Handler();
        // Polls the service and refreshes the bottom player bar on the UI thread
        timerTask=new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only flips the icon when the play state differs from the last seen
                            // value, so steady playback causes no redraws.
                            if (isPlaying!=service.isPlaying()){
                                isPlaying=service.isPlaying();
                                if (isPlaying){
                                    playPauseButton.setImageResource(R.drawable.ic_action_pause);
                                }else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }catch (Exception ignored){}
                        try {
                            // A changed current URI means a new song: the title, artist and art
                            // are refreshed and the grid redrawn.
                            if (!currentSongId.equals(service.getCurrentUri())){
                                currentSongId=service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.getAlbumArt());

                                adapter.notifyDataSetChanged();

                            }
                        }catch (Exception ignored){}

                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask,100,200);

    }

    /**
     * Unregisters the queue listener before unbinding so the service holds no reference to a
     * destroyed activity, and cancels the timer so polling stops.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound){
                service.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound=false;
            }
        }catch (Exception ignored){}
        try {
            timer.cancel();
        }catch (Exception ignored){}
        super.onDestroy();
    }

    /**
     * Replacing the stored intent lets the next onResume, through handleIncomingSelection, act on
     * the new extras instead of the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {

            setIntent(intent);

        }catch (Exception ignored){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On the first resume the service is started in the foreground and bound, and the rest of the
     * setup waits for onServiceConnected. On later resumes the binding already exists, so any new
     * selection extras are handled right away.
     */
    @Override
    public void onResume() {
        try {
            if (!serviceBound){
                serviceIntent=new Intent(this,MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
            }
        }catch (Exception ignored){}
        loadTheme();
        if (serviceBound){
            handleIncomingSelection();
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

    /**
     * The menu button sits three levels below the grid item view that carries the ViewHolder tag,
     * so it climbs to that view and treats the tap as a click on the item.
     */
    public void openAlbumMenu(View view) {

        albumClicked((View) view.getParent().getParent().getParent());

    }

    /**
     * Shows the add-to-playlist popup: the resource supplies the create-playlist entry, and each
     * existing playlist is added with its list index as the item id so the click handler can pass
     * that id to addToPlaylist. For example, with playlists named A and B, A gets id 0 and B id 1.
     */
    public void openPlaylistChooserSelectedItems(View view){

        try {

            if (selectedAlbums.size()>0){

                PopupMenu popupMenu=new PopupMenu(ActivityMultiSelectGenreAlbums.this,view);
                MenuInflater menuInflater=getMenuInflater();
                menuInflater.inflate(R.menu.menu_add_to_playlist,popupMenu.getMenu());

                // One item per playlist, its index serving as the item id

                try {
                    for (int i=0;i<service.getPlaylists().size();i++){

                        // Group 1 and order i+1 keep the playlists in service order below the
                        // entries from the resource.
                        popupMenu.getMenu().add(1,i,i+1,((Playlist) service.getPlaylists().get(i)).getName());

                    }
                }catch (Exception ignored){}

                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        try {

                            int id=menuItem.getItemId();


                            if (id==R.id.make_playlist){



                                showCreatePlaylistDialog();

                            }else {

                                addToPlaylist(menuItem.getItemId());
                            }

                        }catch (Exception ignored){}
                        return false;
                    }
                });



            }else {

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignored){}

    }

    /**
     * Reads the last polled state, so the button acts on what the player bar shows.
     */
    public void playPauseButtonClicked(View view) {

        try {

            if (isPlaying){

                service.pausePlayback();

            }else {

                service.resumePlayback();


            }

        }catch (Exception ignored){}

    }
    
    /**
     * Replaces the service queue with the selected paths in grid order, starts at the first of
     * them and marks the queue as an album queue that has not been modified. paths[0] is read
     * without a size check, but selectedAlbums being non-empty means at least one album's paths
     * were added unless that album has no songs.
     */
    public void playSelectedItems(View view){

        try {
            if (selectedAlbums.size()>0){
                String []paths=new String[selectedPaths.size()];
                for (int i=0;i<selectedPaths.size();i++){
                    paths[i]=selectedPaths.get(i);
                }
                // Playback is started before the queues are reset, so the first song is chosen
                // here and the queue content follows.
                service.playSong(paths[0]);
                service.resetQueues(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToGenreSongs();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.playing_selected_albums),Toast.LENGTH_SHORT).show();
            }else {

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignored){}
        
    }
    
    /**
     * Inserts the selected paths after the current song rather than at the end of the queue.
     */
    public void playSelectedItemsNext(View view){

        try {

            if (selectedAlbums.size()>0){
                String[] songPaths=new String[selectedPaths.size()];
                for (int i=0;i<selectedPaths.size();i++){

                    songPaths[i]=selectedPaths.get(i);
                }
                service.enqueueNext(songPaths);
                returnToGenreSongs();

            }else
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
        }catch (Exception ignored){}

    }
    public void prevButtonClicked(View view) {

        try {

            service.restartOrPrevious();

        }catch (Exception ignored){}

    }

    /**
     * Reuses an existing queue screen if one is in the task.
     */
    public void queueClicked(View view) {

        try {
            Intent intent=new Intent(getApplicationContext(),ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        }catch (Exception ignored){}

    }
    
    /**
     * Leaves the screen first, then offers every selected file to a share chooser as a list of
     * audio stream URIs built from the stored path strings.
     */
    public void shareSelectedItems(View view){

        try {
            if (selectedAlbums.size()>0){

                returnToGenreSongs();


                ArrayList<Uri> uris=new ArrayList<>();
                for (int i=0;i<selectedPaths.size();i++){
                    uris.add(Uri.parse(selectedPaths.get(i)));

                }
                Intent intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
                startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_songs)));

            }else {

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignored){}
        
    }
    
    /**
     * Like playSelectedItems, but the starting song is picked at random from selectedPaths and the
     * repeat mode is set to 3. For example, with 12 selected paths nextInt(12) returns 0 to 11 and
     * that path plays first while the queue keeps grid order.
     */
    public void shuffleButtonClicked(View view){

        try {

            if (selectedAlbums.size()>0){
                String[]paths=new String[selectedPaths.size()];
                for (int i=0;i<selectedPaths.size();i++){

                    paths[i]=selectedPaths.get(i);
                }
                Random random=new Random();
                String shuffledSongPath=selectedPaths.get(random.nextInt(selectedPaths.size()));
                service.playSong(shuffledSongPath);
                service.resetQueues(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToGenreSongs();

            }else {

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignored){}
        
    }
    
    /**
     * Reads the theme preference again on each resume so a wallpaper changed on another screen
     * shows here too.
     */
    public void loadTheme(){

        try {

            theme16=preferences.getInt("theme",0);
            applyTheme(this);

        }catch (Exception ignored){}

    }
    
    /**
     * Asks for a playlist name and creates the playlist holding all selected paths; the name is
     * trimmed, and a blank one only shows a toast and creates nothing. The dialog closes in both
     * cases.
     */
    public void showCreatePlaylistDialog(){

        try {

            LinearLayout linearLayout=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist,null);
            EditText nameEdit=linearLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder aBuilder=new AlertDialog.Builder(this);
            aBuilder.setView(linearLayout);
            aBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName=nameEdit.getText().toString().trim();
                    if (!playlistName.isEmpty()){
                        service.createPlaylistWithSongs(selectedPaths, playlistName);
                        returnToGenreSongs();

                    }else {

                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    
                    dialog.cancel();
                    
                }
            });
            aBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            aBuilder.show();

        }catch (Exception ignored){}

    }

    /**
     * Deletes only after the user confirms; the check is on selectedPaths, so selected albums with
     * no songs still count as nothing to delete.
     */
    public void confirmDelete() {


        try {

            if (selectedPaths.size()>0){

                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setMessage(getResources().getString(R.string.delete_songs));


                aBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The dialog is closed before deleteFiles opens its own waiting dialog.
                        deleteFiles(selectedPaths);

                    }
                });

                aBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });

                aBuilder.show();
            }else {

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_album_selected),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignored){}

    }
    /**
     * Reads the index of the first visible grid item and the pixel offset of its view, passes them
     * with the genre name to ActivityGenreSongs, and then always finishes. If the grid has no
     * child views getChildAt(0) is null, the exception skips starting the genre screen, and finish
     * still runs.
     */
    public void returnToGenreSongs() {

        try {
            int tmp1=gridView.getFirstVisiblePosition();
            int tmp2=gridView.getChildAt(0).getTop();

            Intent intent=new Intent(getApplicationContext(),ActivityGenreSongs.class);
            try {
                intent.putExtra("tmp1",tmp1);
                intent.putExtra("tmp2",tmp2);
                // Tells ActivityGenreSongs which screen it is coming back from.
                intent.putExtra("intent_extra","multiselect_genre_albums");
                intent.putExtra("genre_name",genreName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            } catch (Exception ignored) {

            }
            startActivity(intent);

        }catch (Exception ignored){}

        finish();
        
    }
    /**
     * Rebuilds both selection lists in grid order: it collects the albums of allAlbums whose names
     * are selected, clears the lists and selects those albums again. For example, picking album B
     * and then album A leaves both lists ordered A then B, with B's song paths after A's.
     */
    public void reselectAlbums(){

        try {
            ArrayList<Folder> tmp=new ArrayList<>();
            for (int i=0;i<allAlbums.size();i++){

                if(findSelectedAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())!=null){

                    tmp.add(allAlbums.get(i));

                }
            }

            selectedAlbums.clear();
            selectedPaths.clear();
            for (int i=0;i<tmp.size();i++){

                selectAlbum(tmp.get(i).getName(), tmp.get(i).getFolder());

            }
        }catch (Exception ignored){}

    }
    /**
     * Saves the grid scroll state, fetches the genre's songs from the service, groups them into
     * Folder objects, sorts those by name, installs a new adapter and restores the scroll state.
     * Each step has its own try so a failure in one still lets the later steps run.
     */
    public void loadAlbums() {

        try {
            gridState=gridView.onSaveInstanceState();
        }catch (Exception ignored){}

        try {

            genreAlbums=new ArrayList<>();
            genreAlbums.addAll(service.getSongsByFolder(genreName));

        }catch (Exception ignored){}

        try {

            // Group the genre's songs into albums
            allAlbums=new ArrayList<>();
            // Each song looks for a Folder whose name matches its getArtist value; a hit gets the
            // song added, and a miss creates a Folder from the song's artist, album and path
            // holding that song. The lookup runs twice on a hit, once to test and once to add.
            for (int i=0;i<genreAlbums.size();i++){

                if (findAlbum(genreAlbums.get(i).getArtist(), genreAlbums.get(i).getAlbum())!=null){

                    findAlbum(genreAlbums.get(i).getArtist(), genreAlbums.get(i).getAlbum()).addSong(genreAlbums.get(i));

                }else {

                    Folder folder=new Folder(genreAlbums.get(i).getArtist(), genreAlbums.get(i).getAlbum(), genreAlbums.get(i).getPath());
                    folder.addSong(genreAlbums.get(i));
                    allAlbums.add(folder);
                }
            }
            // Sorting on upper-cased names makes the order ignore case, so "abc" and "ABC" compare
            // as equal.
            allAlbums.sort(new Comparator<Folder>() {
                @Override
                public int compare(Folder folder, Folder t1) {
                    return folder.getName().toUpperCase().compareTo(t1.getName().toUpperCase());
                }
            });


        }catch (Exception ignored){}

        try {

            adapter=new SelectableAlbumAdapter(ActivityMultiSelectGenreAlbums.this,allAlbums);
            gridView.setAdapter(adapter);

        }catch (Exception ignored){}

        try {
            gridView.onRestoreInstanceState(gridState);
        }catch (Exception ignored){}


    }
    /**
     * Applies extras placed on the intent by another screen: tmp1 scrolls the grid to that item
     * when tmp1 and tmp2 are both present, and tmp3 with tmp4 selects one album and updates the
     * header count. The extras are removed after being read, so a later resume with the same
     * intent does not scroll again or add the same album a second time.
     */
    public void handleIncomingSelection(){

        try {

            // tmp1/tmp2 carry the scroll position, tmp3/tmp4 an album to preselect
            Intent intent=getIntent();
            int tmp1=intent.getIntExtra("tmp1",-1);
            int tmp2=intent.getIntExtra("tmp2",-1);
            String albumToSelect=intent.getStringExtra("tmp3");
            String artistToSelect=intent.getStringExtra("tmp4");

            intent.removeExtra("tmp1");
            intent.removeExtra("tmp2");
            intent.removeExtra("tmp3");
            intent.removeExtra("tmp4");

            if (tmp1!=-1&&tmp2!=-1){

                // Only the item index is used here; tmp2 serves only to confirm both values were
                // sent.
                gridView.setSelection(tmp1);
            }

            if (albumToSelect!=null&&artistToSelect!=null){

                selectAlbum(albumToSelect, artistToSelect);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            }



        }catch (Exception ignored){}

    }



    /**
     * Deletes each URI through DocumentFile off the main thread and counts deletions that succeed
     * against those that return false or throw; the counts are then posted as a DeleteResultTask
     * to the handler passed in. paths keeps the original strings for the service clean-up
     * afterwards.
     */
    class DeleteFilesTask extends UriListLoader {


        final ActivityMultiSelectGenreAlbums albums;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList paths;
        DeleteFilesTask(ActivityMultiSelectGenreAlbums activityMultiSelectGenreAlbums,
                        Context context, ArrayList uris, ArrayList allSongs, String query, Handler handler, AlertDialog dialog,
                        ArrayList paths) {
            super(context, uris, allSongs, query);
            this.albums=activityMultiSelectGenreAlbums;
            this.handler=handler;
            this.dialog=dialog;
            this.paths=paths;


        }

        @Override
        public void run() {

            int successCount=0, failCount=0;
            for (int i=0;i<uris.size();i++){

                try {
                    DocumentFile document = DocumentFile.fromSingleUri(context, uris.get(i));
                    // A delete that returns false and one that throws are both counted as
                    // failures, so every URI adds to exactly one of the two counts.
                    if (document.delete()) {
                        ++successCount;
                    }else {
                        ++failCount;
                    }

                }catch (Exception e){

                    ++failCount;

                }
            }

            // Posting through the handler moves the result work back to the thread that created
            // it, where views and toasts may be used.
            handler.post(new DeleteResultTask(this, successCount, failCount));



        }
    }

    /**
     * Runs on the handler's thread: closes the waiting dialog, shows a failure toast with the
     * count when value is not 0 or a success toast otherwise, then has the service drop all the
     * requested paths and returns to the genre screen.
     */
    class DeleteResultTask extends SetValueTask {
        final DeleteFilesTask deleteTask;
        DeleteResultTask(DeleteFilesTask task,int val1, int val2) {
            super(val1, val2);
            this.deleteTask=task;

        }

        @Override
        public void run() {
            deleteTask.dialog.cancel();
            if (value!=0){

                Toast.makeText(deleteTask.albums.getApplicationContext(),
                        String.format(Locale.getDefault(),deleteTask.albums.
                                getString(R.string.delete_failed_for_this_many_files_permission_denied),value),
                        Toast.LENGTH_SHORT).show();


            }else {
                Toast.makeText(deleteTask.albums.getApplicationContext(),
                        deleteTask.albums.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            // Every requested path is passed, including any whose deletion failed.
            deleteTask.albums.service.removeSongs(deleteTask.paths);
            deleteTask.albums.returnToGenreSongs();

        }
    }
}
