/*
 * Predicts whether snow, rain, fog or dry weather is likeliest from a temperature, humidity and
 * pressure reading, using a frozen TensorFlow graph, and shows the winning class, a matching image
 * and four percentages. The three inputs sit in editable fields that the user types into, fills
 * from the device's sensors, or fills from values broadcast with the POSITION_ACTION action once
 * the location service has started. Broadcast values are kept in the OWM fields, saved to
 * preferences in onStop and read back in onCreate, so onResume can refill the fields and run the
 * model at once. The firstTime flag lets only one broadcast refill the fields automatically; later
 * broadcasts just update the stored values for the location button.
 */
package com.calbedor.krzys.meteo_baba;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.calbedor.krzys.meteo_baba.Utils.NumberUtils;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    // Configuration variables
    private static final String MODEL_FILE = "file:///android_asset/frozen_model_rain.pb";
    /**
     * Graph node names used by updateModelResults: the input takes one sample of three floats and
     * the output yields five scores.
     */
    private static final String INPUT_NODE = "Input";
    private static final String OUTPUT_NODE = "output";
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 69;

    //Variables for input and output in main screen
    private TensorFlowInferenceInterface inferenceInterface;
    /**
     * Keyed by TEMPERATURE, HUMIDITY and PRESSURE; null until initEditFields runs in onCreate.
     */
    private Map<ComputingResultType, EditText> sensorInputs;
    /**
     * Keyed by PROBABILITY_RESULT and the four class types; filled in initPredictFields.
     */
    private Map<ComputingResultType, TextView> predictFields;

    //Classes for receiving data from sensors to verify
    private SensorManager mSensorManager;
    private Sensor mPressure;
    private Sensor mHumidity;
    private Sensor mTemperature;
    /**
     * Latest sensor readings as formatted text, null until the matching sensor reports; on a
     * device without that sensor it stays null.
     */
    private String sensorTemperatureText;
    private String sensorPressureText;
    private String sensorHumidityText;

    //Classes for receiving data from broadcast and store downladed data
    MyReceiver myReceiver;
    /**
     * Values from the last broadcast or from preferences; a null in any of them makes
     * updateSensorsFromInternet leave the fields alone.
     */
    public String OWMPressure=null;
    public String OWMTemperature=null;
    public String OWMHumidity=null;
    JSONObject data = null;
    /**
     * Cleared by MyReceiver after its first broadcast, or by the age check in onResume.
     */
    private boolean firstTime =true;
    /**
     * Millisecond timestamp saved with the downloaded values; initEditFields sets it to the
     * creation time, replacing what restoreData read.
     */
    private long lastUpdateTime =0;

    //Variables for getting data in appropriate format to add information to textView
    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat textdateFormat;
    private String date;
    private String textdate;

    //Initialize Tensorflow library
    static {
        // The native inference library has to be loaded before onCreate builds the
        // TensorFlowInferenceInterface; the static block runs once when the class loads.
        System.loadLibrary("tensorflow_inference");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restoring before the views exist works because restoreData only sets fields; the values
        // reach the screen in onResume.
        restoreData();
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        inferenceInterface = new TensorFlowInferenceInterface(getAssets(), MODEL_FILE);
        System.out.println("model loaded successfully");

        ImageView imageView = findViewById(R.id.img);
        imageView.setImageResource(R.drawable.db_resize_white);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("d MMMM: ");
        textdateFormat = new SimpleDateFormat("MMdd");
        // For 5 March the label becomes "5 March: " (month name per the default locale) and the
        // key "date0305", the name of a string resource looked up below.
        date = dateFormat.format(calendar.getTime());
        textdate = "date" + textdateFormat.format(calendar.getTime());

        ExpandableTextView expTv1 = findViewById(R.id.expand_text_view);
        // getIdentifier returns 0 when no string with that name exists and getString then throws,
        // so a resource is needed for every day of the year.
        int resID = getResources().getIdentifier(textdate, "string", "com.calbedor.krzys.meteo_baba");
        expTv1.setText(date + getString(resID));

        // getDefaultSensor returns null for a sensor the device lacks; such a sensor never
        // reports, so its text stays null.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Objects.requireNonNull(mSensorManager);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);

        // Without the grant the service starts only after the user accepts, in
        // onRequestPermissionsResult; with it the service starts right away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        else
            startService(new Intent(this, LocationService.class));

        initEditFields();
        initPredictFields();
        firstTime =true;
    }

    private void saveData()
    {
        // getPreferences is private to this activity, so restoreData reads back the same file.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("humidity", OWMHumidity);
        editor.putString("pressure", OWMPressure);
        editor.putString("temperature", OWMTemperature);
        editor.putLong("updateTime", lastUpdateTime);
        editor.apply();
    }

    private void restoreData()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Defaults of null and 0 mean nothing was saved yet, so updateSensorsFromInternet reports
        // no location.
        OWMHumidity=preferences.getString("humidity",null);
        OWMPressure=preferences.getString("pressure",null);
        OWMTemperature=preferences.getString("temperature",null);
        lastUpdateTime=preferences.getLong("updateTime",0);
    }

    /**
     * Click handler for the screen's buttons, dispatched by view id; other ids are ignored.
     */
    public void onClick(View view) {
        ImageView imageView = findViewById(R.id.img);
        switch (view.getId()) {
            case R.id.button_predict:
                updateModelResults(imageView);
                break;
            case R.id.button_sensor:
                if (sensorTemperatureText != null && sensorHumidityText != null) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.textallsensorsupdated), Toast.LENGTH_LONG).show();
                    sensorInputs.get(ComputingResultType.TEMPERATURE).setText(sensorTemperatureText);
                    sensorInputs.get(ComputingResultType.HUMIDITY).setText(sensorHumidityText);
                    sensorInputs.get(ComputingResultType.PRESSURE).setText(sensorPressureText);
                    updateModelResults(imageView);
                } else if (sensorPressureText != null) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.textpressureupdated), Toast.LENGTH_LONG).show();
                    sensorInputs.get(ComputingResultType.PRESSURE).setText(sensorPressureText);
                    updateModelResults(imageView);
                } else
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.textnosensors), Toast.LENGTH_LONG).show();
                break;
            case R.id.button_clouds:
                Intent intent = new Intent(this, CloudRecognitionActivity.class);
                startActivity(intent);
                break;
            case R.id.button_clear:
                clearEditFields();
                clearPredictionFields();
                imageView.setImageResource(R.drawable.db_resize_white);
                break;

            case R.id.button_location:
                updateSensorsFromInternet();
                // The model runs even when no download is stored, then using whatever the fields
                // already hold.
                updateModelResults(imageView);
                break;
        }
    }

    /**
     * An empty or non-numeric field throws NumberFormatException before the graph runs, so only a
     * toast is shown and the display is untouched.
     */
    private void updateModelResults(ImageView imageView) {

        try {

            float[] inputFloats = new float[]{

                    getNumberFromField(ComputingResultType.TEMPERATURE),
                    getNumberFromField(ComputingResultType.HUMIDITY),
                    getNumberFromField(ComputingResultType.PRESSURE)

            };

            float[] outputScores = new float[5];
            // One row of three features in the order temperature, humidity, pressure, matching the
            // array built above.
            inferenceInterface.feed(INPUT_NODE, inputFloats, 1, 3);
            inferenceInterface.run(new String[] {OUTPUT_NODE});
            // Five scores come back, but only the first four map to a class below.
            inferenceInterface.fetch(OUTPUT_NODE, outputScores);

            String text ="class";

            // Example: scores {0.1, 0.6, 0.2, 0.05, 0.05} give index 1, so rain text and image are
            // shown; if index 4 wins, no branch matches, the result shows the literal "class" and
            // the previous image stays.
            int indexForMax = getIndexForMax(outputScores);

            if (indexForMax == 0){
                text = getResources().getString(R.string.texttosnow);
                imageView.setImageResource(R.drawable.db_snow_resize_white);
            } else if (indexForMax == 1){
                text = getResources().getString(R.string.texttorain);
                imageView.setImageResource(R.drawable.db_rain_resize_white);
            }
            else if (indexForMax == 2){
                text = getResources().getString(R.string.texttofog);
                imageView.setImageResource(R.drawable.db_fog_resize_white);
            }
            else if (indexForMax == 3) {
                text = getResources().getString(R.string.texttodry);
                imageView.setImageResource(R.drawable.db_pogoda_resize_white);
            }

                predictFields.get(ComputingResultType.PROBABILITY_RESULT).setText(text);

                // Scores are scaled to percent first, e.g. 0.6 becomes 60 before NumberUtils
                // formats it and "%" is appended.
                updateProbabilityField(ComputingResultType.SNOW, outputScores[0] * 100);
                updateProbabilityField(ComputingResultType.RAIN, outputScores[1] * 100);
                updateProbabilityField(ComputingResultType.FOG, outputScores[2] * 100);
                updateProbabilityField(ComputingResultType.DRY, outputScores[3] * 100);
            }

            catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.textemptyinput), Toast.LENGTH_LONG).show();
            }

        }



    private void updateSensorsFromInternet() {
        // The location button's variant, which always shows a toast.
        updateSensorsFromInternet(true);
    }

    /**
     * Returns true only when all three downloaded values are present; the toast is shown only when
     * showMessage is true.
     */
    private boolean updateSensorsFromInternet(boolean showMessage) {
        // All three values must be present; a partial set leaves every field untouched.
        if (OWMTemperature != null && OWMPressure != null && OWMHumidity != null) {
            sensorInputs.get(ComputingResultType.TEMPERATURE).setText(OWMTemperature);
            sensorInputs.get(ComputingResultType.HUMIDITY).setText(OWMHumidity);
            sensorInputs.get(ComputingResultType.PRESSURE).setText(OWMPressure);
            if (showMessage)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.textlocationupdated), Toast.LENGTH_LONG).show();
            return true;
        } else {
            if (showMessage)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.textnolocation), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denial leaves the service unstarted, so no broadcasts arrive until permission is
        // granted later.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, LocationService.class));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are removed in onPause, so readings only arrive in the foreground; the last
        // stored text survives the pause.
        mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mTemperature, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mHumidity, SensorManager.SENSOR_DELAY_NORMAL);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Calling startService on a running service only delivers another start command to it.
            startService(new Intent(this, LocationService.class));
        }

        // Also runs right after onCreate, so saved downloads fill the fields and the model runs on
        // launch without a button press.
        if(updateSensorsFromInternet(false))
        {
            ImageView imageView = findViewById(R.id.img);
            updateModelResults(imageView);
            // 3000000 ms is 50 minutes; once lastUpdateTime is older than that, firstTime is
            // cleared and broadcasts no longer refill the fields automatically.
            if(lastUpdateTime+3000000 < System.currentTimeMillis())
                firstTime=false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {

        // For these sensor types values[0] is in hPa, °C and percent relative humidity
        // respectively; each reading replaces the previous text.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PRESSURE:
                sensorPressureText = NumberUtils.getFormattedValue(event.values[0], 0);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                sensorTemperatureText = NumberUtils.getFormattedValue(event.values[0], 0);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                sensorHumidityText = NumberUtils.getFormattedValue(event.values[0], 0);
                break;
            default:
                //No initialization required
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onStart() {
        // A new receiver is registered on every start and unregistered in onStop, so broadcasts
        // are only handled while the activity is started.
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("POSITION_ACTION");
        registerReceiver(myReceiver,filter);
        super.onStart();
    }


    @Override
    protected void onStop() {
        if( myReceiver != null )
            unregisterReceiver(myReceiver);
        mSensorManager.unregisterListener(this);
        // Downloaded values and lastUpdateTime are persisted here; restoreData reads them back in
        // onCreate.
        saveData();
        super.onStop();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the views
     * directly.
     */
    private class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra comes back null and replaces the previous value, which then makes
            // updateSensorsFromInternet return false.
            OWMTemperature=intent.getStringExtra(ComputingResultType.TEMPERATURE.name());
            OWMHumidity=intent.getStringExtra(ComputingResultType.HUMIDITY.name());
            OWMPressure=intent.getStringExtra(ComputingResultType.PRESSURE.name());
            // The flag is cleared even when the values were incomplete, so only one broadcast gets
            // this automatic refresh.
            if(firstTime)
            {
                if(updateSensorsFromInternet(false))
                {
                    ImageView imageView = findViewById(R.id.img);
                    updateModelResults(imageView);
                }
                firstTime=false;
            }
        }
    }

    private void initEditFields() {
        sensorInputs = new HashMap<>();
        sensorInputs.put(ComputingResultType.TEMPERATURE, findViewById(R.id.temperature_field));
        sensorInputs.put(ComputingResultType.HUMIDITY, findViewById(R.id.humidity_field));
        sensorInputs.put(ComputingResultType.PRESSURE, findViewById(R.id.pressure_field));
        lastUpdateTime=System.currentTimeMillis();
    }

    private void initPredictFields() {
        predictFields = new HashMap<>();
        predictFields.put(ComputingResultType.PROBABILITY_RESULT, findViewById(R.id.result));
        predictFields.put(ComputingResultType.SNOW, findViewById(R.id.snow_probability));
        predictFields.put(ComputingResultType.FOG, findViewById(R.id.fog_probability));
        predictFields.put(ComputingResultType.DRY, findViewById(R.id.dry_probability));
        predictFields.put(ComputingResultType.RAIN, findViewById(R.id.rain_probability));
    }

    private void clearEditFields() {
        sensorInputs.get(ComputingResultType.TEMPERATURE).setText(R.string.default_sensor_value);
        sensorInputs.get(ComputingResultType.HUMIDITY).setText(R.string.default_sensor_value);
        sensorInputs.get(ComputingResultType.PRESSURE).setText(R.string.default_sensor_value);
    }

    private void clearPredictionFields() {
        // Only the four percentages are reset; the result text keeps its last value.
        predictFields.get(ComputingResultType.SNOW).setText(R.string.zero_percent);
        predictFields.get(ComputingResultType.FOG).setText(R.string.zero_percent);
        predictFields.get(ComputingResultType.DRY).setText(R.string.zero_percent);
        predictFields.get(ComputingResultType.RAIN).setText(R.string.zero_percent);
    }

    private float getNumberFromField(ComputingResultType type) {
        // Float.parseFloat trims whitespace and throws NumberFormatException for empty or
        // non-numeric text, which updateModelResults catches.
        return Float.parseFloat(sensorInputs.get(type).getText().toString());
    }

    private void updateProbabilityField(ComputingResultType type, float value) {
        predictFields.get(type).setText(NumberUtils.getFormattedValue(value, 0) + "%");
    }


    /**
     * Returns the first index of the largest value: ties keep the earlier index because the test
     * is strict, NaN never wins, and an empty array gives -1, which matches no class in
     * updateModelResults.
     */
    private int getIndexForMax(float[] array) {
        int index = -1;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] > max) {
                max = array[i];
                index = i;
            }
        }
        return index;
    }
}
