package notifications;

/**
 * Called before FcmService creates its notification channel. The channel itself is made by the
 * caller, so nothing else needs preparing.
 */
public class OreoChannelHelper {

    public static void prepare() {
    }
}
