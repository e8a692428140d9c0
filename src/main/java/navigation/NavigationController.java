/*
 * Wraps MainActivity so that screens which navigate by destination id reach its string routes.
 * Going back takes two calls in order: popBackStack, then dispatchDestinationChanged.
 */
package navigation;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import android.os.Bundle;

/**
 * The other-version screens' navigation: their destination ids (R.id.destination_*, action_*) go
 * to MainActivity's routes.
 */
public final class NavigationController
{
    private final MainActivity activity;
    /** The route popBackStack went back to, shown by dispatchDestinationChanged. */
    private String poppedTo = null;

    public NavigationController(MainActivity activity)
    {
        this.activity = activity;
    }

    private static String route(int id)
    {
        if (id == R.id.destination_home) return "HOME";
        if (id == R.id.destination_my_videos || id == R.id.action_render_to_my_videos) return "MY_VIDEOS";
        // Any other id maps to null.
        return null;
    }

    /** Shows the destination's screen; back from it returns HOME. */
    public void navigate(int id, Bundle args, Object options)
    {
        String route = route(id);
        // HOME gets no back target; every other route gets HOME as its back target.
        activity.navigate(route, route.equals("HOME") ? null : "HOME");
    }

    /** Goes back to the destination: true when it is one of MainActivity's routes. */
    public boolean popBackStack(int id, boolean inclusive, boolean saveState)
    {
        // Nothing is shown yet; an unknown id stores null and returns false.
        poppedTo = route(id);
        return poppedTo != null;
    }

    public void dispatchDestinationChanged()
    {
        activity.showFragment(poppedTo);
    }
}
