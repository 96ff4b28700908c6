/*
 * Recent-searches suggestion provider that saves only query text; AUTHORITY must equal the
 * authority this provider is declared under.
 */
package net.selbevo.android.appcenter.util;

import android.content.SearchRecentSuggestionsProvider;

public class SchoolSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "2131558518.util.SchoolSearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SchoolSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
