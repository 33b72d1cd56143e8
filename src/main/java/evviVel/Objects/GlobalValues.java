package evviVel.Objects;

/**
 * Values shared by the screens while the app runs.
 */
public class GlobalValues
{
    /** When the line information was last fetched from the server (ms). */
    public static long LINE_INFO_UPDATE_TIME = 0;

    /** When the conversations were last fetched from the server; the Messages page fetches them again once this is 30 minutes old (0 forces it). */
    public static long MSG_CONVERSATIONS_UPDATE_TIME = 0;

    /** The call type the server last gave for the line. */
    public static int SERVER_CALL_TYPE = 0;
}
