/*
 * Holds one immutable signal-strength result: a success carries RSSI, bit error rate, a level, a
 * cache flag, a timestamp and the raw response, while a failure carries an error message and
 * placeholder values. Instances come only from the success and failure factories, and
 * mapRssiToLevel turns a raw RSSI into the level a caller passes to success.
 */
package com.cmcc.travelerdialer.api;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * 信号强度查询结果 VO。
 */
@Keep
public final class SignalStrengthInfo {

  /**
   * Marks an unknown reading; failure also uses it as the bit error rate.
   */
  public static final int RSSI_UNKNOWN = 99;

  public static final int LEVEL_UNKNOWN  = 0;
  public static final int LEVEL_VERY_WEAK = 1;
  public static final int LEVEL_WEAK      = 2;
  public static final int LEVEL_MEDIUM    = 3;
  public static final int LEVEL_STRONG    = 4;

  private final boolean success;
  private final int rssi;
  private final int ber;
  private final int level;
  private final boolean fromCache;
  private final long timestampMs;
  @NonNull private final String rawResponse;
  @NonNull private final String errorMessage;

  private SignalStrengthInfo(boolean success, int rssi, int ber, int level,
                             boolean fromCache, long timestampMs,
                             String rawResponse, String errorMessage) {
    this.success = success;
    this.rssi = rssi;
    this.ber = ber;
    this.level = level;
    this.fromCache = fromCache;
    this.timestampMs = timestampMs;
    // Null strings become empty here, so both @NonNull getters hold for every instance.
    this.rawResponse = rawResponse != null ? rawResponse : "";
    this.errorMessage = errorMessage != null ? errorMessage : "";
  }

  public static SignalStrengthInfo success(int rssi, int ber, int level,
                                            boolean fromCache, long timestampMs,
                                            String rawResponse) {
    return new SignalStrengthInfo(true, rssi, ber, level, fromCache, timestampMs, rawResponse, "");
  }

  /**
   * Stamps the failure with the current time and sets fromCache to false.
   */
  public static SignalStrengthInfo failure(String errorMessage) {
    return new SignalStrengthInfo(false, RSSI_UNKNOWN, RSSI_UNKNOWN, LEVEL_UNKNOWN,
                                  false, System.currentTimeMillis(), "", errorMessage);
  }

  /** RSSI 分级：0-31 映射为信号等级，99 或越界为未知。 */
  public static int mapRssiToLevel(int rssi) {
    // For example, rssi 10 passes this check, fails rssi <= 6 and matches rssi <= 11, giving
    // LEVEL_WEAK; 18 through 31 give LEVEL_STRONG, while 32, -1 or 99 give LEVEL_UNKNOWN.
    if (rssi == RSSI_UNKNOWN || rssi < 0 || rssi > 31) return LEVEL_UNKNOWN;
    if (rssi <= 6) return LEVEL_VERY_WEAK;
    if (rssi <= 11) return LEVEL_WEAK;
    if (rssi <= 17) return LEVEL_MEDIUM;
    return LEVEL_STRONG;
  }

  public boolean isSuccess() { return success; }
  public int getRssi() { return rssi; }
  public int getBer() { return ber; }
  public int getLevel() { return level; }
  public boolean isFromCache() { return fromCache; }
  public long getTimestampMs() { return timestampMs; }

  /** 失败结果中为空字符串。 */
  @NonNull public String getRawResponse() { return rawResponse; }
  @NonNull public String getErrorMessage() { return errorMessage; }

  @Override
  public String toString() {
    return "SignalStrengthInfo{success=" + success
          + ", rssi=" + rssi
          + ", ber=" + ber
          + ", level=" + level
          + ", fromCache=" + fromCache
          + ", timestampMs=" + timestampMs
          + ", errorMessage='" + errorMessage + "'}";
  }
}
