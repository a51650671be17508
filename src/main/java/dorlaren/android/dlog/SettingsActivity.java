/*
 * Hosts the settings fragment as the whole content view and tracks whether the days-to-show
 * preference changed during this visit. When that preference changes, the flag is set and the new
 * value is pushed to the fragment. The flag is kept across recreation through the saved state and
 * is handed back to the caller as a result extra when Back is pressed.
 */
package dorlaren.android.dlog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import dorlaren.android.dlog.fragment.toplevel.SettingsFragment;

public class SettingsActivity extends Activity implements
	SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Bundle key used both for the saved instance state and for the result Intent extra, so the
	 * caller reads the flag under this same name.
	 */
	private final static String DAYS_TO_SHOW_CHANGED_KEY = "daysToShowChanged";
	
	private boolean daysToShowChanged = false;
	private SettingsFragment settingsFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
		    daysToShowChanged = savedInstanceState.getBoolean(DAYS_TO_SHOW_CHANGED_KEY);
		}

		settingsFragment = new SettingsFragment();
	    getFragmentManager().beginTransaction().
	    replace(android.R.id.content, settingsFragment).
	    commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											String key) {
		/* Only the days-to-show preference is of interest here */
		if (!key.equals(getString(R.string.prefs_days_to_show)))
			return;

		// Notify the fragment
		daysToShowChanged = true;
		// Falls back to 8 if the preference holds no value.
		settingsFragment.daysToShowChanged(sharedPreferences.getInt(key, 
									8));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(DAYS_TO_SHOW_CHANGED_KEY, daysToShowChanged);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		/* Report back to the caller whether days-to-show changed */
		Intent returnIntent = new Intent();
		returnIntent.putExtra(DAYS_TO_SHOW_CHANGED_KEY, daysToShowChanged);
		// The result is RESULT_OK even when nothing changed, so the caller must read the boolean
		// extra rather than the result code.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
