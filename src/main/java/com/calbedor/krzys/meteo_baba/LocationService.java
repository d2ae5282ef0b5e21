/*
 * Each start reads the last cached network-provider location and, if there is one, fetches its
 * weather on a new thread. It reads temp, humidity and pressure from the JSON main object, rounds
 * each to a whole number and broadcasts them keyed by ComputingResultType names. No state is kept
 * between starts, and any failure in fetching or parsing sends nothing.
 */
package com.calbedor.krzys.meteo_baba;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.calbedor.krzys.meteo_baba.Utils.NumberUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/** Downloads the current weather at the phone's location and broadcasts it as POSITION_ACTION. */
public class LocationService extends Service {

    // The system property meteo_baba.weather_url points it at another server.
    private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // No cached fix means no download; network access has to stay off the main thread.
        if (location != null)
            new Thread(() -> download(location)).start();
        return START_NOT_STICKY;
    }

    private void download(Location location) {
        // Metric units give Celsius, and the API key comes from the weather_api_key string
        // resource.
        String url = System.getProperty("meteo_baba.weather_url", WEATHER_URL) + "?lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude() + "&units=metric&appid=" + getString(R.string.weather_api_key);
        try (InputStream in = new URL(url).openStream()) {
            JSONObject main = new JSONObject(new String(in.readAllBytes())).getJSONObject("main");
            sendBroadcast(new Intent("POSITION_ACTION")
                    .putExtra(ComputingResultType.TEMPERATURE.name(), format(main, "temp"))
                    .putExtra(ComputingResultType.HUMIDITY.name(), format(main, "humidity"))
                    .putExtra(ComputingResultType.PRESSURE.name(), format(main, "pressure")));
        } catch (Exception e) {
            // no weather this time: the next start tries again
        }
    }

    private static String format(JSONObject main, String name) throws Exception {
        // A missing field throws, which download catches; e.g. pressure 1012.6 becomes "1013".
        return NumberUtils.getFormattedValue((float) main.getDouble(name), 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
