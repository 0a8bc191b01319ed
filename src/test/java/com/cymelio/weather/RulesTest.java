/*
 * Checks the app's pure rules in an English setting. It covers XMLParser on a current-weather
 * sample and a two-day forecast sample, and Converters for cities, values, time zones and
 * last-update text. It also covers Translators, the error toasts of ExceptionsCatcher and
 * MainActivity.setLang. The locale and time zone defaults are captured at construction and
 * restored after each test, since several tests change them.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.ExceptionsCatcher;
import com.cymelio.weather.util.Translators;
import com.cymelio.weather.util.XMLParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Locale;
import java.util.TimeZone;

/** The rules the app rests on: parsing, converting, translating and error toasts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String CURRENT = "<current><city name=\"london\"><coord lon=\"-0.13\" lat=\"51.51\"/>"
            + "<country>GB</country><sun rise=\"2026-12-16T08:00:00\" set=\"2026-12-16T15:51:00\"/></city>"
            + "<temperature value=\"6.2\"/><humidity value=\"87\"/><pressure value=\"1008\"/>"
            + "<wind><speed value=\"9.3\" name=\"Fresh Breeze\"/><direction value=\"200.7\"/></wind>"
            + "<weather value=\"light rain\" icon=\"10n\"/></current>";
    /**
     * Two days: the first has a wind direction code and the second an empty one, which checks the
     * wind text with and without it.
     */
    private static final String FORECAST = "<weatherdata><location><name>London</name><country>GB</country></location><forecast>"
            + "<time day=\"2026-12-16\"><symbol name=\"snow\" var=\"13d\"/><windDirection code=\"NE\"/><windSpeed mps=\"4.5\" name=\"Calm\"/>"
            + "<temperature day=\"3\" morn=\"1\" eve=\"2\" night=\"-1\"/><pressure value=\"1000\"/><humidity value=\"70\"/></time>"
            + "<time day=\"2026-12-17\"><symbol name=\"mist\" var=\"50n\"/><windDirection code=\"\"/><windSpeed mps=\"1\" name=\"Calm\"/>"
            + "<temperature day=\"4\" morn=\"2\" eve=\"3\" night=\"0\"/><pressure value=\"1001\"/><humidity value=\"71\"/></time>"
            + "</forecast></weatherdata>";

    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;

    @Before
    public void english() {
        app = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.UK);
        // The icon set prefix used by the parser; tests that depend on it set their own first.
        MainActivity.iconsPref = "ic_";
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void currentWeatherIsParsed() {
        MainActivity.iconsPref = "ic_realistic_";
        Map<String, String> weather = new XMLParser(app).currentWeatherXMLParser(xml(CURRENT));
        assertEquals("london", weather.get("city"));
        // The country code is lower-cased into the flag name.
        assertEquals("gb", weather.get("flag"));
        assertEquals("51.51", weather.get("latitude"));
        assertEquals("-0.13", weather.get("longitude"));
        assertEquals("6.2", weather.get("temperature"));
        assertEquals("87 %", weather.get("humidity"));
        assertEquals("1008", weather.get("pressure"));
        // Wind is the name, the speed and " m/s"; humidity gets " %" appended.
        assertEquals("Fresh Breeze 9.3 m/s", weather.get("wind"));
        // 200.7 becomes "200": the fraction is dropped, not rounded.
        assertEquals("200", weather.get("windDirection"));
        assertEquals("light rain", weather.get("cloudiness"));
        // The icon is the chosen set prefix plus the weather's icon code.
        assertEquals("ic_realistic_10n", weather.get("icon"));
        assertEquals("2026-12-16T08:00:00", weather.get("sunrise"));

        MainActivity.iconsPref = "no_such_set_";
        // An unknown prefix falls back to the plain "ic_" one.
        assertEquals("ic_10n", new XMLParser(app).currentWeatherXMLParser(xml(CURRENT)).get("icon"));
        // A broken answer gives empty values rather than an error
        assertEquals("", new XMLParser(app).currentWeatherXMLParser(xml("{\"cod\":\"404\"}")).get("temperature"));
    }

    @Test
    public void forecastIsParsed() {
        MainActivity.iconsPref = "ic_plain_flat_";
        Map<String, String> forecast = new XMLParser(app).forecastXMLParser(xml(FORECAST), 16);
        // 16 days were asked for but only 2 were in the answer, and newDaysCount reports the real
        // count.
        assertEquals("2", forecast.get("newDaysCount"));
        assertEquals("London", forecast.get("city"));
        assertEquals("gb", forecast.get("flag"));
        assertEquals("2026-12-17", forecast.get("day_1"));
        assertEquals("3", forecast.get("temperature_0"));
        assertEquals("1", forecast.get("temperature_morn_0"));
        assertEquals("-1", forecast.get("temperature_night_0"));
        // The direction code is added in brackets when present and left out when empty, as for the
        // second day.
        assertEquals("Calm 4.5 m/s (NE)", forecast.get("wind_0"));
        assertEquals("Calm 1 m/s", forecast.get("wind_1"));
        assertEquals("ic_plain_flat_50n", forecast.get("icon_1"));
        assertEquals("71 %", forecast.get("humidity_1"));
        assertNull(forecast.get("day_2"));
        // A forecast cut off after a day, or inside one, fails rather than giving part of the days
        for (String end : new String[] {"<time day=\"2026-12-17\"", "</time>"}) {
            // Cutting before the second time element leaves a complete first day, while cutting at
            // the first closing tag leaves the first day open.
            String cut = FORECAST.substring(0, FORECAST.indexOf(end));
            assertThrows(IllegalStateException.class, () -> new XMLParser(app).forecastXMLParser(xml(cut), 16));
        }
    }

    @Test
    public void citiesAreConverted() {
        // Requests use lower case, with hyphens in place of spaces.
        assertEquals("new-york", Converters.cityRequestConverter("New York"));
        // Names to be saved are trimmed and cased word by word, as these three cases show.
        assertEquals("Paris", Converters.newCityConverter("  paris "));
        assertEquals("New York", Converters.newCityConverter("new york"));
        assertEquals("Rio de-Janeiro", Converters.newCityConverter("rio de-janeiro"));
    }

    @Test
    public void valuesAreConverted() {
        assertEquals("Sunday, 4 January 2015", Converters.dateConverter("2015-01-04"));
        // Celsius rounds to whole degrees, so 4.6 gives 5. 4.6 °C is 40.28 °F, shown as 40, and
        // kelvin returns the value unchanged.
        assertEquals("5 °C", Converters.temperatureConverter("4.6", "celsius"));
        assertEquals("40 °F", Converters.temperatureConverter("4.6", "Fahrenheit"));
        assertEquals("4.6", Converters.temperatureConverter("4.6", "kelvin"));
        // hPa to mmHg: 1013 × 0.75006 ≈ 759.81, kept to two decimals.
        assertEquals("759.81", Converters.pressureConverter("1013"));
    }

    @Test
    public void timesAreShownInThePhonesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // Only whole hours count: +05:30 gives 5, so 08:38 becomes 13:38.
        assertEquals(5, Converters.getTimeZone());
        assertEquals("13:38", Converters.timeZoneConverter("2026-12-16T08:38:00"));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        // The hour wraps past midnight and is not zero-padded: 22:15 + 3 gives 1:15.
        assertEquals("1:15", Converters.timeZoneConverter("22:15"));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
        assertEquals(-8, Converters.getTimeZone());
        // Negative zones wrap backwards: 03:10 − 8 gives 19:10.
        assertEquals("19:10", Converters.timeZoneConverter("03:10"));
    }

    @Test
    public void lastUpdateSaysTodayOrYesterday() {
        // The input text is built in this pattern: day, month name and time.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM 'at' H:mm", Locale.UK);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 14);
        day.set(Calendar.MINUTE, 7);
        assertEquals("Today at 14:07", Converters.lastupdateConverter(format.format(day.getTime()), app));
        boolean firstOfMonth = day.get(Calendar.DAY_OF_MONTH) == 1;
        day.add(Calendar.DAY_OF_MONTH, -1);
        // When today is the first of the month, the day before is expected back as typed rather
        // than as Yesterday.
        assertEquals(firstOfMonth ? format.format(day.getTime()) : "Yesterday at 14:07",
                Converters.lastupdateConverter(format.format(day.getTime()), app));
        day.add(Calendar.MONTH, -1);
        // A date a month back is returned unchanged.
        assertEquals(format.format(day.getTime()), Converters.lastupdateConverter(format.format(day.getTime()), app));
    }

    @Test
    public void namesAreTranslatedLongestFirst() {
        // Known wind names come back with only the first letter capital, while unknown names such
        // as "Breezy" pass through unchanged.
        assertEquals("Severe gale 22 m/s", Translators.windTranslator("Severe Gale 22 m/s", app));
        assertEquals("Violent storm 30 m/s", Translators.windTranslator("Violent Storm 30 m/s", app));
        assertEquals("Breezy 1 m/s", Translators.windTranslator("Breezy 1 m/s", app));
        // Multi-word cloudiness is matched as the whole phrase and gives its string resource.
        assertEquals(app.getString(R.string.light_rain_and_snow), Translators.cloudinessTranslator("Light rain and snow", app));
        assertEquals("Overcast clouds", Translators.cloudinessTranslator("Overcast clouds", app));
    }

    @Test
    public void errorsGiveTheirToast() {
        String[][] cases = {
                {"java.net.UnknownHostException: api.openweathermap.org", app.getString(R.string.exception_unknown_host)},
                {"java.lang.ArrayIndexOutOfBoundsException: 1", app.getString(R.string.exception_out_of_bounds)},
                {"java.lang.NumberFormatException: empty String", null}};
        for (String[] error : cases) {
            ShadowToast.reset();
            // Every case must report the exception as handled by returning true.
            assertTrue(ExceptionsCatcher.addExceptionsCatcher(app, error[0]));
            // The raw message is the assertion text, so a failure names its case.
            assertEquals(error[0], error[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void languageSettingMapsLocaleAndRequestLang() throws Exception {
        AppRun.newProcess();
        AppRun.saveCities("Paris");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each case holds the stored setting, the expected default locale language and the
        // expected request language in langPref; "zh_tw" is the case where these differ.
        String[][] cases = {{"zh_tw", "cn", "zh_tw"}, {"fr", "fr", "fr"}};
        for (String[] lang : cases) {
            AppRun.prefs().edit().putString("langListPreference", lang[0]).commit();
            activity.setLang();
            assertEquals(lang[1], Locale.getDefault().getLanguage());
            assertEquals(lang[2], MainActivity.langPref);
        }
        AppRun.prefs().edit().putString("langListPreference", "default").commit();
        // With "default", setLang follows the phone's locale. ru_RU comes out as plain "ru", while
        // US English stays Locale.US with request language "en".
        Locale.setDefault(new Locale("ru", "RU"));
        activity.setLang();
        assertEquals("ru", Locale.getDefault().toString());
        assertEquals("ru", MainActivity.langPref);
        Locale.setDefault(Locale.US);
        activity.setLang();
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals("en", MainActivity.langPref);
    }
}
