/*
 * Shows the calendar screen: the content view must be set first, because the typeface helper then
 * starts from the layoutMain group found inside it.
 */
package hr.syreria.ovucalendar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

/**
 * Shows the ovulation calendar of the stored settings, with the legend of its colours.
 */
public class CalendarActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.layoutMain);
		MainActivity.setTypefaceForActivity(this, viewGroup);
	}

}
