/*
 * Holds the three views ChooseSongFragment reads from its song list layout: the button, the
 * message shown when there are no audios, and the list.
 */
package bindings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of fr_choose_song that ChooseSongFragment uses (its view binding).
 */
public final class LayoutBinding
{
    public final ImageButton fabButton;
    public final TextView noAudiosMessage;
    public final RecyclerView recyclerView;

    public LayoutBinding(View root, ImageButton fabOpenFab, View rootLayout, TextView noAudiosMessage, RecyclerView recyclerView, int tag)
    {
        fabButton = fabOpenFab;
        this.noAudiosMessage = noAudiosMessage;
        this.recyclerView = recyclerView;
    }
}
