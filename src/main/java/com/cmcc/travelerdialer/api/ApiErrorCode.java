/*
 * Defines the negative int error codes the API reports, grouped by thousands: -1xxx for
 * initialization, -2xxx for input validation, -3xxx for starting or sending operations, and -4xxx
 * for service state, eSIM arguments and permission or call checks. Callers compare against the
 * values, not the declaration order, and within a block the order is not always numeric.
 */
package com.cmcc.travelerdialer.api;

import androidx.annotation.Keep;

@Keep
public class ApiErrorCode {

  // ========== 初始化错误码 ==========
  /** 初始化失败：上下文未初始化 */
  public static final int CONTEXT_NOT_INITIALIZED = -1000;

  /** 初始化失败：App ID 为空 */
  public static final int APP_ID_EMPTY = -1002;

  /** 初始化失败：Access Key 为空 */
  public static final int ACCESS_KEY_EMPTY = -1003;

  /** 服务未初始化 */
  public static final int SERVICE_NOT_INITIALIZED = -1001;

  // ========== 输入校验错误码 ==========
  /** 输入错误：号码为空 */
  public static final int PHONE_NUMBER_EMPTY = -2001;

  /** 输入错误：短信数据为空 */
  public static final int SMS_DATA_EMPTY = -2002;

  // ========== 业务操作错误码 ==========

  /** 拨号盘启动失败 */
  public static final int START_DIALPAD_FAILED = -3001;

  /** 通话启动失败 */
  public static final int START_CALL_FAILED = -3002;

  /** eSIM 下载启动失败 */
  public static final int START_ESIM_DOWNLOAD_FAILED = -3003;

  /** 短信发送启动失败 */
  public static final int START_SMS_FAILED = -3003;

  /** 短信发送失败 */
  public static final int SEND_SMS_FAILED = -3004;

  public static final int START_TEST_FAILED = -3005;

  // ========== 服务状态错误码 ==========
  /** 服务未连接 */
  public static final int SERVICE_NOT_CONNECTED = -4002;
  /**
   * Declared after -4002 but numbered lower; these three codes carry no description of their own.
   */
  public static final int STOP_SERVICE_FAILED = -4001;
  public static final int REQUEST_PERMISSIONS_FAILED = -4003;
  public static final int ESIM_OPERATION_FAILED = -4004;

  // ========== eSIM 错误码 ==========
  /** eSIM ICCID 为空 */
  public static final int ESIM_ICCID_EMPTY = -4005;

  /** eSIM AID 为空 */
  public static final int ESIM_AID_EMPTY = -4006;

  // ========== 权限检查错误码 ==========
  /** 权限不足：缺少必需权限 */
  public static final int PERMISSIONS_NOT_GRANTED = -4007;

  /** 通话能力不可用 */
  public static final int CALLING_CAPABILITY_NOT_AVAILABLE = -4008;

  /** 通话正在进行中 */
  public static final int CALL_IN_PROGRESS = -4009;

}
