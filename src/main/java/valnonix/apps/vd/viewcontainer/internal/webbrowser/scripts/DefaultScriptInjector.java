package valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts;

import android.app.Activity;

public class DefaultScriptInjector extends BaseScriptInjector {

    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    private static final String script = BrowserScripts.getDefaultScript();


    public DefaultScriptInjector(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean shouldInject() {
        // Unlike the ad-block injector, this depends only on the done flag.
        return !isScriptDone();
    }

    @Override
    protected String getScript() {
        return script;
    }
}
