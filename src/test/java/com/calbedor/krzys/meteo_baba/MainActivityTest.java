/*
 * Robolectric tests that drive MainActivity through its buttons, sensor callback and permission
 * result, then check the toast, result text, image and the three reading fields. Helpers fill
 * fields and click, deliver a sensor reading, or run LocationService against a loopback
 * WeatherServer, idling the main looper until the activity's OWMTemperature changes. A test that
 * builds its own activity replaces the activity field, which all helpers use.
 */
package com.calbedor.krzys.meteo_baba;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.hardware.Sensor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.*;

import openweathermap.WeatherServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pairs of {result string, image drawable}; a zero string id means empty result text.
     */
    private static final int[] NONE = {0, R.drawable.db_resize_white}, SNOW = {R.string.texttosnow, R.drawable.db_snow_resize_white},
            RAIN = {R.string.texttorain, R.drawable.db_rain_resize_white}, FOG = {R.string.texttofog, R.drawable.db_fog_resize_white},
            DRY = {R.string.texttodry, R.drawable.db_pogoda_resize_white};
    /**
     * click and assertShows pair their values with these by index, so fewer values touch only the
     * leading fields.
     */
    private static final int[] FIELDS = {R.id.temperature_field, R.id.humidity_field, R.id.pressure_field};
    private MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int button, String... fields) {
        for (int i = 0; i < fields.length; i++)
            ((TextView) activity.findViewById(FIELDS[i])).setText(fields[i]);
        activity.findViewById(button).performClick();
    }

    private void assertShows(int toast, int[] prediction, String... fields) {
        // A zero id skips the check; otherwise that text must have been toasted earlier in the
        // test.
        assertTrue(toast == 0 || ShadowToast.showedToast(activity.getString(toast)));
        assertEquals(prediction[0] == 0 ? "" : activity.getString(prediction[0]), text(R.id.result));
        assertEquals(prediction[1], shadowOf(((ImageView) activity.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        for (int i = 0; i < fields.length; i++)
            assertEquals(fields[i], text(FIELDS[i]));
    }

    private int dayText(Calendar day) {
        // 1 January looks up the string named date0101; getIdentifier gives 0 when no such string
        // exists.
        return activity.getResources().getIdentifier(new SimpleDateFormat("'date'MMdd").format(day.getTime()), "string", activity.getPackageName());
    }

    @Test
    public void startShowsTodaysText() {
        // Leap year 2024 has all 366 dates, so today always has a text.
        for (Calendar day = new GregorianCalendar(2024, 0, 1); day.get(Calendar.YEAR) == 2024; day.add(Calendar.DATE, 1))
            assertNotEquals(0, dayText(day));
        Calendar today = Calendar.getInstance();
        // e.g. "5 March: " in the default locale, then that day's text.
        assertEquals(new SimpleDateFormat("d MMMM: ").format(today.getTime()) + activity.getString(dayText(today)), text(R.id.expandable_text));
        assertShows(0, NONE);
    }

    @Test
    public void predictShowsTheModelsClassAndClearResets() {
        click(R.id.button_predict, "-5", "90", "1010");
        assertShows(0, SNOW);
        click(R.id.button_predict, "12", "85", "995");
        assertShows(0, RAIN);
        click(R.id.button_predict, "20", "40", "1030");
        assertShows(0, DRY);
        click(R.id.button_predict, "8", "100", "1020");
        assertShows(0, FOG);
        int[] percentages = {R.id.snow_probability, R.id.rain_probability, R.id.fog_probability, R.id.dry_probability};
        // Snow, rain, fog and dry percentages for the last input, fixed to the model's exact
        // outputs.
        assertEquals("1% 22% 77% 0%", String.join(" ", text(percentages[0]), text(percentages[1]), text(percentages[2]), text(percentages[3])));
        click(R.id.button_predict, "8", "wet", "1020");
        // Non-numeric humidity only toasts; the fog result and image stay.
        assertShows(R.string.textemptyinput, FOG);

        click(R.id.button_clear);
        String empty = activity.getString(R.string.default_sensor_value);
        // Clear restores default_sensor_value and the plain image but leaves the fog text.
        assertShows(0, new int[]{FOG[0], NONE[1]}, empty, empty, empty);
        for (int percentage : percentages)
            assertEquals(activity.getString(R.string.zero_percent), text(percentage));
    }

    private void sense(int type, float value) {
        // Hands one reading to the activity's listener, then the sensor button copies the readings
        // received so far into the fields.
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), new float[]{value}).setTimestamp(1).build());
        click(R.id.button_sensor);
    }

    @Test
    public void sensorsFillWhatTheyRead() {
        click(R.id.button_sensor);
        assertShows(R.string.textnosensors, NONE);
        sense(TYPE_PRESSURE, 1012.6f);
        // Pressure alone fills only its field, rounded from 1012.6 to 1013, with no prediction.
        assertShows(R.string.textpressureupdated, NONE, "", "", "1013");
        sense(TYPE_AMBIENT_TEMPERATURE, -5.2f);
        sense(TYPE_RELATIVE_HUMIDITY, 90);
        // With all three read, -5.2 shows as -5 and predicts snow.
        assertShows(R.string.textallsensorsupdated, SNOW, "-5", "90", "1013");
    }

    private void download(double latitude, double longitude) throws InterruptedException {
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        String stored = activity.OWMTemperature;
        service.create().startCommand(0, 1);
        // Done once OWMTemperature changes, polled every 10 ms for up to about 10 seconds; the
        // loop ends without failing and leaves that to the asserts that follow.
        for (int i = 0; i < 1000 && Objects.equals(stored, activity.OWMTemperature); i++) {
            Thread.sleep(10);
            // Delivers queued main-thread work, such as the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadedWeatherFillsTheFieldsOnceAndIsKept() throws Exception {
        // The first station, near 50.06, 19.94, reads snow and the second, near 52.23, 21.01, dry;
        // each request gets the nearer.
        var server = WeatherServer.start(new double[]{50.06, 19.94, -5, 90, 1010}, new double[]{52.23, 21.01, 20, 40, 1030});
        System.setProperty("meteo_baba.weather_url", "http://localhost:" + server.getAddress().getPort() + "/weather");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With the permission granted, creating the activity starts LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        download(50.1, 19.8);
        assertShows(0, SNOW, "-5", "90", "1010");
        download(52.2, 21.1);
        // The second download leaves the shown fields unchanged; only the location button applies
        // it.
        assertShows(0, SNOW, "-5", "90", "1010");
        click(R.id.button_location);
        assertShows(R.string.textlocationupdated, DRY, "20", "40", "1030");
        server.stop(0);

        controller.pause().stop().destroy();
        // After destroy, a new activity still shows the last applied weather and its dry
        // prediction.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertShows(0, DRY, "20", "40", "1030");
    }

    @Test
    public void locationWithoutWeatherPredictsOnTheFieldsAndGrantStartsTheService() {
        // Without any download the location button toasts textnolocation and predicts from the
        // typed fields.
        click(R.id.button_location, "8", "100", "1020");
        assertShows(R.string.textnolocation, FOG, "8", "100", "1020");
        // A coarse-location grant under request code 69 must start LocationService.
        activity.onRequestPermissionsResult(69, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cloudsOpensCloudRecognition() {
        click(R.id.button_clouds);
        var clouds = Robolectric.buildActivity(CloudRecognitionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The layout's root must be a TextView showing clouds_text.
        assertEquals(clouds.getString(R.string.clouds_text),
                ((TextView) ((ViewGroup) clouds.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }
}
