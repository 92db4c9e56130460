/*
 * Reports a filter list parsing failure by sending an Android broadcast that carries the filter's
 * name and URL as extras, using the application context from MyApplication.
 */
package valnonix.apps.vd.adblock.notify;

import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.application.MyApplication;

public class AdblockErrorNotifier {

    private Context context;

    public AdblockErrorNotifier() {
        context = MyApplication.getInstance();
    }

    public void sendParsingError(String filterName, String filterUrl){
        // Receivers must register for this exact action string and read both extras using the keys
        // below.
        Intent broadcastIntent = new Intent("ADBLOCK_PARSING_ERROR_MSG");
        broadcastIntent.putExtra("ADBLOCK_PARSING_ERROR_MSG_FILTER_NAME_PARAM", filterName);
        broadcastIntent.putExtra("ADBLOCK_PARSING_ERROR_MSG_FILTER_URL_PARAM", filterUrl);
        context.sendBroadcast(broadcastIntent);
    }
}
