package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dorlaren.android.dlog.R;

/**
 * Asks for a fax number and hands the host a digits-only string of exactly 10 characters. The host
 * activity must implement FaxLogListener.
 */
public class FaxLogDialogFragment extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private FaxLogListener mListener;
	private String faxNumber;
	
	public interface FaxLogListener
	{
		public void faxLog(String faxNumber);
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
			mListener = (FaxLogListener) activity;
		}
		catch (ClassCastException e)
		{
			// The parent activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement FaxLogListener");
		}
	}
	   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{		
		// Recover previous state if applicable
		if(savedInstanceState != null)
		{
			faxNumber = savedInstanceState.getString("faxNumber");
		}
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setTitle(getString(R.string.fax_log_title));
	    builder.setCancelable(false);
	    
	    // Inflate the layout to the view
	    View faxLogView = LayoutInflater.from(getActivity()).inflate(R.layout.fax_log, null);
	    
	    // Style the bullet point list
	    TextView bulletList = ((TextView)faxLogView.findViewById(R.id.fax_log_bullet_list));
	    bulletList.setText(Html.fromHtml(getString(R.string.fax_log_bullet_text)));

	    // Get the fax number
	    TextView phoneEditText = (TextView)faxLogView.findViewById(R.id.fax_number);
	    // Formats the number as it is typed, so the text can hold spaces, dashes and parentheses.
	    // These are stripped before the length check.
	    phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

	    faxLogView.findViewById(R.id.fax_log_button).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view) 
			{
				// Read from the view at click time, so the saved state holds the text from the
				// last click, not the last keystroke.
				faxNumber = phoneEditText.getText().toString();
				
				boolean goodToGo = true;
				
				// Check to see if we have a fax number first
				if(faxNumber == null || faxNumber.equals(""))
				{
					faxLogView.findViewById(R.id.fax_number_required).setVisibility(View.VISIBLE);
					
					goodToGo = false;
				}
				else
				{
					// OK, do we have a match?
					if(!isValidPhone(faxNumber))
					{
						faxLogView.findViewById(R.id.fax_number_required).setVisibility(View.VISIBLE);
						
						goodToGo = false;
					}
				}

				if(goodToGo)
				{
					// Strip out any invalid characters
					faxNumber = faxNumber.replaceAll("[^\\d]", "");
					
					// Exactly 10 digits pass. "1 555 123 4567" strips to 11 and only shows the
					// required marker.
					if(faxNumber.length() == 10)
					{
						// Build the message and start the fax process
						mListener.faxLog(faxNumber);
						
						// All good, dismiss the dialog
						FaxLogDialogFragment.this.dismiss();
					}
					else
					{
						faxLogView.findViewById(R.id.fax_number_required).setVisibility(View.VISIBLE);
					}
				}
			}
	    });
	    
	    // Set the view
	    builder.setView(faxLogView);
	    
	    // Create the dialog
	    return builder.create();
	}
	
    /**
     * Returns false for null or empty input. Otherwise the whole text must match Patterns.PHONE.
     */
    public final static boolean isValidPhone(CharSequence target) 
    {
        if (target == null)
        {
            return false;
        } 
        else 
        {
        	return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the fax number
		savedInstanceState.putString("faxNumber", faxNumber);
	}
}
