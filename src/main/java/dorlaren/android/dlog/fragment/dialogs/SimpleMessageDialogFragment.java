package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.dlog.R;

/**
 * One-button message dialog that cannot be cancelled. The text comes from the "message" argument,
 * and OK is reported to the host.
 */
public class SimpleMessageDialogFragment extends DialogFragment
{
	private SimpleMessageDialogButtonListener mListener;
	String message;
	
	public interface SimpleMessageDialogButtonListener 
	{
	    public void onSimpleMessageOKSelected();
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
			// Instantiate the SimpleMessageDialogButtonListener so we can send events to the host
			mListener = (SimpleMessageDialogButtonListener) activity;
		}
		catch (ClassCastException e)
		{
			// The parent activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement SimpleMessageDialogButtonListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Check to see if we were supplied any arguments
	    Bundle bundle = getArguments();
	    
	    // Arguments take precedence, so the saved message is used only when the fragment was
	    // created without arguments.
	    if(bundle != null)
	    {
	    	message = bundle.getString("message");
	    }
	    else if(savedInstanceState != null)
	    {
	    	message = savedInstanceState.getString("message");
	    }
	    
		// Use the Builder class for convenient dialog construction
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setMessage(message)
			
				// Set up the OK button
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// OK is the only way out, because setCancelable(false) blocks back and
						// outside taps. AlertDialog closes itself after the button click.
						mListener.onSimpleMessageOKSelected();
					}
				}).create();
		
		// Make sure the window is not cancellable
		setCancelable(false);
		
		// Return the dialog
		return alertDialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the key onCreateDialog reads back when there are no arguments.
		savedInstanceState.putString("message", message);
	}
}
