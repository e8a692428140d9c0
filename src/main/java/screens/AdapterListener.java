/*
 * Kotlin function object that takes a row's anchor view and position and returns Unit.
 */
package screens;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.pellania.fragments.MyVideosFragment;
import com.pellania.imagestovideo.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A row's options button on the other-version My Videos screen: the row's menu, handled by the
 * fragment for that row.
 */
public final class AdapterListener implements Function2<View, Integer, Unit>
{
    private final MyVideosFragment fragment;

    public AdapterListener(MyVideosFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(View anchor, Integer position)
    {
        // Stored before the menu shows, because the fragment's menu click handler gets only the
        // MenuItem and must read the row from here.
        fragment.selectedPosition = position;
        PopupMenu popupMenu = new PopupMenu(fragment.requireActivity(), anchor);
        popupMenu.inflate(R.menu.menu_my_videos_row);
        popupMenu.setOnMenuItemClickListener(fragment);
        popupMenu.show();
        // Kotlin callers expect Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
