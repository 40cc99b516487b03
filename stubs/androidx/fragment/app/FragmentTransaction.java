// Stand-in for AndroidX fragment's FragmentTransaction (R8 names): delegates to the platform transaction.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace */
    public FragmentTransaction m(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** addToBackStack */
    public FragmentTransaction f(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit */
    public int h() {
        return transaction.commit();
    }
}
