/* Stand-in for the host platform's service node description. */
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private String host;
    private int port;
    private String instanceId;

    public ServiceInfo() {
    }

    public ServiceInfo(String host, int port, String instanceId) {
        this.host = host;
        this.port = port;
        this.instanceId = instanceId;
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
}
