package com.rentarix.axc;

/**
 * One entry of the audio cache: the file name of the downloaded track in the cache folder, its
 * size, its download or play state, and keep, set while the downloaded file is there to play.
 */
public class CacheItem {

    public enum DownloadState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * empty() returns this one shared object, so a change to its fields shows for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public String fileName;
    public int size;
    public DownloadState state = DownloadState.NONE;
    public boolean keep;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The entry of a key that the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
