package bindings;

import android.view.View;

/**
 * The views of fr_choose_song that ChooseSongFragment uses (its view binding).
 */
public final class LayoutBinding
{
    public final View fabButton;
    public final View noAudiosMessage;
    public final View recyclerView;

    public LayoutBinding(View root, View fabOpenFab, View rootLayout, View noAudiosMessage, View recyclerView, int tag)
    {
        fabButton = fabOpenFab;
        this.noAudiosMessage = noAudiosMessage;
        this.recyclerView = recyclerView;
    }
}
