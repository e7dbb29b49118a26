package com.mivorio.dev844351.app981088;

/** Receives track info for an audio item and shows it */
final class Audio579111$17
        implements TrackInfoListener
{
    final Audio579111 owner;
    final AudioItem item;

    Audio579111$17(Audio579111 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // This follows the same sequence as Audio579111$18, but fills artist, album and year from
        // the retrieved info.
        owner.removeDialog(3);
        Audio579111.removeRetrieveTrackInfoTimeout(owner);
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            // A null result gives the same blank details as the fallback in Audio579111$18.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio579111.removeRetrieveTrackInfoConnection(owner);
        // All track info fields are assigned before showDialog(2) is called.
        owner.showingTrackInfo = true;
        Audio579111.setupBackAfterAllowInput(owner);
        owner.showDialog(2);
    }
}
