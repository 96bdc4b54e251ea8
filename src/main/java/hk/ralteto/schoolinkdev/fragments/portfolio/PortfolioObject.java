package hk.ralteto.schoolinkdev.fragments.portfolio;

/**
 * Holds a list row's view type, activity ID, title and approval status. The constructor's
 * sectionID argument is not stored.
 */
class PortfolioObject {
    public int activityID;
    private int viewType;
    private String title;
    private String approvalStatus;

    /**
     * The second argument is ignored.
     */
    public PortfolioObject(int viewType, int sectionID, int activityID, String title, String approvalStatus) {
        this.viewType = viewType;
        this.activityID =  activityID;
        this.title = title;
        this.approvalStatus = approvalStatus;
    }

    public String getTitle() {
        return this.title;
    }

    public int getViewType() {
        return this.viewType;
    }

    public String getApprovalStatus() {
        return this.approvalStatus;
    }
}
