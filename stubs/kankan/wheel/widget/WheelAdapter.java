package kankan.wheel.widget;

/**
 * STAND-IN for the adapter interface of the outside "wheel" picker library (kankan.wheel.widget),
 * which no package registry serves: the items that a {@link WheelView} shows.
 */
public interface WheelAdapter {

    /** Returns the number of items. */
    int getItemsCount();

    /** Returns the text of the item at the given index. */
    String getItem(int index);

    /** Returns the length in characters of the widest item, or -1 when it is not known. */
    int getMaximumLength();
}
