/*
 * Shows the work date of one entry in a list of DriverLogDailyData, formatted as in "Mon Jan 05",
 * with two arrow buttons that step to the neighbouring entry. The list and the current offset come
 * from the arguments or from saved state. A click changes offset by one and hands the new offset
 * to the host activity through ViewLogDetailsListener, which onAttach requires the activity to
 * implement. The fragment does not redraw itself after a click.
 */
package dorlaren.android.dlog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.fragment.listeners.ViewLogDetailsListener;

public class LogbookDateSwitcherFragment extends Fragment {
	
	private TextView currentDateTV;
	private ViewLogDetailsListener viewLogDetailsListener;
	private int offset;
	private ArrayList<DriverLogDailyData> driverLogDailyData;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	viewLogDetailsListener = (ViewLogDetailsListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement ViewLogDetailsListener");
	    }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// Arguments win over saved state. offset indexes driverLogDailyData and must lie
	    	// within its bounds, because get(offset) runs unconditionally below.
	    	Bundle args = getArguments();
	    	if (args != null) {
    			driverLogDailyData = args.getParcelableArrayList("driverLogDailyData");
 	    		offset = args.getInt("offset");
    		} else if (savedInstanceState != null) {
	    		driverLogDailyData = savedInstanceState.getParcelableArrayList("driverLogDailyData");
	    		offset = savedInstanceState.getInt("offset");
	    	}
	    	
		View view = inflater.inflate(R.layout.logbook_date_switcher, container, false);
		currentDateTV = (TextView)view.findViewById(R.id.currentDate);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd");
	    currentDateTV.setText(simpleDateFormat.format((driverLogDailyData.get(offset).getWorkDate())));
	
	    // The left button moves to the next higher index, so it shows only while such an entry
	    // exists. With three entries it is visible at offsets 0 and 1 and hidden at 2.
	    if (offset < driverLogDailyData.size()-1) {
	    		view.findViewById(R.id.direction_left_button).setVisibility(View.VISIBLE);
	    		view.findViewById(R.id.direction_left_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offset++;
					viewLogDetailsListener.viewLogDetails(offset);
				}
	    		});
	    } else {
	    		view.findViewById(R.id.direction_left_button).setVisibility(View.INVISIBLE);
	    }
	    
	    // The right button moves to the next lower index, so it is hidden at index 0.
	    if (offset == 0) {
		    view.findViewById(R.id.direction_right_button).setVisibility(View.INVISIBLE);
	    } else {
		    	view.findViewById(R.id.direction_right_button).setVisibility(View.VISIBLE);
		    	view.findViewById(R.id.direction_right_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offset--;
					viewLogDetailsListener.viewLogDetails(offset);
				}
	    		});
	    }

		return view;
	}
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);
	  	savedInstanceState.putInt("offset", this.offset);
	  	savedInstanceState.putParcelableArrayList("driverLogDailyData", this.driverLogDailyData);
	}
	
}
