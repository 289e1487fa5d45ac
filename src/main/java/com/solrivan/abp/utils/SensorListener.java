/*
 * Listens to the default accelerometer through the system SensorManager and posts a DEVICE_SHAKE
 * message to the activity's handler when acceleration is strong enough. isRegistered makes
 * startSensor and stopSensor idempotent, so repeated calls neither register twice nor unregister
 * twice. Registration errors are logged, not thrown.
 */
package com.solrivan.abp.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.solrivan.abp.trial.AudioBookPlayer;

/**
 * Class to wrap an accelerometer.
 */
public class SensorListener implements SensorEventListener {
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final AudioBookPlayer activity;
	private boolean isRegistered = false;
	
	public SensorListener(AudioBookPlayer activity) {
		this.activity = activity;
		this.sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float gravitySquared = SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;
			// Squared magnitude over squared gravity avoids a square root; a device at rest reads
			// about 1.0. Example: (0, 9.81, 7) gives (96.2 + 49) / 96.2 ≈ 1.51, which passes the
			// 1.5 threshold, about 1.22 g.
			float change = (x*x+y*y+z*z)/gravitySquared;
			if (change >= 1.5) {
				MainLogger.debug("Accelerometer event: %.3f, %.3f, %.3f - change is %.3f", x, y, z, change);
				AudioBookPlayer.PlayHandler handler = activity.getHandler();
				// Removing pending shake messages first collapses a burst of strong readings into
				// one queued message.
				handler.removeMessages(AudioBookPlayer.DEVICE_SHAKE);
				handler.sendMessage(handler.obtainMessage(AudioBookPlayer.DEVICE_SHAKE));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	public void startSensor() {
		try {
			MainLogger.debug("Starting sensor, already registered is %s", this.isRegistered);
			if (!this.isRegistered) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				this.isRegistered = true;
			}
		} catch (Exception e) {
			MainLogger.throwable(e, "Error registering sensor: %s", e);
		}
	}
	
	public void stopSensor() {
		// Will do nothing if already stopped or called again
		try {
			MainLogger.debug("Stopping sensor, already registered is %s", this.isRegistered);
			if (this.isRegistered) {
				// Unregisters this listener from every sensor it was registered for.
				sensorManager.unregisterListener(this);
				this.isRegistered = false;
			}
		} catch (Exception e) {
			MainLogger.throwable(e, "Error unregistering sensor: %s", e);
		}
	}
	
	public void shutdown() {
		stopSensor();
	}
}
