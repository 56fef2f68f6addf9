/*
 * Colours each day cell of a calendar by its place in a repeating cycle anchored at a stored
 * last-cycle start. initVariables loads that start and the cycle, period and ovulation lengths
 * from preferences. setupCalendarCell, called per cell, compares the cell's date with the start
 * and picks a background from CycleDayType. Days before the start count back from it and days
 * after count forward, both modulo the cycle length, so the pattern repeats every cycle in both
 * directions.
 */
package hr.syreria.ovucalendar.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import hr.syreria.ovucalendar.MainActivity;
import hr.syreria.ovucalendar.R;
import hr.syreria.ovucalendar.common.PreferencesManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class OvulationCalendarView extends CalendarView {

	/**
	 * Start of the reference cycle; null until initVariables runs, which setupCalendarCell checks
	 * for.
	 */
	private Calendar lastCycle;
	private int cycleTimeDays;
	private int mensTimeDays;
	/**
	 * Ovulation day counted back from the next cycle start, as the backward branches compare it
	 * directly with the distance before lastCycle.
	 */
	private int ovuOccursDays;
	/**
	 * The same ovulation day counted forward from a cycle start, e.g. 28 - 14 = 14.
	 */
	private int ovuOccursDaysAfrerMens;

	public OvulationCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVariables(context);
	}

	public OvulationCalendarView(Context context) {
		super(context);
		initVariables(context);
	}

	/**
	 * cycleTimeDays must come out positive, since both branches of setupCalendarCell take the day
	 * distance modulo it.
	 */
	private void initVariables(Context context) {
		// last cycle, defaults to the start of today
		lastCycle = new GregorianCalendar();
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		// Midnight of the current day in the default time zone, used when no start date is stored.
		GregorianCalendar startOfToday = new GregorianCalendar(
				today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH));
		lastCycle.setTimeInMillis(PreferencesManager.getLongValue(context,
				"lastCycle", startOfToday.getTimeInMillis()));

		cycleTimeDays = PreferencesManager.getIntValue(context, "cycleTime",
				MainActivity.CYCLE_TIME_DEFAULT);
		mensTimeDays = PreferencesManager.getIntValue(context,
				"menstruationDuration", MainActivity.MENSTRUATION_DURATION_DEFAULT);
		ovuOccursDays = PreferencesManager.getIntValue(context,
				"ovulationOccurs", MainActivity.OVU_OCCURS_DEFAULT);
		ovuOccursDaysAfrerMens = cycleTimeDays - ovuOccursDays;
	}

	@Override
	protected void setupCalendarCell(int cellViewId, Calendar cal, int month) {
		super.setupCalendarCell(cellViewId, cal, month);
		// If the superclass constructor invokes this override, it runs before initVariables, so
		// the fields are still unset and are loaded here instead.
		if (lastCycle == null) {
			initVariables(getContext());
		}

		FrameLayout dayCell = (FrameLayout) findViewById(cellViewId);
		if (dayCell == null) {
			return;
		}
		dayCell.setClickable(false);
		TextView dayTextView = (TextView) dayCell
				.findViewById(R.id.textViewCalendarDay);

		if (dayTextView == null) {
			return;
		}

		boolean highlightText = false;

		// Comparison is to the millisecond, so case 0 needs cal to equal lastCycle exactly; a
		// later time on the same day falls to case 1, where its distance rounds to 0 and it still
		// shows as a period day.
		switch (cal.compareTo(lastCycle)) {
		
		case 0:
			dayCell.setBackgroundResource(CycleDayType.LastPeriod.getBgId());
			highlightText = true;

			break;
		case -1:
			// check previous cycles
			// Rounded, so that a 23- or 25-hour day across a daylight-saving change counts whole.
			long diff = Math.round((lastCycle.getTimeInMillis() - cal.getTimeInMillis())
					/ (double) DateUtils.DAY_IN_MILLIS);
			diff = diff % cycleTimeDays;
			// Branches are checked in order, so the period test wins over any fertile window it
			// overlaps. With 28 and 3, back-diffs 0 (28, 56, ...), 27 and 26 are period days, as
			// forward diffs 0 to 2 are.
			if (diff == 0 || diff > cycleTimeDays - mensTimeDays) {
				dayCell.setBackgroundResource(CycleDayType.LastPeriod
						.getBgId());
				highlightText = true;
			} else if (diff <= ovuOccursDays + 5 && diff > ovuOccursDays + 2) {
				dayCell.setBackgroundResource(CycleDayType.FertilePeriod
						.getBgId());
				highlightText = true;
			} else if (diff <= ovuOccursDays + 2 && diff > ovuOccursDays) {
				dayCell.setBackgroundResource(CycleDayType.VeryFertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff == ovuOccursDays) {
				dayCell.setBackgroundResource(CycleDayType.OvulationPeriod
						.getBgId());
				highlightText = true;
			} else if (diff < ovuOccursDays && diff >= ovuOccursDays - 1) {
				dayCell.setBackgroundResource(CycleDayType.VeryFertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff < ovuOccursDays - 1 && diff > ovuOccursDays - 4) {
				dayCell.setBackgroundResource(CycleDayType.FertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff == ovuOccursDays - 8) {
				dayCell.setBackgroundResource(CycleDayType.UrineText.getBgId());
				highlightText = true;
			} else if (diff == ovuOccursDays - 10) {
				dayCell.setBackgroundResource(CycleDayType.BloodTest.getBgId());
				highlightText = true;
			}
			break;
		case 1:
			// Forward distance in whole days, rounded as in the backward case; the modulo makes
			// day 0 of every later cycle a new period start.
			diff = Math.round((cal.getTimeInMillis() - lastCycle.getTimeInMillis())
					/ (double) DateUtils.DAY_IN_MILLIS);
			diff = diff % cycleTimeDays;
			// Period days come first, so with a period of 3, days 0 to 2 win over any window that
			// overlaps them.
			if (diff < mensTimeDays) {
				dayCell.setBackgroundResource(CycleDayType.LastPeriod
						.getBgId());
				highlightText = true;
			} else if (diff >= ovuOccursDaysAfrerMens - 5
					&& diff < ovuOccursDaysAfrerMens - 2) {
				dayCell.setBackgroundResource(CycleDayType.FertilePeriod
						.getBgId());
				highlightText = true;
			} else if (diff >= ovuOccursDaysAfrerMens - 2
					&& diff < ovuOccursDaysAfrerMens) {
				dayCell.setBackgroundResource(CycleDayType.VeryFertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff == ovuOccursDaysAfrerMens) {
				dayCell.setBackgroundResource(CycleDayType.OvulationPeriod
						.getBgId());
				highlightText = true;
			} else if (diff > ovuOccursDaysAfrerMens  && diff <= ovuOccursDaysAfrerMens +1 ) {
				dayCell.setBackgroundResource(CycleDayType.VeryFertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff > ovuOccursDaysAfrerMens +1 && diff < ovuOccursDaysAfrerMens +4) {
				dayCell.setBackgroundResource(CycleDayType.FertilePeriod
						.getBgId());
				highlightText = true;

			} else if (diff == ovuOccursDaysAfrerMens + 8) {
				dayCell.setBackgroundResource(CycleDayType.UrineText.getBgId());
				highlightText = true;
			} else if (diff == ovuOccursDaysAfrerMens + 10) {
				dayCell.setBackgroundResource(CycleDayType.BloodTest.getBgId());
				highlightText = true;
			}
		}

		// Only matched days get the highlight text colour; the rest get the plain background,
		// replacing any phase background set on this cell before.
		if (highlightText) {
			dayTextView.setTextColor(getResources().getColor(
					R.color.calendar_date_text_highlight));
		} else { // reset background
			dayCell.setBackgroundResource(R.drawable.color_panel0_bg);
		}

	}

	/**
	 * Ties each day phase to the drawable used as its cell background.
	 */
	private enum CycleDayType {
		LastPeriod(R.drawable.color_panel1_bg), FertilePeriod(
				R.drawable.color_panel2_bg), VeryFertilePeriod(
				R.drawable.color_panel3_bg), OvulationPeriod(
				R.drawable.color_panel4_bg), UrineText(R.drawable.color_panel5_bg), BloodTest(
				R.drawable.color_panel6_bg); 

		int bgId;

		private CycleDayType(int bgId) {
			this.bgId = bgId;
		}

		public int getBgId() {
			return bgId;
		}

	}
}
