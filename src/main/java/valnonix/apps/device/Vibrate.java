package valnonix.apps.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibrate {
    private Vibrator vibrator;

    public Vibrate(Context context) {
        this.vibrator = (Vibrator) context.getSystemService("vibrator");
    }

    /**
     * Does nothing on hardware without a vibrator.
     */
    public void vibrate() {
        if (this.vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= 26) {
                // -1 picks the default amplitude for the one-shot effect.
                this.vibrator.vibrate(VibrationEffect.createOneShot(getDuration(), -1));
            } else {
                this.vibrator.vibrate(getDuration());
            }
        }
    }

    public long getDuration() {
        return 500L;
    }
}
