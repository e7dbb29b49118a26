package com.mivorio.dev844351.app981088;

/** Receives track info for an audio item and shows it */
final class Audio579111_TrackInfoListener
        implements TrackInfoListener
{
    final Audio579111 owner;
    final AudioItem item;

    Audio579111_TrackInfoListener(Audio579111 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // This follows the same sequence as Audio579111_TrackInfoFallbackRunnable, but fills
        // artist, album and year from the retrieved info.
        owner.removeDialog(Audio579111.DIALOG_TRACK_INFO_WAITING);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            // A null result gives the same blank details as the fallback in
            // Audio579111_TrackInfoFallbackRunnable.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        // All track info fields are assigned before showDialog(DIALOG_TRACK_INFO) is called.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio579111.DIALOG_TRACK_INFO);
    }
}
