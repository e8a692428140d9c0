/*
 * Copies the caption field into the selected thumb's overlay lines whenever the text changes. It
 * then updates the renderer's overlay and redraws the preview. The caption is also kept in the
 * static MainActivity.captionText, where other code can read it. Only onTextChanged does any work;
 * the other two callbacks are empty.
 */
package com.pellania.editor;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pellania.imagestovideo.PreviewRenderer;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

/**
 * Handles the text to put in image
 */
final class InputTextWatcher implements TextWatcher
{
    final EditorFragment fragment;

    InputTextWatcher(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void afterTextChanged(Editable s)
    {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Any exception during the update is printed and not rethrown from the text callback.
        try
        {
            if (fragment.selectedThumb == null)
            {
                return;
            }

            EditText inputText = fragment.rootView.findViewById(R.id.input_text);
            MainActivity.captionText = inputText.getText().toString();
            if (MainActivity.captionText.length() == 0 && fragment.panelMode == 2) // text cleared in panel mode 2
            {
                fragment.previewController.seekTo(2.5f, true, true);
            }

            // The lines are written while holding PreviewRenderer.lock.
            synchronized (PreviewRenderer.lock)
            {
                // Splitting on newlines gives one entry per line, so "Hi\nthere" becomes two
                // lines. An empty caption stores null instead of an array with one empty string.
                if (MainActivity.captionText.equals(""))
                {
                    fragment.selectedThumb.style.lines = null;
                }
                else
                {
                    fragment.selectedThumb.style.lines = MainActivity.captionText.split("\n");
                }
            }
            // The overlay update runs after the lock is released and uses the style just written.
            fragment.activity.renderer.updateOverlay(fragment.selectedThumb.style);

            fragment.previewController.refreshScreen();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
