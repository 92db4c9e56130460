/*
 * Sets up an action bar with an up arrow, no logo, and the title shown or hidden; both public
 * helpers call one routine that differs only in the title flag.
 */
package valnonix.apps.a.ui;

import android.support.v7.app.ActionBar;

public class ActionBarHelper {
  public static void setupWithTitle(ActionBar actionBar) {
    configureActionBar(actionBar, true);
  }

  public static void setupWithoutTitle(ActionBar actionBar) {
    configureActionBar(actionBar, false);
  }

  private static void configureActionBar(ActionBar actionBar, boolean showTitle) {
    actionBar.setDisplayShowTitleEnabled(showTitle);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);
  }
}
