package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A school year choice; value is the starting year.
 */
public class YearStringOption extends SchoolStringOption {
    public YearStringOption(String label, int year) {
        // For example, label "2024 - 2025" with year 2024.
        super(label, year);
    }
}
