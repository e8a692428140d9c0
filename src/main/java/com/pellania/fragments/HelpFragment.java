/*
 * A help screen that shows a clickable HTML link labelled with a localized string, plus an
 * underlined privacy policy label with a click listener. `onCreateView` binds both text views or
 * throws naming the one that is absent. `onViewCreated` fills them, and `onDestroyView` clears the
 * binding. Going back and receiving a new intent both close the fragment through `MainActivity`.
 */
package com.pellania.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import databinding.FrHelpBinding;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;


import java.util.Locale;

import screens.BaseFragment;

public final class HelpFragment extends BaseFragment {
    public static final int DEFAULT_VALUE = 0;
    public FrHelpBinding binding;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fr_help, container, false);
        // missingId tracks the id being looked up, so the exception names the view that was missing.
        int missingId = R.id.example_of_use;
        TextView exampleOfUse = view.findViewById(R.id.example_of_use);
        if (exampleOfUse != null) {
            missingId = R.id.privacy_policy;
            TextView privacyPolicy = view.findViewById(R.id.privacy_policy);
            if (privacyPolicy != null) {
                ScrollView root = (ScrollView) view;
                binding = new FrHelpBinding(root, exampleOfUse, privacyPolicy);
                Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
                return root;
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        // Fails fast when the layout lacks either required text view.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        binding.exampleOfUse.setClickable(true);
        // A `TextView` only follows `<a>` links when it has a `LinkMovementMethod`; without it the
        // text would render but not respond to taps.
        binding.exampleOfUse.setMovementMethod(LinkMovementMethod.getInstance());

        String videoText = requireContext().getString(R.string.help_example_of_use);
        Intrinsics.checkNotNullExpressionValue(videoText, "getString(...)");
        // The device language is read from the default locale at the moment the view is created.
        String lang = Locale.getDefault().getLanguage();
        String text;
        if (Intrinsics.areEqual(lang, "es")) {
            text = "<a href='https://www.youtube.com/watch?v=0xGNiPzskhU'>" + videoText + "</a>";
        } else {
            text = "<a href='https://www.youtube.com/watch?v=0xGNiPzskhU'>" + videoText + "</a>";
        }
        // The two-argument `fromHtml` exists only from API 24. Older devices fall back to the
        // deprecated one-argument form, which parses the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.exampleOfUse.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            binding.exampleOfUse.setText(Html.fromHtml(text));
        }

        TextView privacyPolicy = view.findViewById(R.id.privacy_policy);
        SpannableString policyText = new SpannableString(getString(R.string.privacy_policy));
        // The underline spans the whole label, from index 0 to its length, so the text looks like
        // a link even though it is a plain label with a click listener.
        policyText.setSpan(new UnderlineSpan(), 0, policyText.length(), 0);
        privacyPolicy.setText(policyText);
        privacyPolicy.setOnClickListener(new ScreenClickListener(this, 18));
    }

    @Override
    public final void goBack() {
        MainActivity activity = (MainActivity) requireActivity();
        activity.closeFragment();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        ((MainActivity) requireActivity()).pendingIntent = intent;
        MainActivity activity = (MainActivity) requireActivity();
        activity.closeFragment();
    }
}
