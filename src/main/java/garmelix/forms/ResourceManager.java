/*
 * Sets the canvas's static secondaryItems reference to null.
 */
package garmelix.forms;

/**
 * Frees what the list screens keep between screens.
 */
public final class ResourceManager
{
    public static void releaseAll()
    {
        GameCanvas.secondaryItems = null;
    }
}
