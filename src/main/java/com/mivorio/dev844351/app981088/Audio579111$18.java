package com.mivorio.dev844351.app981088;

/** Shows the track info dialog without retrieved details */
final class Audio579111$18
        implements Runnable
{
    final Audio579111 owner;
    final AudioItem item;

    Audio579111$18(Audio579111 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as Audio579111$17, with only the item's title and description
        // and blank retrieved details.
        owner.removeDialog(3);
        Audio579111.removeRetrieveTrackInfoTimeout(owner);
        Audio579111.setupBackAfterAllowInput(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio579111.removeRetrieveTrackInfoConnection(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
