/* Stand-in for the host platform's deployable file: a name and its text. */
package kd.bos.metadata.deploy;

public class DeployFile implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private String fileContent;

    public DeployFile() {
    }

    public DeployFile(String fileName, String fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
