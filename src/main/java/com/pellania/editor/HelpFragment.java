/*
 * Shows the help screen. The layout is inflated first; once the activity exists, the fragment
 * registers itself as the activity's current screen and fills two links. The tutorial link is
 * rendered from an HTML anchor. The privacy-policy label is underlined and opens a web page chosen
 * by the device language. Back navigation returns to the screen whose name was stored in this
 * fragment's arguments.
 */
package com.pellania.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import java.util.Locale;

/**
 * Manages User Interface in the Help window
 */

public final class HelpFragment extends BaseFragment
{
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The view is returned unattached because the fragment framework inserts it into the
        // container itself.
        return inflater.inflate(R.layout.fr_help, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        // The setup runs here because both the inflated view and the hosting activity are
        // available by now. The cast means this fragment only works inside MainActivity.
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        final MainActivity activity = (MainActivity) getActivity();
        setupActionBar();

        // link of tutorial on YouTube
        final TextView exampleOfUse = view.findViewById(R.id.example_of_use);
        // LinkMovementMethod makes the anchor in the HTML text respond to taps. Without it the
        // link text would show but not open.
        exampleOfUse.setClickable(true);
        exampleOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        final String exampleLink = "<a href='https://www.youtube.com/watch?v=rKSXrge9tlI'>" + activity.getResources().getString(R.string.help_example_of_use) + "</a>";
        // From API 24 the two-argument fromHtml is used; older versions only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            exampleOfUse.setText(Html.fromHtml(exampleLink, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            exampleOfUse.setText(Html.fromHtml(exampleLink)); // or for older api
        }

        // link of privacy policy
        final TextView privacyPolicy = view.findViewById(R.id.privacy_policy);
        final SpannableString spannableString = new SpannableString(getString(R.string.privacy_policy));
        // The underline covers the whole label, from 0 to its length, so it looks like a link even
        // though a click listener handles the tap.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        privacyPolicy.setText(spannableString);
        privacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Locale current;
                // On API 24 and up the locale comes from the first entry of the configuration's
                // locale list; earlier versions use the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    current = activity.getResources().getConfiguration().getLocales().get(0);
                }
                else
                {
                    current = activity.getResources().getConfiguration().locale;
                }
                // Only the language code, such as "en", is sent, so regional variants of one
                // language get the same page.
                String lang = current.getLanguage();
                final String url = "https://www.appmaker.example/policies/photos_to_video.php?hl=" + lang;
                // ACTION_VIEW with a web URI lets the system choose an app that can display the
                // page.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public final void onBackPressed()
    {
        MainActivity activity = (MainActivity) getActivity();
        // Returns to the screen named under BACK_FRAGMENT in this fragment's arguments.
        activity.showFragment(getBackFragment());
    }

    @Override
    public final void setupActionBar()
    {
        final MainActivity activity = (MainActivity) getActivity();
        // currentFragment is set before updateActionBar is called, so the update runs with this
        // screen already recorded as current.
        activity.currentFragment = this;
        activity.setTitle(R.string.help);
        activity.updateActionBar();
    }
}
