/*
 * Records whether a blocking rule and an exception rule matched; an exception cancels any block.
 */
package valnonix.apps.vd.adblock.filter2;

public class ScopeFlags {
    public boolean blocked = false;
    public boolean excepted = false;

    /**
     * Excepted wins over blocked.
     */
    public boolean isResolved() {
        return excepted;
    }

    public boolean isBlocked() {
        return blocked && !excepted;
    }
}
