package valnonix.apps.vd.adblock.filter2;

public class ScopeFlags {
    public boolean allowed = false;
    public boolean denied = false;

    /**
     * Denied wins over allowed.
     */
    public boolean isDenied() {
        return denied;
    }

    public boolean isAllowedOnly() {
        return allowed && !denied;
    }
}
