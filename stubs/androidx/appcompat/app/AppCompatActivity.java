package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves.
 * MainActivity and Game use only what android.app.Activity already gives.
 */
public class AppCompatActivity extends Activity {
}
