package com.cmcc.travelerdialer.api;

import androidx.annotation.Keep;

/**
 * Service state codes; 3 stays clear of the call state values 0 to 2.
 */
@Keep
public class ApiConsts$ServiceStatus {
  /**
   * 服务连接状态
   */
  public static final int STATE_SERVICE_CONNECT = 3;
  /**
   * 无效状态
   */
  public static final int STATE_SERVICE_INVALID = -1;
}
