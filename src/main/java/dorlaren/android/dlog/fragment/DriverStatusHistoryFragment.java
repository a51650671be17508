/*
 * Shows the briefly formatted values of getLast7, getLast8 and getLast14 from a DriverStatus in
 * the history_status layout. The status comes from the fragment arguments or, when there are none,
 * from saved state. It is saved again each time the fragment's state is saved.
 */
package dorlaren.android.dlog.fragment;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.util.TimeFormatter;

public class DriverStatusHistoryFragment extends Fragment{
	private int top_margin = 0; 
	private int left_margin = 0;
	private LinearLayout screen;
	private DriverStatus driverStatus;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Arguments take precedence over saved state, and both are read under the key
		// driverStatus, the key onSaveInstanceState writes.
		Bundle args = getArguments();
    		if (args != null) {
    			driverStatus = args.getParcelable("driverStatus");
    		} else if (savedInstanceState != null) {
    			driverStatus = savedInstanceState.getParcelable("driverStatus");
    		}
		    		
		View view = inflater.inflate(R.layout.history_status, container, false);
		
		((TextView)view.findViewById(R.id.last_7_time)).setText(TimeFormatter.formatTimeBrief(driverStatus.getLast7()));
		((TextView)view.findViewById(R.id.last_8_time)).setText(TimeFormatter.formatTimeBrief(driverStatus.getLast8()));
		((TextView)view.findViewById(R.id.last_14_time)).setText(TimeFormatter.formatTimeBrief(driverStatus.getLast14()));
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored so that onCreateView can read it back from saved state when the fragment has no
		// arguments.
		savedInstanceState.putParcelable("driverStatus", driverStatus);
	}
}
