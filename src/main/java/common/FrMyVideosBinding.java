/*
 * Holds two views of the fr_my_videos layout, its no_items_message text and its recycler_view
 * list, as final fields set once by whoever inflated the layout.
 */
package common;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of fr_my_videos that the other-version MyVideosFragment uses (its view binding).
 */
public final class FrMyVideosBinding
{
    /** no_items_message */
    public final TextView noItemsMessage;
    /** recycler_view */
    public final RecyclerView recyclerView;

    public FrMyVideosBinding(View root, View rootLayout, TextView noItemsMessage, RecyclerView recyclerView)
    {
        this.noItemsMessage = noItemsMessage;
        this.recyclerView = recyclerView;
    }
}
