/* Stand-in for the host platform's custom parameter query: a group and the keys wanted. */
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private String groupNumber;
    private Set<String> searchKeySet;

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
