/*
 * Reports two separate flags, foreground and visible, whose meaning implementers define.
 */
package valnonix.apps.lifecycle;

public interface ActivityStatus {
    boolean isForeground();
    boolean isVisible();
}
