/*
 * Shows one day's driver events as a list, with each driving violation placed under the event
 * whose time span it starts in. The arguments carry a list of daily data and an offset: the day at
 * the offset is shown, and the first event of the nearest day at a lower index goes to the adapter
 * as the next event. A long press on a deletable row switches a multi-select delete mode on or off
 * and reports it, together with the pressed event, to the host through
 * DriverLogDetailsListListener. The built rows, next event and time zone id are also saved and
 * used when there are no arguments.
 */
package dorlaren.android.dlog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverEventWithViolations;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DrivingViolation;
import dorlaren.android.dlog.fragment.adapters.DriverLogDetailsAdapter;

public class DriverLogDetailsListFragment extends Fragment
{
    /**
     * Each row holds an optional event plus its violations. A row without an event holds
     * violations that start before the day's first event, or all violations when the day has no
     * events.
     */
    private ArrayList<DriverEventWithViolations> driverEventsWithViolations;
    /**
     * Given to the adapter alongside the rows. It is null when offset is 0 or no day at a lower
     * index has events.
     */
    private DriverEvent nextDriverEvent;
    private DriverLogDetailsListListener mListener;
    private String timezoneId;

    public interface  DriverLogDetailsListListener
    {
        public void driverEventSelected(DriverEvent driverEvent);

        public void driverEventUnSelected(DriverEvent driverEvent);

        public void inMultiSelectDeleteMode(boolean multiSelect);
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        try {
            mListener = (DriverLogDetailsListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DriverLogDetailsListListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Arguments are checked before saved state, so when arguments exist the rows are rebuilt
        // from them every time, and saved state is used only without arguments.
        if (args != null)
        {
            int offset = args.getInt("offset");

            ArrayList<DriverLogDailyData> driverLogDailyData =
                    args.<DriverLogDailyData>getParcelableArrayList("driverLogDailyData");
            ArrayList<DriverEvent> driverEvents =  driverLogDailyData.get(offset).getDriverEvents();
            nextDriverEvent = getNextDriverEventAfter(driverLogDailyData, offset);

            ArrayList<DrivingViolation> drivingViolations =
                    driverLogDailyData.get(offset).getDriverLogData().getViolations();
            boolean showViolations = args.getBoolean("showViolations");
            timezoneId = args.getString("timezoneId");
            driverEventsWithViolations =
                    linkDrivingViolationsWithEvents(driverEvents, drivingViolations, showViolations);
        }
        else if (savedInstanceState != null)
        {
            driverEventsWithViolations =
                    savedInstanceState.getParcelableArrayList("driverEventsWithViolations");
            nextDriverEvent = savedInstanceState.getParcelable("nextDriverEvent");
            timezoneId = savedInstanceState.getString("timezoneId");
        }

        View view = inflater.inflate(R.layout.driver_log_detail_list, container, false);
        final ListView detailList = (ListView)view.findViewById(R.id.daily_detail_list);
        final DriverLogDetailsAdapter adapter =
                new DriverLogDetailsAdapter(getActivity(),R.layout.driver_log_detail_row,
                        driverEventsWithViolations, nextDriverEvent, timezoneId);
        detailList.setAdapter(adapter);
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position indexes the same list the adapter shows. Eventless violation rows and
                // events that cannot be deleted do nothing, but the press is still consumed by
                // returning true.
                DriverEvent driverEvent = driverEventsWithViolations.get(position).getDriverEvent();

                if (driverEvent == null || driverEvent.canDelete() == false)
                {
                    // No action;
                }
                else
                {
                    boolean newMode;

                    // Each qualifying long press flips the mode. Entering it selects and reports
                    // the pressed event. Leaving it reports only the pressed event as unselected
                    // to the host, while every row's selected flag is cleared locally.
                    if (adapter.getShowCheckboxes()==false)
                    {
                        newMode = true;
                    }
                    else
                    {
                        newMode = false;
                    }

                    mListener.inMultiSelectDeleteMode(newMode);
                    adapter.setShowCheckboxes(newMode);
                    if (newMode)
                    {
                        mListener.driverEventSelected(driverEvent);
                        driverEvent.setSelected(true);
                    }
                    else
                    {
                        mListener.driverEventUnSelected(driverEvent);

                        for (DriverEventWithViolations driverEventWithViolation :
                                driverEventsWithViolations)
                        {
                            if (driverEventWithViolation.getDriverEvent() != null &&
                                    driverEventWithViolation.getDriverEvent().isSelected())
                            {
                                driverEventWithViolation.getDriverEvent().setSelected(false);
                            }
                        }
                    }
                }

                // Redraws so checkbox visibility and selection changes appear.
                adapter.notifyDataSetChanged();

                return true;
            }
        });

        return view;
    }

    /**
     * Walks indices offset-1 down to 0 and returns the first event of the nearest later day that
     * has any. An offset of 0 gives null.
     */
    private DriverEvent getNextDriverEventAfter(ArrayList<DriverLogDailyData> driverLogDailyData,
                                                int offset)
    {
        DriverEvent driverEvent = null;

        if (offset-1 >= 0)
        {
            // The driverEvent==null condition stops the walk at the first day with events. For
            // example, with offset 3, if day 2 is empty and day 1 has events, day 1's first event
            // is returned.
            for (int i=offset-1; i>=0 && driverEvent==null; i--)
            {
                if (driverLogDailyData.get(i).getDriverEvents()!=null && !driverLogDailyData.get(i).getDriverEvents().isEmpty())
                {
                    driverEvent = driverLogDailyData.get(i).getDriverEvents().get(0);
                }
            }
        }

        return driverEvent;
    }

    /**
     * Builds the rows: an optional leading row for violations before the first event, then one row
     * per event, where each row gets the violations starting at or after its event and before the
     * next event. The last event gets every violation from its time on. For example, with events
     * at 08:00 and 12:00 and violations at 07:00, 09:00, 12:00 and 13:00, the rows are [none:
     * 07:00], [08:00: 09:00] and [12:00: 12:00, 13:00]. With showViolations false, the rows hold
     * events only.
     */
    private ArrayList<DriverEventWithViolations> linkDrivingViolationsWithEvents(
            ArrayList<DriverEvent> driverEvents, ArrayList<DrivingViolation> drivingViolations,
            boolean showViolations)
    {
        ArrayList<DriverEventWithViolations> driverEventsWithViolations =
                new ArrayList<DriverEventWithViolations>(driverEvents.size());

        // With no events the result is a single eventless row holding all violations, or an empty
        // list when there are no violations or they are not shown.
        if (driverEvents.isEmpty())
        {
            if (drivingViolations.isEmpty()==false && showViolations)
            {
                DriverEventWithViolations driverEventWithViolations =
                        new DriverEventWithViolations();

                driverEventWithViolations.setDrivingViolations(drivingViolations);
                driverEventsWithViolations.add(driverEventWithViolations);
            }
        }
        else
        {
            Date firstEventTime = driverEvents.get(0).getEventTime();
            DriverEventWithViolations driverEventWithViolations = null;

            if (showViolations)
            {
                for (DrivingViolation drivingViolation : drivingViolations)
                {
                    if (drivingViolation.getStartDate().before(firstEventTime))
                    {
                        if (driverEventWithViolations == null)
                        {
                            driverEventWithViolations = new DriverEventWithViolations();
                            driverEventsWithViolations.add(driverEventWithViolations);
                        }

                        driverEventWithViolations.getDrivingViolations().add(drivingViolation);
                    }
                }
            }

            DriverEventWithViolations previousDriverEventWithViolations = null;
            for (DriverEvent driverEvent : driverEvents)
            {
                driverEventWithViolations = new DriverEventWithViolations();
                driverEventWithViolations.setDriverEvent(driverEvent);
                driverEventsWithViolations.add(driverEventWithViolations);

                // Violations are filed under the previous row once the current event's time is
                // known, since that time closes the previous event's span. Every pass scans all
                // violations, so the work grows as events times violations.
                if (previousDriverEventWithViolations != null && showViolations)
                {
                    for (DrivingViolation drivingViolation : drivingViolations)
                    {
                        if (drivingViolation.getStartDate().before(
                                previousDriverEventWithViolations.getDriverEvent().getEventTime()))
                        {
                            // skip if driving violation occurs before previous driver event
                        }
                        else if (drivingViolation.getStartDate().before(
                                driverEventWithViolations.getDriverEvent().getEventTime()))
                        {
                            previousDriverEventWithViolations.getDrivingViolations().add(drivingViolation);
                        }
                    }
                }

                previousDriverEventWithViolations = driverEventWithViolations;
            }

            // The last event has no closing time, so anything starting at or after it lands here,
            // including violations later in the day.
            if (previousDriverEventWithViolations != null && showViolations)
            {
                for (DrivingViolation drivingViolation : drivingViolations)
                {
                    if (drivingViolation.getStartDate().before(
                            previousDriverEventWithViolations.getDriverEvent().getEventTime()))
                    {
                        // skip if driving violation occurs before last driver event
                    }
                    else
                    {
                        previousDriverEventWithViolations.getDrivingViolations().add(drivingViolation);
                    }
                }
            }
        }

        return driverEventsWithViolations;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The rows are saved already linked, so a restore without arguments needs neither the
        // daily data nor the offset.
        savedInstanceState.putParcelableArrayList("driverEventsWithViolations",
                driverEventsWithViolations);
        savedInstanceState.putString("timezoneId", timezoneId);
        savedInstanceState.putParcelable("nextDriverEvent", nextDriverEvent);
    }
}
