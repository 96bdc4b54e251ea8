package hk.ralteto.schoolinkdev.models.booking;

/**
 * A picker choice with a numeric value; the picker shows toString().
 */
public class NumberOption {
    public String title;
    /**
     * The value used when this choice is picked; title only labels it.
     */
    public int value;

    public NumberOption(String title, int value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        return title;
    }
}
