/*
 * Detects shakes by comparing each accelerometer reading with the one before it and calling the
 * registered callback when the change is large. start registers for sensor updates and resets the
 * comparison, and stop unregisters. The caller must pair the two calls, because the sensor manager
 * keeps delivering readings until stop.
 */
package com.welnerio.cl.fh.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welnerio.cl.fh.log.AppLogger;

/**
 * 摇一摇：相邻两次加速度读数变化超过阈值即为一次摇动
 */
public class ShakeListener implements SensorEventListener {

    /**
     * 相邻读数加速度差的阈值（m/s²，约 1.5g），轻微晃动达不到
     */
    private static final float THRESHOLD = 15f;

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    /**
     * False until the first reading after start, so the first sample is never compared with stale
     * or zero values.
     */
    private boolean hasLast;

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    /**
     * 开始监听加速度传感器
     */
    public void start() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            AppLogger.e("no accelerometer");
            return;
        }
        hasLast = false;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        // Euclidean distance between consecutive acceleration vectors; for example, a jump from
        // (0,0,9.8) to (12,0,0) gives about 15.5, which is above the threshold.
        boolean shaken = hasLast && Math.sqrt(dx * dx + dy * dy + dz * dz) > THRESHOLD;
        // Stored before the callback runs, so the reference is already current if the callback
        // stops or restarts listening.
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
        if (shaken && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
