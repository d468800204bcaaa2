/*
 * Holds one multilingual long-text record: table and column names, the key, the stored content and
 * its storage key, an id, the updated language and a per-language map of long-text files. It is a
 * plain bean whose getters and setters only read and assign the fields, with no checks or
 * defaults.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

/**
 * Every field starts null, and nothing here fills or validates them.
 */
public class MultiLangLongTextData {

    /**
     * 多语字符的表名
     */
    private String strTableName;

    /**
     * 长文本存储的内容
     */
    private String content;

    /**
     * 多语字符的主表的某个字段的名字
     */
    private String colName;

    /**
     * 长文本字段的存储hash_key
     */
    private String xmlFileName;

    /**
     * 多语字符的主键
     */
    private String pk;

    private Long id;

    private String updatedLang;

    /**
     * 存放该多语字符的每种语言的长文本记录文件
     */
    private Map<String, Object> longTextDataFile;

    public String getStrTableName() {
        return strTableName;
    }

    public void setStrTableName(String strTableName) {
        this.strTableName = strTableName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getXmlFileName() {
        return xmlFileName;
    }

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public Map<String, Object> getLongTextDataFile() {
        return longTextDataFile;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map are seen through the
     * getter.
     */
    public void setLongTextDataFile(Map<String, Object> longTextDataFile) {
        this.longTextDataFile = longTextDataFile;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUpdatedLang() {
        return updatedLang;
    }

    public void setUpdatedLang(String updatedLang) {
        this.updatedLang = updatedLang;
    }
}
