/*
 * Renders each DriverEventWithViolations as a list row: a detail block for the event, when one is
 * present, followed by one line per driving violation. An event's duration runs from its time to
 * the next item's event time. For the last item it runs to the supplied nextDriverEvent, or to the
 * current time when there is none. In checkbox mode, deletable events get a checkbox whose changes
 * update the event's selected flag and are reported to the hosting Activity as a listener.
 */
package dorlaren.android.dlog.fragment.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverEventWithViolations;
import dorlaren.android.dlog.backend.model.DrivingViolation;
import dorlaren.android.dlog.fragment.DriverLogDetailsListFragment;
import dorlaren.android.dlog.util.TimeFormatter;

public class DriverLogDetailsAdapter extends ArrayAdapter<DriverEventWithViolations> {

	/**
	 * Indexed by getStatus(), so statuses must be 0 to 3; status 2 shows "Driving".
	 */
	private static final String[] logStatus = { "Off Duty", "Sleeper", "Driving", "On Duty" };
	private ArrayList<DriverEventWithViolations> items;
	private DriverEvent nextDriverEvent;
	private final Activity context;
	/**
	 * Passed to TimeZone.getTimeZone for every time shown in a row; an unrecognised ID falls back
	 * to GMT.
	 */
	private String timezoneId;
	private boolean showCheckboxes = false;
	private DriverLogDetailsListFragment.DriverLogDetailsListListener mListener;

	public DriverLogDetailsAdapter(Activity context, int textViewResourceId, ArrayList<DriverEventWithViolations> incoming, DriverEvent nextDriverEvent, String timezoneId) {
		super(context, textViewResourceId, incoming);
		// The Activity must implement the listener interface, otherwise this cast throws
		// ClassCastException.
		mListener = (DriverLogDetailsListFragment.DriverLogDetailsListListener) context;
		this.items = incoming;
		this.nextDriverEvent = nextDriverEvent;
		this.timezoneId = timezoneId;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// convertView is ignored and a fresh row is built each time, because the code below
		// appends child views with addView and a reused row would keep the previous item's
		// children.
		ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.driver_log_detail_row, null, true);

		SimpleDateFormat timeSDF = new SimpleDateFormat("hh:mm aa");
		timeSDF.setTimeZone(TimeZone.getTimeZone(timezoneId));
		DriverEventWithViolations driverEventWithViolations = this.items.get(position);
		final DriverEvent driverEvent = driverEventWithViolations.getDriverEvent();
		if (driverEvent != null) {
			View detailsView = inflater.inflate(R.layout.event_detail, null, false);
			rowView.addView(detailsView);
			long nextMilliseconds;
			// For any item but the last, the following item must also carry a driver event, since
			// its time ends this one.
			if (position < this.items.size() - 1) {
				nextMilliseconds = this.items.get(position + 1).getDriverEvent().getEventTime().getTime();
			} else if (this.nextDriverEvent != null) {
				nextMilliseconds = this.nextDriverEvent.getEventTime().getTime();
			} else {
				// With no later event the duration runs to now, so the last row's value grows each
				// time it is rebuilt.
				nextMilliseconds = new Date().getTime();
			}
			// Milliseconds to minutes: an event at 08:00 followed by one at 09:30 gives 5,400,000
			// / 60,000 = 90.0.
			double minutes = (nextMilliseconds - driverEvent.getEventTime().getTime()) / (1000.0 * 60.0);

			((TextView) detailsView.findViewById(R.id.detailEventTime)).setText(timeSDF.format(driverEvent.getEventTime()));
			((TextView) detailsView.findViewById(R.id.detailDuration)).setText(TimeFormatter.formatTimeBrief(minutes));
			((TextView) detailsView.findViewById(R.id.detailStatus)).setText(logStatus[driverEvent.getStatus()]);
			((TextView) detailsView.findViewById(R.id.detailLocation)).setText(driverEvent.getLocation());
			((TextView) detailsView.findViewById(R.id.detailAsset)).setText(driverEvent.getAssetName());
			((TextView) detailsView.findViewById(R.id.detailTrip)).setText(driverEvent.getTripId());
			if (this.isShowCheckboxes() && driverEvent.canDelete()) {
				CheckBox checkBox = (CheckBox) detailsView.findViewById(R.id.chbContent);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// setChecked below fires this listener with the value already stored; this
						// check makes that call do nothing, so the listener hears only real
						// changes.
						if (driverEvent.isSelected() != isChecked) {
							driverEvent.setSelected(isChecked);
							if (isChecked) {
								DriverLogDetailsAdapter.this.mListener.driverEventSelected(driverEvent);
							}
							else {
								DriverLogDetailsAdapter.this.mListener.driverEventUnSelected(driverEvent);
							}
						}
					}
				});
				checkBox.setChecked(driverEvent.isSelected());
				detailsView.findViewById(R.id.chbContent).setVisibility(View.VISIBLE);
			}
			else {
				detailsView.findViewById(R.id.chbContent).setVisibility(View.GONE);
			}
		}
		
		// Violations are appended after the detail block in list order, their times formatted in
		// the same zone; they appear even when the row has no driver event.
		if (!driverEventWithViolations.getDrivingViolations().isEmpty()) {
			for (DrivingViolation drivingViolation : driverEventWithViolations.getDrivingViolations()) {
				View violationsView = inflater.inflate(R.layout.event_violation, null, false);
				((TextView) violationsView.findViewById(R.id.violationTime)).setText(timeSDF.format(drivingViolation.getStartDate()));

				((TextView) violationsView.findViewById(R.id.violationDetails)).setText(drivingViolation.getName());
				rowView.addView(violationsView);
			}
		}

		return rowView;
	}
	
	public boolean getShowCheckboxes() {
		return this.showCheckboxes;
	}
	
	public boolean isShowCheckboxes() {
		return this.showCheckboxes;
	}
	
	/**
	 * Rows already built keep their checkbox visibility until getView runs for them again.
	 */
	public void setShowCheckboxes(boolean showCheckboxes) {
		this.showCheckboxes = showCheckboxes;
	}
}
