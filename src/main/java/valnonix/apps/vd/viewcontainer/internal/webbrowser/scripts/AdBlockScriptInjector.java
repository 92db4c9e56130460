package valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts;

import android.app.Activity;

import valnonix.apps.assets.AssetReader;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.adblock.AdBlockPreferences;

public class AdBlockScriptInjector extends BaseScriptInjector {

    /**
     * Static cache shared by all instances; the asset is read once on first use and kept for the
     * life of the process.
     */
    private static String hidingScript;
    private AdBlockManager adFilter;


    public AdBlockScriptInjector(Activity activity) {
        super(activity);
        adFilter = new AdBlockManager();
    }

    @Override
    protected boolean shouldInject() {
        // Injects only when the script is not done yet, ad blocking is enabled, and the current URL
        // is not whitelisted for element hiding.
        return !isScriptDone() &&
                AdBlockPreferences.isEnabled() &&
                !adFilter.isElemHideWhitelisted(getUrl());
    }

    @Override
    protected String getScript() {
        if (hidingScript == null) {
            hidingScript = "javascript:" + new AssetReader(getContext()).readAsset("adBlockSelectorHiding.js");
        }

        return hidingScript;
    }
}
