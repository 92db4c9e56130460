/*
 * Broadcasts a web-browser refresh command with the changed host name as an extra, sending it
 * through the application context captured at construction.
 */
package valnonix.apps.vd.viewcontainer;

import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.application.MyApplication;

public class RefreshCommandSender {
	
	private Context context;

	public RefreshCommandSender() {
		this.context = MyApplication.getInstance();
	}
	
	public void onHostChanged(String hostName) {
        Intent intent = new Intent("webBrowserRefreshPageCommand");
        intent.putExtra("webBrowserRefreshPageCommandHostNameParam", hostName);
        context.sendBroadcast(intent);
	}

}
