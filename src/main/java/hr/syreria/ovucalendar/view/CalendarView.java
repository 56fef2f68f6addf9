/*
 * Compound view that draws one month as a grid of 42 day cells under a title and two navigation
 * buttons. init inflates the frame, builds six table rows of seven cells with the fixed ids, wires
 * the buttons and shows the current month. showMonth is the single path that moves the shared
 * shownMonth field and refills every cell through setupCalendarCell, which a subclass can override
 * to style each day.
 */
package hr.syreria.ovucalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hr.syreria.ovucalendar.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month calendar: the month's name, the weekday headers and six weeks of day cells, Monday first,
 * with buttons for the previous and the next month.
 */
public class CalendarView extends LinearLayout {

	/**
	 * Day cells row by row; six weeks hold every day of any month.
	 */
	private static final int[] CELL_IDS = new int[] {
		R.id.cell01, R.id.cell02, R.id.cell03, R.id.cell04, R.id.cell05, R.id.cell06, R.id.cell07,
		R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15, R.id.cell16, R.id.cell17,
		R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24, R.id.cell25, R.id.cell26, R.id.cell27,
		R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34, R.id.cell35, R.id.cell36, R.id.cell37,
		R.id.cell41, R.id.cell42, R.id.cell43, R.id.cell44, R.id.cell45, R.id.cell46, R.id.cell47,
		R.id.cell51, R.id.cell52, R.id.cell53, R.id.cell54, R.id.cell55, R.id.cell56, R.id.cell57
	};

	// first day of the shown month, at local midnight
	private Calendar shownMonth;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.calendar_view, this, true);

		TableLayout table = (TableLayout) findViewById(R.id.tableLayoutCalendar);
		// Steps in sevens, one TableRow per week, so CELL_IDS.length must stay a multiple of seven
		// or the inner loop reads past the array.
		for (int i = 0; i < CELL_IDS.length; i += 7) {
			TableRow row = new TableRow(context);
			for (int j = i; j < i + 7; j++) {
				View cell = inflater.inflate(R.layout.calendar_day_cell, row, false);
				// Every cell comes from the same layout, so the id given here is what tells the
				// cells apart when showMonth looks them up.
				cell.setId(CELL_IDS[j]);
				row.addView(cell);
			}
			table.addView(row);
		}

		findViewById(R.id.btnMonthLeft).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMonth(-1);
			}
		});
		findViewById(R.id.btnMonthRight).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMonth(1);
			}
		});

		Calendar today = Calendar.getInstance();
		// Starts on the first of the current month with all time fields zero, since this
		// constructor takes no hour; showMonth(0) then fills the grid without moving.
		shownMonth = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		showMonth(0);
	}

	/**
	 * Moves the shown month by the given number of months and fills every cell again.
	 */
	private void showMonth(int months) {
		// Adding months to day 1 always lands on day 1 of the target month, so no month is skipped
		// or clamped.
		shownMonth.add(Calendar.MONTH, months);
		TextView textMonth = (TextView) findViewById(R.id.textCalendarMonth);
		textMonth.setText(new SimpleDateFormat("LLLL yyyy").format(shownMonth.getTime()));

		// The grid starts on the Monday on or before the first of the month. Adding days keeps
		// each cell's calendar at local midnight.
		Calendar cal = (Calendar) shownMonth.clone();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7 turns it into days since
		// Monday: Monday 2 gives 0, Sunday 1 gives 6, so a month that starts on a Sunday opens
		// with six days of the previous month.
		cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		for (int cellViewId : CELL_IDS) {
			// The shown month is passed rather than the cell's own, so setupCalendarCell can tell
			// the leading and trailing days of the neighbouring months apart.
			setupCalendarCell(cellViewId, cal, shownMonth.get(Calendar.MONTH));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Shows the day's number in its cell; days of other months than the shown one are greyed.
	 */
	protected void setupCalendarCell(int cellViewId, Calendar cal, int month) {
		// The cell is found by its assigned id first and its day text second, because every cell
		// holds a view with the same inner id.
		TextView dayTextView = (TextView) findViewById(cellViewId).findViewById(R.id.textViewCalendarDay);
		dayTextView.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		dayTextView.setTextColor(getResources().getColor(cal.get(Calendar.MONTH) == month
				? R.color.calendar_date_text_active : R.color.calendar_date_text));
	}
}
