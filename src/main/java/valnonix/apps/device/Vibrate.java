/*
 * Runs one fixed-length vibration, and does nothing on devices without a vibrator.
 */
package valnonix.apps.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibrate {
    private Vibrator vibrator;

    public Vibrate(Context context) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate() {
        if (this.vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Oreo on, a one-shot VibrationEffect at default strength is used. Earlier
                // versions take the duration directly.
                this.vibrator.vibrate(VibrationEffect.createOneShot(getDuration(), VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                this.vibrator.vibrate(getDuration());
            }
        }
    }

    public long getDuration() {
        // The duration is in milliseconds and is the same for every call.
        return 500L;
    }
}
