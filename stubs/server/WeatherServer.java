/*
 * Stand-in for the weather API server (api.openweathermap.org and tile.openweathermap.org), which
 * cannot be had here. It answers the requests the app sends, in XML mode, from its own data file
 * (cities.txt beside it): /data/2.5/weather and /data/2.5/forecast/daily for a known city, a 404
 * for an unknown one, and /map/<layer>/<zoom>/<x>/<y>.png with a plain tile coloured by layer.
 * Run: java stubs/server/WeatherServer.java stubs/server/cities.txt [port, default 80]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    static final Map<String, Integer> LAYER_COLOURS = Map.of(
            "temp", 0xE53935, "pressure", 0x8E24AA, "pressure_cntr", 0x3949AB, "wind", 0x00897B,
            "clouds", 0x757575, "precipitation", 0x1E88E5, "rain", 0x0D47A1, "snow", 0x80DEEA);

    /** One city of the data file: its "city" line and the "day" lines after it. */
    static class City {
        String[] now;
        final List<String[]> days = new ArrayList<>();
    }

    final Map<String, City> cities = new HashMap<>();

    WeatherServer(String dataFile) throws IOException {
        City last = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("city")) {
                last = new City();
                last.now = fields;
                cities.put(requestForm(fields[1]), last);
            } else if (fields[0].equals("day") && last != null) {
                last.days.add(fields);
            }
        }
    }

    /** The form the app sends a city in: lower case, spaces as hyphens. */
    static String requestForm(String city) {
        return city.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        // The city is found by exact name only, so a query that adds a country code after a comma
        // finds nothing here, while OpenWeatherMap accepts such forms.
        City city = cities.get(requestForm(params.getOrDefault("q", "")));
        if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast/daily")) {
            if (city == null) {
                send(exchange, 404, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<ClientError><cod>404</cod><message>city not found</message></ClientError>\n");
            } else if (path.endsWith("weather")) {
                // Answers XML whatever the mode parameter says and checks no API key, where
                // OpenWeatherMap answers JSON unless mode=xml is sent.
                send(exchange, 200, "text/xml", current(city));
            } else {
                int count = Integer.parseInt(params.getOrDefault("cnt", "7"));
                send(exchange, 200, "text/xml", forecast(city, count));
            }
            return;
        }
        String[] parts = path.split("/");
        // /map/<layer>/<zoom>/<x>/<y>.png
        if (parts.length == 6 && parts[1].equals("map") && LAYER_COLOURS.containsKey(parts[2]) && parts[5].endsWith(".png")) {
            // Every tile of a layer is the same opaque 256-pixel square of one colour, whatever
            // the zoom and coordinates, unlike the real map layers, which carry weather data.
            send(exchange, 200, "image/png", tile(LAYER_COLOURS.get(parts[2])));
            return;
        }
        send(exchange, 404, "text/plain", "not found\n");
    }

    // city|name|country|lat|lon|temperature|humidity|pressure|wind speed|wind name|wind degrees|weather|icon|sunrise|sunset
    static String current(City city) {
        String[] c = city.now;
        // Sunrise and sunset are today's date joined to the clock times in the data file, not
        // times worked out for the place and day.
        String today = LocalDate.now().toString();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>\n"
                + "<city name=\"" + c[1] + "\"><coord lon=\"" + c[4] + "\" lat=\"" + c[3] + "\"/><country>" + c[2]
                + "</country><sun rise=\"" + today + "T" + c[13] + ":00\" set=\"" + today + "T" + c[14] + ":00\"/></city>\n"
                + "<temperature value=\"" + c[5] + "\" unit=\"metric\"/>\n"
                + "<humidity value=\"" + c[6] + "\" unit=\"%\"/>\n"
                + "<pressure value=\"" + c[7] + "\" unit=\"hPa\"/>\n"
                + "<wind><speed value=\"" + c[8] + "\" name=\"" + c[9] + "\"/><direction value=\"" + c[10] + "\"/></wind>\n"
                + "<weather value=\"" + c[11] + "\" icon=\"" + c[12] + "\"/>\n"
                + "</current>\n";
    }

    // day|morn|day|eve|night|pressure|humidity|symbol name|icon|wind speed|wind name|wind direction code
    static String forecast(City city, int count) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n<location><name>")
                .append(city.now[1]).append("</name><country>").append(city.now[2]).append("</country></location>\n<forecast>\n");
        LocalDate day = LocalDate.now();
        for (int i = 0; i < Math.min(count, city.days.size()); i++) {
            String[] d = city.days.get(i);
            xml.append("<time day=\"").append(day.plusDays(i)).append("\">")
                    .append("<symbol name=\"").append(d[7]).append("\" var=\"").append(d[8]).append("\"/>")
                    .append("<windDirection code=\"").append(d[11]).append("\"/>")
                    .append("<windSpeed mps=\"").append(d[9]).append("\" name=\"").append(d[10]).append("\"/>")
                    .append("<temperature day=\"").append(d[2]).append("\" morn=\"").append(d[1]).append("\" eve=\"")
                    .append(d[3]).append("\" night=\"").append(d[4]).append("\"/>")
                    .append("<pressure unit=\"hPa\" value=\"").append(d[5]).append("\"/>")
                    .append("<humidity value=\"").append(d[6]).append("\" unit=\"%\"/>")
                    .append("</time>\n");
        }
        return xml.append("</forecast>\n</weatherdata>\n").toString();
    }

    static byte[] tile(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer weatherServer = new WeatherServer(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                weatherServer.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", e + "\n");
            }
        });
        server.start();
        System.out.println("Weather stand-in listening on 127.0.0.1:" + port + " with " + weatherServer.cities.size() + " cities");
    }
}
