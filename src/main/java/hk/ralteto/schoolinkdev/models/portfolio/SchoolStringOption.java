package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A picker choice with a numeric value; the picker shows toString().
 */
public class SchoolStringOption {
    public String label;
    public int value;

    /**
     * value is what the choice stands for; label is only shown.
     */
    public SchoolStringOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
