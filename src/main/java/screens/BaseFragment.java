/*
 * Base for the screens in this package: empty hooks a subclass overrides, with the system back
 * press sent to goBack, and refreshVideos called by RenameVideoTask on whichever screen is
 * current.
 */
package screens;

/**
 * Parent class of the other-version My Videos, Choose Song and Help screens: the projects screen's
 * BaseFragment (search text, new intents), with their own hooks.
 */
public class BaseFragment extends com.pellania.fragments.BaseFragment
{
    /** Leaves the screen. */
    public void goBack()
    {
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    /** A permission this screen asked for with requestCode was granted. */
    public void onPermissionResult(int requestCode)
    {
    }

    /** Reloads the videos shown (a task that changed them calls it on the screen on view). */
    public void refreshVideos()
    {
    }
}
