/*
 * Holds the fr_help layout's example-of-use text view in a final field, set once when the layout's
 * views are handed over.
 */
package databinding;

import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The views of fr_help that the other-version HelpFragment uses (its view binding).
 */
public final class FrHelpBinding
{
    public final TextView exampleOfUse;

    public FrHelpBinding(ScrollView root, TextView exampleOfUse, TextView privacyPolicy)
    {
        this.exampleOfUse = exampleOfUse;
    }
}
