/*
 * Carries one file to be imported. The four-argument constructor sets where the file came from
 * (zip URL and zip name), the file name and its text content. Process number, name and type, plus
 * entraBill, are filled later through setters.
 */
package kd.bos.workflow.engine.impexp.model;

public class ImportFileInfo {
	private String zipFileUrl;
	private String zipFileName;
	private String fileName;
	private String content;
	private String procNumber;
	private String procName;
	private String entraBill;
	private String procType;
	
	/**
	 * Leaves every field null for the setters to fill.
	 */
	public ImportFileInfo() {
		super();
	}
	
	/**
	 * Sets only the location and content fields. procNumber, procName, entraBill and procType stay
	 * null until their setters are called.
	 */
	public ImportFileInfo(String zipFileUrl, String zipFileName, String fileName, String content) {
		super();
		this.zipFileUrl = zipFileUrl;
		this.zipFileName = zipFileName;
		this.fileName = fileName;
		this.content = content;
	}

	public String getZipFileUrl() {
		return zipFileUrl;
	}

	public void setZipFileUrl(String zipFileUrl) {
		this.zipFileUrl = zipFileUrl;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public void setZipFileName(String zipFileName) {
		this.zipFileName = zipFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getProcNumber() {
		return procNumber;
	}

	public void setProcNumber(String procNumber) {
		this.procNumber = procNumber;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getEntraBill() {
		return entraBill;
	}

	public void setEntraBill(String entraBill) {
		this.entraBill = entraBill;
	}

	public String getProcType() {
		return procType;
	}

	public void setProcType(String procType) {
		this.procType = procType;
	}
}
