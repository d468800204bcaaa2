/* Stand-in for a host library's back-ported Arrays: same as java.util.Arrays.asList. */
package com.tongtech.backport.java.util;

import java.util.List;

public class Arrays {
    @SafeVarargs
    public static <T> List<T> asList(T... a) {
        return java.util.Arrays.asList(a);
    }
}
