package com.pellania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.o;
import android.view.LayoutInflater;
import android.view.View;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

public final class ThumbnailMenuDialog extends o {

    public View dialogView;
    public ThumbnailMenuListener listener = null;

    public interface ThumbnailMenuListener {
        /**
         * Called from c(Bundle) after super, every time that runs.
         */
        void onShown();
        void onItemClick(View view);
        void onDismissed();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        if (listener != null) {
            listener.onShown();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public final Dialog c() {

        LayoutInflater inflater = ((MainActivity)h()).getLayoutInflater();
        dialogView = inflater.inflate(R.layout.thumbnail_menu, null);
        // All four items share this listener, so the caller tells them apart by the view's id.
        View.OnClickListener itemsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        };

        dialogView.findViewById(R.id.del_thumb).setOnClickListener(itemsListener);
        dialogView.findViewById(R.id.add_text).setOnClickListener(itemsListener);
        // The close item is only reported like the others; nothing here closes the dialog.
        dialogView.findViewById(R.id.close_thumb_menu).setOnClickListener(itemsListener);
        dialogView.findViewById(R.id.add_animation).setOnClickListener(itemsListener);

        return new android.support.v7.app.d.a(h())
                .a(dialogView)
                .a(false)
                .a();
    }
}
