/* Stand-in for the host platform's ApiService plug-in: registered as apiservice.<name>; the start calls doCustomService with the request's parameters. */
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
