/*
 * Binds an array of DriverLogDailyData to list rows, one row per day showing the work date,
 * driving time, on-duty-not-driving time and total on-duty time. getView inflates a row only when
 * the list supplies no recycled view. It caches that row's four TextViews in a ViewHolder stored
 * as the view's tag, and on every call refills them from the item at that position.
 */
package dorlaren.android.dlog.fragment.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.util.TimeFormatter;

public class DriverLogDailyDataAdapter extends ArrayAdapter<DriverLogDailyData> {

	private DriverLogDailyData[] items;
	private final Activity context;

	public DriverLogDailyDataAdapter(Activity context, int textViewResourceId, DriverLogDailyData[] incoming) {
		super(context, textViewResourceId, incoming);
		this.items = incoming;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.driver_log_daily_data_row, null, true);
			holder = new ViewHolder();
			holder.dailyDataWorkDate = (TextView) rowView.findViewById(R.id.dailyDataWorkDate);
			holder.dailyDataDriveTime = (TextView) rowView.findViewById(R.id.driveTime);
			holder.dailyDataOnDutyTime = (TextView) rowView.findViewById(R.id.onDutyTime);
			holder.dailyDataTotalWorkedTime = (TextView) rowView.findViewById(R.id.totalWorkedTime);
			// Storing the holder as the tag lets a recycled row skip the four findViewById
			// lookups.
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		DriverLogDailyData driverLogDailyData = this.items[position];
		// No time zone is set, so dates use the device's default zone and locale; the pattern
		// gives full weekday, short month and two-digit day.
		SimpleDateFormat dateSDF = new SimpleDateFormat("EEEE MMM dd");
		holder.dailyDataWorkDate.setText(dateSDF.format(driverLogDailyData.getWorkDate()));

		String strMessageFormat = this.getContext().getResources().getString(R.string.driving_title);
		// The title resource is a format pattern that receives the formatted duration; the
		// getter's value is first divided by 60.0, so 5400 becomes 90.0.
		holder.dailyDataDriveTime.setText(String.format(strMessageFormat, TimeFormatter.formatTimeBrief(driverLogDailyData.getDrivingTime() / 60.0)));

		strMessageFormat = this.getContext().getResources().getString(R.string.on_duty_title);
		holder.dailyDataOnDutyTime.setText(String.format(strMessageFormat, TimeFormatter.formatTimeBrief(driverLogDailyData.getOnDutyNotDrivingTime() / 60.0)));

		// Total on-duty time is shown as the bare duration, with no title pattern.
		holder.dailyDataTotalWorkedTime.setText(TimeFormatter.formatTimeBrief(driverLogDailyData.getOnDutyTime() / 60.0));

		return rowView;
	}

	static class ViewHolder {

		public TextView dailyDataWorkDate;
		public TextView dailyDataDriveTime;
		public TextView dailyDataOnDutyTime;
		public TextView dailyDataTotalWorkedTime;
	}
}
