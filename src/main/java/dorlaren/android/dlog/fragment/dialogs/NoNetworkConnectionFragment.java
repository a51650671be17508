/*
 * Builds a non-cancellable alert with one OK button whose tap calls back into the hosting
 * activity. onAttach requires that activity to implement NoNetworkConnectionOKSelectedListener.
 */
package dorlaren.android.dlog.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.dlog.R;

/**
 * Tells the driver there is no network connection. Its only button, OK, is reported to the host.
 */
public class NoNetworkConnectionFragment extends DialogFragment
{
	private NoNetworkConnectionOKSelectedListener mListener;

	public interface NoNetworkConnectionOKSelectedListener
	{
	    public void onNoNetworkConnectionOKSelected();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (NoNetworkConnectionOKSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement NoNetworkConnectionOKSelectedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Both the builder's setCancelable and the fragment's setCancelable below are needed,
		// because the DialogFragment applies its own cancelable setting to the dialog it shows.
		// Back and outside taps therefore cannot dismiss it without the listener hearing.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setMessage(getString(R.string.no_network_connection))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mListener.onNoNetworkConnectionOKSelected();
					}
				}).create();
		setCancelable(false);
		return alertDialog;
	}
}
