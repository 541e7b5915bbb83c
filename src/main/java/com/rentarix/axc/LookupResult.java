package com.rentarix.axc;

/**
 * A live stream server's status as its status page (7.html) gives it: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class LookupResult {
    private static final LookupResult EMPTY = new LookupResult();

    public int currentListeners;
    public int onlineFlag;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    public String songTitle = "";

    /** The result of no lookup; it is told apart by identity. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a status page: "<html><body>3,1,9,100,5,128,Song</body></html>".
     * Null when it is not one.
     */
    static LookupResult parse(String html) {
        // Removes every tag, across lines too, so the example leaves "3,1,9,100,5,128,Song".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // Limit 7 keeps commas in the title: "...,128,Song, Part 2" gives "Song, Part 2".
        String[] fields = body.split(",", 7);
        // Six numbers are required; only the title may be missing, and then it is "".
        if (fields.length < 6) {
            return null;
        }
        try {
            LookupResult result = new LookupResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineFlag = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getDescription() {
        return songTitle;
    }
}
