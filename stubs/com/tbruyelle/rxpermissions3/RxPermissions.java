// Stand-in for rxpermissions3's RxPermissions (com.tbruyelle.rxpermissions3.RxPermissions): request(permissions...)
// is an Observable that asks the platform through a headless fragment of the activity and emits one Boolean (all
// granted), then completes.
package com.tbruyelle.rxpermissions3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        return new Request(permissions);
    }

    public class Request extends Observable<Boolean> {
        private final String[] permissions;

        Request(String[] permissions) {
            this.permissions = permissions;
        }

        @Override
        protected void subscribeActual(Observer<? super Boolean> observer) {
            Disposable disposable = Disposable.empty();
            observer.onSubscribe(disposable);
            boolean granted = true;
            for (String permission : permissions) {
                // Unlike the library, which counts every permission as granted below Android 6.0,
                // this stub calls checkSelfPermission, which exists only from API 23.
                granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                observer.onNext(true);
                observer.onComplete();
                return;
            }
            // When any permission is missing, this stub asks the platform for all of them again,
            // granted ones included; the library asks only for those not yet granted.
            fragment().request(permissions, allGranted -> {
                if (!disposable.isDisposed()) {
                    observer.onNext(allGranted);
                    observer.onComplete();
                }
            });
        }
    }

    private PermissionsFragment fragment() {
        FragmentManager manager = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        return fragment;
    }

    interface Result {
        void onResult(boolean allGranted);
    }

    /** The headless fragment that asks the platform and receives onRequestPermissionsResult. */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<Result> pending = new SparseArray<>();
        private int nextCode = 42;

        void request(String[] permissions, Result result) {
            int code = nextCode++;
            pending.put(code, result);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Result result = pending.get(requestCode);
            if (result == null) return;
            pending.remove(requestCode);
            boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
            for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
            result.onResult(granted);
        }
    }
}
