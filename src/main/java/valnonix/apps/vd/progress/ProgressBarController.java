/*
 * Drives a ProgressBar from ProgressListener callbacks. Each progress value is written to the bar,
 * and the bar is shown only while the value is strictly between 0 and its max; otherwise it is
 * hidden. onFinish hides the bar and blocks show until onStart makes the controller active again.
 */
package valnonix.apps.vd.progress;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarController implements ProgressListener {

    private ProgressBar progressBar;
    private boolean active;


    public ProgressBarController(ProgressBar progressBar) {
        this.progressBar = progressBar;
        active = true;
    }


    @Override
    public void onStart() {
        active = true;
    }

    @Override
    public void onFinish() {
        active = false;
        hide();
    }

    public void show() {
        if (active) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // INVISIBLE keeps the bar's layout space, so hiding it does not shift other views.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onProgress(int value) {
        progressBar.setProgress(value);

        updateVisibility();
    }

    private void updateVisibility() {
        if (isInProgress()) {
            show();
        } else {
            hide();
        }
    }

    private boolean isInProgress() {
        // With max 100, values 1 to 99 show the bar, while 0 and 100 hide it.
        return progressBar.getProgress() > 0 && progressBar.getProgress() < progressBar.getMax();
    }
}
