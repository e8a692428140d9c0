package common;

import android.view.View;

/**
 * The views of fr_my_videos that the other-version MyVideosFragment uses (its view binding).
 */
public final class FourViewBinding
{
    /** no_items_message */
    public final View thirdView;
    /** recycler_view */
    public final View fourthView;

    public FourViewBinding(View root, View rootLayout, View noItemsMessage, View recyclerView)
    {
        thirdView = noItemsMessage;
        fourthView = recyclerView;
    }
}
