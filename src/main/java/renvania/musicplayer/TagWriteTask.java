/*
 * Writes edited tags into an audio file reached through a content URI, updates the cached album
 * art, then reports back on the UI handler. run copies the file to a private temp file, rewrites
 * the tags there with jaudiotagger, and copies the result back over the original through the
 * content resolver; a failure anywhere in that sequence marks the write as failed. Caching the new
 * artwork and renaming cached art from the original album to the new one happen whatever that
 * outcome. TagWriteFinishedTask later reads tags, dialog and songTags to close the dialog and, on
 * success, update the service.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.jaudiotagger.tag.images.ArtworkFactory;

import renvania.musicplayer.async.SongListLoader;
import renvania.musicplayer.model.SongTags;

class TagWriteTask extends  SongListLoader {

    final ActivityEditTags tags;
    final Handler handler;
    final AlertDialog dialog;
    final SongTags songTags;

    /**
     * saveTags passes one SongTags as both listener and songTags. run writes the values held in
     * listener, and TagWriteFinishedTask sends songTags to the service.
     */
    TagWriteTask(ActivityEditTags tags, Context context, SongTags listener, ArrayList songList, Handler handler, AlertDialog dialog, SongTags songTags) {
        super(context, listener, songList);
        this.tags = tags;
        this.handler = handler;
        this.dialog = dialog;
        this.songTags = songTags;
    }

    @Override
    public void run() {
        boolean success = true;
        try {
            // Tags are written to a private copy, which is then copied back over the original
            String ex = extensionOf(context, listener.uri);
            // A temp copy is used because AudioFileIO reads and writes a File, while the original
            // is only reachable through a content URI. The copy's name keeps the source extension.
            File fileOrg = new File(context.getFilesDir().getPath() + "/app/" + "tmp." + ex);
            File fileArt = new File(context.getFilesDir().getPath() + "/app/" + "tmp_art.png");
            OutputStream output = new FileOutputStream(fileOrg);
            InputStream input = context.getContentResolver().openInputStream(listener.uri);
            byte[] bytes = new byte[1024];
            int numRead;
            while ((numRead = input.read(bytes)) > 0) {
                output.write(bytes, 0, numRead);
            }
            output.close();
            input.close();
            org.jaudiotagger.tag.TagOptionSingleton.getInstance().setAndroid(true);
            org.jaudiotagger.audio.AudioFile fileObj = org.jaudiotagger.audio.AudioFileIO.read(fileOrg);
            // A tag is created when the file has none, so the setField calls below always have a
            // target.
            org.jaudiotagger.tag.Tag fileTag = fileObj.getTagOrCreateAndSetDefault();
            fileTag.setField(org.jaudiotagger.tag.FieldKey.TITLE, listener.title);
            fileTag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, listener.album);
            fileTag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, listener.artist);
            // The artist value is written to both ARTIST and ALBUM_ARTIST.
            fileTag.setField(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST, listener.artist);
            fileTag.setField(org.jaudiotagger.tag.FieldKey.TRACK, listener.trackNumber);
            fileTag.setField(org.jaudiotagger.tag.FieldKey.YEAR, listener.year);
            fileTag.setField(org.jaudiotagger.tag.FieldKey.GENRE, listener.genre);
            // Artwork errors are swallowed here so the text tags are still written.
            try {
                if (listener.artwork != null) {
                    FileOutputStream fileOutputStream = new FileOutputStream(fileArt);
                    listener.artwork.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileTag.setField(ArtworkFactory.createArtworkFromFile(fileArt));
                }
            } catch (Exception e) {
            }
            fileObj.setTag(fileTag);
            org.jaudiotagger.audio.AudioFileIO.write(fileObj);
            fileOrg = new File(context.getFilesDir().getPath() + "/app/" + "tmp." + ex);
            input = new FileInputStream(fileOrg);
            // This stream overwrites the original. An exception anywhere from the first copy up to
            // here sets success to false.
            output = context.getContentResolver().openOutputStream(listener.uri);
            bytes = new byte[1024];
            while ((numRead = input.read(bytes)) > 0) {
                output.write(bytes, 0, numRead);
            }
            output.close();
            input.close();
        } catch (Exception ex) {
            success = false;
        }
        // This step runs even when the tag write failed, and the cached art file is named after
        // the new album.
        try {
            if (listener.artwork != null) {
                File artDir = new File(context.getFilesDir().getPath() + "/app/" + "album_arts");
                File file = new File(context.getFilesDir().getPath() + "/app/" + "album_arts/" + listener.album);
                // isInside rejects album names that resolve outside album_arts, such as one
                // containing "../".
                if (isInside(artDir, file)) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    listener.artwork.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
        } catch (Exception ex) {
        }
        try {
            // The cached art moves from the album name the song had when loaded to the new name,
            // so the art follows an album rename. Both paths must resolve inside app.
            File imageFileOld = new File(context.getFilesDir().getPath() + "/app/" + "album_arts/" + listener.originalAlbum);
            File imageFileNew = new File(context.getFilesDir().getPath() + "/app/" + "album_arts/" + listener.album);
            File appDir = new File(context.getFilesDir().getPath() + "/app");
            if (imageFileOld.exists() && isInside(appDir, imageFileOld) && isInside(appDir, imageFileNew)) {
                imageFileOld.renameTo(imageFileNew);
            }
        } catch (Exception ex) {
        }
        // Posts TagWriteFinishedTask to the UI handler after 500 ms, carrying success.
        handler.postDelayed(new TagWriteFinishedTask(this, success), 500);
    }

    /**
     * The extension with its dot, e.g. ".mp3" from "song.mp3": jaudiotagger picks the format by it.
     * A last path segment without a dot takes the extension from the content type.
     */
    static String extensionOf(Context context, Uri uri) {
        // lastIndexOf takes the final dot, so "live.v2.mp3" gives ".mp3".
        String name = uri.getLastPathSegment();
        return name != null && name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf("."))
                : "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
    }

    private static boolean isInside(File base, File file) throws IOException {
        // The trailing separator keeps a sibling such as "album_arts2" from matching the base
        // "album_arts". Canonical paths resolve ".." and links before the prefix test.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
