package hk.ralteto.schoolinkdev.models.booking;

/**
 * A picker choice with a text value; the picker shows toString().
 */
public class StringOption {
    public String title;
    /**
     * The text used when this choice is picked; title only labels it.
     */
    public String value;

    public StringOption(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        return title;
    }
}
