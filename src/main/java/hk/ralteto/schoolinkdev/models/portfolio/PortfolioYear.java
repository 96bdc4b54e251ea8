package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

/**
 * A school year with learning profile records, parsed with Gson from /api/getPortfolioYears.
 */
public class PortfolioYear implements Serializable {
    public int startYear;

    /**
     * For example 2024 gives "2024 - 2025".
     */
    public String getName() {
        // The second year is always startYear + 1.
        return String.format("%d - %d", startYear, startYear + 1);
    }
}
