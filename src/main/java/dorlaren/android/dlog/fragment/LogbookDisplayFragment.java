/*
 * Draws one day of a driver's duty-status log as coloured views placed by margin inside a
 * RelativeLayout. onCreateView reads the event, violation, reset and mileage lists, the starting
 * state, time zone and work date from the arguments or from saved state, and derives the day's
 * length and how many dips an hour and a minute take. It then draws the grid, the status trace
 * with its totals, optional violation markers and reset lines, in that order. The drawing helpers
 * take dip coordinates and convert them to pixels with the shared scale, so scale and screen must
 * be set before any of them runs. onSaveInstanceState writes back the same keys, including the
 * computed headers and day length.
 */
package dorlaren.android.dlog.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DrivingViolation;
import dorlaren.android.dlog.backend.model.InitialDriverState;
import dorlaren.android.dlog.backend.model.ManualOdometerFlattened;
import dorlaren.android.dlog.backend.model.Mileage;
import dorlaren.android.dlog.backend.model.ResetTime;
import dorlaren.android.dlog.util.LogbookValues;

import static dorlaren.android.dlog.util.LogbookValues.HORIZONTAL_PLOT_LINE_THICKNESS;
import static dorlaren.android.dlog.util.LogbookValues.LEFT_MARGIN;
import static dorlaren.android.dlog.util.LogbookValues.RIGHT_MARGIN;
import static dorlaren.android.dlog.util.LogbookValues.STATUS_ROW_SIZE;
import static dorlaren.android.dlog.util.LogbookValues.TOP_MARGIN;
import static dorlaren.android.dlog.util.LogbookValues.VERTICAL_PLOT_LINE_THICKNESS;
import static dorlaren.android.dlog.util.LogbookValues.VIOLATION_INNER_CIRCLE_DIAMETER;
import static dorlaren.android.dlog.util.LogbookValues.VIOLATION_OUTER_CIRCLE_DIAMETER;

public class LogbookDisplayFragment extends Fragment {
    private static final int LINE_EDGE_COLOR = Color.rgb(51, 51, 51);
    /**
     * Used for a trace segment when the status it shows was marked edited; otherwise the default
     * colour is used.
     */
    private static final int EDITED_LINE_COLOR = Color.rgb(0, 153, 0);
    private static final int DEFAULT_LINE_COLOR = Color.rgb(0, 102, 153);
    private static final int RESET_LINE_COLOR = Color.rgb(102, 51, 51);

    /**
     * Row labels in status order, so a status value read from an event doubles as its row index.
     */
    private static final String[] log_status = {"OFF", "SB", "D", "ON", "    \""};
    /**
     * One header label per hour boundary, so it holds hoursInTheDay + 1 entries.
     */
    private String[] hours;

    private RelativeLayout screen;
    private ArrayList<DriverEvent> driverEvents;
    private ArrayList<DrivingViolation> violations;
    private ArrayList<ResetTime> resetTimes;
    private ArrayList<Mileage> mileage;
    private InitialDriverState initialDriverState;
    private String timezoneId;
    /**
     * X position, in dips, where the right-hand totals column is drawn.
     */
    private int left_total_offset = 0;
    private double hourly_size = 0;
    private double fifteen_minute_size = 0;
    private double one_minute_size = 0;
    private float scale;
    private Date workDate;
    /**
     * Stays at 24 only when neither bundle is present; otherwise it is 23, 24 or 25 on a
     * daylight-saving changeover.
     */
    private double hoursInTheDay = 24;
    private Boolean showViolations = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Screen density, which LogbookValues uses to convert between dips and pixels for every
        // view placed below.
        scale = getActivity().getResources().getDisplayMetrics().density;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Screen width and height are converted to dips so all layout arithmetic below is done in
        // dips.
        screenSize.x = LogbookValues.toDip(scale, screenSize.x);
        screenSize.y = LogbookValues.toDip(scale, screenSize.y);

        Bundle args = getArguments();
        // Arguments take precedence: saved state is read only when the fragment has no arguments.
        // One of the two must be present, because the plotting steps read these fields directly.
        if (args != null) {
            driverEvents = args.getParcelableArrayList("driverEvents");
            violations = args.getParcelableArrayList("violations");
            resetTimes = args.getParcelableArrayList("resetTimes");
            mileage = args.getParcelableArrayList("mileage");
            initialDriverState = args.getParcelable("initialDriverState");
            timezoneId = args.getString("timezoneId");
            showViolations = args.getBoolean("showViolations");
            long dateInMillis = args.getLong("workDate");
            workDate = new Date(dateInMillis);
            // A day that crosses a daylight-saving change gives 23 or 25 here, which widens or
            // narrows every hour slot.
            hoursInTheDay = calculateHoursInTheDay(workDate, timezoneId);
            hours = calculateHourHeaders(hoursInTheDay);
        } else if (savedInstanceState != null) {
            driverEvents = savedInstanceState.getParcelableArrayList("driverEvents");
            violations = savedInstanceState.getParcelableArrayList("violations");
            resetTimes = savedInstanceState.getParcelableArrayList("resetTimes");
            mileage = savedInstanceState.getParcelableArrayList("mileage");
            initialDriverState = savedInstanceState.getParcelable("initialDriverState");
            timezoneId = savedInstanceState.getString("timezoneId");
            showViolations = savedInstanceState.getBoolean("showViolations");
            long dateInMillis = savedInstanceState.getLong("workDate");
            workDate = new Date(dateInMillis);
            // On restore the header labels and the day's length are read back rather than
            // recalculated.
            hours = savedInstanceState.getStringArray("hourHeaders");
            hoursInTheDay = savedInstanceState.getDouble("hoursInTheDay");
        }

        // The totals column starts RIGHT_MARGIN - 4 dips in from the right edge of the screen.
        left_total_offset = (screenSize.x - (RIGHT_MARGIN-4));
        //this is how many dips the hour indexes on the graph are from each other
        hourly_size = ((screenSize.x-(LEFT_MARGIN+RIGHT_MARGIN))/hoursInTheDay);
        //the hour is then divided in to 4 pieces to put demarcation lines
        fifteen_minute_size = hourly_size/4;
        //how many dips of display one minute takes up
        one_minute_size = (screenSize.x-(LEFT_MARGIN+RIGHT_MARGIN))/hoursInTheDay/60F;

        View view = inflater.inflate(R.layout.logbook, container, false);
        screen = (RelativeLayout) view.findViewById(R.id.screen);
        // The grid is added first, and the trace, markers and reset lines after it, so the later
        // views draw on top of the grid lines.
        drawLogBook();
        plotTime();

        if (showViolations)
            plotViolations();

        plotResetTimes();

        //resize the container to match the height needed
        if (container != null) {
            // The container is set to the top margin plus the four status rows plus a fixed extra
            // band below them, converted to pixels.
            int dynamicHeight = TOP_MARGIN + 27 + (STATUS_ROW_SIZE * 4);
            container.getLayoutParams().height = LogbookValues.toPixels(scale, dynamicHeight);
        }

        return view;
    }

    /**
     * Builds the hour labels: "M" at both midnights, "N" at noon and 1 to 11 between. On a 25-hour
     * day the counter steps back once at 2, giving M,1,1,2,…,11,N,1,…,11,M (26 labels). On a
     * 23-hour day the 2 is skipped, giving M,1,3,…,11,N,1,…,11,M (24 labels).
     */
    private String[] calculateHourHeaders(double hoursCount) {
        String[] logHours = new String[(int) hoursCount + 1];
        //These are for the headers on the commercial driver log, Noon and Midnight and how they line up
        int hour = 00;
        boolean dstAdded  = false;

        for (int i = 0; i < 1 + hoursCount; i++, hour++) {

            //account for the daylight saving time shift, a 25 hour day repeats an hour, a 23 hour day skips one
            if(hoursCount == 25 && hour == 02 && dstAdded == false) {
                dstAdded = true;
                hour--;
            } else if (hoursCount == 23 && hour == 02) {
                hour++;
            }

            if (hour == 00) {
                logHours[i] = "M";
            } else if (hour < 12) {
                logHours[i] = Integer.toString(hour);
            } else if (hour == 12) {
                logHours[i] = "N";
            } else if (hour < 24) {
                logHours[i] = Integer.toString(hour - 12);
            } else {
                // Hour 24 is reached only at the final boundary and is labelled as midnight again.
                logHours[i] = "M";
            }
        }

        return logHours;
    }

    /**
     * Adds one calendar day in the given zone and measures the elapsed hours, so the result
     * follows the zone's daylight-saving rules. An unrecognised id falls back to GMT in
     * TimeZone.getTimeZone, which always gives 24.
     */
    private double calculateHoursInTheDay(Date startDate, String timezone) {
        TimeZone tz = TimeZone.getTimeZone(timezone);
        Calendar tmpCal = GregorianCalendar.getInstance(tz);
        tmpCal.setTime(startDate);
        tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        Date nextDay = tmpCal.getTime();
        long diff = nextDay.getTime() - startDate.getTime();
        return diff / (60.0 * 60.0 * 1000.0);
    }

    /**
     * Lays out the fixed grid: the four row labels on the left, a labelled vertical line at each
     * hour boundary, five horizontal lines bounding the four rows, and short tick marks within
     * each hour on each row.
     */
    private void drawLogBook() {

        //First for loop should display the 4 rows for Off duty, Sleeper, Driving, On Duty
        for (int i = 0; i < 4; i++) {
            // Each label is right-aligned inside a box LEFT_MARGIN - 8 dips wide that starts at x
            // = 1, so it ends just left of the grid.
            displayString(1, TOP_MARGIN + 1 + (i * STATUS_ROW_SIZE), 9, log_status[i], Color.BLACK, 'r', Typeface.NORMAL, LEFT_MARGIN-8);
        }

        //Display the hour indexes at the top, once the hours are displayed, display a line down
        for (int i = 0; i < 1 + hoursInTheDay; i++) {
            //need to multiple the hour slot number we are on against the size of an hour slot
            int hour_offset = (int) Math.round(LEFT_MARGIN + (hourly_size * i));
            // Headers sit 11 dips above the grid and are centred on their hour line, because width
            // 0 with 'c' shifts them left by half their width.
            displayString(hour_offset, TOP_MARGIN-11, 7, hours[i], Color.GRAY, 'c', 0, 0);
            displayVerticalLine(hour_offset, TOP_MARGIN, Color.GRAY, STATUS_ROW_SIZE * 4, 1);
        }

        for (int i = 0; i < 5; i++)
            displayHorizontalLine(LEFT_MARGIN, (TOP_MARGIN + (i * STATUS_ROW_SIZE)), Color.GRAY, (int) Math.round(hourly_size * hoursInTheDay), 1);

        //hour indexes
        for (int i = 0; i < hoursInTheDay; i++) {
            // For each row w, ticks grow upward from that row's bottom line.
            for (int w = 0; w < 4; w++) {
                // Quarter-hour ticks at 0, 15, 30 and 45 minutes, each a quarter of a row tall.
                for (int z = 0; z < 4; z++) {
                    //here, draw a short demarcation line every 15 minutes
                    displayVerticalLine((int) Math.round(LEFT_MARGIN + (i * hourly_size) + (z * fifteen_minute_size)),
                            TOP_MARGIN + (STATUS_ROW_SIZE * (w + 1)) - (STATUS_ROW_SIZE / 4), Color.GRAY, STATUS_ROW_SIZE / 4, 1);
                }
                // Taller ticks at 0 and 30 minutes start half a row above the row's bottom and are
                // a third of a row tall, so they stand out above the quarter ticks.
                for (int y = 0; y < 2; y++) {
                    displayVerticalLine((int) Math.round(LEFT_MARGIN + (i * hourly_size) + (y * (fifteen_minute_size * 2))),
                            TOP_MARGIN + (STATUS_ROW_SIZE * (w + 1)) - (STATUS_ROW_SIZE / 2), Color.GRAY, STATUS_ROW_SIZE / 3, 1);
                }
            }
        }
    }

    /**
     * Draws the duty trace. It starts at the work date in the initial state, and each event closes
     * a segment for the previous status that runs from the previous time to the event's time. A
     * connector then joins that row to the event's row. Time per status is summed in seconds for
     * the totals. Events are expected in ascending time order, because each segment's width comes
     * from the gap since the previous one.
     */
    private void plotTime() {
        int prevStatus = initialDriverState.getState();
        int currentVerticalLinePosition = LEFT_MARGIN;
        Date prevDate = workDate;
        // The initial state's edited flag is the string "Y", unlike the Boolean flag on events.
        boolean prevEdit = "Y".equals(initialDriverState.getEdited());
        long prevTime = prevDate.getTime();

        Calendar endCal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
        endCal.setTime(workDate);

        endCal.add(Calendar.DAY_OF_MONTH, 1);
        Date endDate = endCal.getTime();

        // Indexed by status value, so statuses must be 0 to 3.
        int[] seconds = {0, 0, 0, 0};
        boolean first = true;
        DriverEvent de = null;
        for (int i = 0; i < driverEvents.size(); i++)
        {
            de = driverEvents.get(i);
            // The colour comes from the status being closed, not from the event that closes it.
            int color = prevEdit ? EDITED_LINE_COLOR : DEFAULT_LINE_COLOR;

            seconds[prevStatus] = seconds[prevStatus] + (int) ((de.getEventTime().getTime() - prevTime) / 1000);

            //calculate the row offset on the screen based on the status
            int yOffset = (int) Math.round(TOP_MARGIN + (STATUS_ROW_SIZE * (prevStatus)) + (STATUS_ROW_SIZE / 2.0) - (HORIZONTAL_PLOT_LINE_THICKNESS / 2.0));

            // Example: a 90-minute gap at 0.2 dips per minute gives a segment 18 dips wide.
            int hLineSize = (int) Math.round(((de.getEventTime().getTime() - prevTime) / 60000.0) * (one_minute_size));
            if (first) {
                //Display the horizontal line in between the two located now at currentVerticalLinePosition
                displayHorizontalLineWithEdge(currentVerticalLinePosition, yOffset, color, hLineSize, HORIZONTAL_PLOT_LINE_THICKNESS, LINE_EDGE_COLOR);
            } else {
                //Second record on, offset to the right to account for the vertical line that was drawn
                displayHorizontalLineWithEdge((currentVerticalLinePosition + VERTICAL_PLOT_LINE_THICKNESS), yOffset, color, (hLineSize - VERTICAL_PLOT_LINE_THICKNESS), HORIZONTAL_PLOT_LINE_THICKNESS, LINE_EDGE_COLOR);

                // The marker for the previous event sits at the left end of the segment just drawn,
                // where its connector stands.
                if (driverEvents.get(i - 1).commentIsAdverseCondition()) {
                    displayAdverseConditionMarker(currentVerticalLinePosition, yOffset);
                }
            }

            //update values for next pass
            prevTime = de.getEventTime().getTime();
            // The position advances by the full rounded width, which puts it where this event's
            // connector is drawn.
            currentVerticalLinePosition += hLineSize;

            int vLineSize = STATUS_ROW_SIZE;
            //draw the vertical line down from the previous status or up from the new status
            if (prevStatus < de.getStatus()) {
                int vLineStartPos = (int) Math.round(TOP_MARGIN + (STATUS_ROW_SIZE * (prevStatus)) + (STATUS_ROW_SIZE / 2.0) - (HORIZONTAL_PLOT_LINE_THICKNESS / 2.0));
                displayVerticalLine(currentVerticalLinePosition, vLineStartPos, LINE_EDGE_COLOR, (((de.getStatus() - prevStatus) * vLineSize) + HORIZONTAL_PLOT_LINE_THICKNESS), VERTICAL_PLOT_LINE_THICKNESS);
            } else {
                int vLineStartPos = (int) Math.round(TOP_MARGIN + (STATUS_ROW_SIZE * (de.getStatus())) + (STATUS_ROW_SIZE / 2.0) - (HORIZONTAL_PLOT_LINE_THICKNESS / 2.0));
                displayVerticalLine(currentVerticalLinePosition, vLineStartPos, LINE_EDGE_COLOR, (((prevStatus - de.getStatus()) * vLineSize) + HORIZONTAL_PLOT_LINE_THICKNESS), VERTICAL_PLOT_LINE_THICKNESS);
            }
            prevStatus = de.getStatus();
            // A null edited flag counts as not edited.
            prevEdit = Boolean.TRUE.equals(de.getEdited());
            first = false;
        }

        Date now = new Date();
        // For the current day the trace stops at the present moment instead of running to
        // midnight.
        if(endDate.after(now)){
            endDate = now;
        }
        //end of the day, no worries if there is a left over line
        seconds[prevStatus] = seconds[prevStatus] + (int) ((endDate.getTime() - prevTime) / 1000);
        int color = prevEdit ? EDITED_LINE_COLOR : DEFAULT_LINE_COLOR;
        int duration = (int) Math.round(((endDate.getTime() - prevTime) / 60000.0));
        // Rounding to whole minutes means a final stretch shorter than half a minute is not drawn.
        if (duration > 0) {
            int yOffset = (int) Math.round(TOP_MARGIN + (STATUS_ROW_SIZE * prevStatus) + (STATUS_ROW_SIZE / 2.0) - (HORIZONTAL_PLOT_LINE_THICKNESS / 2.0));
            // When there are no events, one segment covers from the grid's left edge to the end
            // time in the initial state.
            if (first) {
                displayHorizontalLineWithEdge(currentVerticalLinePosition, yOffset, color, (int) Math.round((duration) * (one_minute_size)), HORIZONTAL_PLOT_LINE_THICKNESS, LINE_EDGE_COLOR);
            } else {
                currentVerticalLinePosition += VERTICAL_PLOT_LINE_THICKNESS;
                displayHorizontalLineWithEdge(currentVerticalLinePosition, yOffset, color, (int) Math.round((duration) * (one_minute_size) - VERTICAL_PLOT_LINE_THICKNESS), HORIZONTAL_PLOT_LINE_THICKNESS, LINE_EDGE_COLOR);

                // Here de is the last event, and its marker goes on that event's connector, one
                // thickness left of where the final segment starts.
                if (de.commentIsAdverseCondition()) {
                    displayAdverseConditionMarker((int) Math.round(currentVerticalLinePosition - VERTICAL_PLOT_LINE_THICKNESS), yOffset);
                }
            }
        }

        //Off Duty, Sleeper, Driving, On Duty
        DecimalFormat df = new DecimalFormat("0.00");
        // Each row's total is right-aligned in a box RIGHT_MARGIN - 10 dips wide at the totals
        // column, on the same row.
        for (int x = 0; x < 4; x++) {
            displayString(left_total_offset, TOP_MARGIN + 3 + (x * STATUS_ROW_SIZE), 9, formatSeconds(seconds[x]), Color.BLACK, 'r', Typeface.NORMAL, RIGHT_MARGIN-10);
        }

        // Worked time is driving plus on-duty seconds, placed 30 dips left of the totals column
        // below the grid.
        displayString(left_total_offset - 30, TOP_MARGIN + 5 + (STATUS_ROW_SIZE * 4), 12, String.format(getString(R.string.worked_title), formatSeconds(seconds[DriverEvent.DRIVING] + seconds[DriverEvent.ON_DUTY])), Color.BLACK, 'r', Typeface.NORMAL, 0);

        double totalMiles = 0.0d;
        for(Mileage m : mileage){
            // Edited miles replace recorded miles for an entry, and an entry with neither adds
            // nothing.
            if(m.getEditedMiles() != null) {
                totalMiles += m.getEditedMiles();
            } else if(m.getMiles() != null) {
                totalMiles += m.getMiles();
            }

            //calculate driven miles from the manual entries
            if(m.getManualOdometer() != null && m.getManualOdometer().size() > 0) {
                for(ManualOdometerFlattened mf : m.getManualOdometer()) {
                    // Each manual odometer range adds end minus start, on top of the entry's
                    // miles.
                    totalMiles += (mf.getEndOdometer() - mf.getStartOdometer());
                }
            }
        }
        displayString(5, TOP_MARGIN + 5 + (STATUS_ROW_SIZE * 4), 12, String.format(getString(R.string.miles_title), df.format(totalMiles)), Color.BLACK, 'l', Typeface.NORMAL, 0);
    }

    /**
     * Places one marker per violation at the minute offset of its start from the work date, on the
     * row of the violation's status, centred on that row's line.
     */
    private void plotViolations() {
        for (int i = 0; i < violations.size(); i++) {
            DrivingViolation dv = violations.get(i);
            int duration = (int) Math.round(((dv.getStartDate().getTime() - workDate.getTime()) / 60000.0));
            int xOffset = (LEFT_MARGIN + (int)Math.round(duration * one_minute_size));
            int yPosition = (int) Math.round(TOP_MARGIN + (STATUS_ROW_SIZE * dv.getStatus()) + (STATUS_ROW_SIZE / 2.0) - (HORIZONTAL_PLOT_LINE_THICKNESS / 2.0));
            displayViolationMarker(xOffset, yPosition);
        }
    }

    /**
     * Draws a reset line across all four rows at the minute offset of each reset that falls within
     * the plotted day. The line is one dip thicker than the trace connectors.
     */
    private void plotResetTimes() {
        Calendar resetCal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
        resetCal.setTime(workDate);

        // The calendar is given no time of day, so the day starts exactly at workDate, matching
        // where the trace begins.
        Date dayStart = resetCal.getTime();
        resetCal.add(Calendar.DAY_OF_MONTH, 1);
        Date endDateTime = resetCal.getTime();
        for (int i = 0; i < resetTimes.size(); i++) {
            ResetTime rt = resetTimes.get(i);

            // Reset times outside workDate to one day later are skipped. Both ends are inclusive.
            if(rt.getResetTime().before(dayStart) || rt.getResetTime().after(endDateTime)) {
                continue;
            }

            // Example: a reset 6 hours after workDate is 360 minutes, which at 0.2 dips per minute
            // puts it 72 dips right of the grid's left edge.
            int duration = (int) Math.round(((rt.getResetTime().getTime() - workDate.getTime()) / 60000.0));
            int currentVerticalLinePosition = LEFT_MARGIN + (int) Math.round(duration * one_minute_size);
            displayVerticalLine(currentVerticalLinePosition, TOP_MARGIN, RESET_LINE_COLOR, (STATUS_ROW_SIZE * 4), VERTICAL_PLOT_LINE_THICKNESS + 1);
        }
    }

    //takes in seconds and returns a string in the format hours:minutes:seconds
    public static String formatSeconds(Integer seconds) {
        String timeString;
        try {
            // Zero and negative values both format as 0:00:00. Hours are not capped, so 90000
            // seconds gives 25:00:00.
            if (seconds <= 0) {
                timeString = "0:00:00";
            } else {
                // Integer division already truncates, so floor changes nothing. Example: 3725
                // gives 1 hour, then 125 leaves 2 minutes and 5 seconds, formatted as 1:02:05.
                long hours = (long)Math.floor(seconds/3600);
                seconds %= 3600;
                long minutes = (long)Math.floor(seconds/60);
                seconds %= 60;
                timeString = String.format("%01d:%02d:%02d", hours, minutes, seconds);
            }
        } catch (Exception e) {
            timeString = seconds.toString();
        }

        return timeString;
    }

    // Display a string on the log sheet, takes an x and y pair, text size, text value, color, justification, style, optional fixed width
    private TextView displayString(int x, int y, int size, String text, int color, char justification, int style, int width) {
        // Adds a text view whose top-left corner is placed at x, y in dips. A positive width gives
        // a fixed-width box that the gravity aligns text within. Width 0 wraps the text instead.
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(color);
        // The size is in scaled pixels, the default unit of setTextSize. It is set before the text
        // is measured below, so the measured bounds match.
        tv.setTextSize(size);
        tv.setTypeface(null, style);

        RelativeLayout.LayoutParams relLayoutParm = width > 0 ?
                new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, width), RelativeLayout.LayoutParams.WRAP_CONTENT)://fixed width, wrapped height
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch (justification) {
            case 'c':
                // With no fixed width, x moves left by half the measured text width. The bounds
                // are in pixels, so they are converted to dips first, which centres the text on x.
                if (width == 0) {
                    Rect bounds = new Rect();
                    Paint textPaint = tv.getPaint();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    x -= LogbookValues.toDip(scale, bounds.width() / 2);
                }
                tv.setGravity(Gravity.CENTER);
                break;
            case 'l':
                tv.setGravity(Gravity.LEFT);
                break;
            case 'r':
                // With no fixed width, 'r' applies the same half-width shift as 'c'.
                if (width == 0) {
                    Rect bounds = new Rect();
                    Paint textPaint = tv.getPaint();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    x -= LogbookValues.toDip(scale, (bounds.width() / 2));
                }
                tv.setGravity(Gravity.RIGHT);
                break;
        }
        relLayoutParm.leftMargin = LogbookValues.toPixels(scale, x);
        relLayoutParm.topMargin = LogbookValues.toPixels(scale, y);
        screen.addView(tv, relLayoutParm);

        return tv;
    }

    /**
     * Adds a solid rectangle thickness dips wide and length dips tall, with its top-left corner at
     * xPos, yPos.
     */
    private void displayVerticalLine(int xPos, int yPos, int color, int length, int thickness) {
        ImageView img = new ImageView(getActivity());
        img.setBackgroundColor(color);

        RelativeLayout.LayoutParams relLayoutParm = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, thickness), LogbookValues.toPixels(scale, length));

        relLayoutParm.leftMargin = LogbookValues.toPixels(scale, xPos);
        relLayoutParm.topMargin = LogbookValues.toPixels(scale, yPos);

        screen.addView(img, relLayoutParm);
    }

    /**
     * Adds a solid rectangle length dips wide and thickness dips tall, with its top-left corner at
     * xPos, yPos.
     */
    private void displayHorizontalLine(int xPos, int yPos, int color, int length, int thickness) {
        ImageView img = new ImageView(getActivity());
        img.setBackgroundColor(color);

        RelativeLayout.LayoutParams relLayoutParm = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, length), LogbookValues.toPixels(scale, thickness));

        relLayoutParm.leftMargin = LogbookValues.toPixels(scale, xPos);
        relLayoutParm.topMargin = LogbookValues.toPixels(scale, yPos);

        screen.addView(img, relLayoutParm);
    }

    /**
     * Draws the edge colour as a bar of the full thickness, then overlays the main colour inset by
     * one dip at top and bottom. Only the top and bottom show a border. Example: thickness 5
     * leaves a main bar 3 dips tall. A zero or negative length draws nothing.
     */
    private void displayHorizontalLineWithEdge(int xPos, int yPos, int color, int length, int thickness, int edgeColor) {
        //TODO make edge thickness configurable
        int edgeThickness = 1;
        if (length > 0) {
            //only draw the hLine if its length is > 0
            //display edge line first
            ImageView edgeImg = new ImageView(getActivity());
            edgeImg.setBackgroundColor(edgeColor);

            RelativeLayout.LayoutParams edgeLayoutParm = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, length), LogbookValues.toPixels(scale, thickness));

            edgeLayoutParm.leftMargin = LogbookValues.toPixels(scale, xPos);
            edgeLayoutParm.topMargin = LogbookValues.toPixels(scale, yPos);

            screen.addView(edgeImg, edgeLayoutParm);

            //then display main line
            ImageView mainImg = new ImageView(getActivity());
            mainImg.setBackgroundColor(color);

            RelativeLayout.LayoutParams mainLayoutParm = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, length), LogbookValues.toPixels(scale, (thickness - (edgeThickness * 2))));

            mainLayoutParm.leftMargin = LogbookValues.toPixels(scale, xPos);
            mainLayoutParm.topMargin = LogbookValues.toPixels(scale, yPos + edgeThickness);

            screen.addView(mainImg, mainLayoutParm);
        }
    }

    /**
     * Both circles use the violation diameters. The outer circle is centred on y plus half the
     * inner diameter, and the inner circle's top sits at y, so the two share one centre
     * horizontally on x.
     */
    private void displayAdverseConditionMarker(int x, int y) {
        ImageView outerImg = new ImageView(getActivity());
        Drawable outterCircle = ContextCompat.getDrawable(getActivity(), R.drawable.adverse_outter);
        outerImg.setBackground(outterCircle);
        RelativeLayout.LayoutParams outterParams = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, VIOLATION_OUTER_CIRCLE_DIAMETER), LogbookValues.toPixels(scale, VIOLATION_OUTER_CIRCLE_DIAMETER));

        //translate for center and overlap with both lines
        outterParams.leftMargin = LogbookValues.toPixels(scale, x - (VIOLATION_OUTER_CIRCLE_DIAMETER / 2));
        outterParams.topMargin = LogbookValues.toPixels(scale, y - (VIOLATION_OUTER_CIRCLE_DIAMETER / 2) + (VIOLATION_INNER_CIRCLE_DIAMETER / 2));

        screen.addView(outerImg, outterParams);

        ImageView innerImg = new ImageView(getActivity());
        Drawable innerCircle = ContextCompat.getDrawable(getActivity(), R.drawable.adverse_inner);
        innerImg.setBackground(innerCircle);
        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, VIOLATION_INNER_CIRCLE_DIAMETER), LogbookValues.toPixels(scale, VIOLATION_INNER_CIRCLE_DIAMETER));

        //translate for center
        innerParams.leftMargin = LogbookValues.toPixels(scale, (x - VIOLATION_INNER_CIRCLE_DIAMETER / 2));
        innerParams.topMargin= LogbookValues.toPixels(scale, y);

        screen.addView(innerImg, innerParams);
    }

    /**
     * Uses the same geometry as the adverse-condition marker with different drawables, so the two
     * markers are the same size.
     */
    private void displayViolationMarker(int x, int y) {
        ImageView outerImg = new ImageView(getActivity());
        Drawable outterCircle = ContextCompat.getDrawable(getActivity(), R.drawable.violation_outter);
        outerImg.setBackground(outterCircle);

        RelativeLayout.LayoutParams outterParams = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, VIOLATION_OUTER_CIRCLE_DIAMETER), LogbookValues.toPixels(scale, VIOLATION_OUTER_CIRCLE_DIAMETER));

        //translate for center and overlap with both lines
        outterParams.leftMargin = LogbookValues.toPixels(scale, x - (VIOLATION_OUTER_CIRCLE_DIAMETER / 2));
        outterParams.topMargin = LogbookValues.toPixels(scale, y - (VIOLATION_OUTER_CIRCLE_DIAMETER / 2) + (VIOLATION_INNER_CIRCLE_DIAMETER / 2));

        screen.addView(outerImg, outterParams);

        ImageView innerImg = new ImageView(getActivity());
        Drawable innerCircle = ContextCompat.getDrawable(getActivity(), R.drawable.violation_inner);
        innerImg.setBackground(innerCircle);

        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(LogbookValues.toPixels(scale, VIOLATION_INNER_CIRCLE_DIAMETER), LogbookValues.toPixels(scale, VIOLATION_INNER_CIRCLE_DIAMETER));

        //translate for center
        innerParams.leftMargin = LogbookValues.toPixels(scale, (x - VIOLATION_INNER_CIRCLE_DIAMETER / 2));
        innerParams.topMargin= LogbookValues.toPixels(scale, y);

        screen.addView(innerImg, innerParams);
    }

    /**
     * Saves every key the restore branch of onCreateView reads. The computed headers and day
     * length are stored so a restore does not recompute them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("driverEvents", driverEvents);
        savedInstanceState.putParcelableArrayList("violations", violations);
        savedInstanceState.putParcelableArrayList("resetTimes", resetTimes);
        savedInstanceState.putParcelableArrayList("mileage", mileage);
        savedInstanceState.putParcelable("initialDriverState", initialDriverState);
        savedInstanceState.putString("timezoneId", timezoneId);
        savedInstanceState.putBoolean("showViolations", showViolations);
        savedInstanceState.putLong("workDate", workDate.getTime());
        savedInstanceState.putStringArray("hourHeaders", hours);
        savedInstanceState.putDouble("hoursInTheDay", hoursInTheDay);
    }
}
