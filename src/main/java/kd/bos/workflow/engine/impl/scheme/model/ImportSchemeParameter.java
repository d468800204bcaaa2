/*
 * A plain mutable holder for one scheme import: the target process definition, number and name,
 * the source file name and content, the clash choice and a validation flag. It has no logic of its
 * own. Every field starts as null or false until set, so importType stays null unless a caller
 * sets it.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

/**
 * 导入流程方案的参数
 */
public class ImportSchemeParameter {

	private Long processDefinitionId;
	private String number;
	private String name;
	private String filename;
	private String schemeContent;
	private ImportType importType;
	private boolean validate;

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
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

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getSchemeContent() {
		return schemeContent;
	}

	public void setSchemeContent(String schemeContent) {
		this.schemeContent = schemeContent;
	}

	public ImportType getImportType() {
		return importType;
	}

	public void setImportType(ImportType importType) {
		this.importType = importType;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

}
