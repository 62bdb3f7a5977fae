// Stand-in for support-v13's FragmentCompat (com.android.support:support-v13 is not served); only its callback interface is used.
package android.support.v13.app;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private FragmentCompat() {
    }
}
