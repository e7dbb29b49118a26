package com.mivorio.dev844351.app981088;

/**
 * The status of a SHOUTcast v1 stream as its host reports it in {@code /7.html}: one line
 * {@code current,status,peak,max,unique,bitrate,songtitle} inside the page's body.
 */
public final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** non-zero when the stream is online */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The "no data" marker, compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status line out of a 7.html page. The song title is the rest of the line, commas
     * included. A page without the six numbers and the title field gives {@link #empty()}.
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    /** The song now playing, "" when the host names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
