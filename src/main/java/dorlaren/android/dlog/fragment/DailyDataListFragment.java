/*
 * Shows the DriverLogDailyData list passed in its arguments under driverLogDailyData. It hands the
 * tapped row's position to the hosting activity through ViewLogDetailsListener, which onAttach
 * captures before any click can arrive.
 */
package dorlaren.android.dlog.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.fragment.adapters.DriverLogDailyDataAdapter;
import dorlaren.android.dlog.fragment.listeners.ViewLogDetailsListener;

/**
 * The list of loaded days, one row each. Tapping a day asks the host for that day's details, so
 * the host must implement ViewLogDetailsListener.
 */
public class DailyDataListFragment extends ListFragment {

	private ViewLogDetailsListener viewLogDetailsListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at attach time with a message naming the activity, instead of failing at
		// the first tap.
		try {
			viewLogDetailsListener = (ViewLogDetailsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ViewLogDetailsListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<DriverLogDailyData> driverLogDailyData = getArguments().getParcelableArrayList("driverLogDailyData");
		// The adapter takes an array, so the parcelled list is copied into one. Row positions stay
		// the list's indexes, and those are what viewLogDetails receives.
		setListAdapter(new DriverLogDailyDataAdapter(getActivity(), R.layout.driver_log_daily_data_row,
				driverLogDailyData.toArray(new DriverLogDailyData[driverLogDailyData.size()])));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		viewLogDetailsListener.viewLogDetails(position);
	}
}
