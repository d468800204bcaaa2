/* Stand-in for the host platform's app element of an app's design: its database route. */
package kd.bos.metadata.devportal;

public class AppElement {
    private final String dbRoute;

    public AppElement(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
