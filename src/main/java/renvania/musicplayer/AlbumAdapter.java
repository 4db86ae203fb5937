/*
 * Binds a list of Folder entries to album rows, showing each entry's name and folder text and
 * loading its artwork separately from the text binding. getView reuses recycled rows through a
 * ViewHolder kept in the view tag and fills the text at once. It then starts an AlbumArtLoader,
 * whose run() loads the bitmap and tint color and posts an AlbumArtHolder back through the
 * adapter's Handler. That posted callback checks the holder's titleText, which every bind
 * rewrites, so a recycled row only receives art for the album it shows now.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.ViewHolder;

public class AlbumAdapter extends BaseAdapter {

    /**
     * ArrayList that holds all albums.
     */
    ArrayList<Folder> albums;
    /**
     * LayoutInflater which inflates the layout.
     */
    LayoutInflater inflater;
    Context context;
    /**
     * Replaced on every getView call from the thread that binds rows; a Handler created there
     * posts to that thread's looper, which is where the art is applied.
     */
    Handler handler;

    /**
     * Constructor
     *
     * @param c      current context
     * @param albums list of albums
     */
    public AlbumAdapter(Context c, ArrayList<Folder> albums) {
        this.albums = albums;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        Random random = new Random();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        if (albums == null)
            return 0;
        else
            return albums.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id: for three albums the ids are 0 to 2, and position 3 or
        // -1 gets -1.
        if (arg0 >= 0 && arg0 < albums.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only inflate and look up child views when no recycled row is given; on reuse the holder
        // in the tag supplies the same views without repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_album, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            holder.albumArt = (ImageView) convertView.findViewById(R.id.img1);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final ViewHolder currentHolder = holder;

        Folder currAlbum = albums.get(pos);
        try {
            currentHolder.titleView.setText(currAlbum.getName());
            currentHolder.artistView.setText(currAlbum.getFolder());
            // titleText records which album this holder shows now; the art callback compares
            // against it to detect that the row was rebound to another album meanwhile.
            currentHolder.titleText = currAlbum.getName();
            currentHolder.artistText = currAlbum.getFolder();
        } catch (Exception e) {
        }
        try {
            handler = new Handler();
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, currAlbum.getPath(), currAlbum.getName(),
                    currentHolder.albumArt, currentHolder.contentLayout) {
                @Override
                public void run() {
                    // Inside the loader's run(), the bitmap and its tint color are computed before
                    // any view is touched.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    dominantColor = computeTintColor(albumArt);

                    // The view updates are posted rather than applied here, so they run on the
                    // handler's looper.
                    AlbumAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, dominantColor,
                            imageView, layout) {
                        @Override
                        public void run() {
                            try {
                                // only apply if the row still shows the same album
                                if (songTitle.equals(currentHolder.titleText)) {
                                    // Without a bitmap the row gets a fixed drawable, so a
                                    // recycled row never keeps the previous album's art.
                                    if (albumArt != null)
                                        imageView.setImageBitmap(albumArt);
                                    else
                                        imageView.setImageDrawable(AlbumAdapter.this.context.getResources().getDrawable(
                                                2131165275));
                                    layout.setBackgroundColor(position);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            // The loader starts only after titleText is set, so the callback compares against this
            // album's name.
            albumArtLoader.start();
        } catch (Exception e) {
        }

        return convertView;
    }
}
