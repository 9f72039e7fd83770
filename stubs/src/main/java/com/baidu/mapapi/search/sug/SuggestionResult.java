// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.sug.SuggestionResult).
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;
import java.util.List;

/**
 * Suggestions hold only a key, without the SDK's city, district or point.
 */
public class SuggestionResult extends SearchResult {
    public static class SuggestionInfo {
        private final String key;

        SuggestionInfo(String key) { this.key = key; }

        public String getKey() { return key; }
    }

    private final List<SuggestionInfo> suggestions;

    SuggestionResult(List<SuggestionInfo> suggestions) {
        this.suggestions = suggestions;
        if (suggestions.isEmpty()) error = ERRORNO.RESULT_NOT_FOUND;
    }

    public List<SuggestionInfo> getAllSuggestions() { return suggestions; }
}
