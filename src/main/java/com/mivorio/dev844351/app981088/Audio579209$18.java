package com.mivorio.dev844351.app981088;

final class Audio579209$18 implements Runnable {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209$18(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description. Every other field is blanked,
      // so nothing carries over from an earlier track.
      this.outer.removeDialog(3);
      Audio579209.access$4500(this.outer);
      Audio579209.access$4700(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackNotes = "";
      this.outer.trackDescription = this.item.description;
      Audio579209.access$4300(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
