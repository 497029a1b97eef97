package did.chicapps.jamesarthur;

import android.os.Environment;

public class StorageUtil {

    /**
     * Whether external storage, where the audio cache keeps its files, is mounted.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
