package kd.bos.workflow.engine.pojo;

/**
 * 组织信息: the id, number and name of an organisation shown beside an alternative process.
 */
public class OrgInfo {

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
