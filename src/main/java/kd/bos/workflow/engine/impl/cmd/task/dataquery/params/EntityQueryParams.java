package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

/**
 * One query of the process and task lists: the list (queryType), the user, the main entity to read
 * with its fields, filters and order, the end (pc, mobile), the caller and the page.
 */
public class EntityQueryParams {
    private String queryType;
    private Long userId;
    private MainEntityQueryParams mainEntityQueryParams;
    private String endType;
    private String source;
    private int start;
    private int limit;

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public MainEntityQueryParams getMainEntityQueryParams() {
        return mainEntityQueryParams;
    }

    public void setMainEntityQueryParams(MainEntityQueryParams mainEntityQueryParams) {
        this.mainEntityQueryParams = mainEntityQueryParams;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
