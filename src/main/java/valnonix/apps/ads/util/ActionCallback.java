/*
 * No-argument callback that the chains use to move to their next entry.
 */
package valnonix.apps.ads.util;

public interface ActionCallback
{
    void perform();
}
