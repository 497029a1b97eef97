package did.chicapps.jamesarthur;

/**
 * What the audio cache keeps of one entry: the name of its file in the cache directory, whether
 * that file is downloaded, the entry's status and its download progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty until a file is assigned. AudioCacheMap treats an empty name as no file.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * An entry that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
