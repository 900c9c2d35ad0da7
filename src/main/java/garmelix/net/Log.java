/*
 * log prints any object's string form to standard output; the shared connection field starts null.
 */
package garmelix.net;

/**
 * The log, and the link to the server that the screens send their requests through.
 */
public final class Log
{
    public static ServerConnection connection;

    public static void log(Object message)
    {
        System.out.println(message);
    }
}
