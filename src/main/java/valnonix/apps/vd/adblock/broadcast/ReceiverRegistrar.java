/*
 * Ties one BroadcastReceiver to a Context for the same parsing-error action string that
 * AdblockIntents tests for; register must come before unregister, and both calls go straight to
 * the Context.
 */
package valnonix.apps.vd.adblock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class ReceiverRegistrar {

    private Context context;
    private BroadcastReceiver receiver;

    public ReceiverRegistrar(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    public void register() {
        context.registerReceiver(receiver, new IntentFilter("ADBLOCK_PARSING_ERROR_MSG"));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
