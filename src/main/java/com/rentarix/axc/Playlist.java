/*
 * Holds tracks in list order plus, when shuffled, a separate play order that moveToPrevious and
 * advance walk through, translating currentIndex into a position and back. PlaylistExpander
 * collects the track entries from string-array resources, resolving playlist-file entries over the
 * network when expand is used, and build copies them into a new Playlist. PlaylistLoader writes a
 * playlist's fields and items to a JSON file in the app's files and, after open has parsed one,
 * read rebuilds a Playlist from it. Both helpers report progress through a volatile LoaderState
 * that another thread can set to CANCELLED.
 */
package com.rentarix.axc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, its shuffle and repeat modes, and the player
 * state last seen for it. Playlists are built from the track resources by PlaylistExpander and
 * stored and read back by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The type of a track entry whose file is a playlist file that lists streams. */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * A play request that waits for its playlist to be loaded: the playlist id and the track
     * index. AudioService sets it and takes it when the playlist manager hands the list over.
     */
    static volatile String pendingPlaylistId;
    /**
     * -1 with a null id means no request waits; resetPending restores both together.
     */
    static volatile int pendingIndex = -1;

    public String id;
    public String name;
    public String author;
    public String description;
    public String category;
    public String artwork;
    public String folderPath;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader.save, so a playlist read back starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order while shuffled: order[position] is an index into items. */
    private int[] order;
    /**
     * -1 means no track is selected; getItem() then returns null and advance starts from the first
     * track of the play order.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // Keeps the given list itself, not a copy; build passes in a fresh copy so later changes
        // to the expander do not reach the playlist.
        this.items = items;
    }

    static void resetPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
    }

    /**
     * True when the track resources hold an entry that must be expanded in the background: a
     * playlist file that lists streams.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // A type array shorter than the file array gives "", so only the file's extension
            // decides for those entries.
            if (isPlaylistFile(files[i], i < types.length ? types[i] : "")) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file, String type) {
        // Lower-cases and cuts any query or fragment before checking the extension:
        // "Radio.PLS?sid=1" becomes "radio.pls" and counts as a playlist file.
        String path = file.toLowerCase().replaceFirst("[?#].*$", "");
        return TYPE_PLAYLIST.equals(type) || path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, not even one with itself; isEqualTo
        // covers that case by identity.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same list order, whatever the play order. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares position by position, so the same tracks in another list order do not count
            // as the same content.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Playlist other) {
        return other == this || (isSameAs(other) && isSameContent(other));
    }

    /** Makes a new random play order; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            indexes.add(i);
        }
        // order is a permutation of 0..size-1; shuffling anew changes what position the current
        // track has, but not currentIndex.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < size(); i++) {
            // Returns the first match, so a URL listed twice resolves to its earlier index.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isSelectable(int index) {
        return getItem(index) != null;
    }

    /** The key of the track in the audio cache. */
    public String getIdAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public void moveToPrevious() {
        if (size() > 0) {
            // From the first position this wraps to the last: sequential with 5 tracks at index 0
            // gives position -1 and then index 4; with no current track (-1) it also lands on the
            // last.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? size() - 1 : position);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, repeat ONE_TRACK stays on it
     * and repeat OFF stops after the last one (false); otherwise the list wraps around.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a track ending keeps ONE_TRACK on the same track; a MANUAL skip moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // Past the end: sequential with 3 tracks at index 2, a TRACK_ENDED with repeat OFF returns
        // false and leaves index 2; any other case wraps to position 0.
        if (position >= size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** A list in SHUFFLE mode, however it was made, gets a play order when it first needs one. */
    private boolean isShuffled() {
        // A new order is made when none exists or the track count changed; switching to SEQUENTIAL
        // keeps the old order, which is reused if SHUFFLE returns with the same count.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int positionOf(int index) {
        if (isShuffled()) {
            for (int position = 0; position < order.length; position++) {
                // A linear search for the index in the play order; -1 when the index is not there,
                // as for currentIndex -1.
                if (order[position] == index) {
                    return position;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        // position must be within 0..size-1, which both callers ensure before calling.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Builds a playlist from the track resources. setResources takes the entries as they are;
     * expand resolves each playlist-file entry into the streams it lists (this reads the network,
     * so it runs on a worker thread and can be cancelled).
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String author;
        public String description;
        public String category;
        public String artwork;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so a cancel made from another thread is seen by the expand loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                // Takes each entry as it is, playlist files included; a missing title, description
                // or type becomes "", and the type picks the source through sourceOf.
                items.add(new AudioItem(fileArray[i], entry(titleArray, i), entry(descriptionArray, i), sourceOf(entry(typeArray, i))));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancel is checked before each entry, so a playlist file already being read is
            // finished first and its streams still added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = entry(titles, i);
                String description = entry(descriptions, i);
                if (isPlaylistFile(files[i], entry(types, i))) {
                    try {
                        // The streams listed by the file replace the entry; its title and
                        // description serve as fallbacks for them.
                        items.addAll(readPlaylistFile(files[i], title, description));
                    } catch (IOException e) {
                        // A playlist file that cannot be read adds no streams
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, sourceOf(entry(types, i))));
                }
            }
            // A cancelled run keeps CANCELLED and the items read so far, which build will still
            // use.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // A copy, so later expand or setResources calls on this expander leave the built
            // playlist alone.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        private static AudioItem.Source sourceOf(String type) {
            // "asset" gives ASSET, "stream" gives LIVE; anything else, including "" and
            // "playlist", gives FILE.
            switch (type) {
                case "asset":
                    return AudioItem.Source.ASSET;
                case "stream":
                    return AudioItem.Source.LIVE;
                default:
                    return AudioItem.Source.FILE;
            }
        }

        /**
         * Reads a .pls (FileN= / TitleN= lines) or an .m3u (#EXTINF title lines, then one URL a
         * line) playlist file. Each stream it lists becomes a live item; one without a title of
         * its own takes the entry's.
         */
        private static List<AudioItem> readPlaylistFile(String url, String title, String description) throws IOException {
            List<String> urls = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String extinf = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    String lower = line.toLowerCase();
                    // Matched on the lower-cased line so FILE3= counts too, while the value is cut
                    // from the original line to keep the URL's case.
                    if (lower.matches("file\\d+=.*")) {
                        // The digits between "file" and "=": "File3=..." gives n = 3, stored at
                        // index 2 so that FileN and TitleN entries line up.
                        int n = Integer.parseInt(lower.substring(4, lower.indexOf('=')));
                        set(urls, n - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (lower.matches("title\\d+=.*")) {
                        int n = Integer.parseInt(lower.substring(5, lower.indexOf('=')));
                        set(titles, n - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (lower.startsWith("#extinf:")) {
                        // "#EXTINF:-1,My Station" keeps "My Station" for the next URL line;
                        // without a comma the title is null.
                        extinf = line.contains(",") ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        // A bare line is taken as a URL, while lines starting with # or [ (such as
                        // [playlist]) and key=value lines are skipped by the condition above; the
                        // #EXTINF title is inserted at the URL's own index so titles stays aligned
                        // with urls.
                        titles.add(urls.size(), extinf);
                        urls.add(line);
                        // Cleared so a title is used only for the URL line right after it.
                        extinf = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> streams = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                // Gaps left by numbering, such as File1 and File3 with no File2, are null and
                // skipped.
                if (urls.get(i) != null) {
                    // An empty or missing stream title falls back to the entry's title.
                    String streamTitle = i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
                    streams.add(new AudioItem(urls.get(i), streamTitle, description, AudioItem.Source.LIVE));
                }
            }
            return streams;
        }

        private static void set(List<String> list, int index, String value) {
            // Adds nulls until the index exists, then replaces it: set(list, 2, x) on an empty
            // list gives [null, null, x].
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }
    }

    /**
     * Stores a playlist as JSON in the app's files and reads it back; timestamp is the time the
     * file was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can cancel an open in progress by setting
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The file is looked up by name in the app's private files; a missing one sets FAILED
            // before throwing.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            // Reads the whole file into an array of its length, checking for a cancel between
            // reads; the loop stops early if the stream ends sooner.
            byte[] bytes = new byte[(int) file.length()];
            try (InputStream in = context.openFileInput(filename)) {
                int read = 0;
                while (read < bytes.length && state != LoaderState.CANCELLED) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            // A cancelled open parses nothing and leaves the previously parsed json, if any, in
            // place.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // Invalid JSON sets FAILED without throwing, so a caller learns of it only from
                // hasFailed.
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * Needs a completed open first: it builds from the json that open parsed, and a fresh
         * loader has none.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // url and source must be present; a missing title or description becomes "",
                    // while missing artist, album and year stay null.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.folderPath = json.optString("folderPath", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // An enum name not in the enum throws IllegalArgumentException, which is turned
                // into an IOException below along with JSON errors.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is taken as stored, without a range check; getItem returns null if
                // it is outside the list.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Marks FAILED before rethrowing so callers polling the state see the failure too.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs the loader made with a playlist; the no-argument constructor serves open and
            // read.
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // Android's JSONObject.put removes a key whose value is null, so null fields are
                // left out of the file and read brings them back as null or "".
                o.put("id", playlist.id).put("name", playlist.name).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("folderPath", playlist.folderPath)
                        .put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                File file = context.getFileStreamPath(filename);
                // Writes the whole text to a .tmp file first and renames it over the target
                // afterwards, so a write that fails part way leaves the previously saved file
                // untouched.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
