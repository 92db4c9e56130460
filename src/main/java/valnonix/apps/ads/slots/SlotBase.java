package valnonix.apps.ads.slots;

/**
 * Does nothing; used where no ad slot exists, and as a base whose subclasses override only the
 * calls they need.
 */
public class SlotBase implements SlotState
{
    @Override public void load() { }

    @Override public void show() { }

    @Override public void hide() { }

    @Override public void onShown() { }

    @Override public void onHidden() { }

    /**
     * Does nothing here, so ViewContainer can release its default slot even when no ad was ever
     * set up.
     */
    @Override public void release() { }
}
