/*
 * Lets the user drag a pointer image along a one-day time axis to pick a time on a work date, and
 * reports each picked time to the host activity through LogbookTimePointerListener. The axis is
 * the width between LEFT_MARGIN and RIGHT_MARGIN, split into hoursInTheDay hours, so
 * one_minute_size converts between dip offsets and minutes. The pointer's tip, the image's left
 * edge plus startPointerImagePointOffset, marks the time, and a vertical line is drawn there.
 * onCreateView sizes the axis, calls setWorkDate and on first creation puts the pointer at
 * endTime. Drags and setCurrentMilliseconds move it later, never past endTime.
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

public class LogbookStartAndEndPointerFragment extends Fragment {
	
	private LogbookTimePointerListener logbookTimePointerListener;
	
	private float mLastTouchX;
	private float mLastTouchY;
	
	private RelativeLayout screen;
	private ImageView timePointerImage;
	private ImageView lineImage;
	private Date workDate;
	private String timezoneId;
	/**
	 * Left edge of the pointer image in dip within time_screen. The time is read at its tip,
	 * startPointerImagePointOffset further right.
	 */
	private int leftMargin;

	/**
	 * Screen density, passed to LogbookValues.toDip and toPixels. Positions here are kept in dip
	 * and turned into pixels only when layout params are set.
	 */
	private float scale;
	private long currentMilliseconds;
	/**
	 * Length of the work day in hours: 24 by default, and 23 or 25 on a day with a clock change in
	 * timezoneId.
	 */
	private double hoursInTheDay = 24;
	private int startPointerResourceId;
	/**
	 * Distance in dip from the start pointer image's left edge to its tip, where the vertical line
	 * is drawn.
	 */
	private int startPointerImagePointOffset;
	
	private int endPointerResourceId;
	private int endPointerImagePointOffset;
	
	private Date endTime;
	
	/**
	 * Right end of the axis in dip, the largest x the tip may reach during a drag.
	 */
	private int left_total_offset = 0;
	private int pointer_image_top = 0; 
	
	private double hourly_size = 0;
	private double fifteen_minute_size = 0;
	/**
	 * Dip per minute of axis. With a plot width of 480 dip and 24 hours this is 480/24/60 = 0.333,
	 * so one dip is three minutes.
	 */
	private double one_minute_size = 0;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	logbookTimePointerListener = (LogbookTimePointerListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement LogbookTimePointerListener");
	    }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		scale = getActivity().getResources().getDisplayMetrics().density;
    		
    		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		size.x = LogbookValues.toDip(scale, size.x);
		size.y = LogbookValues.toDip(scale, size.y);
		
		// On recreation every value comes back from saved state. The pointer offsets were saved
		// already in dip, so they are not converted again the way the argument values are.
		if (savedInstanceState != null) {
			leftMargin = savedInstanceState.getInt("leftMargin");
			currentMilliseconds = savedInstanceState.getLong("currentMilliseconds");
			hoursInTheDay = savedInstanceState.getDouble("hoursInTheDay");
			startPointerResourceId = savedInstanceState.getInt("startPointerResourceId");
			startPointerImagePointOffset = savedInstanceState.getInt("startPointerImagePointOffset");
			
			endPointerResourceId = savedInstanceState.getInt("endPointerResourceId");
			endPointerImagePointOffset = savedInstanceState.getInt("endPointerImagePointOffset");
			timezoneId = savedInstanceState.getString("timezoneId");
			// setWorkDate reads the time under the pointer, so the size of a minute comes first.
			one_minute_size = (size.x-(LogbookValues.LEFT_MARGIN+LogbookValues.RIGHT_MARGIN))/hoursInTheDay/60;
			// Recomputes endTime against the current time and derives currentMilliseconds from the
			// restored leftMargin, snapped to 15 minutes.
			setWorkDate(new Date(savedInstanceState.getLong("workDate")));
		} else {
			Bundle args = getArguments();
			if (args != null) {
				long workDateLong = args.getLong("workDate");
				timezoneId = args.getString("timezoneId");
				
				startPointerResourceId = args.getInt("startPointerResourceId");
				// Argument offsets are converted to dip here, once, and onSaveInstanceState saves
				// the converted values.
				startPointerImagePointOffset = LogbookValues.toDip(scale, args.getInt("startPointerImagePointOffset"));
				
				endPointerResourceId = args.getInt("endPointerResourceId");
				endPointerImagePointOffset = LogbookValues.toDip(scale, args.getInt("endPointerImagePointOffset"));
				
				// The sizes need the hours of this work date, before setWorkDate and the lines
				// below place the pointer by them: it starts at the end time.
				hoursInTheDay = calculateHoursInTheDay(new Date(workDateLong), timezoneId);
				one_minute_size = (size.x-(LogbookValues.LEFT_MARGIN+LogbookValues.RIGHT_MARGIN))/hoursInTheDay/60;
				// On a new instance leftMargin is still 0 here, so the time setWorkDate reports is
				// replaced by the end-time placement just below.
				setWorkDate(new Date(workDateLong));
				long workDateMilliseconds = workDate.getTime();
				int startOffset = LogbookValues.LEFT_MARGIN;
				// The pointer starts at endTime. If endTime is 870 minutes after workDate, then
				// with 0.333 dip per minute the tip lands 290 dip right of LEFT_MARGIN.
				int minutes = (int) Math.round((endTime.getTime() - workDateMilliseconds)/60000.0);
				leftMargin = (int) Math.round(startOffset + (minutes * one_minute_size) - startPointerImagePointOffset);
				// The time is read back from the rounded margin without the 15-minute snap, so it
				// can differ from endTime by part of a minute. The listener receives it after the
				// notice from setWorkDate.
				currentMilliseconds = workDate.getTime() + ((int) (Math.round(((leftMargin+startPointerImagePointOffset-LogbookValues.LEFT_MARGIN)/one_minute_size)*60000.0)));
				logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
			}
		}
		
		// Decodes the start pointer resource as the draggable image.
		Bitmap image = BitmapFactory.decodeResource(getResources(), startPointerResourceId);
		
	
		left_total_offset = size.x - LogbookValues.RIGHT_MARGIN;
		pointer_image_top = LogbookValues.TOP_MARGIN + 3 + (LogbookValues.STATUS_ROW_SIZE * 4);
		fifteen_minute_size = hourly_size/4;
		// Recomputed for both branches from the final hoursInTheDay. hourly_size is 60 times this
		// value.
		one_minute_size = (size.x-(LogbookValues.LEFT_MARGIN+LogbookValues.RIGHT_MARGIN))/hoursInTheDay/60;
		hourly_size = (size.x-(LogbookValues.LEFT_MARGIN+LogbookValues.RIGHT_MARGIN))/hoursInTheDay;
		
		View view = inflater.inflate(R.layout.logbook_times, container, false);
		
		screen = (RelativeLayout)view.findViewById(R.id.time_screen);

        timePointerImage = new ImageView(getActivity());
		timePointerImage.setImageBitmap(image);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = LogbookValues.toPixels(scale, leftMargin);
        params.topMargin = LogbookValues.toPixels(scale, pointer_image_top);
        screen.addView(timePointerImage, params);
        
        // The line starts at TOP_MARGIN at the tip's x and is three status rows plus TOP_MARGIN
        // plus 4 dip tall. lineImage is assigned after timePointerImage, so a non-null lineImage
        // means both views exist.
        lineImage = displayVerticalLine(leftMargin+startPointerImagePointOffset, LogbookValues.TOP_MARGIN, Color.rgb(43,146,209), LogbookValues.STATUS_ROW_SIZE * 3 + LogbookValues.TOP_MARGIN + 4, LogbookValues.VERTICAL_PLOT_LINE_THICKNESS);
        timePointerImage.setOnTouchListener(new MyTouchListener());
  
		return view;
	}
	
	/**
	 * Adds one calendar day in the given zone and measures the gap, so the result follows clock
	 * changes: 24.0 on most days, 23.0 when clocks move forward and 25.0 when they move back.
	 */
	private double calculateHoursInTheDay(Date workDate, String timezoneId) {
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
		cal.setTime(workDate);
		cal.add(Calendar.DATE, 1);
		Date tomorrow = cal.getTime();
		return (tomorrow.getTime() - workDate.getTime())/(60*60*1000.0);
	}
	
	/**
	 * Moves the pointer to a given time from outside and needs setWorkDate to have run, since it
	 * reads workDate and endTime. Times up to endTime are placed at the nearest whole minute,
	 * without the 15-minute snap.
	 */
	public void setCurrentMilliseconds(long time) {
		currentMilliseconds = time;
		Date updateDate = new Date(currentMilliseconds);
		
		if (updateDate.after(endTime)) {
			// Clamp the pointer to the end time
			int minutes = (int) Math.round((endTime.getTime()-workDate.getTime())/60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + (minutes * one_minute_size) - startPointerImagePointOffset);
			
			currentMilliseconds = endTime.getTime();
			// Before the views exist, only leftMargin and currentMilliseconds change.
			if (lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams)lineImage.getLayoutParams();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timePointerImage.getLayoutParams();
				layoutParams.leftMargin = LogbookValues.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale, leftMargin+startPointerImagePointOffset);
				timePointerImage.setLayoutParams(layoutParams);
				lineImage.setLayoutParams(lineParams);
			}
			logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
		} else {
			int minutes = (int) Math.round((currentMilliseconds-workDate.getTime())/60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + (minutes * one_minute_size) - startPointerImagePointOffset);
			if (lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams)lineImage.getLayoutParams();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timePointerImage.getLayoutParams();
				layoutParams.leftMargin = LogbookValues.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale, leftMargin+startPointerImagePointOffset);
				timePointerImage.setLayoutParams(layoutParams);
				lineImage.setLayoutParams(lineParams);
			}
			logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
		}
	}
	
	/**
	 * endTime is one calendar day after workDate in the log's zone, capped at the current time so
	 * the pointer never passes now.
	 */
	public void setWorkDate(Date aDate) {
		this.workDate = aDate;
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
		cal.setTime(workDate);
		cal.add(Calendar.DATE, 1);
		endTime = cal.getTime();
		Date now = new Date();
		if (endTime.after(now)) {
			endTime = now;
		}
		
		// The time is read at the pointer's current tip and snapped to a multiple of 15 minutes
		// (900000 ms). A tip 37 minutes along the axis gives 2220000 ms, which is 2.47 intervals,
		// rounded to 2, so 30 minutes. The pointer only moves if the clamp applies.
		currentMilliseconds = workDate.getTime() + round(Math.round(((leftMargin+startPointerImagePointOffset-LogbookValues.LEFT_MARGIN)/one_minute_size)*60000.0), 15*60*1000);

		Date updateDate = new Date(currentMilliseconds);
		
		if (updateDate.after(endTime)) {
			// Clamp the pointer to the end time
			int minutes = (int) Math.round((endTime.getTime()-workDate.getTime())/60000.0);
			leftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + (minutes * one_minute_size) - startPointerImagePointOffset);
			
			currentMilliseconds = endTime.getTime();
			if (lineImage != null) {
				RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams)lineImage.getLayoutParams();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timePointerImage.getLayoutParams();
				layoutParams.leftMargin = LogbookValues.toPixels(scale, leftMargin);
				lineParams.leftMargin = LogbookValues.toPixels(scale, leftMargin+startPointerImagePointOffset);
				timePointerImage.setLayoutParams(layoutParams);
				lineImage.setLayoutParams(lineParams);
			}
		}
		
		logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
	}
	
	// Round to certain intervals
	int round(double value, int interval) {
	    // Rounds to the nearest multiple of interval; round(2220000, 900000) gives 1800000. An int
	    // holds the largest times used here, about 25 hours in milliseconds.
	    return ((int) Math.round(value / interval)) * interval;
	}
	
	/**
	 * Adds a solid coloured view to screen as a line. All arguments are in dip, with width taken
	 * from thickness and height from length.
	 */
	private ImageView displayVerticalLine(int startX, int startY, int color, int length, int thickness) {
		ImageView iv = new ImageView(getActivity());
		iv.setBackgroundColor(color);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, thickness), LogbookValues.toPixels(scale, length));
		params.leftMargin = LogbookValues.toPixels(scale, startX);
		params.topMargin = LogbookValues.toPixels(scale, startY);
	    screen.addView(iv, params);
	    return iv;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// currentMilliseconds is not saved; on restore, setWorkDate derives it again from
		// leftMargin.
		savedInstanceState.putInt("leftMargin", leftMargin);
		savedInstanceState.putLong("workDate", workDate.getTime());
		savedInstanceState.putDouble("hoursInTheDay", hoursInTheDay);
		savedInstanceState.putString("timezoneId", timezoneId);
		savedInstanceState.putInt("startPointerResourceId", startPointerResourceId);
		savedInstanceState.putInt("startPointerImagePointOffset", startPointerImagePointOffset);
		savedInstanceState.putInt("endPointerResourceId", endPointerResourceId);
		savedInstanceState.putInt("endPointerImagePointOffset", endPointerImagePointOffset);
	}
	
	private class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
	
				case MotionEvent.ACTION_DOWN: {
					// Touch coordinates are relative to the pointer image, so this records where
					// on the image the finger took hold.
					mLastTouchX = LogbookValues.toDip(scale, (int)motionEvent.getX());
					mLastTouchY = LogbookValues.toDip(scale, (int)motionEvent.getY());
	                break;
				}
				
				case MotionEvent.ACTION_MOVE: {
					float x = LogbookValues.toDip(scale, (int)motionEvent.getX());
					// mLastTouchX is not updated while moving. As the image follows the finger, x
					// stays near the grab point, so dx is how far the finger has run ahead of the
					// image.
					float dx = (x - mLastTouchX);
					
					// only move the pointer once the drag exceeds 5 minutes
			        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)timePointerImage.getLayoutParams();
			        if (dx > (5 * one_minute_size) || dx < (-5 * one_minute_size)) {
			        		// dx is rounded to a multiple of (int)(5 × one_minute_size) dip. With
			        		// 0.333 dip per minute that is 1 dip, so a 10.4 dip drag moves the
			        		// image 10 dip, which is 30 minutes.
			        		int updatedLeftMargin = leftMargin + round(dx, (int) (5 * one_minute_size));
			        		// Keeps the tip between LEFT_MARGIN and left_total_offset, the two
			        		// ends of the axis.
			        		if (updatedLeftMargin < (LogbookValues.LEFT_MARGIN - startPointerImagePointOffset)) updatedLeftMargin = LogbookValues.LEFT_MARGIN - startPointerImagePointOffset;
			        		else if (updatedLeftMargin > (left_total_offset - startPointerImagePointOffset)) updatedLeftMargin = left_total_offset - startPointerImagePointOffset;
			        		
			        		// The reported time is snapped to 15 minutes, but the image stays
			        		// where the drag put it.
			        		currentMilliseconds = workDate.getTime() + round(Math.round(((startPointerImagePointOffset+updatedLeftMargin-LogbookValues.LEFT_MARGIN)/one_minute_size)*60000.0), 15*60*1000);
			    			Date updateDate = new Date(currentMilliseconds);
			    			
			    			if (updateDate.after(endTime)) {
			    				// Clamp the pointer to the end time
			    				int minutes = (int) Math.round((endTime.getTime()-workDate.getTime())/60000.0);
			    				updatedLeftMargin = (int) Math.round(LogbookValues.LEFT_MARGIN + (minutes * one_minute_size) - startPointerImagePointOffset);
			    				currentMilliseconds = endTime.getTime();
			    			}
			    			leftMargin = updatedLeftMargin;
			    			RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams)lineImage.getLayoutParams();
			    			layoutParams.leftMargin = LogbookValues.toPixels(scale, updatedLeftMargin);
			    			lineParams.leftMargin = LogbookValues.toPixels(scale, startPointerImagePointOffset+updatedLeftMargin);
			    			
			    			timePointerImage.setLayoutParams(layoutParams);
			    			lineImage.setLayoutParams(lineParams);
			    			logbookTimePointerListener.timeChanged(new Date(currentMilliseconds));
	                }

	                break;
				}
	        }
			// Returning true for every action, ACTION_DOWN included, keeps the following move
			// events coming to this listener.
			return true;
		}
	}
	
	/**
	 * Implemented by the host activity. timeChanged gets the time at the pointer's tip each time
	 * the pointer is placed, moved or clamped.
	 */
	public interface LogbookTimePointerListener {
		public void timeChanged(Date date);
	}
}
