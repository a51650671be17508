/*
 * Builds a driver's log summary screen from header, account, status and daily-log data taken from
 * its arguments or, if there are none, from its saved state. It fills three header text views and
 * then places four child fragments into containers of its layout. Each show helper builds a Bundle
 * from the shared fields and replaces one container through the activity's fragment manager. The
 * host activity must implement two listener interfaces, and a click on the current-log container
 * calls one of them. onSaveInstanceState writes the fields under the same keys that onCreateView
 * reads back.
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
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.fragment.CurrentStatusDisplayFragment;
import dorlaren.android.dlog.fragment.DailyDataListFragment;
import dorlaren.android.dlog.fragment.DriverStatusHistoryFragment;
import dorlaren.android.dlog.fragment.LogbookDisplayFragment;
import dorlaren.android.dlog.fragment.listeners.AddEventListener;
import dorlaren.android.dlog.fragment.listeners.ViewLogDetailsListener;

public class LogsFragment extends Fragment {

  /**
   * These fields are filled in onCreateView, read by the show helpers, and written back in
   * onSaveInstanceState under matching keys.
   */
  private HeaderData headerData;
  private AuthenticateResponse authenticateResponse;
  private DriverStatus driverStatus;
  private Boolean showViolations;
  private ArrayList<DriverLogDailyData> driverLogDailyData;
  private ViewLogDetailsListener viewLogDetailsListener;
  private AddEventListener addEventListener;
  private TextView driverNameTV;
  private TextView companyNameTV;
  private TextView currentDateTV;

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // Each cast checks that the host activity implements one listener interface. A failure is
    // rethrown with a message naming the missing interface, so a wrong host fails at attach time
    // instead of on first use.
    try {
      viewLogDetailsListener = (ViewLogDetailsListener)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() +
        " must implement ViewLogDetailsListener");
    }
    try {
      addEventListener = (AddEventListener)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() +
        " must implement AddEventListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Get the display size
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // Restore data
    Bundle args = getArguments();
    // Arguments take priority. When they exist, the saved state is ignored even if present.
    // getBoolean yields false when the key is absent.
    if (args != null) {
      headerData = args.getParcelable("headerData");
      authenticateResponse = args.getParcelable("authenticateResponse");
      driverStatus = args.getParcelable("driverStatus");
      showViolations = args.getBoolean("showViolations");
      driverLogDailyData = args.getParcelableArrayList("driverLogDailyData");
    } else if (savedInstanceState != null) {
      headerData = savedInstanceState.getParcelable("headerData");
      authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
      driverStatus = savedInstanceState.getParcelable("driverStatus");
      showViolations = savedInstanceState.getBoolean("showViolations");
      driverLogDailyData = savedInstanceState.getParcelableArrayList("driverLogDailyData");
    }

    // Inflate the layout
    View view = inflater.inflate(R.layout.logs, container, false);
    driverNameTV = (TextView) view.findViewById(R.id.driverName);
    companyNameTV = (TextView) view.findViewById(R.id.companyName);
    currentDateTV = (TextView) view.findViewById(R.id.currentDate);

    // headerData and authenticateResponse must have been supplied by one of the two bundles, or
    // these calls fail.
    driverNameTV.setText(headerData.getName());
    companyNameTV.setText(headerData.getCompanyName());
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE MMM dd");
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
    // Index 0 is treated as the current day, so the list must hold at least one entry. The date
    // renders in the default locale and the account's zone, for example "Monday Jan 05".
    currentDateTV.setText(simpleDateFormat.format(driverLogDailyData.get(0).getWorkDate()));

    // Set up listeners
    view.findViewById(R.id.currentLog).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        viewLogDetailsListener.viewLogDetails(0);
      }
    });

    // Display fragments
    showCurrentStatus();
    showDriverStatusHistory();
    showCurrentLog();
    showDailyLogData();

    return view;
  }

  private void showCurrentLog() {
    FragmentManager fragmentManager = getFragmentManager();
    LogbookDisplayFragment logbookDisplayFragment = new LogbookDisplayFragment();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Bundle args = new Bundle();
    // Only day 0 is passed, split into separate arguments for events, violations, reset times,
    // initial state and mileage.
    args.putParcelableArrayList("driverEvents", driverLogDailyData.get(0).getDriverEvents());
    args.putParcelableArrayList("violations", driverLogDailyData.get(0).getDriverLogData().getViolations());
    args.putParcelableArrayList("resetTimes", driverLogDailyData.get(0).getDriverLogData().getResetTimes());
    args.putParcelable("initialDriverState", driverLogDailyData.get(0).getInitialDriverState());
    args.putParcelableArrayList("mileage", driverLogDailyData.get(0).getMileage());
    // The work date travels as epoch milliseconds, and the time zone id goes with it, so the child
    // can rebuild the same day in the account's zone.
    args.putLong("workDate", driverLogDailyData.get(0).getWorkDate().getTime());
    args.putBoolean("showViolations", showViolations);
    args.putString("timezoneId", authenticateResponse.getTimezoneId());
    logbookDisplayFragment.setArguments(args);
    fragmentTransaction.replace(R.id.currentLog, logbookDisplayFragment, "LogbookDisplayFragment");
    // commitAllowingStateLoss lets the commit go through even after the activity has saved its
    // state. Such a transaction is then not restored if the activity is recreated.
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void showCurrentStatus() {
    FragmentManager fragmentManager = getFragmentManager();
    CurrentStatusDisplayFragment currentStatusDisplayFragment = new CurrentStatusDisplayFragment();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Bundle args = new Bundle();
    // Both status children get the same DriverStatus object under the key driverStatus.
    args.putParcelable("driverStatus", driverStatus);
    currentStatusDisplayFragment.setArguments(args);
    fragmentTransaction.replace(R.id.currentStatus, currentStatusDisplayFragment, "CurrentStatusDisplayFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void showDriverStatusHistory() {
    FragmentManager fragmentManager = getFragmentManager();
    DriverStatusHistoryFragment driverStatusHistoryFragment = new DriverStatusHistoryFragment();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Bundle args = new Bundle();
    args.putParcelable("driverStatus", driverStatus);
    driverStatusHistoryFragment.setArguments(args);
    fragmentTransaction.replace(R.id.statusHistory, driverStatusHistoryFragment, "DriverStatusHistoryFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }

  @Override
  public void onSaveInstanceState (Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // These keys must match the savedInstanceState branch of onCreateView, or restored fields come
    // back null.
    savedInstanceState.putParcelable("driverStatus", driverStatus);
    savedInstanceState.putParcelable("headerData", headerData);
    savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
    savedInstanceState.putBoolean("showViolations", showViolations);
    savedInstanceState.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
  }

  private void showDailyLogData() {
    FragmentManager fragmentManager = getFragmentManager();
    DailyDataListFragment dailyDataListFragment = new DailyDataListFragment();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Bundle args = new Bundle();
    // Unlike showCurrentLog, this helper hands over the whole list of days, not just entry 0.
    args.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
    dailyDataListFragment.setArguments(args);
    fragmentTransaction.replace(R.id.dailyDataList, dailyDataListFragment, "CurrentStatusDisplayFragment");
    fragmentTransaction.commitAllowingStateLoss();
  }
}
