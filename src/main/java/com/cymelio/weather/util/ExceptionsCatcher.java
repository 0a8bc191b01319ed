package com.cymelio.weather.util;

import android.content.Context;
import android.widget.Toast;

import com.cymelio.weather.R;

public class ExceptionsCatcher {
    public ExceptionsCatcher(){}

    // This method show TOASTs with different mistakes depending on the error text
    public static Boolean addExceptionsCatcher (Context context, String exception){
        Boolean stopWeatherRequest = true;

        // If text names a connection or I/O exception => stop WeatherReguest and show Toast
        if (exception.contains("HttpHostConnectException") || exception.contains("UnknownHostException") || exception.contains("IOException") || exception.contains("IllegalStateException")) {
            Toast.makeText(context, context.getResources().getString(R.string.exception_unknown_host), Toast.LENGTH_SHORT).show();
            stopWeatherRequest = true;
        }
        // If text contains string "ArrayIndexOutOfBoundsException" => stop WeatherReguest and show Toast
        else if(exception.contains("ArrayIndexOutOfBoundsException")) {
            Toast.makeText(context, context.getResources().getString(R.string.exception_out_of_bounds), Toast.LENGTH_SHORT).show();
            stopWeatherRequest = true;
        }
        // Else => stop WeatherReguest without a Toast
        else {
            stopWeatherRequest = true;
        }

        return stopWeatherRequest;
    }
}
