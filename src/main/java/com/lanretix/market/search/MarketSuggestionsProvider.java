/*
 * Registers a recent-search suggestions provider under a fixed authority that saves only the typed
 * query text, with no second description line.
 */
package com.lanretix.market.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * 検索サジェスチョン
 */
public class MarketSuggestionsProvider extends SearchRecentSuggestionsProvider {

    /** コンテントプロバイダーのオーソリティ */
    public static final String AUTHORITY = "kddimarketauthority";

    /**
     * コンストラクタ
     */
    public MarketSuggestionsProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

}
