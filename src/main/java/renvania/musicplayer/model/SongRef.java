/*
 * Pairs a song's path with its title; both are set in the constructor and read through getters.
 */
package renvania.musicplayer.model;

public class SongRef {

    String path;
    String title;

    public SongRef(String path, String title, boolean exists) {
        this.path = path;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
