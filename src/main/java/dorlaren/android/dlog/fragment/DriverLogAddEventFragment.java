/*
 * Builds the form for one new driver event, with its time, location, asset, trip id, comment and
 * duty status, and collects everything into the single DriverEvent held by the fragment. Text
 * watchers, the comment spinner and the status buttons write straight into that object, and each
 * status click also recolours the four status layouts. The host activity must implement
 * DriverLogAddEventListener, which is asked for a location lookup and told about picked times, and
 * it can push values back through setLocation and setEventTime. validateDriverEvent checks the
 * required fields and resolves the asset id before the host reads the event through
 * getDriverEvent. State is kept across recreation by onSaveInstanceState and read back in
 * onCreateView, where saved state takes priority over the arguments.
 */
package dorlaren.android.dlog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.Asset;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverLogComment;

public class DriverLogAddEventFragment extends Fragment
{
    private TextView eventTimeTv;
    private TextView locationTv;
    private TextView additionalCommentsTv;
    private AutoCompleteTextView assetTv;
    private TextView tripIdTv;

    private RelativeLayout statusOffDutyLayout;
    private RelativeLayout statusOnDutyLayout;
    private RelativeLayout statusDrivingLayout;
    private RelativeLayout statusSleeperLayout;

    /**
     * The event being built, and the same object that getDriverEvent hands out. A status of -1
     * means no status has been chosen yet.
     */
    private DriverEvent driverEvent = new DriverEvent();
    /**
     * Source for both the asset autocomplete and the name-to-id lookup in validateDriverEvent. It
     * is null unless it arrives in the arguments or the saved state.
     */
    private ArrayList<Asset> assets;
    private ArrayList<DriverLogComment> driverLogComments = new ArrayList<DriverLogComment>();

    private DriverLogAddEventListener mListener;
    /**
     * Supplies the time zone id read by setEventTime, chooseTime and timeSetListener, so it must
     * be set before any of them runs.
     */
    private AuthenticateResponse authenticateResponse;

    /**
     * when false, the driving and sleeper status buttons are hidden
     */
    private Boolean includeAllDrivingStatusButtons = false;

    /**
     * lookupCurrentLocation is called from the location lookup button. eventTimeChanged receives
     * the time picked in the dialog; the time label itself only changes through setEventTime.
     */
    public interface DriverLogAddEventListener {
        public void lookupCurrentLocation();
        public void eventTimeChanged(Date aDate);
    }

    /**
     * Called when the fragment is first attached to it's parent activity.  Make sure the parent
     * activity implements the callbacks.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here, and the cast error is rethrown
        // with the host's name so the cause is obvious.
        try {
            mListener = (DriverLogAddEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DriverLogAddEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Saved state is read first so the user's edits, including the half-built driverEvent,
        // survive recreation. If neither saved state nor arguments exist, driverEvent keeps its
        // initial value and assets stays null.
        if (savedInstanceState != null)
        {
            authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
            assets = savedInstanceState.getParcelableArrayList("assets");
            includeAllDrivingStatusButtons = savedInstanceState.getBoolean("includeAllDrivingStatusButtons");
            driverLogComments = savedInstanceState.getParcelableArrayList("driverLogComments");
            driverEvent = savedInstanceState.getParcelable("driverEvent");
        }
        else
        {
            Bundle args = getArguments();

            if (args != null)
            {
                authenticateResponse = args.getParcelable("authenticateResponse");
                assets = args.getParcelableArrayList("assets");
                driverLogComments = args.getParcelableArrayList("driverLogComments");
                includeAllDrivingStatusButtons = args.getBoolean("includeAllDrivingStatusButtons");

                // A fresh event starts with status -1. validateDriverEvent rejects that value, and
                // setButtonColorLayoutBackground leaves every layout uncoloured for it.
                driverEvent = new DriverEvent();
                driverEvent.setStatus(-1);
            }
        }

        View view = inflater.inflate(R.layout.add_event, container, false);

        eventTimeTv = (TextView)view.findViewById(R.id.eventTime);
        eventTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });

        additionalCommentsTv = (TextView)view.findViewById(R.id.additional_comments);
        // Each field's watcher copies the whole text into driverEvent after every edit, so the
        // model always matches the screen and nothing needs to be read back at save time. The
        // location, asset and trip id fields below work the same way.
        additionalCommentsTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                driverEvent.setAdditionalComments(s.toString());
            }
        });

        locationTv = (TextView)view.findViewById(R.id.location);
        locationTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                driverEvent.setLocation(s.toString());
            }
        });

        // ArrayAdapter shows each Asset through its toString. An id is only found later if the
        // text typed or picked equals an asset's getName exactly.
        ArrayAdapter<Asset> adapter = new ArrayAdapter<Asset>
                (getActivity(), android.R.layout.simple_dropdown_item_1line, assets);

        assetTv = (AutoCompleteTextView)view.findViewById(R.id.asset);
        assetTv.setAdapter(adapter);
        assetTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the name is stored while typing; the asset id is resolved in
                // validateDriverEvent.
                driverEvent.setAssetName(s.toString());
            }
        });

        tripIdTv = (TextView)view.findViewById(R.id.tripId);
        tripIdTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                driverEvent.setTripId(s.toString());
            }
        });

        Spinner spinner = (Spinner) view.findViewById(R.id.comments);
        ArrayAdapter<DriverLogComment> spinnerAdapter = new ArrayAdapter<DriverLogComment>(
                getActivity(), android.R.layout.simple_spinner_item, driverLogComments);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner adapter wraps this same list, so a spinner position indexes
                // driverLogComments directly.
                driverEvent.setCommentId(driverLogComments.get(position).getObjectid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view.findViewById(R.id.location_lookup).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                lookupLocation();
            }

        });

        statusDrivingLayout = (RelativeLayout)view.findViewById(R.id.status_driving_layout);
        // INVISIBLE keeps the hidden buttons' space so the other buttons stay where they are. No
        // click listener is attached, but setButtonColorLayoutBackground still paints these
        // layouts.
        if (includeAllDrivingStatusButtons == false)
        {
            statusDrivingLayout.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.status_driving).setVisibility(View.INVISIBLE);
        }
        else
        {
            view.findViewById(R.id.status_driving).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   driverEvent.setStatus(DriverEvent.DRIVING);
                    setButtonColorLayoutBackground();
                }
            });
        }

        statusOffDutyLayout = (RelativeLayout)view.findViewById(R.id.status_off_duty_layout);
        view.findViewById(R.id.status_off_duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverEvent.setStatus(DriverEvent.OFF_DUTY);
                setButtonColorLayoutBackground();
            }
        });

        statusOnDutyLayout = (RelativeLayout)view.findViewById(R.id.status_on_duty_layout);
        view.findViewById(R.id.status_on_duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverEvent.setStatus(DriverEvent.ON_DUTY);
                setButtonColorLayoutBackground();
            }
        });

        statusSleeperLayout = (RelativeLayout)view.findViewById(R.id.status_sleeper_layout);
        if (includeAllDrivingStatusButtons == false)
        {
            statusSleeperLayout.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.status_sleeper).setVisibility(View.INVISIBLE);
        }
        else
        {
            view.findViewById(R.id.status_sleeper).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    driverEvent.setStatus(DriverEvent.SLEEPER_BERTH);
                    setButtonColorLayoutBackground();
                }
            });
        }

        // Newly inflated views start blank, so a restored event's time label and status colours
        // are reapplied here. With no event time the label keeps its layout text, and chooseTime
        // cannot be used until setEventTime supplies a time.
        if (driverEvent.getEventTime() != null)
        {
            setEventTime(driverEvent.getEventTime());
            setButtonColorLayoutBackground();
        }
        return view;
    }

    /**
     * Checks status, then asset name, then location, shows a dialog only for the first one
     * missing, and returns false. Once all three are present it returns true and fills in the
     * asset id. For example, with assets "Truck 1" and "Truck 2", typing "Truck 2" gives the
     * second asset's id, while "truck 2" matches nothing because equals is case-sensitive. In that
     * case the id stays null and the event still validates.
     */
    public boolean validateDriverEvent()
    {
        boolean validated = false;

        if (driverEvent.getStatus() == -1)
        {
            new AlertDialog.Builder(getActivity()).setTitle("Missing Required Field")
                    .setMessage("Please select a status.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else if (driverEvent.getAssetName() == null || driverEvent.getAssetName().equals(""))
        {
            new AlertDialog.Builder(getActivity()).setTitle("Missing Required Field")
                    .setMessage("Please enter an asset name.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else if(driverEvent.getLocation() == null || driverEvent.getLocation().equals(""))
        {
            new AlertDialog.Builder(getActivity()).setTitle("Missing Required Field")
                    .setMessage("Please enter a location.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else
        {
            validated = true;

            // Clearing first stops an id found by an earlier validation from surviving a later
            // change of name.
            driverEvent.setAssetId(null);
            Iterator<Asset> assetIterator = assets.iterator();
            // The loop ends at the first match, so when two assets share a name the earlier one's
            // id wins.
            while (assetIterator.hasNext() && driverEvent.getAssetId() == null)
            {
                Asset asset = assetIterator.next();
                if (asset.getName().equals(driverEvent.getAssetName()))
                {
                    driverEvent.setAssetId(asset.getObjectid());
                }
            }
        }

        return validated;
    }

    /**
     * Paints the layout for the current status with the selected colour and the other three with
     * the unselected colour. For -1 or any other value nothing changes, so earlier colours remain.
     * The view must already exist.
     */
    private void setButtonColorLayoutBackground()
    {
        switch(driverEvent.getStatus())
        {
            case DriverEvent.OFF_DUTY:
                statusOffDutyLayout.setBackgroundColor(getResources().getColor(R.color.selected_status_button_color));
                statusOnDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusDrivingLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusSleeperLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                break;
            case DriverEvent.ON_DUTY:
                statusOffDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusOnDutyLayout.setBackgroundColor(getResources().getColor(R.color.selected_status_button_color));
                statusDrivingLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusSleeperLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                break;
            case DriverEvent.DRIVING:
                statusOffDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusOnDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusDrivingLayout.setBackgroundColor(getResources().getColor(R.color.selected_status_button_color));
                statusSleeperLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                break;
            case DriverEvent.SLEEPER_BERTH:
                statusOffDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusOnDutyLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusDrivingLayout.setBackgroundColor(getResources().getColor(R.color.unselected_status_button_color));
                statusSleeperLayout.setBackgroundColor(getResources().getColor(R.color.selected_status_button_color));
                break;
            default:
                break;
        }
    }

    private void lookupLocation() {

        mListener.lookupCurrentLocation();
    }

    /**
     * Stores the date and shows only its 12-hour clock time with AM/PM in the account's time zone.
     * For example, 14:05 there is shown as "02:05 PM". The host may call this, and onCreateView
     * calls it after a restore.
     */
    public void setEventTime(Date aDate)
    {
        driverEvent.setEventTime(aDate);

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        sdf.setTimeZone(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));

        eventTimeTv.setText(sdf.format(aDate));
    }

    /**
     * Setting the text also triggers the location watcher, which writes the same value into
     * driverEvent a second time.
     */
    public void setLocation(String location)
    {
        driverEvent.setLocation(location);
        locationTv.setText(location);
    }

    /**
     * Reads the hour and minute in the account's time zone so the picker opens on the time the
     * label shows. The final false opens the picker in 12-hour mode.
     */
    public void chooseTime()
    {
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
        cal.setTime(driverEvent.getEventTime());

        TimePickerDialog timePicker = new TimePickerDialog(
                getActivity(), timeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false);

        timePicker.show();
    }

    /**
     * Keeps the event's date, seconds and milliseconds and replaces only the hour and minute in
     * the account's time zone. For example, an event at 14:05:30 with 9:30 picked becomes 09:30:30
     * on the same day. The label is not redrawn here; the host is told through eventTimeChanged.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(authenticateResponse.getTimezoneId()));
            cal.setTime(driverEvent.getEventTime());
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);

            driverEvent.setEventTime(cal.getTime());

            mListener.eventTimeChanged(cal.getTime());
        }
    };

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same keys that onCreateView reads back. Field text needs no key of its own
        // because driverEvent already holds it.
        savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
        savedInstanceState.putParcelableArrayList("assets", assets);
        savedInstanceState.putParcelableArrayList("driverLogComments", driverLogComments);
        savedInstanceState.putParcelable("driverEvent", driverEvent);
        savedInstanceState.putBoolean("includeAllDrivingStatusButtons", includeAllDrivingStatusButtons);
    }

    public DriverEvent getDriverEvent()
    {
        // Returns the live object, so later edits in the form still change what the caller holds.
        return driverEvent;
    }
}
