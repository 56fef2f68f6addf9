/*
 * Robolectric tests of MainActivity: the splash timing, the date picker, the three linked
 * spinners, Calculate, the About dialog and PreferencesManager's double values. Within a test,
 * values stored by one step are what the next activity build reads. idle runs queued main-looper
 * work so that posted callbacks and dialog clicks take effect before anything is asserted.
 */
package hr.syreria.ovucalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import hr.syreria.ovucalendar.common.PreferencesManager;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs everything queued on the main looper; spinner selection callbacks and dialog results
	 * take effect only after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity start() {
		// setup drives create, start, resume and visible, so layout has run and the spinners have
		// made their selections.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void splashHidesAfterThreeSecondsOrTapAndNotAfterRecreate() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutSplash).getVisibility());
		// 2999 ms leaves the splash up and one more millisecond hides it, which pins the delay at
		// exactly three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutSplash).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.GONE, controller.get().findViewById(R.id.layoutSplash).getVisibility());

		// The instance made by recreate must not bring the splash back.
		controller.start().resume().visible().recreate();
		assertEquals(View.GONE, controller.get().findViewById(R.id.layoutSplash).getVisibility());

		View splash = start().findViewById(R.id.layoutSplash);
		splash.performClick();
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void datePickerOpensOnStoredDateAndStoresLocalMidnight() {
		// Stored as local midnight, so the picker must open on that same calendar day in the
		// default zone.
		PreferencesManager.setLongValue(app, "lastCycle", new GregorianCalendar(2026, Calendar.JANUARY, 20).getTimeInMillis());
		MainActivity activity = start();
		TextView textLastCycle = (TextView)activity.findViewById(R.id.textLastCycle);
		textLastCycle.performClick();
		idle();

		DatePickerDialog dialog = (DatePickerDialog)ShadowDialog.getLatestDialog();
		assertEquals(2026, dialog.getDatePicker().getYear());
		assertEquals(Calendar.JANUARY, dialog.getDatePicker().getMonth());
		assertEquals(20, dialog.getDatePicker().getDayOfMonth());
		dialog.updateDate(2026, Calendar.MARCH, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		long lastCycle = PreferencesManager.getLongValue(app, "lastCycle", 0L);
		// The picked day is stored as local midnight with no time of day, and the text shows it in
		// the medium date format.
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5).getTimeInMillis(), lastCycle);
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(lastCycle)), textLastCycle.getText().toString());
	}

	@Test
	public void spinnersStoreChoicesAndOvulationRangeFollowsThem() {
		MainActivity activity = start();
		Spinner cycleTime = (Spinner)activity.findViewById(R.id.spinnerCycleTime);
		Spinner mensDuration = (Spinner)activity.findViewById(R.id.spinnerMenstruationDuration);
		Spinner ovuOccurs = (Spinner)activity.findViewById(R.id.spinnerOvulationOccurs);
		assertEquals("28 days", cycleTime.getSelectedItem().toString());
		assertEquals("3 days", mensDuration.getSelectedItem().toString());
		// 3 to 27 days, half the cycle by default
		assertEquals(25, ovuOccurs.getCount());
		assertEquals("14 days", ovuOccurs.getSelectedItem().toString());

		// Position 10 in a list that starts at 3 days is 13 days; the preference holds the day
		// count, not the position.
		ovuOccurs.setSelection(10);
		idle();
		assertEquals(13, PreferencesManager.getIntValue(app, "ovulationOccurs", 0));

		cycleTime.setSelection(cycleTime.getCount() - 1);
		idle();
		assertEquals(44, PreferencesManager.getIntValue(app, "cycleTime", 0));
		// 3 to 43 days; the stored 13 still lies inside
		assertEquals(41, ovuOccurs.getCount());
		assertEquals("13 days", ovuOccurs.getSelectedItem().toString());

		// Position 13 stores 14, so this list starts at one day.
		mensDuration.setSelection(13);
		idle();
		assertEquals(14, PreferencesManager.getIntValue(app, "menstruationDuration", 0));
		// 14 to 43 days; the stored 13 lies outside and falls back to half the cycle, 22
		assertEquals(30, ovuOccurs.getCount());
		assertEquals("22 days", ovuOccurs.getSelectedItem().toString());
		assertEquals(22, PreferencesManager.getIntValue(app, "ovulationOccurs", 0));

		// the first option, the minimum, stays chosen after a restart
		ovuOccurs.setSelection(0);
		idle();
		// A fresh activity reads what was stored: with 14 days of menstruation the minimum is 14,
		// so position 0 and the stored value agree.
		activity = start();
		cycleTime = (Spinner)activity.findViewById(R.id.spinnerCycleTime);
		ovuOccurs = (Spinner)activity.findViewById(R.id.spinnerOvulationOccurs);
		assertEquals("14 days", ovuOccurs.getSelectedItem().toString());
		assertEquals(14, PreferencesManager.getIntValue(app, "ovulationOccurs", 0));

		// 21 days with 14 of menstruation give 14 to 20 days; a stored 13 lies outside and half the
		// cycle, 10, below, so the fill in onCreate stores the minimum, before any layout picks it
		cycleTime.setSelection(0);
		idle();
		PreferencesManager.setIntValue(app, "ovulationOccurs", 13);
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(14, PreferencesManager.getIntValue(app, "ovulationOccurs", 0));
	}

	@Test
	public void calculateStoresLastCycleAndOpensCalendar() {
		MainActivity activity = start();
		activity.findViewById(R.id.btnCalculateDays).performClick();

		Calendar today = Calendar.getInstance();
		// Calculate with no date picked stores today at local midnight, built from year, month and
		// day alone.
		assertEquals(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(),
				PreferencesManager.getLongValue(app, "lastCycle", 0L));
		assertEquals(CalendarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsManifestVersionAndClosesOnOk() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		idle();

		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The expected text is the manifest versionName formatted into the version label.
		assertEquals("Version 1.0", ((TextView)dialog.findViewById(R.id.textVersion)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void doubleValueIsNullWhenAbsentAndRemovedByNull() {
		// A missing key yields null although a default is passed, and setting null removes the key
		// again.
		assertNull(PreferencesManager.getDoubleValue(app, "ratio", 1.0));
		PreferencesManager.setDoubleValue(app, "ratio", 28.5);
		assertEquals(28.5, PreferencesManager.getDoubleValue(app, "ratio", 1.0), 0.0);
		PreferencesManager.setDoubleValue(app, "ratio", null);
		assertNull(PreferencesManager.getDoubleValue(app, "ratio", 1.0));
	}
}
