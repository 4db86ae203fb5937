/*
 * Binds Folder entries to album rows for a multi-select screen: name and folder text, a selection
 * highlight, and artwork loaded separately. getView reuses recycled rows through the ViewHolder in
 * the view tag, hides the menu button, and colors the selector background after asking the hosting
 * activity whether the album is selected. It then starts an AlbumArtLoader whose run() loads the
 * bitmap and tint and posts an AlbumArtHolder through the Handler. The posted callback only
 * applies the art if the holder's titleText still names that album, since rows are rebound while
 * scrolling.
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

public class SelectableAlbumAdapter extends BaseAdapter {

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
     * Replaced on every getView call from the binding thread, so results posted through it run on
     * that thread's looper.
     */
    Handler handler;

    /**
     * Constructor
     *
     * @param c      current context
     * @param albums list of albums
     */
    public SelectableAlbumAdapter(Context c, ArrayList<Folder> albums) {
        this.albums = albums;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        Random random = new Random();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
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
        // The position doubles as the id; for three albums, position 3 returns -1.
        if (arg0 >= 0 && arg0 < albums.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_album, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            holder.albumArt = (ImageView) convertView.findViewById(R.id.img1);
            // The selector container whose background marks whether the album is selected.
            holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.selector);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.menu_button);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final ViewHolder currentHolder = holder;

        Folder currAlbum = albums.get(pos);
        try {
            currentHolder.titleView.setText(currAlbum.getName());
            currentHolder.artistView.setText(currAlbum.getFolder());
            // titleText and artistText are set before the loader starts, so the art callback
            // compares against this album.
            currentHolder.titleText = currAlbum.getName();
            currentHolder.artistText = currAlbum.getFolder();
            // The per-row menu button is hidden on every bind, recycled rows included.
            currentHolder.favoriteIcon.setVisibility(View.GONE);

            // The host activity's type is tested in turn, and the first match decides the
            // highlight. Selection is looked up by album name plus folder, so two albums with the
            // same name in different folders are told apart. Selected rows use
            // multiSelectedColor2. If the context is none of the four types, the background is not
            // set, and a recycled row keeps its earlier color.
            if (context instanceof ActivityMultiSelectAlbums)
                currentHolder.menuLayout.setBackgroundResource(((ActivityMultiSelectAlbums) context).isAlbumSelected(currAlbum.getName(), currAlbum.getFolder()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            else if (context instanceof ActivityMultiSelectSearchAlbums)
                currentHolder.menuLayout.setBackgroundResource(((ActivityMultiSelectSearchAlbums) context).isSelected(currAlbum.getName(), currAlbum.getFolder()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            else if (context instanceof ActivityMultiSelectArtistAlbums)
                currentHolder.menuLayout.setBackgroundResource(((ActivityMultiSelectArtistAlbums) context).isAlbumSelected(currAlbum.getName(), currAlbum.getFolder()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            else if (context instanceof ActivityMultiSelectGenreAlbums)
                currentHolder.menuLayout.setBackgroundResource(((ActivityMultiSelectGenreAlbums) context).isSelected(currAlbum.getName(), currAlbum.getFolder()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
        } catch (Exception e) {
        }
        try {
            handler = new Handler();
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, currAlbum.getPath(), currAlbum.getName(),
                    currentHolder.albumArt, currentHolder.contentLayout) {
                @Override
                public void run() {
                    // These two steps run inside the loader, producing the bitmap and tint before
                    // any view is touched.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    dominantColor = computeTintColor(albumArt);

                    // The view updates are posted to the handler instead of applied here, so they
                    // run on its looper.
                    SelectableAlbumAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, dominantColor,
                            imageView, layout) {
                        @Override
                        public void run() {
                            try {
                                // only apply if the row still shows the same album
                                if (songTitle.equals(currentHolder.titleText)) {
                                    // A missing bitmap falls back to a fixed drawable, so a
                                    // recycled row never keeps the previous album's image.
                                    if (albumArt != null)
                                        imageView.setImageBitmap(albumArt);
                                    else
                                        imageView.setImageDrawable(SelectableAlbumAdapter.this.context.getResources().getDrawable(
                                                2131165275));
                                    layout.setBackgroundColor(position);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            // Started last, after the text and highlight are bound for this position.
            albumArtLoader.start();
        } catch (Exception e) {
        }

        return convertView;
    }
}
