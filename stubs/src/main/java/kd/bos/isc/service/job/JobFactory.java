/* Stand-in for the host platform's job factory: rebuilds a stored job of its type. */
package kd.bos.isc.service.job;

public interface JobFactory {
    String getType();

    String getOwnerEntity();

    Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param);
}
