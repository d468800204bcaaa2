/* Stand-in for the host platform's app design. */
package kd.bos.metadata.devportal;

public class AppMetadata {
    private final String id;
    private final AppElement appElement;

    public AppMetadata(String id, AppElement appElement) {
        this.id = id;
        this.appElement = appElement;
    }

    public String getId() {
        return id;
    }

    public AppElement getAppElement() {
        return appElement;
    }
}
