/*
 * Callback with start, typed progress-value and finish notifications.
 */
package valnonix.apps.vd.common;

public interface ProgressListener<ProgressType>
{
	void onStart();

	void onProgress(ProgressType progressValue);

	void onFinish();
}
