/*
 * Turns rotation-vector sensor events into azimuth and pitch in degrees and forwards them to one
 * listener. start registers for the rotation vector at game rate, or marks the device unsupported
 * if there is none. Each event is turned into angles through a rotation matrix, and stop
 * unregisters.
 */
package com.Melberel.ipcameraviewer.connect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHelper implements SensorEventListener {

    private SensorManager sensorManager;
    private OnAngleChangedListener listener;

    public final Context context;
    public boolean isSupported=true;

    private float azimuth; // degree
    private float pitch; // degree
    private float roll;
    /**
     * 4x4 identity; getRotationMatrixFromVector fills all 16 entries, and the remap writes back
     * into the same array.
     */
    private float[] mRotationMatrix = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
    float[] vec = null;


    float [] orientation = new float[3];

    private static final boolean DEBUG= false;

    public SensorHelper(Context context) {
        // Only the application context is kept, so the helper does not retain the caller's
        // context.
        this.context = context.getApplicationContext();
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ROTATION_VECTOR :
                vec= event.values.clone();

                SensorManager.getRotationMatrixFromVector(mRotationMatrix , vec);

                // Remapping with AXIS_X and AXIS_Z gives angles for a device held upright rather
                // than lying flat.
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);
                SensorManager.getOrientation(mRotationMatrix , orientation);

                // getOrientation yields radians; roll is converted and stored but not passed to
                // the listener.
                orientation[0] = (float) Math.toDegrees(orientation[0])   ;
                orientation[1] = (float) Math.toDegrees(orientation[1])  ;
                orientation[2] = (float) Math.toDegrees(orientation[2]);

                azimuth = orientation[0];
                pitch = orientation[1];
                roll = orientation[2];


                update(azimuth, pitch);
                break;
        }
    }
    public void setListener(OnAngleChangedListener listener) {
        this.listener = listener;
    }

    public void start() {
        if(sensorManager == null) {
            // Fetched on first use. Without a rotation vector sensor, isSupported is cleared and
            // nothing is registered, and this class never sets the flag back to true.
            sensorManager = (SensorManager)context.getSystemService(context.SENSOR_SERVICE);
        }

        if(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),SensorManager.SENSOR_DELAY_GAME);
        }else {
            isSupported=false;
            return;
        }
    }
    public void stop() {
        if(sensorManager == null) {
            return;
        }

        // Unregisters only after start has run and found the sensor.
        if(isSupported) {
            sensorManager.unregisterListener(this);
        }
    }


    public void update(float azimuth, float pitch) {
        if(listener != null) {  //callback
            listener.onAngleChangedListener(azimuth, pitch);
        }

    }

    public interface OnAngleChangedListener {
        void onAngleChangedListener(float azimuth, float pitch) ;
    }

}
