package com.google.api.client.util;

import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The views of fr_help that the other-version HelpFragment uses (its view binding).
 */
public final class f_2
{
    public final TextView c;

    public f_2(ScrollView root, TextView exampleOfUse, TextView privacyPolicy)
    {
        c = exampleOfUse;
    }
}
