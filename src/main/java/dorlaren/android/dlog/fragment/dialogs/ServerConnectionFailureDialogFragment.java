package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.dlog.R;

/**
 * Reports a server connection failure and carries serviceFunction, so the host knows which call to
 * retry or drop. Back and outside taps cannot close it.
 */
public class ServerConnectionFailureDialogFragment extends DialogFragment
{
	private ServerConnectionFailureButtonListener mListener;
	/**
	 * Stays 0 when neither the arguments nor the saved state supply a value.
	 */
	private int serviceFunction = 0;
	
	public interface ServerConnectionFailureButtonListener 
	{
	    public void onServerConnectionFailureTryAgainSelected(Bundle bundle);
	    public void onServerConnectionFailureCancelSelected(int serviceFunction);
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
			// Instantiate the ServerConnectionFailureButtonListener so we can send events to the host
			mListener = (ServerConnectionFailureButtonListener) activity;
		}
		catch (ClassCastException e)
		{
			// The parent activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement ServerConnectionFailureButtonListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Check to see if we were supplied any arguments
	    Bundle bundle = getArguments();
	    
	    // Arguments take precedence, so the saved value is used only when the fragment was created
	    // without arguments.
	    if(bundle != null)
	    {
	    	serviceFunction = bundle.getInt("serviceFunction");
	    }
	    else if(savedInstanceState != null)
	    {
	    	serviceFunction = savedInstanceState.getInt("serviceFunction");
	    }
	    
		// Use the Builder class for convenient dialog construction
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.server_connection_error_title)).setCancelable(false)
				.setMessage(getString(R.string.server_connection_error_message))
			
				// Set up the cancel button
				.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mListener.onServerConnectionFailureCancelSelected(serviceFunction);
					}
				})
				
				/* Set up the Try Again! button */
				.setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Pass along the serviceFunction
						Bundle bundle = new Bundle();
						
						// Retry repackages the value under the same "serviceFunction" key that the
						// arguments use.
						bundle.putInt("serviceFunction", serviceFunction);
						
						mListener.onServerConnectionFailureTryAgainSelected(bundle);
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
		// Written under the key onCreateDialog reads back when there are no arguments.
		savedInstanceState.putInt("serviceFunction", serviceFunction);
	}
}
