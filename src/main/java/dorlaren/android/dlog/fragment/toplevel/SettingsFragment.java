/*
 * Shows the preference screen loaded from the preferences XML and sets the summary of the
 * days-to-show number picker from the stored value. The host must be a SettingsActivity, which is
 * registered as the shared-preference change listener between onResume and onPause. Registration
 * and unregistration are paired on those two callbacks, so the activity only hears changes while
 * this screen is in the foreground.
 */
package dorlaren.android.dlog.fragment.toplevel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.SettingsActivity;
import dorlaren.android.dlog.fragment.NumberPickerPreference;

public class SettingsFragment extends PreferenceFragment {

  private SettingsActivity settingsActivity;

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    try {
      // The activity is kept because it is passed to the preference listener methods. That
      // compiles only if SettingsActivity implements OnSharedPreferenceChangeListener.
      settingsActivity = (SettingsActivity)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() +
        " must implement SettingActivity");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // If nothing has been stored under the key yet, the summary shows 8.
    daysToShowChanged(sharedPref.getInt(getString(R.string.prefs_days_to_show), 8));
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences()
      .registerOnSharedPreferenceChangeListener(settingsActivity);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences()
      .unregisterOnSharedPreferenceChangeListener(settingsActivity);
  }

  public void daysToShowChanged(Integer daysToShow) {
    // The preference under this key in the XML must be a NumberPickerPreference, or the cast
    // fails.
    NumberPickerPreference pref = (NumberPickerPreference)findPreference(getString(R.string.prefs_days_to_show));
    String strMessageFormat = getResources().getString(R.string.daysSavedOnDeviceMessage);
    // The resource string is used as a format pattern, and the count is passed in as text.
    pref.setSummary(String.format(strMessageFormat, daysToShow.toString()));
  }
}
