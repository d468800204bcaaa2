/*
 * Pairs a bill type's id and name, both fixed at construction, with the key of its layout form,
 * the only field that can change later.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

/**
 * 单据类型信息：单据类型ID、名称及其布局表单标识
 */
public class BillTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    /**
     * 布局表单标识
     */
    private String layout;

    public BillTypeInfo(Long id, String name, String layout) {
        this.id = id;
        this.name = name;
        this.layout = layout;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLayout() {
        return layout;
    }

    /**
     * The only setter; id and name stay as passed to the constructor.
     */
    public void setLayout(String layout) {
        this.layout = layout;
    }
}
