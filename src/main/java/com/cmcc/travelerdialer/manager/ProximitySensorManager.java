/*
 * Watches the proximity sensor, tells a listener whether something is near or far, and holds a
 * proximity screen-off wake lock while near so the system blanks the screen. The constructor looks
 * up the sensor, but initProximitySensorManager must then be called to create the wake lock; until
 * then every lock step does nothing. register starts sensor events, and unregister stops them and
 * releases the lock. Each event is compared with a threshold capped by the sensor's range, which
 * picks onNear plus acquiring the lock, or onFar plus releasing it.
 */
package com.cmcc.travelerdialer.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

/**
 * @Description: 接近传感器管理器
 * @Summary: 监听距离变化，触发回调提示屏幕"贴耳/离耳"状态
 */
public class ProximitySensorManager {

    private static final String TAG = "ProximitySensorManager";

    /**
     * 接近传感器监听器接口
     */
    public interface ProximitySensorListener {
        /**
         * 接近手机
         */
        void onNear();

        /**
         * 远离手机
         */
        void onFar();
    }

    private final Context context;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private ProximitySensorListener listener;
    private boolean isRegistered = false;
    private PowerManager.WakeLock wakeLock;  // 息屏唤醒锁
    private PowerManager powerManager;

    // 贴近判定的距离阈值（厘米），实际取值不超过传感器量程
    private static final float NEAR_THRESHOLD_CM = 0.1F;

    // 构造方法
    public ProximitySensorManager(Context context, ProximitySensorListener listener) {
        // The application context is kept so the manager does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        initSensor();
    }

    /**
     * 获取监听器
     */
    public static ProximitySensorListener getListener(ProximitySensorManager proximitySensorManager) {
        return proximitySensorManager.listener;
    }

    /**
     * 获取接近传感器
     */
    public static Sensor getProximitySensor(ProximitySensorManager proximitySensorManager) {
        return proximitySensorManager.proximitySensor;
    }

    /**
     * 初始化传感器
     */
    private void initSensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // proximitySensor stays null on devices without one; register then returns without
            // doing anything and isProximitySensorAvailable reports false.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * 息屏
     */
    private void turnOffScreen() {
        // turn off screen
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The isHeld checks keep acquire and release paired. Wake locks are reference counted
            // by default, so a second acquire would need a second release.
            wakeLock.acquire();
        }
    }

    /**
     * 亮屏
     */
    private void turnOnScreen() {
        // turn on screen
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * 接近息屏
     */
    public void acquireProximityWakeLock() {
        // Both fields are null until initProximitySensorManager runs.
        if (powerManager == null || wakeLock == null) {
            return;
        }

        if (!wakeLock.isHeld()) {
            Log.d(TAG, "acquire proximity wake lock");
            turnOffScreen();
        }
    }

    /**
     * 初始化接近传感器管理器
     */
    public void initProximitySensorManager() {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while it is held and the sensor
        // sees an object, and turns it on again when the object moves away. It is acquired without
        // a timeout, so it stays held until released.
        this.wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximitySensorManager:ProximityLock");
    }

    /**
     * 是否支持接近传感器
     */
    public boolean isProximitySensorAvailable() {
        return proximitySensor != null;
    }

    /**
     * 注册接近传感器监听器
     */
    public void register() {
        if (sensorManager == null || proximitySensor == null) {
            return;
        }
        // The flag stops the same listener from being added twice, and lets unregister skip a
        // sensor manager that was never registered with.
        if (isRegistered) {
            return;
        }
        sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        isRegistered = true;
        Log.d(TAG, "register proximity listener");
    }

    /**
     * 亮屏
     */
    public void releaseProximityWakeLock() {
        // 解锁息屏状态
        if (wakeLock == null || !wakeLock.isHeld()) {
            return;
        }
        Log.d(TAG, "release proximity wake lock");
        turnOnScreen();
    }

    /**
     * 注销接近传感器监听器
     */
    public void unregister() {
        // Unregistering also releases the wake lock, so the screen is not left under proximity
        // control after listening stops.
        if (sensorManager != null && isRegistered) {
            sensorManager.unregisterListener(sensorEventListener);
            isRegistered = false;
            Log.d(TAG, "unregister proximity listener");
        }

        // 释放息屏状态
        releaseProximityWakeLock();
    }

    /**
     * 传感器事件监听
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 仅处理接近传感器事件
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // For a proximity sensor, values[0] is the distance in centimetres.
                float distance = event.values[0];
                // 不同机型 maximumRange 可能不同，避免把阈值设在传感器真实量程以外导致永远不触发。
                Sensor sensor = getProximitySensor(ProximitySensorManager.this);
                float maximumRange = (sensor == null) ? 0f : sensor.getMaximumRange();
                // With a 5 cm range the threshold is 0.1, so readings from 0 to 0.1 count as near
                // and 5 counts as far. If the sensor were null the range is taken as 0, and only
                // an exact 0 reading counts as near.
                float threshold = Math.min(NEAR_THRESHOLD_CM, maximumRange);

                // 距离不超过阈值判定为贴耳
                if (distance >= 0 && distance <= threshold) {
                    // onNear fires on every near event, not only on a change, so listeners may get
                    // repeated calls.
                    ProximitySensorListener currentListener = getListener(ProximitySensorManager.this);
                    if (currentListener != null) {
                        currentListener.onNear();
                    }
                    Log.d(TAG, "Call.onNear distance=" + distance + ", threshold=" + threshold);

                    // 息屏
                    acquireProximityWakeLock();
                } else {
                    // 距离大于阈值判定为离开耳朵
                    ProximitySensorListener currentListener = getListener(ProximitySensorManager.this);
                    // Readings above the threshold and negative readings both land here, and onFar
                    // likewise repeats on each such event.
                    if (currentListener != null) {
                        currentListener.onFar();
                    }
                    Log.d(TAG, "Call.onFar distance=" + distance + ", threshold=" + threshold);

                    // 亮屏
                    releaseProximityWakeLock();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // 不处理精度变化
        }
    };
}
