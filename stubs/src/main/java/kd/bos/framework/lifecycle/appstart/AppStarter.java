/* Stand-in for the host platform's app starter: the start runs each registered one once. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
