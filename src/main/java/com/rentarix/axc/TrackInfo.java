package com.rentarix.axc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A track's tags, read from the ID3v2 tag at the start of its file.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags of the file that in starts; null when the file has no ID3v2 tag.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int idLength = version == 2 ? 3 : 4;
        int frameHeader = version == 2 ? 6 : 10;
        TrackInfo info = new TrackInfo();
        boolean found = false;
        for (int pos = 0; pos + frameHeader <= tag.length && tag[pos] != 0; ) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? (tag[pos + 3] & 0xff) << 16 | (tag[pos + 4] & 0xff) << 8 | tag[pos + 5] & 0xff
                    : version == 4 ? syncsafe(tag, pos + 4) : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | tag[pos + 7] & 0xff;
            int start = pos + frameHeader;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            if (id.charAt(0) == 'T') {
                String text = text(tag, start, size);
                switch (id) {
                    case "TIT2": case "TT2": info.title = text; found = true; break;
                    case "TPE1": case "TP1": info.artist = text; found = true; break;
                    case "TALB": case "TAL": info.album = text; found = true; break;
                    case "TYER": case "TYE": case "TDRC": info.year = text.length() > 4 ? text.substring(0, 4) : text; found = true; break;
                    default: break;
                }
            }
            pos = start + size;
        }
        return found ? info : null;
    }

    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | b[offset + 3] & 0x7f;
    }

    /** A text frame: its first byte names the encoding. */
    private static String text(byte[] b, int start, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = b[start];
        Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        return new String(b, start + 1, size - 1, charset).replaceAll("\u0000.*$", "").trim();
    }
}
