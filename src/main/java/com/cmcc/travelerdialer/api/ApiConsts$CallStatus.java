package com.cmcc.travelerdialer.api;

import androidx.annotation.Keep;

@Keep
public class ApiConsts$CallStatus {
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
