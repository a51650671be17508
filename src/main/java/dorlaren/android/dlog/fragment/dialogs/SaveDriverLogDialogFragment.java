package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.DriverEvent;

/**
 * Collects a modification reason and notes for a driver event and returns the same event object to
 * the host. It expects the event under "driverEvent" in the arguments or the saved state.
 */
public class SaveDriverLogDialogFragment extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private SaveDriverLogListener mListener;
	/**
	 * The leading empty entry means the first spinner position stores "", which the save check
	 * treats as no reason chosen.
	 */
	private String[] reasons = {"", "Driver Error", "Device Malfunction", "Manual Log - Worked for Third Party", "Non Driving Events", "Other"};
	private DriverEvent driverEvent;
	
	public interface SaveDriverLogListener
	{
		public void saveDriverLogEvent(DriverEvent driverEvent);
	}
	
	/** 
	 * Override the Fragment.onAttach() method to instantiate the mListener 
	 */	 
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	
		// Verify that the parent activity implements the interface
		try
		{
			mListener = (SaveDriverLogListener) activity;
		}
		catch (ClassCastException e)
		{
			// The parent activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement SaveDriverLogListener");
		}
	}
	   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Recover previous state if applicable
		if(savedInstanceState != null)
		{
			//recover the driver event
			driverEvent = savedInstanceState.getParcelable("driverEvent");
		}
		else
		{
			// Recover the arguments
			Bundle args = getArguments();

			if(args != null)
			{
				// Recover the driver event
				driverEvent = args.getParcelable("driverEvent");
			}
		}
		
		//make the dialog non-cancellable
		setCancelable(false);
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setTitle(getString(R.string.save_changes));
	    builder.setCancelable(false);
	    
	    // Inflate the layout to the view
	    View saveChangesView = LayoutInflater.from(getActivity()).inflate(R.layout.save_changes, null);

	    // Setup the spinner and get the values
	    Spinner spinner = ((Spinner)saveChangesView.findViewById(R.id.reason_modified));

	    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, reasons);
	    
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(spinnerAdapter);
	    
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes reasons directly because the adapter is built from that
				// same array.
				driverEvent.setReasonModified(reasons[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
	    });
	    
	    ((TextView)saveChangesView.findViewById(R.id.notes)).addTextChangedListener(new TextWatcher() 
	    {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Notes are written to the event on every edit, so the save check reads the event
				// rather than the view.
				driverEvent.setReasonModifiedNotes(s.toString());
			}
		});

	    saveChangesView.findViewById(R.id.save_driver_event).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view) 
			{
				boolean goodToGo = true;
				
				// Both checks always run, so both required markers can show at once. Each marker
				// is hidden again once its field is filled.
				if(driverEvent.getReasonModified() == null || driverEvent.getReasonModified().equals(""))
				{
					saveChangesView.findViewById(R.id.reason_required).setVisibility(View.VISIBLE);
					
					goodToGo = false;
				}
				else
				{
					saveChangesView.findViewById(R.id.reason_required).setVisibility(View.INVISIBLE);
				}

				if(driverEvent.getReasonModifiedNotes() == null || driverEvent.getReasonModifiedNotes().equals(""))
				{
					saveChangesView.findViewById(R.id.notes_required).setVisibility(View.VISIBLE);
					
					goodToGo = false;
				}
				else
				{
					saveChangesView.findViewById(R.id.notes_required).setVisibility(View.INVISIBLE);
				}
				
				// Only a non-empty reason and non-empty notes reach the host. The dialog is
				// dismissed first.
				if(goodToGo)
				{
					// Dismiss the dialog
					SaveDriverLogDialogFragment.this.dismiss();
					
					// Hand the driver event back to the host
					mListener.saveDriverLogEvent(driverEvent);
				}
			}
	    });
	    
	    // Cancel dismisses without calling the host, so edits already applied to driverEvent are
	    // not handed back.
	    saveChangesView.findViewById(R.id.cancel_driver_event).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view) 
			{
				// Dismiss the dialog
				SaveDriverLogDialogFragment.this.dismiss();
			}
	    });
	    
	    // Set the view
	    builder.setView(saveChangesView);
	    
	    // Create the dialog
	    return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the driver event
		savedInstanceState.putParcelable("driverEvent", driverEvent);
	}
}
