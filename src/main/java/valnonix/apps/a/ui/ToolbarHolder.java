/*
 * Wraps a root view holding a Toolbar and an overlay FrameLayout, both found by id in the
 * constructor. showOverlay and hideOverlay swap their visibility so one hides the other. Views
 * added through addToToolbar are kept in addedViews, so clearToolbar removes those and leaves the
 * toolbar's other children. The container takes one overlay at a time through setOverlay, tracked
 * in currentOverlay.
 */
package valnonix.apps.a.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.common.AppResources;

public class ToolbarHolder {
  private View root;
  private Toolbar toolbar;
  private FrameLayout overlayContainer;
  private List<View> addedViews = new ArrayList<>();
  private View currentOverlay;

  public ToolbarHolder(View root) {
    this.root = root;
    this.toolbar = root.findViewById(AppResources.id.toolbar);
    this.overlayContainer = root.findViewById(AppResources.id.toolbarOverlay);
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  public void showRoot() {
    root.setVisibility(View.VISIBLE);
  }

  public void hideRoot() {
    root.setVisibility(View.GONE);
  }

  public void showOverlay() {
    overlayContainer.setVisibility(View.VISIBLE);
    toolbar.setVisibility(View.GONE);
  }

  public boolean isOverlayChild(View view) {
    // False while the overlay is hidden, even for a child; indexOfChild matches only direct
    // children.
    return overlayContainer.getVisibility() == View.VISIBLE &&
        overlayContainer.indexOfChild(view) != -1;
  }

  public void hideOverlay() {
    overlayContainer.setVisibility(View.GONE);
    toolbar.setVisibility(View.VISIBLE);
  }

  public void addToToolbar(View view, Toolbar.LayoutParams params) {
    toolbar.addView(view, params);
    addedViews.add(view);
  }

  public void replaceInToolbar(View view, Toolbar.LayoutParams params) {
    // Removing first keeps addedViews from listing the view twice and lets the new params take
    // effect.
    removeFromToolbar(view);
    addToToolbar(view, params);
  }

  public void removeFromToolbar(View view) {
    toolbar.removeView(view);
    addedViews.remove(view);
  }

  public void clearToolbar() {
    for (View view : addedViews)
      toolbar.removeView(view);
    addedViews.clear();
  }

  public void setOverlay(View overlay) {
    // Setting the current overlay again does nothing; any other view replaces the old content.
    if (currentOverlay == overlay)
      return;
    clearOverlay();
    overlayContainer.addView(overlay);
    currentOverlay = overlay;
  }

  public void clearOverlay() {
    // removeAllViews drops every child of the container, not only currentOverlay.
    overlayContainer.removeAllViews();
    currentOverlay = null;
  }

  public Context getContext() {
    return toolbar.getContext();
  }
}
