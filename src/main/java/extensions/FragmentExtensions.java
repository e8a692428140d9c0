/*
 * Wraps the fragment's host activity in a new NavigationController on each call; requireActivity
 * throws when the fragment is detached.
 */
package extensions;

import androidx.fragment.app.Fragment;

import com.pellania.imagestovideo.MainActivity;

import navigation.NavigationController;

/**
 * The navigation of the screen a fragment is shown in.
 */
public final class FragmentExtensions
{
    public static NavigationController navController(Fragment fragment)
    {
        return new NavigationController((MainActivity) fragment.requireActivity());
    }
}
