/*
 * Reports a failed track info lookup by removing dialog 3 from the activity and showing a long
 * toast with unable_to_get_track_info.
 */
package com.mivorio.dev844351.app981088;

import android.widget.Toast;

final class Audio579209_TrackInfoErrorRunnable implements Runnable {
   final Audio579209 outer;

   Audio579209_TrackInfoErrorRunnable(Audio579209 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is closed first.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
