/*
 * Integer state codes for calls and for the service, in two nested groups; calls use 0 to 2 and
 * the service 3 and -1, so no value overlaps.
 */
package com.cmcc.travelerdialer.api;

import androidx.annotation.Keep;

public class ApiConsts {
  @Keep
  public static class CallStatus {
    /**
     * 空闲状态（无通话）
     */
    public static final int STATE_IDLE = 0;

    /**
     * 响铃状态（来电）
     */
    public static final int STATE_RINGING = 1;

    /**
     * 通话活跃状态（通话中）
     */
    public static final int STATE_ACTIVE = 2;
  }

  @Keep
  public static class ServiceStatus {
    /**
     * 服务连接状态
     */
    public static final int STATE_SERVICE_CONNECT = 3;
    /**
     * 无效状态
     */
    public static final int STATE_SERVICE_INVALID = -1;
  }
}
