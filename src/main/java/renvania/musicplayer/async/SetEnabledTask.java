/*
 * Abstract Runnable holding a boolean given at construction for its run().
 */
package renvania.musicplayer.async;

public abstract class SetEnabledTask implements Runnable {
    public boolean value;
    public SetEnabledTask(boolean value) {
        this.value=value;
    }
}
