/* Stand-in for the host platform's permission check item: a bill and the organisation it is checked under. */
package kd.bos.permission.model;

public class CheckDimObjParam {
    private Object id;
    private String number;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() { return id; }
    public void setId(Object id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Long getDimensionOrg() { return dimensionOrg; }
    public void setDimensionOrg(Long dimensionOrg) { this.dimensionOrg = dimensionOrg; }
    public Long getAssistDimensionOrg() { return assistDimensionOrg; }
    public void setAssistDimensionOrg(Long assistDimensionOrg) { this.assistDimensionOrg = assistDimensionOrg; }
}
