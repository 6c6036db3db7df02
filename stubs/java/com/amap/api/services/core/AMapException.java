// Stand-in for the AMap SDK's AMapException: the result codes that its search services report.
package com.amap.api.services.core;

public final class AMapException {
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** A request without what it needs, e.g. an empty keyword. */
    public static final int CODE_AMAP_CLIENT_INVALID_PARAMETER = 1901;

    private AMapException() {}
}
