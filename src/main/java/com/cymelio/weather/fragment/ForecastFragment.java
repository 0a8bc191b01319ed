/*
 * Shows a multi-day weather forecast as a vertical list of day tables, where tapping a day expands
 * or collapses its extra temperatures. The per-day strings live in static arrays that onCreateView
 * fills from the instance Bundle when the fragment is recreated, or from default SharedPreferences
 * otherwise. onResume then copies them into the views. When a GetForecastAsyncTask run has ended
 * with its exception field set to "NULL", onSaveInstanceState and onDestroy first copy that task's
 * static results in, then write them to the Bundle or to preferences. onCreate must run before
 * onCreateView, and onCreateView before getForecast, because each step relies on arrays or views
 * created by the one before.
 */
package com.cymelio.weather.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.util.asynctask.GetForecastAsyncTask;
import com.cymelio.weather.view.widget.MySwipeRefreshLayoutBuilder;

/**
 * Acts as the swipe-to-refresh listener for its own layout, so a pull gesture ends up in
 * onRefresh.
 */
public class ForecastFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	// maximum number of forecast days that can be shown
	private static final int DAYS_COUNT = 16;
	
	/**
	 * Number of days actually shown and saved; it bounds every loop over the data arrays, so it
	 * must stay at or below DAYS_COUNT or those loops overrun the arrays.
	 */
	public static int days_count;
	
	/**
	 * Receives the first days_count day tables in order.
	 */
	public static LinearLayout forecastLinearLayout;
	
	/**
	 * Holds the root of each inflated day_forecast layout, which getForecast also reaches to clear
	 * animations.
	 */
	public static TableLayout[] dayTableLayout;
	/**
	 * Holds the inner one-day table of each day, which is the tap target for expanding the extra
	 * temperatures.
	 */
	public static TableLayout[] oneDayForecastView;
	/**
	 * Holds the row with the morning, day, evening and night temperatures; its visibility and
	 * height are what expand and collapse change.
	 */
	public LinearLayout[] extendedTemperatureLinearLayout;
	
	public static TextView[] dayTextView;
	public static TextView[] temperatureTextView;
	public static TextView[] temperatureMornTextView;
	public static TextView[] temperatureDayTextView;
	public static TextView[] temperatureEveTextView;
	public static TextView[] temperatureNightTextView;
	public static TextView[] windTextView;
	public static TextView[] cloudinessTextView;
	public static ImageView[] weatherImageView;
	public static TextView[] pressureTextView;
	public static TextView[] humidityTextView;
	
	/**
	 * Made INVISIBLE while an automatic refresh starts, with the progress bar shown in its place.
	 */
	public static RelativeLayout forecastRelativeLayout;
	
	public static ScrollView forecastScrollView;
	
	public static ProgressBar loadForecasProgressBar;
	
	public static String city;
	public static TextView cityTextView;
	
	/**
	 * Drawable resource name for the flag image, resolved through an android.resource URI in
	 * onResume.
	 */
	private static String flag;
	public static ImageView flagImageView;
	
	/**
	 * Built over the inflated root view with this fragment as its refresh listener.
	 */
	public static MySwipeRefreshLayoutBuilder mSwipeRefreshLayout;
	
	/**
	 * Last task started by getForecast; the save paths use a non-null value to know a fetch has
	 * run.
	 */
	public static GetForecastAsyncTask getForecastAT;
	
	public static TableRow headerTableRow;
	
	public SharedPreferences mSharedPreferences;

	
	/**
	 * Stores the position in the fragment's arguments Bundle, which the framework keeps when it
	 * recreates the fragment.
	 */
	public static ForecastFragment init(int position){
		ForecastFragment mForecastFragment = new ForecastFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		
		mForecastFragment.setArguments(args);

		return mForecastFragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// Takes a snapshot of the activity's day count; later changes in MainActivity are not seen
		// here until the save paths re-read it.
		days_count = MainActivity.days_count;
		
		day = new String[DAYS_COUNT];
		temperature = new String[DAYS_COUNT];
		temperature_morn = new String[DAYS_COUNT];
		temperature_day = new String[DAYS_COUNT];
		temperature_eve = new String[DAYS_COUNT];
		temperature_night = new String[DAYS_COUNT];
		wind = new String[DAYS_COUNT];
		cloudiness = new String[DAYS_COUNT];
		pressure = new String[DAYS_COUNT];
		humidity = new String[DAYS_COUNT];
		icon = new String[DAYS_COUNT];
		
		dayTableLayout = new TableLayout[DAYS_COUNT];
		oneDayForecastView = new TableLayout[DAYS_COUNT];
		dayTextView = new TextView[DAYS_COUNT];
		temperatureTextView = new TextView[DAYS_COUNT];
		temperatureMornTextView = new TextView[DAYS_COUNT];
		temperatureDayTextView = new TextView[DAYS_COUNT];
		temperatureEveTextView = new TextView[DAYS_COUNT];
		temperatureNightTextView = new TextView[DAYS_COUNT];
		windTextView = new TextView[DAYS_COUNT];
		cloudinessTextView = new TextView[DAYS_COUNT];
		pressureTextView = new TextView[DAYS_COUNT];
		humidityTextView = new TextView[DAYS_COUNT];
		weatherImageView = new ImageView[DAYS_COUNT];
		extendedTemperatureLinearLayout = new LinearLayout[DAYS_COUNT];
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A Bundle means the fragment is being recreated, so the values written in
		// onSaveInstanceState take priority. Otherwise the values persisted in onDestroy are used.
		// A key missing from the Bundle yields null, while a missing preference yields an empty
		// string.
		if(savedInstanceState != null){
			flag = savedInstanceState.getString("flagForecastFragment");
			city = savedInstanceState.getString("cityForecastFragment");
			
			for(int i = 0; i < days_count; i++){
				day[i] = savedInstanceState.getString("dayForecastFragment_" + i);
				temperature[i] = savedInstanceState.getString("temperatureForecastFragment_" + i);
				temperature_morn[i] = savedInstanceState.getString("temperatureMornForecastFragment_" + i);
				temperature_day[i] = savedInstanceState.getString("temperatureDayForecastFragment_" + i);
				temperature_eve[i] = savedInstanceState.getString("temperatureEveForecastFragment_" + i);
				temperature_night[i] = savedInstanceState.getString("temperatureNightForecastFragment_" + i);
				wind[i] = savedInstanceState.getString("windForecastFragment_" + i);
				cloudiness[i] = savedInstanceState.getString("cloudinessForecastFragment_" + i);
				pressure[i] = savedInstanceState.getString("pressureForecastFragment_" + i);
				humidity[i] = savedInstanceState.getString("humidityForecastFragment_" + i);
				icon[i] = savedInstanceState.getString("iconForecastFragment_" + i);
			}
		}else{
			flag = mSharedPreferences.getString("flagForecastFragment", "");
			city = mSharedPreferences.getString("cityForecastFragment", "");
			
			for(int i = 0; i < days_count; i++){
				day[i] = mSharedPreferences.getString("dayForecastFragment_" + i, "");
				temperature[i] = mSharedPreferences.getString("temperatureForecastFragment_" + i, "");
				temperature_morn[i] = mSharedPreferences.getString("temperatureMornForecastFragment_" + i, "");
				temperature_day[i] = mSharedPreferences.getString("temperatureDayForecastFragment_" + i, "");
				temperature_eve[i] = mSharedPreferences.getString("temperatureEveForecastFragment_" + i, "");
				temperature_night[i] = mSharedPreferences.getString("temperatureNightForecastFragment_" + i, "");
				wind[i] = mSharedPreferences.getString("windForecastFragment_" + i, "");
				cloudiness[i] = mSharedPreferences.getString("cloudinessForecastFragment_" + i, "");
				pressure[i] = mSharedPreferences.getString("pressureForecastFragment_" + i, "");
				humidity[i] = mSharedPreferences.getString("humidityForecastFragment_" + i, "");
				icon[i] = mSharedPreferences.getString("iconForecastFragment_" + i, "");
			}
		}
		
		// Inflated without a parent, so the container plays no part in the root's layout
		// parameters.
		View fragmentForecast = inflater.inflate(R.layout.fragment_forecast, null, false);
		
		forecastRelativeLayout = (RelativeLayout)fragmentForecast.findViewById(R.id.forecastRelativeLayout);
		
		loadForecasProgressBar = (ProgressBar)fragmentForecast.findViewById(R.id.loadForecasProgressBar);

		cityTextView = (TextView)fragmentForecast.findViewById(R.id.cityTextView);
		
		flagImageView = (ImageView)fragmentForecast.findViewById(R.id.flagImageView);
		
		headerTableRow = (TableRow)fragmentForecast.findViewById(R.id.headerTableRow);
		
		forecastLinearLayout = (LinearLayout)fragmentForecast.findViewById(R.id.forecastLinearLayout);
		
		forecastScrollView = (ScrollView)fragmentForecast.findViewById(R.id.forecastScrollView);
		
		LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
		
		// All 16 day tables are inflated and bound even though only days_count of them are
		// attached, so every array slot has live views.
		for(int i = 0; i < DAYS_COUNT; i++){
			dayTableLayout[i] = (TableLayout)layoutInflater.inflate(R.layout.day_forecast, null, false);
			dayTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.dayTextView);
			temperatureTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.temperatureTextView);
			windTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.windTextView);
			cloudinessTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.cloudinessTextView);
			weatherImageView[i] = (ImageView)dayTableLayout[i].findViewById(R.id.weatherImageView);
			pressureTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.pressureTextView);
			humidityTextView[i] = (TextView)dayTableLayout[i].findViewById(R.id.humidityTextView);
			oneDayForecastView[i] = (TableLayout)dayTableLayout[i].findViewById(R.id.oneDayTableLayout);
			// The extended row is found inside the one-day table, and its four temperature views
			// are found inside that row.
			extendedTemperatureLinearLayout[i] = (LinearLayout)oneDayForecastView[i].findViewById(R.id.extendedTemperatureLinearLayout);
			temperatureMornTextView[i] = (TextView)extendedTemperatureLinearLayout[i].findViewById(R.id.temperatureMornTextView);
			temperatureDayTextView[i] = (TextView)extendedTemperatureLinearLayout[i].findViewById(R.id.temperatureDayTextView);
			temperatureEveTextView[i] = (TextView)extendedTemperatureLinearLayout[i].findViewById(R.id.temperatureEveTextView);
			temperatureNightTextView[i] = (TextView)extendedTemperatureLinearLayout[i].findViewById(R.id.temperatureNightTextView);
		}
		
		// Only the first days_count tables are attached and made tappable; with days_count 5,
		// indices 0 to 4 are added.
		for(int i = 0; i < days_count; i++){
			forecastLinearLayout.addView(dayTableLayout[i]);
			// The anonymous listener needs a final copy of the loop index.
			final int j = i;
			// tapping a day toggles its extended temperature row;
			// ValueAnimator needs API 11, older versions only fade
			oneDayForecastView[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GONE counts as collapsed; any other visibility is treated as expanded and is
					// collapsed on the tap.
					if(extendedTemperatureLinearLayout[j].getVisibility() == View.GONE){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							expand(j);
						}else{
							extendedTemperatureLinearLayout[j].startAnimation(AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.alpha));
							extendedTemperatureLinearLayout[j].setVisibility(View.VISIBLE);
						}
					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						collapse(j);
					}else{
						extendedTemperatureLinearLayout[j].startAnimation(AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.alpha));
						extendedTemperatureLinearLayout[j].setVisibility(View.GONE);
					}
				}
			});
		}
		
		// Fetches automatically only on a fresh start; when recreated from a Bundle, the restored
		// data is shown without a new request. This runs after the binding loops, so getForecast
		// finds dayTableLayout filled.
		if(savedInstanceState == null && MainActivity.autoRefresh){
			loadForecasProgressBar.setVisibility(View.VISIBLE);
			forecastRelativeLayout.setVisibility(View.INVISIBLE);
			getForecast();
		}
		mSwipeRefreshLayout = new MySwipeRefreshLayoutBuilder(fragmentForecast, this);
		
		return fragmentForecast;
	}	

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void expand(int j){
		extendedTemperatureLinearLayout[j].setVisibility(View.VISIBLE);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		extendedTemperatureLinearLayout[j].measure(widthSpec, heightSpec);
		ValueAnimator mAnimator = slideAnimator(0, extendedTemperatureLinearLayout[j].getMeasuredHeight(), j);
		mAnimator.start();
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void collapse(final int j){
		// Uses the on-screen height rather than a fresh measurement, so the slide starts from the
		// row's current size.
		int finalHeight = extendedTemperatureLinearLayout[j].getHeight();
		ValueAnimator mAnimator = slideAnimator(finalHeight, 0, j);
		mAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				extendedTemperatureLinearLayout[j].setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {}
			
			@Override
			public void onAnimationRepeat(Animator animator) {}
			
			@Override
			public void onAnimationStart(Animator animator) {}
		});
		mAnimator.start();
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ValueAnimator slideAnimator(int start, int end, final int j){
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer)valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = extendedTemperatureLinearLayout[j].getLayoutParams();
				layoutParams.height = value;
				extendedTemperatureLinearLayout[j].setLayoutParams(layoutParams);
			}
		});
		return animator;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The null check comes before equals so that a task with no exception value falls through
		// to the else branch instead of throwing.
		if(getForecastAT != null && GetForecastAsyncTask.exception != null && GetForecastAsyncTask.exception.equals("NULL")){
			days_count = GetForecastAsyncTask.days_count;
			flag = GetForecastAsyncTask.flag;
			city = GetForecastAsyncTask.city;
			
			// Copies the task's arrays using the task's own day count, which must also stay within
			// DAYS_COUNT.
			for(int i = 0; i < days_count; i++){
				day[i] = GetForecastAsyncTask.day[i];
				temperature[i] = GetForecastAsyncTask.temperature[i];
				temperature_morn[i] = GetForecastAsyncTask.temperature_morn[i];
				temperature_day[i] = GetForecastAsyncTask.temperature_day[i];
				temperature_eve[i] = GetForecastAsyncTask.temperature_eve[i];
				temperature_night[i] = GetForecastAsyncTask.temperature_night[i];
				wind[i] = GetForecastAsyncTask.wind[i];
				cloudiness[i] = GetForecastAsyncTask.cloudiness[i];
				pressure[i] = GetForecastAsyncTask.pressure[i];
				humidity[i] = GetForecastAsyncTask.humidity[i];
				icon[i] = GetForecastAsyncTask.icon[i];
			}
		}else{
			days_count = MainActivity.days_count;
		}
		
		savedInstanceState.putString("flagForecastFragment", flag);
		savedInstanceState.putString("cityForecastFragment", city);
		// Stores the day count next to the per-day strings.
		savedInstanceState.putInt("ForecastFragment_size", days_count);
		
		for(int i = 0; i < days_count; i++){
			savedInstanceState.putString("dayForecastFragment_" + i, day[i]);
			savedInstanceState.putString("temperatureForecastFragment_" + i, temperature[i]);
			savedInstanceState.putString("temperatureMornForecastFragment_" + i, temperature_morn[i]);
			savedInstanceState.putString("temperatureDayForecastFragment_" + i, temperature_day[i]);
			savedInstanceState.putString("temperatureEveForecastFragment_" + i, temperature_eve[i]);
			savedInstanceState.putString("temperatureNightForecastFragment_" + i, temperature_night[i]);
			savedInstanceState.putString("windForecastFragment_" + i, wind[i]);
			savedInstanceState.putString("cloudinessForecastFragment_" + i, cloudiness[i]);
			savedInstanceState.putString("pressureForecastFragment_" + i, pressure[i]);
			savedInstanceState.putString("humidityForecastFragment_" + i, humidity[i]);
			savedInstanceState.putString("iconForecastFragment_" + i, icon[i]);
		}
	}
	
	
	/**
	 * Per-day display strings indexed from 0 up to days_count, shared through static fields across
	 * instances.
	 */
	private static String[] temperature;
	private static String[] temperature_morn;
	private static String[] temperature_day;
	private static String[] temperature_eve;
	private static String[] temperature_night;
	private static String[] wind;
	private static String[] cloudiness;
	private static String[] pressure;	
	private static String[] humidity;
	private static String[] day;
	private static String[] icon;
	
	
	@Override
	public void onResume() {
		super.onResume();
		Uri path = Uri.parse("android.resource://com.cymelio.weather/drawable/"+ flag);
		flagImageView.setImageURI(path);
		cityTextView.setText(city);
		
		for(int i = 0; i < days_count; i++){
			dayTextView[i].setText(day[i]);
			temperatureTextView[i].setText(temperature[i]);
			temperatureMornTextView[i].setText(temperature_morn[i]);
			temperatureDayTextView[i].setText(temperature_day[i]);
			temperatureEveTextView[i].setText(temperature_eve[i]);
			temperatureNightTextView[i].setText(temperature_night[i]);
			windTextView[i].setText(wind[i]);
			cloudinessTextView[i].setText(cloudiness[i]);
			pressureTextView[i].setText(pressure[i]);
			humidityTextView[i].setText(humidity[i]);
			path = Uri.parse("android.resource://com.cymelio.weather/drawable/"+ icon[i]);
			weatherImageView[i].setImageURI(path);
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
				
		if(getForecastAT != null && GetForecastAsyncTask.exception != null && GetForecastAsyncTask.exception.equals("NULL")){
			days_count = GetForecastAsyncTask.days_count;
			flag = GetForecastAsyncTask.flag;
			city = GetForecastAsyncTask.city;
			
			for(int i = 0; i < days_count; i++){
				day[i] = GetForecastAsyncTask.day[i];
				temperature[i] = GetForecastAsyncTask.temperature[i];
				temperature_morn[i] = GetForecastAsyncTask.temperature_morn[i];
				temperature_day[i] = GetForecastAsyncTask.temperature_day[i];
				temperature_eve[i] = GetForecastAsyncTask.temperature_eve[i];
				temperature_night[i] = GetForecastAsyncTask.temperature_night[i];
				wind[i] = GetForecastAsyncTask.wind[i];
				cloudiness[i] = GetForecastAsyncTask.cloudiness[i];
				pressure[i] = GetForecastAsyncTask.pressure[i];
				humidity[i] = GetForecastAsyncTask.humidity[i];
				icon[i] = GetForecastAsyncTask.icon[i];
			}
		}else{
			days_count = MainActivity.days_count;
		}
		
		// Removes and puts are applied as one batch by commit, so within this editor the put for
		// each key is what ends up stored.
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		
		// Stores the day count next to the per-day strings.
		ed.putInt("ForecastFragment_size", days_count);
		ed.putString("flagForecastFragment", flag);
		ed.putString("cityForecastFragment", city);	
		
		for(int i = 0; i < days_count; i++){
			ed.remove("dayForecastFragment_" + i);
			ed.putString("dayForecastFragment_" + i, day[i]);
			ed.remove("temperatureForecastFragment_" + i);
			ed.putString("temperatureForecastFragment_" + i, temperature[i]);
			ed.remove("temperatureMornForecastFragment_" + i);
			ed.putString("temperatureMornForecastFragment_" + i, temperature_morn[i]);
			ed.remove("temperatureDayForecastFragment_" + i);
			ed.putString("temperatureDayForecastFragment_" + i, temperature_day[i]);
			ed.remove("temperaturEveForecastFragment_" + i);
			ed.putString("temperatureEveForecastFragment_" + i, temperature_eve[i]);
			ed.remove("temperatureNightForecastFragment_" + i);
			ed.putString("temperatureNightForecastFragment_" + i, temperature_night[i]);
			ed.remove("windForecastFragment_" + i);
			ed.putString("windForecastFragment_" + i, wind[i]);
			ed.remove("cloudinessForecastFragment_" + i);
			ed.putString("cloudinessForecastFragment_" + i, cloudiness[i]);
			ed.remove("pressureForecastFragment_" + i);
			ed.putString("pressureForecastFragment_" + i, pressure[i]);
			ed.remove("humidityForecastFragment_" + i);
			ed.putString("humidityForecastFragment_" + i, humidity[i]);
			ed.remove("iconForecastFragment_" + i);
			ed.putString("iconForecastFragment_" + i, icon[i]);
		}
		
		// commit writes synchronously on the calling thread before onDestroy returns.
		ed.commit();
	}
	
	
	@Override
	public void onRefresh() {
		MainActivity.getFromFragments();
	}
	
	
	/**
	 * Static so it can be called without a fragment reference. It needs onCreateView to have run
	 * first, or dayTableLayout holds nulls. It clears any pending animations on the shown day
	 * tables. A new task is created each time because an AsyncTask instance can run only once; it
	 * is given city, units, language and day count, taken from MainActivity.
	 */
	public static void getForecast(){
		for(int i = 0; i < days_count; i++){
			dayTableLayout[i].clearAnimation();
		}
		getForecastAT = new GetForecastAsyncTask();
		getForecastAT.execute(new String[]{MainActivity.cityPref, MainActivity.unitsPref, MainActivity.langPref, String.valueOf(MainActivity.days_count)});		
	}
	
}
