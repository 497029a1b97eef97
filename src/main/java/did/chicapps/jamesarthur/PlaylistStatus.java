package did.chicapps.jamesarthur;

/**
 * Where the PlaylistManager stands with its current request; it persists the latest one.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own in-progress, done, error and cancel
     * values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
