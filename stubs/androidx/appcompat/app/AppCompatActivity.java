// Stand-in for androidx.appcompat's AppCompatActivity: its resources need a newer framework
// than the aapt here links against, so it is a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
