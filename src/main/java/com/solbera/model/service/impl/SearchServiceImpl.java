/*
 * Serves klip search and the signed-in user's search history. Queries are recorded per user
 * through the history DAO, and search results come from the REST API through a shared klips cache
 * keyed by user, encoded query and page. Every public method first resolves the logged-in user id
 * and fails with IllegalStateException when there is none. History lists returned to callers get a
 * localized clear-history entry appended, loaded lazily from the Android context.
 */
package com.solbera.model.service.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.model.dao.SearchHistoryDao;
import com.solbera.model.domain.Klips;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.SearchService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

public class SearchServiceImpl implements SearchService {

	/**
	 * Template variables are filled from the params map built in searchKlips; caller, ts, sign and
	 * h are not set there directly, so they must come from the session's putAll.
	 */
	private static final String SEARCH_KLIPS_URI = 
			"/searchklips/{query}?start={start}&count={count}&lang={lang}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static Logger logger = LoggerFactory.getLogger(SearchServiceImpl.class);
    private String apiUrl;
	private RestOperations restOperations;
	private SearchHistoryDao searchHistoryDao;
    private UserSessionService userSessionService;
    private Cache<Klips> klipsCache;
    private Context context;

    /**
     * Localized label of the clear-history entry; null until first needed.
     */
    private String clearHistoryString;
    
	@Inject
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}
	
	@Inject
	public void setSearchHistoryDao(SearchHistoryDao searchHistoryDao) {
		this.searchHistoryDao = searchHistoryDao;
	}
	
	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}
	
	@Inject
    public void setApiUrl(@Named("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
    }
	
	@Inject
	public void setKlipsCache(@Named("klipsCache") Cache klipsCache) {
	    this.klipsCache = klipsCache;
	}
	
	/**
	 * Reads the resource only once, so later calls reuse the stored label; the context must be
	 * injected first.
	 */
	private void initClearHistoryString() {
        if (clearHistoryString == null) {
            clearHistoryString = context.getString(R.string.clear_search_history);
        }
    }
	
	private String findCurrentUserId() {
        String userId = userSessionService.getLoggedInUserId();
        if (userId == null) {
            throw new IllegalStateException("Can not use search history when there is no user logged in.");
        }
        return userId;
    }
	
	@Override
	public List<String> getSearchQueries() {
		String uid = findCurrentUserId();
		List<String> searchHistory = searchHistoryDao.getSearchQueries(uid);
		addClearHistoryIfThereAreSearchQueries(searchHistory);
		return searchHistory;
	}
	
	/**
	 * Mutates the list in place, so the DAO must return a modifiable list. Any earlier label is
	 * removed. Then the first null or blank entry after index 0 is replaced by the label and
	 * scanning stops; if no blank entry exists, the label is appended. For example [a, b, ""]
	 * becomes [a, b, label] and [a, b] becomes [a, b, label], while [] and ["", a] get nothing
	 * because i stays 0.
	 */
	private void addClearHistoryIfThereAreSearchQueries(List<String> searchHistory) {
        initClearHistoryString();
        // Removing a stale label first keeps it from counting as a real query or appearing twice.
        removeClearSearchHistoryItem(searchHistory);
        int i = 0;
        while (i < searchHistory.size()) {
            String searchHistoryItem = searchHistory.get(i);
            if (searchHistoryItem == null || searchHistoryItem.trim().length() == 0) {
                if (i > 0) {
                    searchHistory.set(i, clearHistoryString);
                }
                break;
            }
            i++;
        }
        // Skips the append when the blank slot was already overwritten with the label.
        if (i > 0 && !searchHistory.contains(clearHistoryString)) {
            searchHistory.add(clearHistoryString);
        }
    }

    private void removeClearSearchHistoryItem(List<String> searchHistory) {
        if (searchHistory.contains(clearHistoryString)) {
            int lastIndexOfClearHistoryString = searchHistory.lastIndexOf(clearHistoryString);
            searchHistory.remove(lastIndexOfClearHistoryString);
        }
	}
	
	@Override
	public void clearSearchQueries() {
		String uid = findCurrentUserId();
		searchHistoryDao.clearSearchQueries(uid);
	}

	@Override
	public Klips searchKlips(final String query, final int start, final int count, boolean forceRefresh) {

	    try {
    		final String uid = findCurrentUserId();

    		final String encodedQuery = URLEncoder.encode(query, "utf-8");
    		
    		// Saved before the cache lookup, so the query enters history even on a cache hit or a
    		// failed request.
    		searchHistoryDao.saveSearchQuery(query, uid);

    		final Map<String, Object> params = new HashMap<String, Object>();
    		final UserSession userSession = userSessionService.getCurrentUserSession();
    		userSession.putAll(params);
    		params.put("start", start);
    		params.put("count", count);
    		params.put("lang", "en-US");
    		params.put("query", query);    		
    		
    		CacheEntryLoader<Klips> cacheLoader = new CacheEntryLoader<Klips>() {

                @Override
                public String getKey() {
                    // The key leaves out the per-call ts and signature, so repeated searches reach
                    // the same entry; e.g. uid u1, query "a b", start 0 and count 20 give
                    // u1searcha+b,0,20.
                    return toCachePrefix(userSession, encodedQuery) + "," + start + "," + count;
                }

                @Override
                public CacheEntry<Klips> loadCacheEntry() {
                    ResponseEntity<Klips> resp = restOperations.exchange(
                        apiUrl + SEARCH_KLIPS_URI, HttpMethod.GET, null, Klips.class, params);
                    return CacheUtils.buildCacheEntry(resp);
                }
            };
            
            Klips klips;
            if (forceRefresh) {
                // All page keys for this user and query share this prefix, which the refresh
                // passes to deleteMatching before reloading.
                klipsCache.deleteMatching("(" + toCachePrefix(userSession, encodedQuery) + ")");
                klips = klipsCache.load(cacheLoader);
            } else {
                klips = klipsCache.get(cacheLoader);
            }
            
    		return klips;
	    } catch (UnsupportedEncodingException e) {
	        // This should never happen
	        throw new RuntimeException(e);
	    }
		
	}

    private String toCachePrefix(UserSession userSession, String encodedQuery) {
        return userSession.getUid() + "search" + encodedQuery;
    }

}
