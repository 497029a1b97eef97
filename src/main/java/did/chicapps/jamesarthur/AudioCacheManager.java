package did.chicapps.jamesarthur;

/**
 * What a holder of the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheManager {

    /**
     * Told of each change of an entry's status, by key.
     */
    interface StatusListener {
        /**
         * Called only when the status really changes, outside the map's lock, on the thread that
         * set it.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
