// Stand-in for AndroidX fragment's FragmentManager (R8 names): delegates to the platform android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** getBackStackEntryCount */
    public int b0() {
        return manager.getBackStackEntryCount();
    }

    /** popBackStack */
    public void E0() {
        manager.popBackStack();
    }

    /** beginTransaction */
    public FragmentTransaction h() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
