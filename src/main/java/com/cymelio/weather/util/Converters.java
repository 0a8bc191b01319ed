/*
 * Static helpers that turn raw weather-feed values into display text: city names for requests and
 * for titles, "yyyy-MM-dd" dates into spelled-out dates, Celsius readings into rounded Celsius or
 * Fahrenheit, hectopascals into millimetres of mercury, and clock times shifted by the device's
 * offset. The methods keep no state. timeZoneConverter is the only one that calls another, taking
 * the whole-hour offset from getTimeZone. Several results depend on the device's default locale,
 * and the time helpers also depend on its default time zone.
 */
package com.cymelio.weather.util;

import android.content.Context;

import com.cymelio.weather.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Converter class
 */
public class Converters {
    public Converters(){}

    // CityRequestConverter convert some text in rusable text for City
    public static String cityRequestConverter(String city) {
        // Lowercases with the default locale and turns every space into a hyphen, so "New York"
        // becomes "new-york". Hyphens already present are kept.
        String newCity = city.toLowerCase(Locale.getDefault());
        if(newCity.contains(" ")) {
            newCity = newCity.replace(" ", "-");
        }
        return newCity;
    }

    // NewCityConverter convert some text in rusable City.
    public static String newCityConverter(String city) {
        // Trimming first lets the next step capitalise the real first letter. An empty or
        // all-blank name makes substring(0, 1) throw StringIndexOutOfBoundsException.
        String newCity = city.trim();

        newCity = newCity.substring(0, 1).toUpperCase(Locale.getDefault()) + newCity.substring(1);
        if(newCity.contains(" ") || newCity.contains("-")) {
            String divider = " ";
            // When a name holds both a space and a hyphen, only the hyphen is used as the divider.
            // For example, "saint-jean de luz" splits into "Saint" and "jean de luz" and comes out
            // as "Saint-Jean de luz".
            if (newCity.contains("-")) {
                divider = "-";
            }
            int countSymbols = newCity.split(divider).length - 1;
            String firstResult = newCity.split(divider)[0];
            String secondResult = "";
            // Each later part is rejoined with the divider and gets only its first character
            // uppercased. For example, "rostov-na-donu" becomes "Rostov-Na-Donu".
            for(int i = 1; i <= countSymbols; i++) {
                secondResult = secondResult.concat(divider);
                secondResult = secondResult.concat(newCity.split(divider)[i].substring(0, 1).toUpperCase(Locale.getDefault())
                        + newCity.split(divider)[i].substring(1));
            }
            return firstResult + secondResult;
        }
        return newCity;
    }

    // DateConverter convert date in format "yyyy-mm-dd" in rusable format. Example: Sunday, 1 January 2015.
    public static String dateConverter(String date) {
        int year = Integer.parseInt(date.split("-")[0]);
        // GregorianCalendar months run from 0 to 11, hence the minus one: "01" becomes 0, which is
        // January. Each part is parsed as a decimal int, so "05" gives day 5.
        int month = Integer.parseInt(date.split("-")[1])-1;
        int day = Integer.parseInt(date.split("-")[2]);

        Calendar cal = new GregorianCalendar(year, month, day);
        SimpleDateFormat simpleDayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat simpleMonthNameFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        String dayName = simpleDayNameFormat.format(cal.getTime());
        String monthName = simpleMonthNameFormat.format(cal.getTime());
        dayName = dayName.substring(0, 1).toUpperCase(Locale.getDefault()) + dayName.substring(1);

        // With an English locale, "2015-01-01" yields "Thursday, 1 January 2015". The day number
        // and year come from the parsed ints, not from the formatter.
        return dayName + ", " + day + " " + monthName + " " + year;
    }

    // TemperatureConverter convert temperature in rusable format. Example: 4 °C or -3 °F.
    public static String temperatureConverter(String temper, String unit) {
        // The input is read as Celsius. For "celsius" it is only rounded, so "3.6" gives "4 °C".
        // For "fahrenheit" it is converted first, so "-19.4" gives -2.92 and then "-3 °F". Any
        // other unit returns the input string unchanged.
        double temperature = Double.parseDouble(temper);
        if(unit.equalsIgnoreCase("celsius")) {
            temper = Math.round(temperature) + " °C";
        }
        else if(unit.equalsIgnoreCase("fahrenheit")) {
            temperature = (9 * temperature) / 5 + 32;
            temper = Math.round(temperature) + " °F";
        }
        return temper;
    }

    // PressureConverter convert from hPa in mmhg.
    public static String pressureConverter(String pressure) {
        double pressureValue = Double.parseDouble(pressure);
        pressureValue *= 0.75006375541921;
        // Keeps the first six characters of the decimal text rather than a fixed number of
        // decimals. For example, "1013" gives 759.81458... and then "759.81".
        return Double.toString(pressureValue).substring(0, 6);
    }


    // Methods for Reading TimeZone infromation
    public static int getTimeZone(){
        Calendar cal = Calendar.getInstance();
        String tz = new SimpleDateFormat("Z", Locale.getDefault()).format(cal.getTime());
        tz = tz.substring(0, 3) + ":" + tz.substring(3, 5);
        int timeZone = 0;
        if(tz.contains("+")) {
            // The "Z" pattern gives a form such as "+0530", reshaped above to "+05:30". Only the
            // hour field is read, so the minutes are dropped: "+05:30" gives 5 and "-05:30" gives
            // -5.
            timeZone = Integer.parseInt(tz.split("\\+")[1].split(":")[0], 10);
        }
        else {
            timeZone = Integer.parseInt(tz.split("\\-")[1].split(":")[0], 10) * -1;
        }
        return timeZone;
    }


    // TimeZoneConverter convert from hours to rusable hours.
    public static String timeZoneConverter(String time){
        String hoursString;
        String minutesString;
        // Accepts either a full timestamp such as "2015-01-01T22:15:00" or a bare "22:15". Hours
        // and minutes are taken as text, and any seconds are dropped.
        if(time.contains("T")) {
            hoursString = time.split("T")[1].split(":")[0];
            minutesString = time.split("T")[1].split(":")[1];
        } else {
            hoursString = time.split(":")[0];
            minutesString = time.split(":")[1];
        }

        int hours = Integer.parseInt(hoursString, 10);
        int timeZone = getTimeZone();
        hours += timeZone;
        // Results 24..37 and -1..-12 wrap into 0..23 without changing the day. Hours are never
        // zero-padded, e.g. "22:15" at +3 -> 25 -> "1:15".
        switch (hours){
            case 24:hoursString = "0";break;
            case 25:hoursString = "1";break;
            case 26:hoursString = "2";break;
            case 27:hoursString = "3";break;
            case 28:hoursString = "4";break;
            case 29:hoursString = "5";break;
            case 30:hoursString = "6";break;
            case 31:hoursString = "7";break;
            case 32:hoursString = "8";break;
            case 33:hoursString = "9";break;
            case 34:hoursString = "10";break;
            case 35:hoursString = "11";break;
            case 36:hoursString = "12";break;
            case 37:hoursString = "13";break;
            case -1:hoursString = "23";break;
            case -2:hoursString = "22";break;
            case -3:hoursString = "21";break;
            case -4:hoursString = "20";break;
            case -5:hoursString = "19";break;
            case -6:hoursString = "18";break;
            case -7:hoursString = "17";break;
            case -8:hoursString = "16";break;
            case -9:hoursString = "15";break;
            case -10:hoursString = "14";break;
            case -11:hoursString = "13";break;
            case -12:hoursString = "12";break;
            default:hoursString = hours + "";break;
        }
        return hoursString + ":" + minutesString;
    }

    // LastupdateConverter convert last update time to readble view and return to user like Today|Yesterday|... Update on|At 12:00.
    public static String lastupdateConverter(String lastupdate, Context context)
    {
        // Splits on single spaces and expects at least four fields: day first, month name second
        // and time fourth, as in "5 January 2015 12:00". The third field is not used.
        String day = lastupdate.split(" ")[0];
        String nameMonth = lastupdate.split(" ")[1];
        String time = lastupdate.split(" ")[3];

        // Get today day and month
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        String nowDay = new SimpleDateFormat("d", Locale.getDefault()).format(cal.getTime());
        String nowNameMonth = new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.getTime());

        // If month and day is same to current, show "Today" in view
        if((nameMonth.equalsIgnoreCase(nowNameMonth)) && (day.equals(nowDay))) {
            lastupdate = context.getResources().getString(R.string.today) + " " + context.getResources().getString(R.string.lastupdate_on) + " " + time;
        }
        // If month is equals to current and update was one day ago, show "Yesterday" in view
        else if((nameMonth.equalsIgnoreCase(nowNameMonth)) && (day.equals((Integer.parseInt(nowDay)-1) + ""))) {
            lastupdate = context.getResources().getString(R.string.yesterday) + " " + context.getResources().getString(R.string.lastupdate_on) + " " + time;
        }

        // When neither case matches, the input string is returned unchanged.
        return lastupdate;
    }
}
