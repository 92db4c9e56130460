/*
 * load prepares an ad, tryShow reports whether one was shown, and release frees it.
 */
package valnonix.apps.ads.gate;

public interface DisplayGate
{
    void load();
    boolean tryShow();
    void release();
}
