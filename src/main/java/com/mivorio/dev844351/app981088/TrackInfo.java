package com.mivorio.dev844351.app981088;

/** The tags of a track as the media retriever reads them; a tag the track lacks is null. */
public final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
