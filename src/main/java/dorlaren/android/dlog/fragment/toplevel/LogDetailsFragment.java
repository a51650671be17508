/*
 * Shows one day of a driver's log by splitting the screen into three child fragments: a date
 * switcher, a logbook display of that day's events and a details list. onAttach checks that the
 * host activity implements both listener interfaces, then onCreateView loads the day list, account
 * response, violation flag and offset, and hands parts of them to each child through argument
 * bundles. offset selects which day in the list is shown and must be a valid index.
 * onSaveInstanceState stores the same four values under the keys onCreateView reads.
 */
package dorlaren.android.dlog.fragment.toplevel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.fragment.DriverLogDetailsListFragment;
import dorlaren.android.dlog.fragment.LogbookDateSwitcherFragment;
import dorlaren.android.dlog.fragment.LogbookDisplayFragment;
import dorlaren.android.dlog.fragment.listeners.AddEventListener;
import dorlaren.android.dlog.fragment.listeners.ViewLogSummaryListener;

public class LogDetailsFragment extends Fragment {

    private ArrayList<DriverLogDailyData> driverLogDailyData;
    private AuthenticateResponse authenticateResponse;
    private Boolean showViolations;
    private int offset;
    private AddEventListener addEventListener;
    private ViewLogSummaryListener logSummaryListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each cast is checked separately so the rethrown exception names the interface the
        // activity lacks, failing at attach time.
        try {
            logSummaryListener = (ViewLogSummaryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ViewLogSummaryListener");
        }
        try {
            addEventListener = (AddEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // read data if it's present in fragment arguments
        Bundle args = getArguments();
        // One of arguments or saved state must be present, since authenticateResponse and the day
        // list are dereferenced below; arguments win when both exist.
        if (args != null) {
            driverLogDailyData = args.getParcelableArrayList("driverLogDailyData");
            authenticateResponse = args.getParcelable("authenticateResponse");
            // getBoolean and getInt return false and 0 for missing keys, so an absent offset
            // selects the first day.
            showViolations = args.getBoolean("showViolations");
            offset = args.getInt("offset");
        }
        // read data if it's present in saved instance state
        else if(savedInstanceState != null) {
            driverLogDailyData = savedInstanceState.getParcelableArrayList("driverLogDailyData");
            authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
            showViolations = savedInstanceState.getBoolean("showViolations");
            offset = savedInstanceState.getInt("offset");
        }
        View view = inflater.inflate(R.layout.log_details,container,false);

        // The children are added in a fixed order; each replace swaps out any fragment already in
        // its container, so recreating this view does not stack duplicates.
        showLogbookDateSwitcher();
        showCurrentLog();
        showLogDetailsData();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // The date is formatted in the account's time zone rather than the device's, so the title
        // shows the work date as that zone sees it.
        sdf.setTimeZone(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
        ((TextView)view.findViewById(R.id.detailsTitle)).setText(
                String.format(
                        getString(R.string.details_title),
                        sdf.format(driverLogDailyData.get(offset).getWorkDate())
                )
        );


        return view;
    }

    private void showLogbookDateSwitcher() {
        FragmentManager fragmentManager = getFragmentManager();
        LogbookDateSwitcherFragment logbookDateSwitcherFragment = new LogbookDateSwitcherFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        args.putInt("offset",offset);
        logbookDateSwitcherFragment.setArguments(args);
        // The tag lets the fragment manager look this child up by name; commitAllowingStateLoss
        // avoids an exception if state was already saved, at the cost of losing the transaction on
        // restore.
        fragmentTransaction.replace(R.id.logbookDateSwitcher, logbookDateSwitcherFragment, "LogbookDateSwitcherFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showCurrentLog() {
        FragmentManager fragmentManager = getFragmentManager();
        LogbookDisplayFragment logbookDisplayFragment = new LogbookDisplayFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        // Only the selected day's data goes to the display: its events, violations, reset times,
        // starting state and mileage, plus the work date as epoch milliseconds and the time zone
        // id to lay it out.
        args.putParcelableArrayList("driverEvents", driverLogDailyData.get(offset).getDriverEvents());
        args.putParcelableArrayList("violations", driverLogDailyData.get(offset).getDriverLogData().getViolations());
        args.putParcelableArrayList("resetTimes", driverLogDailyData.get(offset).getDriverLogData().getResetTimes());
        args.putParcelable("initialDriverState", driverLogDailyData.get(offset).getInitialDriverState());
        args.putParcelableArrayList("mileage", driverLogDailyData.get(offset).getMileage());
        args.putLong("workDate",driverLogDailyData.get(offset).getWorkDate().getTime());
        args.putBoolean("showViolations", showViolations);
        args.putString("timezoneId",authenticateResponse.getTimezoneId());
        logbookDisplayFragment.setArguments(args);
        fragmentTransaction.replace(R.id.currentLog, logbookDisplayFragment, "LogbookDisplayFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showLogDetailsData() {
        FragmentManager fragmentManager = getFragmentManager();
        DriverLogDetailsListFragment driverLogDetailsListFragment = new DriverLogDetailsListFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        // Unlike the display, the list receives the whole day list together with the offset,
        // leaving the selection to the list fragment.
        args.putParcelableArrayList("driverLogDailyData",driverLogDailyData);
        args.putBoolean("showViolations", showViolations);
        args.putString("timezoneId",authenticateResponse.getTimezoneId());
        args.putInt("offset", offset);
        driverLogDetailsListFragment.setArguments(args);
        fragmentTransaction.replace(R.id.logDetailsList, driverLogDetailsListFragment, "DriverLogDetailsListFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // showViolations is unboxed by putBoolean, so it must have been set from arguments or
        // saved state before saving.
        savedInstanceState.putInt("offset", offset);
        savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
        savedInstanceState.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        savedInstanceState.putBoolean("showViolations",showViolations);
    }

}
