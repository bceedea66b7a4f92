package polis.app.callrecorder.storage;

/**
 * Answer of a yes/no prompt back to the screen that opened it. Each screen overrides the one
 * method its prompt answers; the other does nothing.
 */
public interface NotificationToggleListener {

    /**
     * Answer of RecordingNotifier.
     *
     * @param turnedOff true when the user agreed to turn the recording notification off
     */
    default void onNotificationToggled(boolean turnedOff) {
    }

    /**
     * Answer of the removable storage prompt.
     *
     * @param choiceRemovable true when the user chose the removable storage
     */
    default void applyStorageChoice(boolean choiceRemovable) {
    }
}
