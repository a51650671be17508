/*
 * Shows a draggable pointer image with a vertical line over a horizontal plot of one log day, and
 * turns the pointer's horizontal position into a time of that day, reported to the host activity
 * through timeChanged. Positions are kept in dip and converted to pixels only when written into
 * layout params; one minute spans one_minute_size dip, which is the plot width divided by the
 * day's hours and by 60. setWorkDate fixes the day and its end, which is a day later or now,
 * whichever is sooner. Every path that sets a time clamps it to that end.
 */
package dorlaren.android.dlog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.util.LogbookValues;

public class LogbookTimePointerFragment extends Fragment {
	// Implemented by the host activity to receive the selected time.
	public interface LogbookTimePointerListener {
		public void timeChanged(Date newTime);
	}

	private ImageView timePointerImage;

	private ImageView lineImage;

	/**
	 * Hours in the work day; calculateHoursInTheDay gives 23 or 25 on a day when the zone's clocks
	 * shift.
	 */
	private double hoursInTheDay = 24.0;
	/**
	 * Right edge of the plot in dip; dragging never moves the pointer tip past it.
	 */
	private int left_total_offset = 0;
	/**
	 * Top of the pointer image in dip, placed below the top of the vertical line.
	 */
	private int pointer_image_top = 0;
	/**
	 * Left edge of the pointer image in dip; the tip, and so the line, sits
	 * timePointerImagePointOffset further right.
	 */
	private int leftMargin;
	/**
	 * Selected time in epoch milliseconds, the value passed to timeChanged.
	 */
	private long currentMilliseconds;

	// size per hour, 15 minutes and 1 minute
	private double hourly_size = 0.0;
	private double fifteen_minute_size = 0.0;
	private double one_minute_size = 0.0;

	// Used to find offset for drag and drop.
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Display density, used by LogbookValues to convert between pixels and dip.
	 */
	private float scale;

	private LogbookTimePointerListener logbookTimePointerListener;

	private RelativeLayout screen;

	private Date workDate;
	private Date endTime;
	/**
	 * Zone in which a calendar day is measured for hoursInTheDay and endTime.
	 */
	private String timezoneId;

	// Horizontal offset of the pointer tip within the pointer image
	private int timePointerImagePointOffset;
	private int timePointerResourceId;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			logbookTimePointerListener = (LogbookTimePointerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement LogbookTimePointerListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		scale = getActivity().getResources().getDisplayMetrics().density;

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// display size in dip
		size.x = LogbookValues.toDip(scale, size.x);
		// size now holds the screen width and height in dip; all plot positions below are measured
		// against size.x.
		size.y = LogbookValues.toDip(scale, size.y);

		// A bundle is present when the fragment is rebuilt; otherwise the position is taken from
		// the arguments.
		if (savedInstanceState != null) {
			leftMargin = savedInstanceState.getInt("leftMargin");
			currentMilliseconds = savedInstanceState
					.getLong("currentMilliseconds");
			hoursInTheDay = savedInstanceState.getDouble("hoursInTheDay");
			timePointerResourceId = savedInstanceState
					.getInt("timePointerResourceId");
			// The saved offset is already in dip, unlike the argument, which is converted below.
			timePointerImagePointOffset = savedInstanceState
					.getInt("timePointerImagePointOffset");
			timezoneId = savedInstanceState.getString("timezoneId");
			// setWorkDate reads the time under the pointer, so the size of a minute comes first.
			one_minute_size = (size.x - (LogbookValues.LEFT_MARGIN + LogbookValues.RIGHT_MARGIN))
					/ hoursInTheDay / 60;
			setWorkDate(new Date(savedInstanceState.getLong("workDate")));
		} else {
			Bundle args = getArguments();
			if (args != null) {
				long workDateLong = args.getLong("workDate");
				timezoneId = args.getString("timezoneId");
				timePointerResourceId = args.getInt("timePointerResourceId");
				// The argument is given in pixels and converted once to dip here.
				timePointerImagePointOffset = LogbookValues.toDip(scale,
						args.getInt("timePointerImagePointOffset"));
				// The sizes need the hours of this work date, before setWorkDate and the lines
				// below place the pointer by them: it starts at the end of the day.
				hoursInTheDay = calculateHoursInTheDay(new Date(workDateLong), timezoneId);
				// For example, a plot 288 dip wide on a 24 hour day gives 288 / 24 / 60 = 0.2 dip
				// per minute.
				one_minute_size = (size.x - (LogbookValues.LEFT_MARGIN + LogbookValues.RIGHT_MARGIN))
						/ hoursInTheDay / 60;
				// Initialize
				setWorkDate(new Date(workDateLong));
				long workDateMilliseconds = workDate.getTime();
				int initalLeftMargin = LogbookValues.LEFT_MARGIN;
				// The pointer starts at endTime: 600 minutes after workDate at 0.2 dip per minute
				// places the tip 120 dip right of LEFT_MARGIN, less the offset so the tip, not the
				// image edge, marks the time.
				int minutes = (int) Math.round((endTime.getTime() - workDateMilliseconds)
						/ 60000.0);
				leftMargin = (int) Math.round(initalLeftMargin + minutes
						* one_minute_size - timePointerImagePointOffset);
				// Reads the time back from the position just set, so the reported time matches
				// where the tip rests after rounding to whole dip.
				currentMilliseconds = workDate.getTime()
						+ (int) Math.round((leftMargin
								+ timePointerImagePointOffset - LogbookValues.LEFT_MARGIN)
								/ one_minute_size * 60000.0);
				logbookTimePointerListener.timeChanged(new Date(
						currentMilliseconds));
			}
		}

		Bitmap image = BitmapFactory.decodeResource(getResources(),
				timePointerResourceId);

		// Right limit used for line and image position
		left_total_offset = size.x - LogbookValues.RIGHT_MARGIN;

		// 3 is pixel allowance in image. push down
		pointer_image_top = LogbookValues.TOP_MARGIN + 3
				+ LogbookValues.STATUS_ROW_SIZE * 4;

		// div by total hours to get hourly, 15 minute and 1 minute sizes
		hourly_size = (size.x - (LogbookValues.LEFT_MARGIN + LogbookValues.RIGHT_MARGIN))
				/ hoursInTheDay;
		fifteen_minute_size = hourly_size / 4.0;
		one_minute_size = (size.x - (LogbookValues.LEFT_MARGIN + LogbookValues.RIGHT_MARGIN))
				/ hoursInTheDay / 60;

		View view = inflater.inflate(R.layout.logbook_times, container, false);
		// Pointer and line are added to this layout, so it must be found before
		// displayVerticalLine runs.
		screen = (RelativeLayout) view.findViewById(R.id.time_screen);

		// Add image
		timePointerImage = new ImageView(getActivity());
		timePointerImage.setImageBitmap(image);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = LogbookValues.toPixels(scale, leftMargin);
		// Add image top margin
		params.topMargin = LogbookValues.toPixels(scale, pointer_image_top);
		screen.addView(timePointerImage, params);

		// Add vertical line
		int line_left_margin = leftMargin + timePointerImagePointOffset;
		int line_top_margin = LogbookValues.TOP_MARGIN;
		int line_color = Color.rgb(43, 146, 209);
		int line_height = LogbookValues.TOP_MARGIN + 4
				+ LogbookValues.STATUS_ROW_SIZE * 3;
		int line_width = LogbookValues.VERTICAL_PLOT_LINE_THICKNESS;
		// The line starts at the tip, leftMargin + offset, and every later move keeps it there.
		lineImage = displayVerticalLine(line_left_margin, line_top_margin,
				line_color, line_height, line_width);

		// ### Assign touch listener
		timePointerImage.setOnTouchListener(new MyTouchListener());

		return view;
	}

	/**
	 * Adds one calendar day in zoneId and returns the gap in hours, so the plot width covers the
	 * whole day even across a clock change.
	 */
	private double calculateHoursInTheDay(Date date, String zoneId) {

		Calendar cal = GregorianCalendar.getInstance(TimeZone
				.getTimeZone(zoneId));
		cal.setTime(date);
		cal.add(Calendar.DATE, 1);
		Date tomorrow = cal.getTime();
		long totalTime = tomorrow.getTime() - date.getTime();
		return totalTime / (1000.0 * 60 * 60);
	}

	/**
	 * Places the pointer at the given time, clamping anything after endTime to endTime; workDate
	 * and endTime must already be set by setWorkDate. Before the view exists lineImage is null and
	 * only the fields change.
	 */
	public void setCurrentMilliseconds(long aCurrentMilliseconds) {
		this.currentMilliseconds = aCurrentMilliseconds;

		// Check end time before layout parameters
		Date newDate = new Date(currentMilliseconds);
		if (newDate.after(endTime)) {
			int minutes = (int) Math.round((endTime.getTime() - workDate
					.getTime()) / 60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + minutes
					* one_minute_size - timePointerImagePointOffset);
			currentMilliseconds = endTime.getTime();
			// change image, left margin position
			if (this.lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) lineImage
						.getLayoutParams();
				RelativeLayout.LayoutParams timePointerImageLayoutParams = (RelativeLayout.LayoutParams) timePointerImage
						.getLayoutParams();
				timePointerImageLayoutParams.leftMargin = LogbookValues
						.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale,
						leftMargin + timePointerImagePointOffset);
				timePointerImage.setLayoutParams(timePointerImageLayoutParams);
				lineImage.setLayoutParams(lineParams);
			}
			logbookTimePointerListener.timeChanged(new Date(
					currentMilliseconds));
		} else {
			// Minutes are rounded, so the pointer moves in whole minutes while currentMilliseconds
			// keeps the exact time given.
			int minutes = (int) Math.round((currentMilliseconds - workDate
					.getTime()) / 60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + minutes
					* one_minute_size - timePointerImagePointOffset);
			// change image, left margin position
			if (this.lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) lineImage
						.getLayoutParams();
				RelativeLayout.LayoutParams timePointerImageLayoutParams = (RelativeLayout.LayoutParams) timePointerImage
						.getLayoutParams();
				timePointerImageLayoutParams.leftMargin = LogbookValues
						.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale,
						leftMargin + timePointerImagePointOffset);
				timePointerImage.setLayoutParams(timePointerImageLayoutParams);
				lineImage.setLayoutParams(lineParams);
			}
			logbookTimePointerListener.timeChanged(new Date(
					currentMilliseconds));
		}
	}

	/**
	 * Sets the day, computes its end and the time under the current tip; one_minute_size must be
	 * set first, as onCreateView does.
	 */
	public void setWorkDate(Date workDate) {
		this.workDate = workDate;
		// The end is one day later in the log's time zone and is capped at now, so a future time
		// can never be selected.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
		cal.setTime(this.workDate);
		cal.add(Calendar.DATE, 1);
		endTime = cal.getTime();
		Date now = new Date();
		if (endTime.after(now)) {
			this.endTime = now;
		}
		// Maps the tip position to a time rounded to 15 minutes: a tip 278 minutes past
		// LEFT_MARGIN gives 16,680,000 ms, 18.53 intervals, which rounds to 19 × 900,000 =
		// 17,100,000, that is 285 minutes.
		this.currentMilliseconds = workDate.getTime()
				+ round(
						Math.round((leftMargin + timePointerImagePointOffset - LogbookValues.LEFT_MARGIN)
								/ one_minute_size * 60000.0), (15 * 60 * 1000));
		Date newDate = new Date(currentMilliseconds);
		// The pointer moves only when the rounded time passes endTime; otherwise it stays put
		// while the time is rounded.
		if (newDate.after(endTime)) {
			int minutes = (int) Math.round((endTime.getTime() - workDate
					.getTime()) / 60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + minutes
					* one_minute_size - timePointerImagePointOffset);
			currentMilliseconds = endTime.getTime();
			// change image, left margin position
			if (this.lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) lineImage
						.getLayoutParams();
				RelativeLayout.LayoutParams timePointerImageLayoutParams = (RelativeLayout.LayoutParams) timePointerImage
						.getLayoutParams();
				timePointerImageLayoutParams.leftMargin = LogbookValues
						.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale,
						leftMargin + timePointerImagePointOffset);
				timePointerImage.setLayoutParams(timePointerImageLayoutParams);
				lineImage.setLayoutParams(lineParams);
			}
		}
		logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
	}

	/**
	 * Round to the nearest multiple of an interval.
	 * 
	 * @param currentOffset
	 *            value to round
	 * @param interval
	 *            interval to round to
	 * @return rounded number.
	 */
	int round(double currentOffset, int interval) {

		// A day in milliseconds, about 9 × 10^7, fits in an int. For example round(1,350,000,
		// 900,000) gives 1.5, which rounds to 2 and returns 1,800,000.
		return (int) Math.round(currentOffset / interval) * interval;
	}

	/**
	 * Draws the line as an ImageView filled with the colour, sized thickness by height in dip
	 * converted to pixels, and adds it to screen, which must already be set.
	 */
	private ImageView displayVerticalLine(int aLeftMargin, int aTopMargin,
			int aLightColor, int aHeight, int aLineThickness) {
		ImageView image = new ImageView(this.getActivity());
		image.setBackgroundColor(aLightColor);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LogbookValues.toPixels(scale, aLineThickness),
				LogbookValues.toPixels(scale, aHeight));
		params.leftMargin = LogbookValues.toPixels(scale, aLeftMargin);
		// Add image top margin
		params.topMargin = LogbookValues.toPixels(scale, aTopMargin);
		screen.addView(image, params);

		return image;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("leftMargin", leftMargin);
		// Saves the dip position together with the day and scale inputs, so onCreateView can
		// rebuild the same pointer.
		outState.putLong("workDate", workDate.getTime());
		outState.putDouble("hoursInTheDay", hoursInTheDay);
		outState.putString("timezoneId", timezoneId);
		outState.putInt("timePointerResourceId", timePointerResourceId);
		outState.putInt("timePointerImagePointOffset",
				timePointerImagePointOffset);
	}

	/****************************************************************
	 * // ####### Monitor touch events for drag an drop.
	 ****************************************************************/
	private class MyTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View image, MotionEvent me) {

			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Coordinates are relative to the pointer image and converted to dip so they
				// compare with one_minute_size.
				final float x = LogbookValues.toDip(scale, (int) me.getX());
				final float y = LogbookValues.toDip(scale, (int) me.getY());

				mLastTouchX = x;
				mLastTouchY = y;

				break;
			}

			case MotionEvent.ACTION_MOVE:

				final float x = LogbookValues.toDip(scale, (int) me.getX());
				// dx is measured from the down point; ACTION_MOVE does not update mLastTouchX.
				final float dx = x - mLastTouchX;

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timePointerImage
						.getLayoutParams();

				// Only move once dragged more than 5 minutes; rounds the
				// movement to 5 minute steps of at least one pixel
				int lineSize = (int) (one_minute_size * 5);
				// Keeps the step at least one dip so round() never divides by zero when five
				// minutes are under one dip wide.
				if (lineSize < 1) {
					lineSize = 1;
				}

				// Moves under five minutes of width are ignored; at 0.2 dip per minute that
				// threshold is 1 dip.
				if (dx > 5 * one_minute_size || dx < -5 * one_minute_size) {

					// Snaps the move to whole steps: dx 7.3 with a step of 1 adds 7.
					int newLeftMargin = leftMargin + round(dx, lineSize);

					// Keep the pointer within the plot bounds
					if (newLeftMargin < LogbookValues.LEFT_MARGIN
							- timePointerImagePointOffset) {
						// Clamp so the tip, leftMargin + offset, stays between LEFT_MARGIN and
						// left_total_offset.
						newLeftMargin = LogbookValues.LEFT_MARGIN
								- timePointerImagePointOffset;
					} else if (newLeftMargin > left_total_offset
							- timePointerImagePointOffset) {
						newLeftMargin = left_total_offset
								- timePointerImagePointOffset;
					}

					// Set value rounded to nearest 15 minutes
					currentMilliseconds = workDate.getTime()
							+ round(
									Math.round((newLeftMargin + timePointerImagePointOffset - LogbookValues.LEFT_MARGIN)
											/ one_minute_size * 60000.0),
									(15 * 60 * 1000));
					// The pointer moves in 5 minute steps but the time is rounded to 15 minutes,
					// so neighbouring positions can report the same time.
					Date newDate = new Date(currentMilliseconds);
					if (newDate.after(endTime)) {
						int minutes = (int) Math
								.round((endTime.getTime() - workDate.getTime()) / 60000.0);
						// Past endTime, the pointer is placed back at the position of endTime.
						newLeftMargin = (int) Math
								.round(LogbookValues.LEFT_MARGIN + minutes
										* one_minute_size
										- timePointerImagePointOffset);
						currentMilliseconds = endTime.getTime();
					}
					leftMargin = newLeftMargin;

					// move image and line left and right
					RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) lineImage
							.getLayoutParams();

					layoutParams.leftMargin = LogbookValues.toPixels(scale,
							newLeftMargin);
					lineParams.leftMargin = LogbookValues.toPixels(scale,
							newLeftMargin + timePointerImagePointOffset);
					timePointerImage.setLayoutParams(layoutParams);
					lineImage.setLayoutParams(lineParams);

					// Process logbook time listener
					logbookTimePointerListener.timeChanged(new Date(
							currentMilliseconds));
				}

				break;
			default:
				// Do nothing
			}
			// Returning true consumes ACTION_DOWN, so the image keeps receiving the move events of
			// the same gesture.
			return true;
		}

	}

}
