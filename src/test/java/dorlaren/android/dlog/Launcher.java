package dorlaren.android.dlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts dlog in its host and prints each screen as it appears; given -Ddriver, -Ddot and
 * -Dpassword it signs in as a user would. Run it with the README's start command; it asserts
 * nothing, and its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        AppHost host = new AppHost();
        host.print = true;
        System.out.println("portal: " + System.getProperty("dlog.portal"));
        Activity signin = host.launch(DlogActivity.class);
        if (System.getProperty("driver") != null && signin instanceof SigninActivity) {
            ((EditText) signin.findViewById(R.id.login_activity_driverID_edit)).setText(System.getProperty("driver"));
            ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText(System.getProperty("dot"));
            ((EditText) signin.findViewById(R.id.login_activity_password_edit)).setText(System.getProperty("password"));
            host.click(signin.getString(R.string.login_activity_login_button));
        }
    }
}
