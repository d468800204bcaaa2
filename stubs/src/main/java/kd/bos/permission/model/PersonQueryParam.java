/* Stand-in for the host platform's person query: whose relation of which kind, and what went wrong. */
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;

public class PersonQueryParam {
    private Long userId;
    private Long orgId;
    private PersonQueryType queryType;
    private Boolean querySuperior = Boolean.FALSE;
    private Boolean includeMultipleUserTypes = Boolean.FALSE;
    private String errorMsg;
    private List<Long> breakUserIds = new ArrayList<>();

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public PersonQueryType getQueryType() { return queryType; }
    public void setQueryType(PersonQueryType queryType) { this.queryType = queryType; }
    public boolean isQuerySuperior() { return Boolean.TRUE.equals(querySuperior); }
    public void setQuerySuperior(Boolean querySuperior) { this.querySuperior = querySuperior; }
    public Boolean getIncludeMultipleUserTypes() { return includeMultipleUserTypes; }
    public void setIncludeMultipleUserTypes(Boolean b) { this.includeMultipleUserTypes = b; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public List<Long> getBreakUserIds() { return breakUserIds; }
    public void setBreakUserIds(List<Long> breakUserIds) { this.breakUserIds = breakUserIds; }
}
