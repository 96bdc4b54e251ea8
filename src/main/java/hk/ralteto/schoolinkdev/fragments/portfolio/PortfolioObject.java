package hk.ralteto.schoolinkdev.fragments.portfolio;

/**
 * Holds a page entry's ID, order, title and description. The constructor's i argument is not
 * stored.
 */
class PortfolioObject {
    public int order;
    private int pageID;
    private String title;
    private String description;

    /**
     * The second argument is ignored.
     */
    public PortfolioObject(int pageID, int i, int order, String title, String description) {
        this.pageID = pageID;
        this.order =  order;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPageID() {
        return this.pageID;
    }

    public String getDescription() {
        return this.description;
    }
}
