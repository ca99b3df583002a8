package javax.microedition.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.connection.Connector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The accelerometer found by SensorFinder delivers its readings to listeners and channels. */
@RunWith(MidletTestRunner.class)
public class MotionSensorTest {

    @Test
    public void readingsReachListenerAndChannelConditions() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ResourceHelper.setContext(context);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        SensorInfo info = SensorFinder.findSensors("acceleration", SensorInfo.CONTEXT_DEVICE)[0];
        MotionSensor sensor = (MotionSensor) Connector.open(info.getUrl());
        final List<SensorData[]> batches = new ArrayList<SensorData[]>();
        sensor.startListening((s, data, more) -> batches.add(data), 10);
        assertEquals(MotionSensor.STATE_RECORDING, sensor.getState());

        final List<Object[]> met = new ArrayList<Object[]>();
        SensorChannel x = sensor.createChannel(info.getDataTypes()[0]);
        // SensorListener (the API the sensor is read through) gives the accelerometer's values
        // with the opposite sign
        Condition tilted = new LimitCondition(-5, Condition.OPERATOR_LESS);
        x.addListener((s, data, condition) -> met.add(new Object[] { s, data, condition }), tilted);

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 9f }).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 7f, 0f, 9f }).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 8f, 0f, 9f }).build());

        assertEquals(3, batches.size());
        SensorData[] first = batches.get(0);
        assertEquals("axis_x", first[0].getDataType().getName());
        assertEquals(-1.0, first[0].getDoubleValues()[0], 0.001);
        assertEquals(-9.0, first[2].getDoubleValues()[0], 0.001);
        assertEquals(-8.0, sensor.readData(0)[0].getDoubleValues()[0], 0.001);

        // the condition was met by the second reading and then dropped
        assertEquals(1, met.size());
        assertSame(sensor, met.get(0)[0]);
        assertEquals(-7.0, ((SensorData) met.get(0)[1]).getDoubleValues()[0], 0.001);
        assertSame(tilted, met.get(0)[2]);
        assertEquals(0, x.getConditions(null).length);

        sensor.stop();
        x.close();
        assertEquals(MotionSensor.STATE_AVAILABLE, sensor.getState());
    }
}
