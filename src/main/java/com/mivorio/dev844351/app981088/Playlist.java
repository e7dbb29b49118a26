package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. One instance is
 * shared by a screen, its playlist manager and the playback service, so the navigation methods
 * are synchronized.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum PlayOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** the user asked for the next track */
        MANUAL,
        /** the current track played to its end */
        COMPLETED
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    /** asset folder of ASSET tracks (null or empty: the root of assets/) */
    public String folder;
    public PlaylistSource source;
    public String activityClassName;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public volatile PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final AudioItem[] items;
    /** shuffled play order: order[k] is the list position played k-th */
    private int[] order;
    /** whether order was drawn; a SHUFFLE play order set on the field alone draws it on first use */
    private boolean drawn;
    private int currentIndex = -1;

    private Playlist(AudioItem[] items) {
        this.items = items;
        this.order = new int[items.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * @return whether debug logging of playlist moves is on (adb shell setprop log.tag.Playlist DEBUG)
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * @return true when any entry of the arrays is a feed, which only the playlist manager can
     *         expand; false also when the arrays are missing
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            Resources res = context.getResources();
            String[] types = res.getStringArray(typesRes);
            String[] files = res.getStringArray(filesRes);
            for (int i = 0; i < types.length && i < files.length; i++) {
                if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.FEED) {
                    return true;
                }
            }
        }
        catch (Resources.NotFoundException e) {
            // no arrays, nothing to expand
        }
        return false;
    }

    public int size() {
        return items.length;
    }

    /** @return the item at list position index, null when out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items[index] : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items[index].uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.length;
    }

    /** @return the current list position, -1 for none */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes index current; an invalid index is ignored. */
    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** @return the position of this very item object, -1 for none */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** @return the position of the first item with this URI, -1 for none */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return whether playlist is a copy of this screen's playlist (same id) */
    public boolean isSamePlaylist(Playlist playlist) {
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /** @return whether playlist is this one or has its id, the same tracks at the same positions and the same current track */
    public boolean isEqualTo(Playlist playlist) {
        return playlist == this || isSamePlaylist(playlist) && hasSameTracks(playlist) && getCurrentIndex() == playlist.getCurrentIndex();
    }

    /** @return whether playlist plays the same tracks in the same order, shuffle included */
    public boolean hasSameTrackOrder(Playlist playlist) {
        if (playlist == this) {
            return true;
        }
        if (playlist == null || !hasSameTracks(playlist)) {
            return false;
        }
        PlayOrder otherPlayOrder = playlist.playOrder;
        int[] otherOrder;
        synchronized (playlist) {
            otherOrder = playlist.order.clone();
        }
        synchronized (this) {
            return playOrder == otherPlayOrder
                    && (playOrder != PlayOrder.SHUFFLE || Arrays.equals(order, otherOrder));
        }
    }

    private boolean hasSameTracks(Playlist playlist) {
        if (playlist.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!items[i].uri.equals(playlist.items[i].uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order with the current track first. List positions stay as they are.
     */
    public synchronized void shuffle() {
        drawn = true;
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        if (currentIndex != -1) {
            int k = playPosition(currentIndex, PlayOrder.SHUFFLE);
            order[k] = order[0];
            order[0] = currentIndex;
        }
    }

    private int playPosition(int index, PlayOrder playOrder) {
        if (playOrder != PlayOrder.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int indexAt(int position, PlayOrder playOrder) {
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /** @return the play order, its order drawn first when it is SHUFFLE and none was drawn */
    private synchronized PlayOrder drawnPlayOrder() {
        PlayOrder playOrder = this.playOrder;
        if (playOrder == PlayOrder.SHUFFLE && !drawn) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK repeats the current track unless the
     * user asked for the next one; at the end of the list only ALL_TRACKS starts over.
     *
     * @return false when there is no next track (the current track stays)
     */
    public synchronized boolean next(AdvanceReason reason) {
        PlayOrder playOrder = drawnPlayOrder();
        boolean moved = true;
        if (items.length == 0) {
            moved = false;
        }
        else if (currentIndex == -1) {
            currentIndex = indexAt(0, playOrder);
        }
        else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL) {
            int position = playPosition(currentIndex, playOrder) + 1;
            if (position < items.length) {
                currentIndex = indexAt(position, playOrder);
            }
            else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = indexAt(0, playOrder);
            }
            else {
                moved = false;
            }
        }
        if (isDebugEnabled()) {
            Log.d(TAG, "next(" + reason + ") " + id + ": " + currentIndex + (moved ? "" : " (end)"));
        }
        return moved;
    }

    /**
     * Moves to the previous track of the play order; before the first track only ALL_TRACKS goes
     * round to the last one.
     *
     * @return false when there is no previous track (the current track stays)
     */
    public synchronized boolean previous() {
        PlayOrder playOrder = drawnPlayOrder();
        boolean moved = true;
        if (items.length == 0) {
            moved = false;
        }
        else if (currentIndex == -1) {
            currentIndex = indexAt(0, playOrder);
        }
        else {
            int position = playPosition(currentIndex, playOrder) - 1;
            if (position >= 0) {
                currentIndex = indexAt(position, playOrder);
            }
            else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = indexAt(items.length - 1, playOrder);
            }
            else {
                moved = false;
            }
        }
        if (isDebugEnabled()) {
            Log.d(TAG, "previous() " + id + ": " + currentIndex + (moved ? "" : " (start)"));
        }
        return moved;
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("source", source != null ? source.name() : null);
        json.put("activityClassName", activityClassName);
        json.put("description", description);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("link", link);
        json.put("playOrder", drawnPlayOrder().name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray orderJson = new JSONArray();
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        AudioItem[] items = new AudioItem[tracks.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject track = tracks.getJSONObject(i);
            items[i] = new AudioItem(track.getString("uri"), optString(track, "title"),
                    optString(track, "description"), AudioItem.Type.valueOf(track.getString("type")),
                    optString(track, "artist"), optString(track, "album"), optString(track, "year"));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = optString(json, "id");
        playlist.title = optString(json, "title");
        playlist.folder = optString(json, "folder");
        String source = optString(json, "source");
        playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
        playlist.activityClassName = optString(json, "activityClassName");
        playlist.description = optString(json, "description");
        playlist.author = optString(json, "author");
        playlist.imageUrl = optString(json, "imageUrl");
        playlist.link = optString(json, "link");
        playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray orderJson = json.getJSONArray("order");
        boolean[] seen = new boolean[items.length];
        if (orderJson.length() != items.length) {
            throw new JSONException("order does not match tracks");
        }
        for (int k = 0; k < items.length; k++) {
            int index = orderJson.getInt(k);
            if (index < 0 || index >= items.length || seen[index]) {
                throw new JSONException("order is no permutation");
            }
            seen[index] = true;
            playlist.order[k] = index;
        }
        playlist.drawn = playlist.playOrder == PlayOrder.SHUFFLE;
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static String optString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name, null);
    }

    /**
     * Collects a screen's entries and builds its playlist. build() expands feed entries into their
     * tracks over HTTP, so the playlist manager calls it on its worker thread; cancel() stops it.
     */
    public static class PlaylistBuilder {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String id;
        public String folder;
        public PlaylistSource source;
        public String activityClassName;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private String title;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four string arrays (see addTracks(String[]...)). */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one entry per file; the other arrays may be shorter (empty title and description,
         * type taken from the file's scheme).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = types != null && i < types.length ? types[i] : null;
                entries.add(new AudioItem(files[i],
                        titles != null && i < titles.length ? titles[i] : null,
                        descriptions != null && i < descriptions.length ? descriptions[i] : null,
                        AudioItem.Type.parse(type, files[i]), null, null, null));
            }
            return this;
        }

        /**
         * @return the playlist, with each feed entry replaced by the feed's tracks; null when
         *         cancelled or when a feed cannot be fetched or read
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = RUNNING;
            try {
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (AudioItem entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.FEED) {
                        readFeed(entry.uri, tracks);
                    }
                    else {
                        tracks.add(entry);
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(tracks.toArray(new AudioItem[tracks.size()]));
                playlist.id = id;
                playlist.title = title;
                playlist.folder = folder;
                playlist.source = source;
                playlist.activityClassName = activityClassName;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.playOrder = playOrder;
                playlist.repeatMode = repeatMode;
                if (playOrder == PlayOrder.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            }
            catch (IOException e) {
                Log.w(TAG, "feed of " + id + " not read: " + e);
                return null;
            }
            finally {
                state = DONE;
            }
        }

        /** Stops build(), also in the middle of fetching a feed. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return true until build() starts */
        public boolean isPending() {
            return state == PENDING;
        }

        /** @return true while build() runs */
        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * Fetches a podcast RSS feed and adds a REMOTE track for each item's enclosure (resolved
         * against the feed's URL), with the item's title and description. Channel details fill
         * the playlist's metadata that was not given.
         */
        private void readFeed(final String feedUri, List<AudioItem> tracks) throws IOException {
            // The fetch runs on a thread of its own: a connection that is still being opened
            // ignores disconnect(), so build() waits for it only while it is not cancelled.
            final List<AudioItem> feedTracks = new ArrayList<AudioItem>();
            FutureTask<Void> fetch = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    fetchFeed(feedUri, feedTracks);
                    return null;
                }
            });
            Thread thread = new Thread(fetch, "PlaylistBuilder feed");
            thread.setDaemon(true);
            thread.start();
            try {
                while (true) {
                    try {
                        fetch.get(100, TimeUnit.MILLISECONDS);
                        break;
                    }
                    catch (TimeoutException e) {
                        if (cancelled) {
                            return;
                        }
                    }
                }
            }
            catch (ExecutionException e) {
                // a cancel's disconnect may fail the fetch in any way
                if (cancelled) {
                    return;
                }
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
            catch (InterruptedException e) {
                cancel();
                Thread.currentThread().interrupt();
                return;
            }
            tracks.addAll(feedTracks);
        }

        private void fetchFeed(String feedUri, List<AudioItem> tracks) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUri).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            connection = c;
            try {
                if (cancelled) {
                    return;
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUri);
                }
                InputStream in = c.getInputStream();
                try {
                    parseFeed(in, c.getURL(), tracks);
                }
                finally {
                    in.close();
                }
            }
            catch (XmlPullParserException e) {
                throw new IOException("not a feed: " + feedUri, e);
            }
            finally {
                connection = null;
                c.disconnect();
            }
        }

        private void parseFeed(InputStream in, URL base, List<AudioItem> tracks)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (cancelled) {
                    return;
                }
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    }
                    else if ("image".equals(name)) {
                        inImage = true;
                    }
                    else if ("enclosure".equals(name) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if ("itunes:image".equals(name) && !inItem && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                    else if ("title".equals(name) && inItem) {
                        itemTitle = parser.nextText();
                    }
                    else if ("title".equals(name) && !inImage && title == null) {
                        title = parser.nextText();
                    }
                    else if ("description".equals(name)) {
                        String text = parser.nextText();
                        if (inItem) {
                            itemDescription = text;
                        }
                        else if (description == null) {
                            description = text;
                        }
                    }
                    else if ("itunes:author".equals(name) && !inItem && author == null) {
                        author = parser.nextText();
                    }
                    else if ("url".equals(name) && inImage && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                    else if ("link".equals(name) && !inItem && !inImage && link == null) {
                        link = parser.nextText();
                    }
                }
                else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        if (enclosure != null && enclosure.trim().length() > 0) {
                            tracks.add(new AudioItem(new URL(base, enclosure.trim()).toString(),
                                    itemTitle, itemDescription, AudioItem.Type.REMOTE, null, null, null));
                        }
                    }
                    else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files folder and loads it back with its save
     * time. loadMode may be set to CANCELLED from another thread; the loader never overwrites that.
     */
    public static class PlaylistLoader {

        public enum LoadMode {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadMode> modeUpdater =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadMode.class, "loadMode");

        public volatile LoadMode loadMode = LoadMode.PENDING;
        /** save time of the loaded or saved playlist in ms (0: unknown) */
        public long timestamp;

        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader for save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadMode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            LoadMode mode = loadMode;
            return mode == LoadMode.LOADING || mode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        /** @return true when load() ended without a playlist and without an exception (interrupted) */
        public boolean hasError() {
            return loadMode == LoadMode.FAILED;
        }

        private void finish(LoadMode from, LoadMode to) {
            modeUpdater.compareAndSet(this, from, to);
        }

        /**
         * Reads the file; afterwards createPlaylist() gives the playlist and timestamp its save
         * time. Does nothing when cancelled.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is no saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (!modeUpdater.compareAndSet(this, LoadMode.PENDING, LoadMode.LOADING)) {
                return;
            }
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (loadMode == LoadMode.CANCELLED) {
                        return;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        finish(LoadMode.LOADING, LoadMode.FAILED);
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                timestamp = json.optLong("timestamp", 0L);
                playlist = loaded;
                finish(LoadMode.LOADING, LoadMode.DONE);
            }
            catch (JSONException | IllegalArgumentException e) {
                finish(LoadMode.LOADING, LoadMode.FAILED);
                throw new IOException("not a saved playlist: " + filename, e);
            }
            catch (IOException e) {
                finish(LoadMode.LOADING, LoadMode.FAILED);
                throw e;
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. The file is replaced only
         * once it is completely written.
         */
        public void save(Context context, String filename) throws IOException {
            modeUpdater.compareAndSet(this, LoadMode.PENDING, LoadMode.SAVING);
            String tempName = filename + ".tmp";
            try {
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                    out.getFD().sync();
                }
                finally {
                    out.close();
                }
                File temp = context.getFileStreamPath(tempName);
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("cannot replace " + filename);
                }
                timestamp = now;
                finish(LoadMode.SAVING, LoadMode.DONE);
            }
            catch (JSONException e) {
                finish(LoadMode.SAVING, LoadMode.FAILED);
                throw new IOException("cannot write " + filename, e);
            }
            catch (IOException e) {
                finish(LoadMode.SAVING, LoadMode.FAILED);
                context.deleteFile(tempName);
                throw e;
            }
        }

        /** @return the loaded playlist, null before a successful load() */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }
    }
}
