package com.mivorio.dev844351.app981088;

final class Audio579209$17 implements TrackInfoListener {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209$17(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
      this.outer.removeDialog(3);
      Audio579209.access$4500(this.outer);
      this.outer.trackTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year blank instead of null.
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackNotes = "";
      this.outer.trackDescription = this.item.description;
      Audio579209.access$4300(this.outer);
      this.outer.showingTrackInfo = true;
      Audio579209.access$4700(this.outer);
      this.outer.showDialog(2);
   }
}
