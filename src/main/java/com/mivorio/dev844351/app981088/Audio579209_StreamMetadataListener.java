/*
 * Connects a stream metadata lookup for one AudioItem back to Audio579209. A result goes with that
 * item to prepareTrackInfo, and some errors record their message in lastFailedStreamUrl.
 */
package com.mivorio.dev844351.app981088;

final class Audio579209_StreamMetadataListener implements StreamMetadataTask.Listener {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209_StreamMetadataListener(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in lastFailedStreamUrl. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.outer.lastFailedStreamUrl = message;
      }

   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      // Each listener holds its own item, so a result is always paired with the track it was
      // started for.
      this.outer.prepareTrackInfo(this.item, result);
   }
}
