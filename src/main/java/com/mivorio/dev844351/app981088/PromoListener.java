package com.mivorio.dev844351.app981088;

import android.app.Activity;
import android.view.View;

/**
 * Told when an AnimatedPanel's promo view is bound or dismissed.
 */
public interface PromoListener {
    void onDismiss();
    void onBind(Activity activity, View view);
}
