/*
 * Fills the outer object's track info fields from the audio item alone, blanking artist, album,
 * year and trackInfoShoutcast after ending the lookup and removing dialog 3. It then shows dialog
 * 2.
 */
package com.mivorio.dev844351.app981088;

final class Audio579209_TrackInfoFallbackRunnable implements Runnable {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209_TrackInfoFallbackRunnable(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.endTrackInfoLookup();
      // Unlike the listener, this prepares the dialog before the fields are set.
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.scrollTrackInfoToTop();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
