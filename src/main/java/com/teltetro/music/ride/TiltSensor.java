/*
 * Turns accelerometer and magnetometer readings into device orientation and reports pitch changes
 * to a TiltListener. start registers for both sensors; each event stores the newest reading of its
 * type and recomputes the rotation matrix and orientation from both stored readings. The listener
 * fires once when pitch leaves the trigger range and fires again only after pitch has returned
 * inside the release range.
 */
package com.teltetro.music.ride;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tilt detection from accelerometer and magnetometer readings
 */
public class TiltSensor implements SensorEventListener {
	
	public interface TiltListener {
		public void onTilt(float pitch);
	}
	
    private Context context;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] accelValues;
    private float[] magnetValues;
    private float[] rotationMatrix;
    private float[] orientation;
    /**
     * Pitch limits in radians: a tilt fires when orientation[1] is outside [triggerMin,
     * triggerMax] and is re-armed when it lies strictly inside (releaseMin, releaseMax).
     */
    private float triggerMin;
    private float triggerMax;
    private float releaseMin;
    private float releaseMax;
    private boolean inZone;
    private TiltListener listener;

    
    SensorManager sensorManager;

    public TiltSensor(Context context) {
        this.context = context;
        magnetValues = new float[3];
        accelValues = new float[3];
        // The 16-entry array makes getRotationMatrix write a 4x4 matrix; the preset diagonal 1,
        // -1, 1 is what getOrientation reads until a computation succeeds, since a failed one,
        // such as before any magnetometer reading, leaves the array unchanged.
        rotationMatrix = new float[16];
        rotationMatrix[0] = 1;
        rotationMatrix[5] = -1;
        rotationMatrix[10] = 1;
        orientation = new float[3];
        sensorManager = null;
    }	
    
    /**
     * Returns the live array, rewritten in place on each sensor event: azimuth, pitch and roll in
     * radians.
     */
    public float[] getOrientation() {
    	return orientation;
    }
    
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        // Cleared so that after a restart the first tilt is reported.
        inZone = false;
    }

    public void stop() {
        // Does nothing if start was never called.
        if (sensorManager == null)
            return;
        sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }   

    public void onSensorChanged(SensorEvent event) {
    	switch (event.sensor.getType()) {
    		case Sensor.TYPE_MAGNETIC_FIELD:
    			magnetValues[0] = event.values[0];
    			magnetValues[1] = event.values[1];
    			magnetValues[2] = event.values[2];
    		break;
    		case Sensor.TYPE_ACCELEROMETER:
    			accelValues[0] = event.values[0];
    			accelValues[1] = event.values[1];
    			accelValues[2] = event.values[2];
    		break;
    	}
    	// Runs on events of either type, pairing the new reading with the last stored value of the
    	// other sensor.
    	SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
        SensorManager.getOrientation(rotationMatrix, orientation);
		if( listener != null ) {
			if( inZone == false ) {
				// With triggerMin -0.5 and triggerMax 0.5, a pitch of -0.7 fires once; later
				// readings below -0.5 stay silent until pitch enters the release range.
				if( orientation[1] < triggerMin || orientation[1] > triggerMax ){
					inZone = true;
					listener.onTilt(orientation[1]);
				}
			} else {
				if( orientation[1] > releaseMin && orientation[1] < releaseMax ) {
					inZone = false;
				}
			}
		}
    }
}
