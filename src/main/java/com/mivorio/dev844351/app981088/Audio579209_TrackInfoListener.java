/*
 * Fills the outer object's track info fields from a lookup result, with the title and description
 * always taken from the item. It removes dialog 3 and ends the lookup first, and prepares and
 * shows dialog 2 only after every field is set.
 */
package com.mivorio.dev844351.app981088;

final class Audio579209_TrackInfoListener implements TrackInfoListener {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209_TrackInfoListener(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.endTrackInfoLookup();
      this.outer.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year empty, giving the same text the fallback
      // runnable shows.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.scrollTrackInfoToTop();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
