/* Stand-in for the host platform's query for the users holding permission items of some apps. */
package kd.bos.permission.model.perm.req.user;

import java.util.HashSet;
import java.util.Set;

public class GetUidByPermItemReq {
    private Set<String> appIdSet = new HashSet<>();
    private Set<String> permItemIdSet = new HashSet<>();

    public Set<String> getAppIdSet() { return appIdSet; }
    public void setAppIdSet(Set<String> appIdSet) { this.appIdSet = appIdSet; }
    public Set<String> getPermItemIdSet() { return permItemIdSet; }
    public void setPermItemIdSet(Set<String> permItemIdSet) { this.permItemIdSet = permItemIdSet; }
}
