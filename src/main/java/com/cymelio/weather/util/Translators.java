/*
 * Swaps fixed English wind-scale and cloudiness phrases inside a string for localized text from
 * the app's string resources. Surrounding text, such as a speed figure, stays in place. Both
 * methods are static and read only the given Context's resources.
 */
package com.cymelio.weather.util;

import android.content.Context;

import com.cymelio.weather.R;

/**
 * Translators class
 */
public class Translators {
    public Translators(){};

    // WindTranslator translate wind from en language to other language what currently written in OS.
    public static String windTranslator(String wind, Context context) {
        // Only the first phrase found in this chain is replaced. Matching is case-sensitive, so
        // "Gentle Breeze" matches while "Gentle breeze" passes through unchanged. A string with no
        // listed phrase is returned as given.
        if(wind.contains("Calm")) {
            wind = wind.replace("Calm", context.getResources().getString(R.string.calm));
        }
        else if(wind.contains("Light breeze")) {
            wind = wind.replace("Light breeze", context.getResources().getString(R.string.light_breeze));
        }
        else if (wind.contains("Gentle Breeze")) {
            wind = wind.replace("Gentle Breeze", context.getResources().getString(R.string.gentle_breeze));
        }
        else if (wind.contains("Moderate breeze")) {
            wind = wind.replace("Moderate breeze", context.getResources().getString(R.string.moderate_breeze));
        }
        else if (wind.contains("Fresh Breeze")) {
            wind = wind.replace("Fresh Breeze", context.getResources().getString(R.string.fresh_breeze));
        }
        else if (wind.contains("Strong breeze")) {
            wind = wind.replace("Strong breeze", context.getResources().getString(R.string.strong_breeze));
        }
        else if (wind.contains("High wind, near gale")) {
            // This phrase holds a lowercase "gale", which the case-sensitive "Gale" test below
            // would not match in any case.
            wind = wind.replace("High wind, near gale", context.getResources().getString(R.string.high_wind));
        }
        // Longer names are checked before the shorter names they contain
        else if (wind.contains("Severe Gale")) {
            wind = wind.replace("Severe Gale", context.getResources().getString(R.string.severe_gale));
        }
        else if (wind.contains("Gale")) {
            wind = wind.replace("Gale", context.getResources().getString(R.string.gale));
        }
        else if (wind.contains("Violent Storm")) {
            wind = wind.replace("Violent Storm", context.getResources().getString(R.string.violent_storm));
        }
        else if (wind.contains("Storm")) {
            wind = wind.replace("Storm", context.getResources().getString(R.string.storm));
        }
        else if (wind.contains("Hurricane")) {
            wind = wind.replace("Hurricane", context.getResources().getString(R.string.hurricane));
        }
        return wind;
    }

    // CloudinessTranslator translate cloudiness from en language to other language what currently written in OS.
    public static String cloudinessTranslator(String cloudiness, Context context) {
        // Unlike the wind chain, both checks always run, so a string holding both phrases gets
        // both replaced. Any other cloudiness text is returned untranslated.
        if(cloudiness.contains("Light shower snow")) {
            cloudiness = cloudiness.replace("Light shower snow", context.getResources().getString(R.string.light_shower_snow));
        }
        if(cloudiness.contains("Light rain and snow")) {
            cloudiness = cloudiness.replace("Light rain and snow", context.getResources().getString(R.string.light_rain_and_snow));
        }
        return cloudiness;
    }
}
