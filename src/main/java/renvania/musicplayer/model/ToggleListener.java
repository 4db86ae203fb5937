/*
 * Callback interface handed the new boolean state when something is toggled.
 */
package renvania.musicplayer.model;

public interface ToggleListener {
    void onToggled(boolean newValue);
}
