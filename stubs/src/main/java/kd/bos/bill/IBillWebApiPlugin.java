/* Stand-in for the host platform's ApiService plug-in: registered as apiservice.<name>; the start calls doCustomService with the request's parameters. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    /** A plug-in that does not override this offers no service. */
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail(getClass().getName() + " offers no custom service");
    }
}
