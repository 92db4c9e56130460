/*
 * A progress listener is told when work starts, of each progress value, and when the work
 * finishes.
 */
package valnonix.apps.vd.progress;

public interface ProgressListener {

    void onStart();

    void onProgress(int value);

    void onFinish();
}
