/* Stand-in for an outside class with an obfuscated name that the activity calls first in onCreate;
   what the real one does is not known here, so it only records the call in the log. */
package info;

import android.app.Activity;
import android.util.Log;

public class a {
	public static void InfoBox(Activity activity) {
		Log.i("InfoBox", "InfoBox " + activity.getClass().getName());
	}
}
