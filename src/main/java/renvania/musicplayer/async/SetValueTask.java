/*
 * Abstract Runnable that stores the given int value for subclasses' run().
 */
package renvania.musicplayer.async;

public abstract class SetValueTask implements Runnable {

    public int value;

    public SetValueTask(int position, int value) {
        this.value=value;
    }
}
