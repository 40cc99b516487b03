// Stand-in for AndroidX fragment's Fragment: the platform android.app.Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
