package evviVel.Objects;

/**
 * Values shared by the screens while the app runs.
 */
public class GlobalValues
{
    /** When the line information was last fetched from the server (ms). */
    public static long LINE_INFO_UPDATE_TIME = 0;

    /** When the message conversations last changed; the Messages page reloads when it is newer than its list. */
    public static long MSG_CONVERSATIONS_UPDATE_TIME = 0;

    /** The call type the server last gave for the line. */
    public static int SERVER_CALL_TYPE = 0;
}
