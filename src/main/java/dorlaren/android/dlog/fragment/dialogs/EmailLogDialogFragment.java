package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dorlaren.android.dlog.R;

/**
 * Asks for an email address and hands it to the host only once it passes isValidEmail. The host
 * activity must implement EmailLogListener.
 */
public class EmailLogDialogFragment extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private EmailLogListener mListener;
	private String emailAddress;
	
	public interface EmailLogListener
	{
		public void emailLog(String emailAddress);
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
			mListener = (EmailLogListener) activity;
		}
		catch (ClassCastException e)
		{
			// The parent activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement EmailLogListener");
		}
	}
	   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Recover previous state if applicable
		if(savedInstanceState != null)
		{
			// Restores the address under the same key that onSaveInstanceState writes, so the
			// click handler still has a value after recreation.
			emailAddress = savedInstanceState.getString("emailAddress");
		}
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setTitle(getString(R.string.email_log_title));
	    builder.setCancelable(false);
	    
	    // Inflate the layout to the view
	    View emailLogView = LayoutInflater.from(getActivity()).inflate(R.layout.email_log, null);
	    
	    // Style the bullet point list
	    TextView bulletList = ((TextView)emailLogView.findViewById(R.id.email_log_bullet_list));
	    bulletList.setText(Html.fromHtml(getString(R.string.email_log_bullet_text)));

	    // Get the email address
	    TextView emailTextView = (TextView)emailLogView.findViewById(R.id.email_address);
	    emailTextView.addTextChangedListener(new TextWatcher() 
	    {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Keeps emailAddress current on every edit, so the click handler reads this field
				// instead of the view.
				emailAddress = s.toString();
			}
		});
	    // Combining the text class with the email variation asks for an email-oriented keyboard.
	    emailTextView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

	    emailLogView.findViewById(R.id.email_log_button).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view) 
			{
				boolean goodToGo = true;
				
				// Check to see if we have an email to work with
				if(emailAddress == null || emailAddress.equals(""))
				{
					emailLogView.findViewById(R.id.email_required).setVisibility(View.VISIBLE);
					
					goodToGo = false;
				}
				else
				{
					// Do we have a match?
					if(!isValidEmail(emailAddress))
					{
						emailLogView.findViewById(R.id.email_required).setVisibility(View.VISIBLE);
						
						goodToGo = false;
					}
					else
					{
						// Hides the marker left from an earlier failed attempt once the address
						// passes.
						emailLogView.findViewById(R.id.email_required).setVisibility(View.INVISIBLE);
					}
				}

				// The dialog is dismissed before the host receives the address.
				if(goodToGo)
				{
					// Dismiss the dialog
					EmailLogDialogFragment.this.dismiss();
					
					// Build the message and start the email process
					mListener.emailLog(emailAddress);
				}
			}
	    });
	    
	    // Set the view
	    builder.setView(emailLogView);
	    
	    // Create the dialog
	    return builder.create();
	}
	
    public final static boolean isValidEmail(CharSequence target) 
    {
        if (target == null)
        {
            return false;
        } 
        else 
        {
        	return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the email address
		savedInstanceState.putString("emailAddress", emailAddress);
	}
}
