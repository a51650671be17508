/*
 * Builds a read-only summary screen of a driver's recent days of logged hours from data handed in
 * through fragment arguments or restored state. onCreateView loads the summary list, account
 * response and header data, then inflates one row per day (up to eight), two totals rows and, when
 * regulation data is present, three rows of used, remaining and next-day hours. Every duration
 * goes through TimeFormatter.formatTimeBrief and every date is formatted in the account's time
 * zone. onSaveInstanceState writes back the same three keys that onCreateView reads.
 */
package dorlaren.android.dlog.fragment.toplevel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverLogSummaryModel;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.util.TimeFormatter;

public class DriverLogSummaryFragment extends Fragment {

    private ArrayList<DriverLogSummaryModel> driverLogSummary;
    private AuthenticateResponse authenticateResponse;
    private HeaderData headerData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // read data if it's present in fragment arguments
        Bundle args = getArguments();
        // Arguments take priority: when they exist the saved state is never consulted. One of the
        // two must supply headerData and authenticateResponse, since both are dereferenced below
        // without a check.
        if (args != null) {
            driverLogSummary = args.getParcelableArrayList("driverLogSummary");
            authenticateResponse = args.getParcelable("authenticateResponse");
            headerData = args.getParcelable("headerData");
        }
        // read data if it's present in saved instance state
        else if(savedInstanceState != null) {
            driverLogSummary = savedInstanceState.getParcelableArrayList("driverLogSummary");
            authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
            headerData = savedInstanceState.getParcelable("headerData");
        }
        View view = inflater.inflate(R.layout.driver_log_summary, container, false);

        // initialize TextView title and rows of data
        TextView summaryHeader = (TextView)view.findViewById(R.id.summaryHeader);
        // The title inserts headerData's name into a format string resource.
        summaryHeader.setText(String.format(getString(R.string.summary_title_append),headerData.getName()));

        ViewGroup dailySummaryHolder = (ViewGroup) view.findViewById(R.id.dailySummaryDataHolder);
        View addedView;
        Map driverLogSummaryModel;
        Date theDate;
        // EEEE gives the full weekday name and LLL dd the stand-alone short month with a two-digit
        // day, both in the device locale but in the account's time zone, so a day near midnight is
        // shown as the account's zone sees it.
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE", Locale.getDefault());
        dateFormatDay.setTimeZone(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
        SimpleDateFormat dateFormatMonthDay = new SimpleDateFormat("LLL dd", Locale.getDefault());
        dateFormatMonthDay.setTimeZone(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
        TextView weekDay;
        TextView monthDay;
        TextView hoursOnDuty;
        // At most eight daily rows are shown: with ten entries the loop stops at index 7, with
        // three it shows all three.
        int length = 8;
        if (driverLogSummary.size() < length) {
            length = driverLogSummary.size();
        }
        for (int i = 0; i < length; i++) {

            driverLogSummaryModel = driverLogSummary.get(i);

            // Each row is inflated against container without attaching, then added to the holder
            // so rows stack in list order.
            addedView = inflater.inflate(R.layout.daily_summary_data, container, false);
            dailySummaryHolder.addView(addedView);

            // rawDate must hold a Long of epoch milliseconds; the cast fails on any other type.
            theDate = new Date((Long) driverLogSummaryModel.get("rawDate"));
            weekDay = (TextView) addedView.findViewById(R.id.weekDay);
            weekDay.setText(dateFormatDay.format(theDate));

            monthDay = (TextView) addedView.findViewById(R.id.monthAndDay);
            monthDay.setText(dateFormatMonthDay.format(theDate));

            hoursOnDuty = (TextView) addedView.findViewById(R.id.hoursOnDuty);
            hoursOnDuty.setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get("workedToday")));
        }
        // totals are read from the first entry, so an empty summary shows no totals
        if (driverLogSummary.isEmpty()) {
            return view;
        }
        // The two totals rows go into the daily holder beneath the day rows, while the regulation
        // rows below go into the separate total holder.
        driverLogSummaryModel = driverLogSummary.get(0);
        addedView = inflater.inflate(R.layout.total_summary_data, container, false);
        dailySummaryHolder.addView(addedView);
        ((TextView) addedView.findViewById(R.id.summaryTotalLabel))
                .setText(getString(R.string.total_hours_last_7_label));
        ((TextView) addedView.findViewById(R.id.summaryTotalValue))
                .setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get("last7")));

        addedView = inflater.inflate(R.layout.total_summary_data, container, false);
        dailySummaryHolder.addView(addedView);
        ((TextView) addedView.findViewById(R.id.summaryTotalLabel))
                .setText(getString(R.string.total_hours_last_8_label));
        ((TextView) addedView.findViewById(R.id.summaryTotalValue))
                .setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get("last8")));

        ViewGroup totalSummaryHolder = (ViewGroup) view.findViewById(R.id.totalSummaryDataHolder);

        // Only the first regulation set is used; its value plus the suffix forms the key prefix,
        // so a first entry of 2 reads 2_70_used, 2_70_remaining and 2_70_tomorrow from the first
        // summary entry.
        if (driverLogSummaryModel.get("regulationSets") != null) {
            String regulationSet = ((List<Integer>) driverLogSummaryModel.get("regulationSets")).get(0).toString();

            if (regulationSet.equals("2")) {
                regulationSet = regulationSet + "_70";
            } else {
                regulationSet = regulationSet + "_70";
            }


            addedView = inflater.inflate(R.layout.total_summary_data, container, false);
            totalSummaryHolder.addView(addedView);

            ((TextView) addedView.findViewById(R.id.summaryTotalValue))
                .setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get(regulationSet + "_used")));
            ((TextView) addedView.findViewById(R.id.summaryTotalLabel))
                    .setText(getString(R.string.hours_used_today_label));

            addedView = inflater.inflate(R.layout.total_summary_data, container, false);
            totalSummaryHolder.addView(addedView);

            ((TextView) addedView.findViewById(R.id.summaryTotalValue))
                .setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get(regulationSet + "_remaining")));
            ((TextView) addedView.findViewById(R.id.summaryTotalLabel))
                    .setText(getString(R.string.hours_left_today_label));

            addedView = inflater.inflate(R.layout.total_summary_data, container, false);
            totalSummaryHolder.addView(addedView);

            ((TextView) addedView.findViewById(R.id.summaryTotalValue))
                .setText(TimeFormatter.formatTimeBrief(driverLogSummaryModel.get(regulationSet + "_tomorrow")));
            ((TextView) addedView.findViewById(R.id.summaryTotalLabel))
                    .setText(getString(R.string.hours_available_tomorrow));
        }

        return view;

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the same keys onCreateView reads, so a recreated fragment without
        // arguments rebuilds the same screen.
        savedInstanceState.putParcelableArrayList("driverLogSummary", driverLogSummary);
        savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
        savedInstanceState.putParcelable("headerData", headerData);
    }
 }
