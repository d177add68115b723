// Stand-in for the Android support library's AppCompatActivity, which is served only as an AAR;
// the app calls only android.app.Activity's members, so it adds nothing to Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
