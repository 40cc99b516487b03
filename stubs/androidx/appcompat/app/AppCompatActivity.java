// Stand-in for AndroidX appcompat's AppCompatActivity: a FragmentActivity with no AppCompat theme requirement.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
