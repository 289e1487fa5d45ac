package kankan.wheel.widget;

/**
 * STAND-IN for the array adapter of the outside "wheel" picker library (kankan.wheel.widget),
 * which no package registry serves: shows the items of an array, as their toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private final T[] items;
    private final int length;

    public ArrayWheelAdapter(T[] items) {
        this(items, -1);
    }

    /**
     * @param length the length in characters of the widest item
     */
    public ArrayWheelAdapter(T[] items, int length) {
        this.items = items;
        this.length = length;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        return index >= 0 && index < items.length ? items[index].toString() : null;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
