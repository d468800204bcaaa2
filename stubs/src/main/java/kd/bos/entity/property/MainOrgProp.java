/* Stand-in for the host platform's main organisation field of a bill. */
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    private String orgFunc = "01";

    public String getOrgFunc() {
        return orgFunc;
    }
}
