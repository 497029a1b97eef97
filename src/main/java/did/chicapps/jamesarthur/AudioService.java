package did.chicapps.jamesarthur;

/**
 * The player's side of playlists, as far as this part of the app reaches it: the PlaylistManager
 * tells it of each playlist it loads or expands, and it keeps the last one to play from.
 */
public class AudioService {
    /**
     * Volatile because PlaylistManager writes it on its worker thread. Readers see the last
     * playlist handed over.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
