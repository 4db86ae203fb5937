/*
 * Holds one theme-grid entry as read-only values; name is stored but has no getter.
 */
package renvania.musicplayer.model;

/**
 * One entry of the theme grid: the wallpaper drawable, its preview drawable and its index.
 */
public class ThemeItem {

    int theme,imageResource,id;
    String name;

    public ThemeItem(int theme, int imageResource, int id, String name) {
        this.theme=theme;
        this.imageResource=imageResource;
        this.id=id;
        this.name=name;
    }

    public int getTheme() {
        return theme;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getId() {
        return id;
    }
}
