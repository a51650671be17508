/*
 * Closes itself as soon as it is created, showing nothing at all.
 */
package dorlaren.android.dlog;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		finish();
		
	}
	
}
