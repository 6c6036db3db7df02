/*
 * Tracks an IMS status parsed from modem response text and tells registered listeners when it
 * flips between connected and invalid. setServiceStatus pulls the status number out of the text,
 * maps 1 to STATE_SERVICE_CONNECT and any other value to STATE_SERVICE_INVALID, and notifies only
 * on a change. getServiceStatus returns the last mapped value, which starts as invalid.
 */
package com.cmcc.travelerdialer.manager;

import app.log.DebugLog;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStatusTracker {
    private static final String TAG = "ServiceStatusTracker";

    public interface ServiceStatusListener {
        void onServiceStatusChange(int status);
    }

    public static final int STATE_SERVICE_INVALID = -1;
    public static final int STATE_SERVICE_CONNECT = 3;

    private static ServiceStatusTracker instance;
    private int currentStatus = STATE_SERVICE_INVALID;
    /**
     * Notifications iterate over a copy of this list.
     */
    private List<ServiceStatusListener> listeners = new ArrayList<>();

    private ServiceStatusTracker() {
    }

    public static synchronized ServiceStatusTracker getInstance() {
        if (instance == null) {
            instance = new ServiceStatusTracker();
        }
        return instance;
    }

    public void addStatusChangeListener(ServiceStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int getServiceStatus() {
        return currentStatus;
    }

    public void removeStatusChangeListener(ServiceStatusListener listener) {
        listeners.remove(listener);
    }

    public void setServiceStatus(String serviceStatus) {
        DebugLog.log("serviceStatus change:", serviceStatus, TAG);
        // 空值检查
        if (serviceStatus == null || serviceStatus.isEmpty()) {
            return;
        }

        // 使用正则表达式提取数字，支持多种格式
        // 例如：IMS_STATUS:1,0 或 IMS_STATUS:1
        Pattern pattern = Pattern.compile("IMS_STATUS:(\\d+)(?:,\\s*(\\d+))?");
        Matcher matcher = pattern.matcher(serviceStatus);

        if (matcher.find()) {
            int imsStatus;
            try {
                if (matcher.group(2) != null) {
                    // 有两个数字，取第二个
                    imsStatus = Integer.parseInt(matcher.group(2));
                    Log.d(TAG, "Extracted second value (from two numbers with dot): " + imsStatus);
                } else {
                    // 只有一个数字
                    imsStatus = Integer.parseInt(matcher.group(1));
                    Log.d(TAG, "Extracted single value: " + imsStatus);
                }
            } catch (NumberFormatException e) {
                // Digit runs too long for an int fail here and leave the state unchanged.
                Log.e(TAG, "Failed to parse number from response: " + serviceStatus, e);
                return;
            }

            // 根据IMS状态更新服务状态
            int newStatus = (imsStatus == 1) ? STATE_SERVICE_CONNECT : STATE_SERVICE_INVALID;

            // 只有状态发生变化时才更新并通知
            if (newStatus != currentStatus) {
                currentStatus = newStatus;
                notifyStatusChange();
            }
        } else {
            Log.w(TAG, "Response does not match IMS_STATUS pattern: " + serviceStatus);
        }
    }

    /**
     * Sends the current state to a copy of the list, so listeners may add or remove themselves
     * during the callback.
     */
    private void notifyStatusChange() {
        List<ServiceStatusListener> tempListeners = new ArrayList<>(listeners);
        for (ServiceStatusListener l : tempListeners) {
            l.onServiceStatusChange(currentStatus);
        }
    }
}
