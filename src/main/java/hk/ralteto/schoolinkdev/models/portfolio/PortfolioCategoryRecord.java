package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A category an activity is filed under, parsed with Gson from /rest/SLPCategoryMap.
 */
public class PortfolioCategoryRecord {
    /**
     * The ID of a PortfolioCategoryType the activity is filed under.
     */
    public int categoryID;
}
