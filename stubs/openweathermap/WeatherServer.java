// Stand-in for OpenWeatherMap's current-weather server, on loopback: answers ?lat=..&lon=.. in its
// JSON shape (main.temp, main.humidity, main.pressure) with the readings of the nearest station.
package openweathermap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class WeatherServer {

    /** Starts on a free loopback port; a station is {latitude, longitude, temperature, humidity, pressure}. */
    public static HttpServer start(double[]... stations) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery();
            // Only lat and lon are read, and the reply is always 200 with main's three fields; the
            // real service checks appid and sends far more.
            double lat = Double.parseDouble(query.replaceAll(".*&lat=([^&]*).*", "$1"));
            double lon = Double.parseDouble(query.replaceAll(".*&lon=([^&]*).*", "$1"));
            double[] nearest = stations[0];
            for (double[] station : stations)
                if (Math.hypot(station[0] - lat, station[1] - lon) < Math.hypot(nearest[0] - lat, nearest[1] - lon))
                    nearest = station;
            byte[] body = String.format("{\"main\":{\"temp\":%s,\"humidity\":%s,\"pressure\":%s}}",
                    nearest[2], nearest[3], nearest[4]).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
