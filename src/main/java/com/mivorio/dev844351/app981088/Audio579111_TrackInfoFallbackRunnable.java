package com.mivorio.dev844351.app981088;

/** Shows the track info dialog without retrieved details */
final class Audio579111_TrackInfoFallbackRunnable
        implements Runnable
{
    final Audio579111 owner;
    final AudioItem item;

    Audio579111_TrackInfoFallbackRunnable(Audio579111 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as Audio579111_TrackInfoListener, with only the item's title
        // and description and blank retrieved details.
        owner.removeDialog(Audio579111.DIALOG_TRACK_INFO_WAITING);
        owner.endTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio579111.DIALOG_TRACK_INFO);
    }
}
