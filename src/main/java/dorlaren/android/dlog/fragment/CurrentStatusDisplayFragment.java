package dorlaren.android.dlog.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.util.TimeFormatter;

/**
 * Shows the driver's current duty status and how long it has lasted, as a single line of text.
 */
public class CurrentStatusDisplayFragment extends Fragment {

	// left and top margins of the display
	
	private int left_margin = 0;
	/**
	 * With both margins zero, the line is drawn at the top-left of the screen layout.
	 */
	private int top_margin = 0;
	
	// On Duty, Off Duty etc.
	
	private static final String[] logStatus = {"Off Duty", "Sleeper", "Driving", "On Duty"};
	
	// Full-size display surface
	
	private LinearLayout screen;
	
	// The current duty cycle statistics
	
	private DriverStatus driverStatus;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();		
		display.getSize(size);
		
		Bundle args = getArguments();
		
		// Arguments win over saved state; both use the same key that onSaveInstanceState writes.
		if (args != null) {
			driverStatus = args.getParcelable("driverStatus");
		} else if (savedInstanceState != null) {
			driverStatus = savedInstanceState.getParcelable("driverStatus");
		}
			
		View view = inflater.inflate(R.layout.current_status, container, false);

		// Must be set before any displayString call, which adds its views to it.
		screen = (LinearLayout) view.findViewById(R.id.screen);
			
		//  There is no data yet
			
		if (driverStatus.getMins() == 0 && driverStatus.getLast7() == 0) {
			// Zero minutes and zero over the last seven days are treated as no data at all.
			displayString (left_margin, top_margin, 15, getString(R.string.no_activity_last_7_days), Color.GRAY, 'l', Typeface.NORMAL, 0);
		} else {
			// Status indexes logStatus, so it must lie in 0–3 or this throws
			// ArrayIndexOutOfBoundsException.
			displayString (left_margin, top_margin, 15, logStatus[driverStatus.getStatus()] + " for " + TimeFormatter.formatTimeVerbose(getActivity(), driverStatus.getMins()), Color.GRAY, 'l', Typeface.NORMAL, 0);

		}					
						
		return view;
					
	}
	
	/**
	 * Display the given text on the display
	 * 
	 * @param x
	 * @param y
	 * @param fontSize
	 * @param line
	 * @param color
	 * @param justify
	 * @param style
	 * @param width
	 * @return The TextView
	 */
	
	private TextView displayString (int x, int y, int fontSize,
								 	String line, int color, char justify, int style, int width) {
		
		TextView textView = new TextView(getActivity());
		textView.setText(line);
		textView.setTextColor(color);
		textView.setTextSize(fontSize);
		textView.setTypeface(null, style);

		LayoutParams params;
		
		// A positive width fixes the view's width, otherwise it wraps its content
		
		if (width > 0) {
			// Width is in pixels; the text size set above is in scaled pixels.
			params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		} else {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		// Any other justify character leaves the TextView's default gravity.
		switch(justify)
		{
			case 'r':
			{
				textView.setGravity(Gravity.RIGHT);
				break;
			}
			
			case 'c':
			{
				if (width == 0) {
					
					// Shift the position left half the expected width of the text
					
					Rect bounds = new Rect();
					// Measured after setTextSize, so the bounds reflect the final font size.
					textView.getPaint().getTextBounds(line, 0, line.length(), bounds);

					// For example, text 120 px wide at x=200 gets a left margin of 140.
					x -= bounds.width()/2;
					
				}
					
				textView.setGravity(Gravity.CENTER);
				break;
			}
			
			case 'l':
			{
				textView.setGravity(Gravity.LEFT);
				break;
			}
		}
		
		params.leftMargin = x;
		params.topMargin = y;

		screen.addView(textView, params);

		return textView;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Same key that onCreateView reads back when no arguments are present.
		savedInstanceState.putParcelable("driverStatus", this.driverStatus);
	}	
	
}
