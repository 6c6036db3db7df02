/*
 * Keeps one process-wide table of business IDs mapped to subscribed flags, and tells registered
 * listeners whenever it changes. The table travels between components as a serializable HashMap
 * extra on an Intent, written by putToIntent and read back by fromIntent. A receiver then passes
 * it to update to replace the whole table, or to putAll to merge it in. Readers ask isSubscribed,
 * and each change made through clear, putAll or update ends in notifyListeners.
 */
package com.cmcc.travelerdialer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description: 本地业务状态管理器
 * @Summary: 封装本地业务列表 HashMap，使用单例 + 监听器模式管理状态
 */
public final class LocalBusinessStatusManager {

    /**
     * 业务状态变化监听器
     */
    public interface StatusListener {
        void onBusinessStatusChanged();
    }

    /**
     * volatile makes the fully built instance visible to other threads once the double-checked
     * lock in getInstance assigns it.
     */
    private static volatile LocalBusinessStatusManager instance;

    /**
     * ConcurrentHashMap rejects null keys and values, so a map carrying a null entry makes putAll
     * or update throw NullPointerException.
     */
    private final Map<String, Boolean> businessStatus = new ConcurrentHashMap<>();
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();

    private LocalBusinessStatusManager() {
        // 私有构造函数，防止外部实例化
    }

    /**
     * 从 Intent 中获取本地业务列表
     *
     * @param intent Intent 对象
     * @return HashMap，如果不存在则返回 null
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Boolean> fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("extra_local_business_list")) {
            return null;
        }
        // From API 33 the typed getSerializableExtra overload is used; older releases only have
        // the untyped one, which is why the unchecked cast below is needed.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getSerializableExtra(
                "extra_local_business_list", HashMap.class);
        }
        return (HashMap<String, Boolean>) intent.getSerializableExtra(
            "extra_local_business_list");
    }

    /**
     * 获取单例实例
     *
     * @param context 上下文
     * @return 单例实例
     */
    public static LocalBusinessStatusManager getInstance(Context context) {
        // Double-checked locking: the unlocked check skips synchronization once the instance
        // exists, and the locked recheck stops two racing threads from each building one.
        if (instance == null) {
            synchronized (LocalBusinessStatusManager.class) {
                if (instance == null) {
                    instance = new LocalBusinessStatusManager();
                }
            }
        }
        return instance;
    }

    /**
     * 将本地业务列表放入 Intent
     *
     * @param intent    Intent 对象
     * @param localBusinessList 本地业务列表
     */
    public static void putToIntent(Intent intent,
        HashMap<String, Boolean> localBusinessList) {
        if (intent == null || localBusinessList == null) return;
        intent.putExtra("extra_local_business_list", localBusinessList);
    }

    /**
     * 添加监听器
     *
     * @param listener 监听器
     */
    public void addListener(StatusListener listener) {
        // The contains check keeps the same listener from being registered, and then notified,
        // twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 清空所有业务状态
     */
    public void clear() {
        businessStatus.clear();
        notifyListeners();
    }

    /**
     * 查询 Interpret 业务是否已订阅
     *
     * @return true 表示已订阅
     */
    public boolean isInterpretSubscribed() {
        return isSubscribed("Interpret");
    }

    /**
     * 查询指定业务是否已订阅
     *
     * @param businessId 业务 ID
     * @return true 表示已订阅
     */
    public boolean isSubscribed(String businessId) {
        Boolean status = businessStatus.get(businessId);
        // A missing ID and a stored false both give false, so on an empty table every query
        // returns false.
        return Boolean.TRUE.equals(status);
    }

    /**
     * 批量设置业务状态
     *
     * @param statusMap 业务状态 Map
     */
    public void putAll(Map<String, Boolean> statusMap) {
        // A null or empty map changes nothing and sends no notification.
        if (statusMap != null && !statusMap.isEmpty()) {
            businessStatus.putAll(statusMap);
            notifyListeners();
        }
    }

    /**
     * 移除监听器
     *
     * @param listener 监听器
     */
    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * 更新业务状态，并通知所有监听器
     *
     * @param localBusinessList 本地业务列表
     */
    public void update(HashMap<String, Boolean> localBusinessList) {
        if (localBusinessList == null) return;

        // Clearing first makes update a full replacement, so IDs absent from the new map stop
        // counting as subscribed. If putAll then throws on a null entry, the table is left empty
        // and listeners are not told.
        businessStatus.clear();
        businessStatus.putAll(localBusinessList);

        notifyListeners();
    }

    /**
     * 通知所有监听器业务状态已变化
     */
    private void notifyListeners() {
        // Listeners run on the caller's thread over a fixed copy taken before the loop; an
        // exception from one is swallowed so the rest are still called.
        List<StatusListener> listenersCopy = new ArrayList<>(listeners);
        for (StatusListener listener : listenersCopy) {
            try {
                listener.onBusinessStatusChanged();
            } catch (Exception e) {
                // 避免单个监听器异常影响其他监听器
            }
        }
    }
}
