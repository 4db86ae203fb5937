/*
 * Produces MP3 files with real tags that both jaudiotagger and the app can read, so tests control
 * each song's title, artist, album, genre and length.
 */
package renvania.musicplayer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileOutputStream;

/** Makes real, tagged MP3 files for the tests: silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
public class Songs
{
    /** Writes folder/name.mp3 lasting about seconds, tagged with title, artist, album and genre. */
    public static File mp3(File folder, String name, int seconds, String title, String artist, String album, String genre) throws Exception
    {
        // Creates the folder and any missing parents, so callers may name a subfolder that doesn't
        // exist yet.
        folder.mkdirs();
        File file = new File(folder, name + ".mp3");
        // Every frame is the same 417 bytes: four fixed header bytes followed by zeros.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Integer division drops the partial frame, and the extra frame makes up for it: 3
            // seconds gives 3*44100/1152 = 114, plus 1 makes 115 frames.
            for (int i = 0; i < seconds * 44100 / 1152 + 1; i++)
                out.write(frame);
        }
        // The tag is added only after the audio is written: the file is read back, its default tag
        // taken or created, the four fields set, and commit writes them into the file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        audio.commit();
        return file;
    }
}
