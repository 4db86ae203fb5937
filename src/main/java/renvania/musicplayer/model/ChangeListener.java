/*
 * Callback interface that receives the new boolean value when a change is reported.
 */
package renvania.musicplayer.model;

public interface ChangeListener {
    void onChanged(boolean newValue);
}
