/*
 * Gives fragments a long-toast helper that does nothing while the fragment has no context, such as
 * after it is detached.
 */
package app.fragment;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

/** The base of the app's fragments. */
public class BaseFragment extends Fragment {

    public void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
