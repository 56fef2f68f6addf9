/*
 * Robolectric tests of the calendar's day colours. Each case stores cycle settings, presses
 * MainActivity's Calculate button, opens the calendar from the intent that the button started, and
 * steps to the month with the view's own buttons. It then checks that chosen days carry the
 * expected background drawable; cell mirrors the view's Monday-first grid to find a day.
 */
package hr.syreria.ovucalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hr.syreria.ovucalendar.common.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/**
	 * The position in this array is the panel number used in the pairs given to assertPanels.
	 */
	private static final int[] PANELS = new int[] {
		R.drawable.color_panel0_bg, R.drawable.color_panel1_bg, R.drawable.color_panel2_bg, R.drawable.color_panel3_bg,
		R.drawable.color_panel4_bg, R.drawable.color_panel5_bg, R.drawable.color_panel6_bg
	};

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Stores the settings, opens the calendar as Calculate does and steps to the month with its
	 * buttons.
	 */
	private Activity openMonth(Calendar lastCycle, int year, int month) {
		// Written before MainActivity is built, so both the screen and the Calculate step start
		// from these values.
		PreferencesManager.setIntValue(app, "cycleTime", 28);
		PreferencesManager.setIntValue(app, "menstruationDuration", 3);
		PreferencesManager.setIntValue(app, "ovulationOccurs", 14);
		PreferencesManager.setLongValue(app, "lastCycle", lastCycle.getTimeInMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnCalculateDays).performClick();
		// Launches the calendar from the exact intent that Calculate started, as the system would.
		Activity calendar = Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		Calendar today = Calendar.getInstance();
		// Counts the months between today and the target. For example, today in month 11 and a
		// target of month 1 in the next year give 1 * 12 + 1 - 11 = 2 clicks on the right button.
		int steps = (year - today.get(Calendar.YEAR)) * 12 + month - today.get(Calendar.MONTH);
		for(int i=0; i<Math.abs(steps); i++) {
			calendar.findViewById(steps > 0 ? R.id.btnMonthRight : R.id.btnMonthLeft).performClick();
		}
		// Confirms that the stepping reached the wanted month before any cell is read.
		assertEquals(new SimpleDateFormat("LLLL yyyy").format(new GregorianCalendar(year, month, 1).getTime()),
				((TextView)calendar.findViewById(R.id.textCalendarMonth)).getText().toString());
		return calendar;
	}

	/**
	 * The cell of a day of the shown month, in a grid of weeks that starts on Monday.
	 */
	private static View cell(Activity calendar, int year, int month, int day) {
		// Uses the same Monday-first offset as CalendarView: a month starting on a Wednesday
		// (DAY_OF_WEEK 4) gives (4 + 5) % 7 = 3, so day 10 sits at index 12, which is week 1,
		// column 5.
		int index = (new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK) + 5) % 7 + day - 1;
		ViewGroup table = (ViewGroup)calendar.findViewById(R.id.tableLayoutCalendar);
		// Skips child 0 of the table: weeks are taken from child 1 on, index / 7 picks the week
		// and index % 7 the weekday.
		return ((ViewGroup)table.getChildAt(1 + index / 7)).getChildAt(index % 7);
	}

	/**
	 * Checks pairs of a day of the month and the number of its colour panel.
	 */
	private void assertPanels(Calendar lastCycle, int year, int month, int... dayPanels) {
		Activity calendar = openMonth(lastCycle, year, month);
		for(int i=0; i<dayPanels.length; i+=2) {
			View cell = cell(calendar, year, month, dayPanels[i]);
			assertEquals(Integer.toString(dayPanels[i]), ((TextView)cell.findViewById(R.id.textViewCalendarDay)).getText().toString());
			// The failure message names the day with a one-based month.
			assertEquals(year + "-" + (month + 1) + "-" + dayPanels[i], PANELS[dayPanels[i + 1]],
					shadowOf(cell.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void daysAfterAndBeforeLastCycleTakeTheirColours() {
		// cycle 28, period 3, ovulation 14 days before the next cycle
		Calendar lastCycle = new GregorianCalendar(2026, Calendar.DECEMBER, 10);
		// the cycle before began on 12 November
		assertPanels(lastCycle, 2026, Calendar.NOVEMBER, 11, 0, 12, 1, 14, 1, 15, 0, 21, 2, 24, 3, 26, 4, 27, 3, 28, 2);
		assertPanels(lastCycle, 2026, Calendar.DECEMBER, 4, 5, 6, 6, 10, 1, 12, 1, 13, 0, 19, 2, 22, 3, 24, 4, 25, 3, 27, 2, 28, 0);
		assertPanels(lastCycle, 2027, Calendar.JANUARY, 1, 5, 3, 6, 7, 1);
	}

	@Test
	public void daysCountWholeAcrossDaylightSavingAndSixWeeksShow() {
		TimeZone zone = TimeZone.getDefault();
		// The zone is set before any calendar is created, so the dates fall on its daylight saving
		// change; finally restores the previous default for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zagreb"));
		try {
			// clocks go forward on 29 March 2026; March spans six weeks, Sunday 1 to Tuesday 31
			Calendar lastCycle = new GregorianCalendar(2026, Calendar.MARCH, 1);
			// Day 29 shows whether whole-day counting holds across the shorter day, and day 31
			// lies in the sixth row of weeks.
			assertPanels(lastCycle, 2026, Calendar.MARCH, 1, 1, 28, 0, 29, 1, 31, 1);
			assertPanels(lastCycle, 2026, Calendar.APRIL, 1, 0);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
