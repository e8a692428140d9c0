/*
 * Adds a navigation hook to screens.BaseFragment: onNavigate does nothing here, and postNavigate
 * calls it through the main thread's message queue.
 */
package base;

import android.os.Handler;
import android.os.Looper;

/**
 * Parent class of the other-version render screen: the other screens' BaseFragment, with the
 * navigation to a destination (navigation.NavigationController's R.id.destination_*).
 */
public class BaseFragment extends screens.BaseFragment
{
    /** Goes to the destination. */
    public void onNavigate(int destinationId)
    {
    }

    /** The fragment goes to the destination once the message being handled is done. */
    public static void postNavigate(final BaseFragment fragment, final int destinationId)
    {
        // Posting instead of calling directly defers the move until the message now being handled,
        // such as a LiveData callback, has returned.
        new Handler(Looper.getMainLooper()).post(() -> fragment.onNavigate(destinationId));
    }
}
