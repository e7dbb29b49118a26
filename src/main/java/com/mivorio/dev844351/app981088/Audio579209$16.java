package com.mivorio.dev844351.app981088;

final class Audio579209$16 implements StreamMetadataTask.Listener {
   final Audio579209 outer;
   final AudioItem item;

   Audio579209$16(Audio579209 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in streamError. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.outer.streamError = message;
      }

   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      Audio579209.access$2900(this.outer, this.item, result);
   }
}
