/*
 * Collects the inputs of a cycle calculation (the last cycle start date, the cycle length, the
 * menstruation length and the day ovulation occurs), saves each through PreferencesManager as soon
 * as it changes, then opens CalendarActivity. onCreate builds the two fixed spinners, whose
 * listeners store the picked value and rebuild the ovulation spinner, because that spinner's range
 * depends on both stored lengths. The date label is set by updateLastCycleDate, which
 * DatePickerFragment calls back after saving a new date. Widgets get one font from the assets,
 * either by walking the view tree or through CustomFontItemAdapter. On a fresh start it may start
 * BannerLoadService and shows a splash layout for three seconds.
 */
package hr.syreria.ovucalendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import hr.syreria.ovucalendar.common.PreferencesManager;
import hr.syreria.ovucalendar.service.BannerLoadService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainActivity extends FragmentActivity {
	
	/**
	 * Spinner bounds where each MAX is exclusive, since the lists are filled while d < MAX, so
	 * cycle lengths run 21 to 44 and menstruation lengths run 1 to 14.
	 */
	private static final int MENS_DURATION_MAX = 15;
	private static final int MENS_DURATION_MIN = 1;
	private static final int CYCLE_TIME_MAX = 45;
	private static final int CYCLE_TIME_MIN = 21;

	/**
	 * Used when nothing is stored yet. A spinner position is the stored value minus the range
	 * minimum, so the default 28 selects position 7.
	 */
	public static final int CYCLE_TIME_DEFAULT = 28;
	public static final int MENSTRUATION_DURATION_DEFAULT = 3;
		
	private List<CharSequence> cycleTimes;
	private List<CharSequence> mensDurations;
	private List<CharSequence> ovuOccurs;

	/**
	 * Range of the ovulation spinner, recomputed by fillOvuOccursSpinner from the stored lengths.
	 * The ovulation listener reads the minimum at selection time to turn a position back into a
	 * day.
	 */
	private int OVU_OCCURS_TIME_MIN = 5;
	private int OVU_OCCURS_TIME_MAX = 30;

	/**
	 * Static, so one value is shared by every instance of the activity. It holds whatever the last
	 * fillOvuOccursSpinner call computed.
	 */
	public static int OVU_OCCURS_DEFAULT = 15;
	
	/**
	 * Created while the activity is constructed on the main thread, so the runnable posted to hide
	 * the splash runs on that thread.
	 */
	private Handler mHandler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Read with a default of 0, which the check below treats as never downloaded.
		long bannersDowbloadedTime = PreferencesManager.getLongValue(this, "bannersDownloadedTime", 0L);
		// Reloads when nothing was ever downloaded (0) or the last download is older than a day.
		if(bannersDowbloadedTime==0 || System.currentTimeMillis()-bannersDowbloadedTime>DateUtils.DAY_IN_MILLIS) { // more than a day old
			Intent serviceIntent = new Intent(MainActivity.this, BannerLoadService.class);
			serviceIntent.setAction(BannerLoadService.LOAD_BANNERS_ACTION);
			startService(serviceIntent);
		}
				
		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.layoutMain);
		// Sets the font on every text view under the main layout. Spinner rows get the font from
		// their adapter instead.
		MainActivity.setTypefaceForActivity(this, viewGroup);
		
		TextView textLastCycle = (TextView)findViewById(R.id.textLastCycle);
		
		updateLastCycleDate();

		textLastCycle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});

		
		String day = getString(R.string.day);
		String days = getString(R.string.days);
		
		int d;
		
		cycleTimes = new ArrayList<CharSequence>();
		for(d=CYCLE_TIME_MIN; d<CYCLE_TIME_MAX; d++)
		{
			cycleTimes.add(Integer.toString(d)+ " " + (d==1 ? day : days));
		}
		
		Spinner spinnerCycleTime = (Spinner)findViewById(R.id.spinnerCycleTime);
		
		CustomFontItemAdapter adapter = new CustomFontItemAdapter(this, R.layout.simple_spinner_text, cycleTimes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCycleTime.setAdapter(adapter);
		
		// Passing false sets the position without animation. The listener is attached only after
		// this initial position is set.
		spinnerCycleTime.setSelection(PreferencesManager.getIntValue(this, "cycleTime", CYCLE_TIME_DEFAULT) - CYCLE_TIME_MIN, false);
		spinnerCycleTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Turns the position back into days, so position 7 stores 28. The ovulation
				// spinner is then rebuilt because its maximum is the cycle length.
				PreferencesManager.setIntValue(MainActivity.this, "cycleTime", pos+CYCLE_TIME_MIN);
				fillOvuOccursSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mensDurations = new ArrayList<CharSequence>();
		for(d=MENS_DURATION_MIN; d<MENS_DURATION_MAX; d++) {
			mensDurations.add(Integer.toString(d)+ " " + (d==1 ? day : days));
		}
		
		Spinner spinnerMenstruationDuration = (Spinner)findViewById(R.id.spinnerMenstruationDuration);
		
		CustomFontItemAdapter mensDurationAdapter = new CustomFontItemAdapter(this, R.layout.simple_spinner_text, mensDurations);
		mensDurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMenstruationDuration.setAdapter(mensDurationAdapter);
		
		spinnerMenstruationDuration.setSelection(PreferencesManager.getIntValue(this, "menstruationDuration", MENSTRUATION_DURATION_DEFAULT) - MENS_DURATION_MIN, false);
		spinnerMenstruationDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 2 stores 3 days. The ovulation minimum follows this value, so that
				// spinner is rebuilt too.
				PreferencesManager.setIntValue(MainActivity.this, "menstruationDuration", pos+MENS_DURATION_MIN);
				fillOvuOccursSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Built here once both stored lengths can be read. It also rewrites a stored ovulation day
		// that falls outside the new range.
		fillOvuOccursSpinner();
		
		// savedInstanceState is null only on a fresh creation, so the splash is not shown again
		// when the activity is recreated.
		if(savedInstanceState==null) {
			findViewById(R.id.layoutSplash).setVisibility(View.VISIBLE);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.layoutSplash).setVisibility(View.GONE);
				}
			}, 3000);
		}
	}
	
	/**
	 * Shows the stored start date in the medium date format of the default locale. When nothing is
	 * stored it falls back to today at midnight, without saving that fallback.
	 */
	public void updateLastCycleDate() {
		TextView textLastCycle = (TextView)findViewById(R.id.textLastCycle);

		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		
		long lastCycleMills;
		
		// A GregorianCalendar built from year, month and day has its time at 00:00 local time, so
		// the default is the start of today.
		lastCycleMills = PreferencesManager.getLongValue(this, "lastCycle", new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());

		textLastCycle.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(lastCycleMills)));
		
	}
	
	/**
	 * Rebuilds the ovulation day spinner from the stored cycle and menstruation lengths. With a
	 * 28-day cycle and 3-day menstruation, the minimum is 3 and the maximum is 28, so the list
	 * holds days 3 to 27 and the default 14 sits at position 11. With lengths of 21 and 14, the
	 * list holds 14 to 20 and the default is max(10, 14) = 14.
	 */
	private void fillOvuOccursSpinner() {
		String day = getString(R.string.day);
		String days = getString(R.string.days);
		
		int cycleTime = PreferencesManager.getIntValue(MainActivity.this, "cycleTime", CYCLE_TIME_DEFAULT);
		int mensDuration = PreferencesManager.getIntValue(MainActivity.this, "menstruationDuration", MENSTRUATION_DURATION_DEFAULT);		
		
		// When the cycle is not longer than the menstruation, the minimum drops to 1. The check
		// below keeps the maximum above the minimum, so the list always has at least one entry; a
		// cycle of 1 gives the single entry 1.
		OVU_OCCURS_TIME_MIN = cycleTime<=mensDuration ? 1 : mensDuration;
		OVU_OCCURS_TIME_MAX = cycleTime;
		
		if(OVU_OCCURS_TIME_MAX<=OVU_OCCURS_TIME_MIN) {
			OVU_OCCURS_TIME_MAX = OVU_OCCURS_TIME_MIN+1;
		}
		
		// For example, a maximum of 28 gives a default of 14, but never less than the minimum; this
		// static value is recomputed on every fill.
		OVU_OCCURS_DEFAULT = Math.max(OVU_OCCURS_TIME_MAX/2, OVU_OCCURS_TIME_MIN);
		
		ovuOccurs = new ArrayList<CharSequence>();
		for(int d=OVU_OCCURS_TIME_MIN; d<OVU_OCCURS_TIME_MAX; d++)
		{
			ovuOccurs.add(Integer.toString(d)+" " + (d==1 ? day : days));
		}
		
		Spinner spinnerOvulationOccurs = (Spinner)findViewById(R.id.spinnerOvulationOccurs);

		CustomFontItemAdapter adapter = new CustomFontItemAdapter(this, R.layout.ovu_occurs_spinner_text, ovuOccurs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerOvulationOccurs.setAdapter(adapter);

		int curOvuOccurs = PreferencesManager.getIntValue(MainActivity.this, "ovulationOccurs", OVU_OCCURS_DEFAULT);
		// Only a stored value from the current minimum up to, but not including, the maximum is
		// kept; anything else falls back to the computed default.
		int selectedOvuOccurs = (curOvuOccurs>=OVU_OCCURS_TIME_MIN && curOvuOccurs<OVU_OCCURS_TIME_MAX) ?  curOvuOccurs : OVU_OCCURS_DEFAULT;
		
		// Writes the fallback back so that the stored value matches what the spinner shows.
		if(selectedOvuOccurs!=curOvuOccurs) {
			PreferencesManager.setIntValue(MainActivity.this, "ovulationOccurs", selectedOvuOccurs);
		}

		spinnerOvulationOccurs.setSelection(selectedOvuOccurs - OVU_OCCURS_TIME_MIN, false);
		
		// A new listener is attached to each rebuilt adapter. It reads OVU_OCCURS_TIME_MIN when
		// called, so it uses the range of the latest fill.
		spinnerOvulationOccurs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				PreferencesManager.setIntValue(MainActivity.this, "ovulationOccurs", OVU_OCCURS_TIME_MIN+pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}
	
	/**
	 * Stores the last cycle date, or today's midnight if none was chosen, so that a value exists
	 * under "lastCycle" before CalendarActivity starts. Its View parameter matches a layout
	 * onClick handler.
	 */
	public void calculateClick(View v) {
		
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		
		long lastCycleMills;
		
		lastCycleMills = PreferencesManager.getLongValue(this, "lastCycle", new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
		PreferencesManager.setLongValue(this, "lastCycle", lastCycleMills);
		
		Intent intent = new Intent(this, CalendarActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Lets the splash be dismissed before the three-second timer runs out. When the timer fires
	 * later, setting GONE again changes nothing.
	 */
	public void hideSplash(View v) {
		findViewById(R.id.layoutSplash).setVisibility(View.GONE);
		
	}
	
	
	/**
	 * Walks the tree depth first. A ViewGroup is recursed into rather than styled, and any other
	 * TextView, including subclasses such as buttons, gets the typeface.
	 */
	private static void setTypefaceForViewGroup(Context context,ViewGroup viewGroup, Typeface tf) {
		for(int i=0; i<viewGroup.getChildCount();i++) {
			View v = viewGroup.getChildAt(i);
			
			if(v instanceof ViewGroup) { // subgroup
				MainActivity.setTypefaceForViewGroup(context, (ViewGroup)v, tf);
			} else if(v instanceof TextView) {
				((TextView)v).setTypeface(tf);
			}
		}
	}
	
	/**
	 * Any exception while loading or applying the font is caught and logged at debug level, and
	 * the views keep their default font.
	 */
	public static void setTypefaceForActivity(Context context, ViewGroup parentViewGroup) {
		try {
			Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/RaspoutineDemiBold_TB.ttf");
			 
			setTypefaceForViewGroup(context, parentViewGroup, tf);
			
		} catch(Exception ex) {
			Log.d("setTypefaceForActivity", "setTypefaceForActivity", ex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so every case except the default reports the item as handled.
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed 
				// in the Action Bar.
				finish();
				break;
				
			case R.id.menu_about: {
				AboutDialogFragment dlg = new AboutDialogFragment();
				dlg.show(getSupportFragmentManager(), "About");
			}
			break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}

	
	/**
	 * An inner, non-static class, because getView uses the activity's getLayoutInflater. The
	 * typeface is loaded from the assets once per adapter, and fillOvuOccursSpinner creates a new
	 * adapter each time it runs.
	 */
	public class CustomFontItemAdapter extends ArrayAdapter<CharSequence>  {
		private int resource;
		private List<CharSequence> items;
		private Typeface tf;
		
		public CustomFontItemAdapter(Context context, int resource,	List<CharSequence> items) {
			super(context, resource, items);
			this.resource = resource;
			this.items = items;
			tf = Typeface.createFromAsset(context.getAssets(),"fonts/RaspoutineDemiBold_TB.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates the layout only when there is no recycled view; recycled rows are rebound
			// below with the text at position. Only text1 receives text, while text2, if the
			// layout has one, receives only the font.
			if (convertView == null) {
				LayoutInflater inflater;
				inflater = getLayoutInflater();
				convertView = inflater.inflate(resource, parent, false);
			}

			if(convertView != null) {
				TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
				if(text1!=null) {
					text1.setTypeface(tf);
					text1.setText(items.get(position));
				}

				
				TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);
				if(text2!=null) {
					text2.setTypeface(tf);
				}
			}
						
			return convertView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The base class inflates and binds the drop-down row from the resource set by
			// setDropDownViewResource. Only the typeface is applied on top.
			View dropDownView = super.getDropDownView(position, convertView, parent);
			
			if(dropDownView!=null) {
				TextView text1 = (TextView)dropDownView.findViewById(android.R.id.text1);
				if(text1!=null) {
					text1.setTypeface(tf);
				}
				
				TextView text2 = (TextView)dropDownView.findViewById(android.R.id.text2);
				if(text2!=null) {
					text2.setTypeface(tf);
				}
			}
			
			return dropDownView;
		}
		
	}

	/**
	 * A static nested class, so it holds no reference to an activity instance and reaches the
	 * activity through getActivity.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the stored last cycle date, or today, as the date in the picker
	    	Calendar lastCycleCalendar;
	    	
	    	Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());
	    	// Today at 00:00 local time, used as the default when no date is stored.
	    	Calendar todayDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)); 
		    long lastCycleMills = PreferencesManager.getLongValue(getActivity(), "lastCycle", todayDate.getTimeInMillis());
		    lastCycleCalendar = Calendar.getInstance();
		    lastCycleCalendar.setTimeInMillis(lastCycleMills);
		    
	        int year = lastCycleCalendar.get(Calendar.YEAR);
	        int month =	lastCycleCalendar.get(Calendar.MONTH);
	        int day = lastCycleCalendar.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // Stores the picked date at 00:00 local time, matching the default used elsewhere,
	        // then refreshes the label on the hosting MainActivity.
	        Calendar lastCycle = new GregorianCalendar(year, month, day);	        
	        PreferencesManager.setLongValue(getActivity(), "lastCycle", lastCycle.getTimeInMillis());
	        if(getActivity()!=null) {
	        	((MainActivity)getActivity()).updateLastCycleDate();
	        }
	    }
	}

}
