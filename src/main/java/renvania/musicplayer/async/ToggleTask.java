/*
 * Abstract Runnable base whose constructor takes a boolean; subclasses supply run().
 */
package renvania.musicplayer.async;

public abstract class ToggleTask implements Runnable {
    public ToggleTask(boolean value) {}
}
