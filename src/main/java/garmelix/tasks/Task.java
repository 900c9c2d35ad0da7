/*
 * Abstract pair of callbacks a dialog calls, one per answer.
 */
package garmelix.tasks;

/**
 * The answer to a dialog: execute runs on yes, cancel on no.
 */
public abstract class Task
{
    public abstract void cancel();

    public abstract void execute();
}
