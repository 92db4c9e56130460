/*
 * Reports whether a fixed companion package is missing from the device and supplies a fixed
 * store-listing address for that package, tagged with campaign parameters for the main menu.
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.device.PackageChecker;
import valnonix.apps.vd.application.MyApplication;

public class MarketAppHelper
{
    public static boolean isAppNotInstalled()
    {
        PackageChecker checker = new PackageChecker(getContext());
        // Negated so true means the package is not installed.
        return !checker.isPackageInstalled("valnonix.apps.instavd");
    }
    
    private static Context getContext()
    {
        return MyApplication.getInstance();
    }
    
    public static String getStoreUrl()
    {
        return "https://play.google.com/store/apps/details?id=valnonix.apps.instavd&utm_source=inhouse&utm_medium=main_menu";
    }
}
