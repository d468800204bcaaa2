/* Stand-in for the host platform's bill conversion parameter (members are added as callers need them). */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class ConvertOpParameter implements Serializable {
    private static final long serialVersionUID = 1L;
}
