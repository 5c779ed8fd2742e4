/*
 * Runs paged friend searches against four sources (webmail, Facebook, Twitter and KLIP) and feeds
 * the results, section by section, into a FriendsAppender. Each fetch creates a task that gets
 * this manager as its callback and registers it in fetchingTasks; taskIsStillValid answers whether
 * a given task is still the registered one. Per-service counters of fetched and total items drive
 * paging and the more-data flag, while per-section counts decide when a section is shown as having
 * no results. setAppender must be called before any fetch, because each fetch path writes status
 * to the appender. The account and provider setters decide which sections are fetched and which
 * are marked logged out.
 */
package com.solbera.view.findfriends;

import android.os.Handler;

import com.solbera.model.domain.FilterService;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.SocialService;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.FriendsSectionType;
import com.solbera.view.findfriends.tasks.CustomTask;
import com.solbera.view.findfriends.tasks.FetchedFriendsCallback;
import com.solbera.view.findfriends.tasks.FriendsFetchTask;
import com.solbera.view.findfriends.tasks.WebmailFriendsFetchTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchManager implements FetchedFriendsCallback {
	private static Logger logger = LoggerFactory.getLogger(FetchManager.class);
	
	private Handler uiHandler;
	private String search;
	
	/**
	 * Server-reported total per service, taken from a result page while the stored value is
	 * missing or 0.
	 */
	private Map<FilterService, Integer> totalItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
	/**
	 * Items received so far per service; also handed to each new task as its starting count.
	 */
	private Map<FilterService, Integer> fetchedItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
	/**
	 * Friends actually added to each section; checkNoResults reads it to tell an empty section
	 * from a filled one.
	 */
	private Map<FriendsSectionType, Integer> friendsInSectionCount = new ConcurrentHashMap<FriendsSectionType, Integer>();
	/**
	 * The task currently registered for each service. Replacing or removing an entry makes the old
	 * task fail taskIsStillValid.
	 */
	private Map<FilterService, CustomTask> fetchingTasks = new ConcurrentHashMap<FilterService, CustomTask>();
	
	private KlipAccount facebookAccount = null;
	private KlipAccount twitterAccount = null;
	
	private SocialService socialService;
	private FriendsAppender appender;
	/**
	 * Friends already shown in the FEATURED section, used to keep them out of KLIP and to avoid
	 * repeats.
	 */
	private ArrayList<Friend> featuredKlippers;
  
	private ArrayList<String> webmailProviders;
	
	/**
	 * The appender must be set before any fetch. Accounts and webmail providers are optional; when
	 * they are null or empty, their sections are marked logged out.
	 */
	public FetchManager(Handler uiHandler, SocialService socialService) {
		this.uiHandler = uiHandler;
		this.socialService = socialService; 
	}
	
	/**
	 * Restarts every counter and empties the featured list. fetchingTasks is left alone, so
	 * callers cancel tasks first.
	 */
	public void resetFetchers() {
		totalItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
		fetchedItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
		friendsInSectionCount = new ConcurrentHashMap<SectionedFindFriendsAdapter.FriendsSectionType, Integer>();
		if (featuredKlippers!= null) {
			featuredKlippers.clear();
			featuredKlippers = null;
		} 
		featuredKlippers = new ArrayList<Friend>();
	}
	
	/**
	 * Cancelling before resetting makes in-flight tasks fail taskIsStillValid. Passing null as the
	 * service starts all four sources.
	 */
	public void startNewSearch(String search) {
		cancelRunningTasks();
		resetFetchers();
		this.search = search;
		fetchRemoteFriends(null, this.search);
	}
	
	/**
	 * Does the same reset as startNewSearch but starts no fetch. The search field keeps its
	 * previous value, which later paging calls reuse.
	 */
	public void resetContent() {
		cancelRunningTasks();
		resetFetchers();
		this.search = search;
	}
	
	
	private void cancelRunningTasks() {
		// The ConcurrentHashMap's weakly consistent iterator lets entries be removed inside this
		// loop without a ConcurrentModificationException.
		Set<FilterService> filters = fetchingTasks.keySet();
		for (FilterService fs : filters) {
			CustomTask task = fetchingTasks.get(fs);
			if (task != null) {
				task.cancel();
				fetchingTasks.remove(fs);
			}
		}
	}
	

	/**
	 * There are three outcomes. With no account the section is marked logged out; with no task it
	 * is marked empty. Otherwise the task is registered before it starts, so its callbacks pass
	 * taskIsStillValid.
	 */
	private void fetchFacebookFriends(String search) {
		if (facebookAccount == null) {
			appender.setLoggedOut(FriendsSectionType.FACEBOOK);
					} else {
			FriendsFetchTask fetchFacebookFriendTask = createFetchFacebookFriendsTask(search);
			if (fetchFacebookFriendTask == null) {
				appender.setNoResults(FriendsSectionType.FACEBOOK);
			} else {
				fetchingTasks.put(FilterService.FACEBOOK, fetchFacebookFriendTask);
				appender.setFetching(FriendsSectionType.FACEBOOK);
				fetchFacebookFriendTask.start();
			}
		}
		
	}
	
	private void fetchTwitterFriends(String search) {
		if (twitterAccount == null) {
			appender.setLoggedOut(FriendsSectionType.TWITTER);
		} else {
			FriendsFetchTask fetchTwitterFriendTask = createFetchTwitterFriendsTask(search);
			if (fetchTwitterFriendTask == null) {
				appender.setNoResults(FriendsSectionType.TWITTER);
			} else {
				fetchingTasks.put(FilterService.TWITTER, fetchTwitterFriendTask);
				appender.setFetching(FriendsSectionType.TWITTER);
				fetchTwitterFriendTask.start();
			}
		}	
	}
	
	/**
	 * One KLIP task feeds both the KLIP and FEATURED sections, so both get the same status.
	 */
	private void fetchKlipFriends(String search) {
		
		FriendsFetchTask fetchKlipFriendsTask = createFetchKlipFriendsTask(search);
		if (fetchKlipFriendsTask == null) {
			appender.setNoResults(FriendsSectionType.KLIP);
			appender.setNoResults(FriendsSectionType.FEATURED);
		} else {
			fetchingTasks.put(FilterService.KLIP, fetchKlipFriendsTask);
			appender.setFetching(FriendsSectionType.KLIP);
			appender.setFetching(FriendsSectionType.FEATURED);
			fetchKlipFriendsTask.start();
		}
	}
	
	
	
	/**
	 * Seeding both counters with 0 gives the first task a starting count of 0. Later calls pass
	 * the running count, for example 20 once twenty items have arrived.
	 */
	private FriendsFetchTask createFetchFacebookFriendsTask(String search) {
		FriendsFetchTask task = null;
		FriendFilter friendFilter = new FriendFilter();
		friendFilter.setFilterService(FilterService.FACEBOOK);
		friendFilter.setFilterKlippers(true);
		
		if (fetchedItemsForFilterService.get(FilterService.FACEBOOK)==null) {
			fetchedItemsForFilterService.put(FilterService.FACEBOOK, 0);
		}
		if (totalItemsForFilterService.get(FilterService.FACEBOOK)==null) {
			totalItemsForFilterService.put(FilterService.FACEBOOK, 0);
		}
		
		if (facebookAccount != null) {
			friendFilter.setFbToken(facebookAccount.getAuthorizationKey());
			task = new FriendsFetchTask(friendFilter, this, getHandler(), socialService, fetchedItemsForFilterService.get(FilterService.FACEBOOK), search);
		} else {
			appender.setLoggedOut(FriendsSectionType.FACEBOOK);
		}
		return task;
	}
	
	private FriendsFetchTask createFetchTwitterFriendsTask(String search) {
		FriendsFetchTask task = null;
		FriendFilter friendFilter = new FriendFilter();
		friendFilter.setFilterService(FilterService.TWITTER);
		
		if (fetchedItemsForFilterService.get(FilterService.TWITTER)==null) {
			fetchedItemsForFilterService.put(FilterService.TWITTER, 0);
		}
		if (totalItemsForFilterService.get(FilterService.TWITTER)==null) {
			totalItemsForFilterService.put(FilterService.TWITTER, 0);
		}
		
		if (twitterAccount != null) {
			// extra holds the twitter credentials separated by '|'; the secret is at 1, the id at 2
			String[] twitterExtras = twitterAccount.getExtra().split("\\|");
			// With any other number of parts, the filter carries no Twitter credentials and
			// setFilterKlippers is not called, but a task is still created.
			if (twitterExtras.length==3) {
				friendFilter.setFilterKlippers(true);
				friendFilter.setTwId(twitterExtras[2]);
				friendFilter.setTwToken(twitterAccount.getAuthorizationKey());
				friendFilter.setTwSecret(twitterExtras[1]);	
				
			}
			task = new FriendsFetchTask(friendFilter, this, getHandler(), socialService, fetchedItemsForFilterService.get(FilterService.TWITTER), search);
		}  else {
			appender.setLoggedOut(FriendsSectionType.TWITTER);
		}
		return task;
	}
	
	private FriendsFetchTask createFetchKlipFriendsTask(String search) {
		FriendsFetchTask task = null;
		FriendFilter friendFilter = new FriendFilter();
		friendFilter.setFilterService(FilterService.KLIP);
		
		if (fetchedItemsForFilterService.get(FilterService.KLIP)==null) {
			fetchedItemsForFilterService.put(FilterService.KLIP, 0);
		}
		if (totalItemsForFilterService.get(FilterService.KLIP)==null) {
			totalItemsForFilterService.put(FilterService.KLIP, 0);
		}
		
		// If this is the first fetch
		if (fetchedItemsForFilterService.get(FilterService.KLIP) == 0) {
			// A fresh list is made only on the first page, so featured friends from earlier pages
			// of the same search stay excluded from later ones.
			featuredKlippers = new ArrayList<Friend>();
		}
		friendFilter.setFeatured(true);
		task  = new FriendsFetchTask(friendFilter, this, getHandler(), socialService, fetchedItemsForFilterService.get(FilterService.KLIP), search);
		
		return task;
	}
	
	private Handler getHandler() {
		return uiHandler;
	}

	/**
	 * A null list only re-checks whether the service's sections are empty. Otherwise friends are
	 * routed to sections, the fetched count grows by the page count, and the more-data flag is set
	 * by comparing fetched with total.
	 */
	@Override
	public void appendFetchedFriends(Friends resultList, FilterService filterService) {
		if (resultList == null) {
			checkNoResults(filterService);
		} else {
			
			
			// The total is kept from the first page; a later page changes it only if the stored
			// value was 0.
			if (totalItemsForFilterService.get(filterService) == null || totalItemsForFilterService.get(filterService) == 0) {
				totalItemsForFilterService.put(filterService, resultList.getTotalCount());
			}
			// Friends are routed by origin first. "klip" and "featured" go to those sections
			// whichever service fetched them. Any other origin goes to the section of the
			// requesting service.
			for (Friend f: resultList.getFriends()) {
				if (f.getOrigin().equals("klip")) {
					// A KLIP friend already listed as featured is skipped, so it appears only
					// once.
					if (!featuredKlippers.contains(f)) {
						appender.addFriend(FriendsSectionType.KLIP, f);
						incrementFriendsInSectionCount(FriendsSectionType.KLIP);
					}
				} else if (f.getOrigin().equals("featured")) {
					if (!featuredKlippers.contains(f)) {
						appender.addFriend(FriendsSectionType.FEATURED, f);
						incrementFriendsInSectionCount(FriendsSectionType.FEATURED);
						featuredKlippers.add(f);
					}
				} else {
					switch (filterService) {
					case TWITTER:
						appender.addFriend(FriendsSectionType.TWITTER, f);
						incrementFriendsInSectionCount(FriendsSectionType.TWITTER);
						break;
					case FACEBOOK:
						appender.addFriend(FriendsSectionType.FACEBOOK, f);
						incrementFriendsInSectionCount(FriendsSectionType.FACEBOOK);
						break;
					case KLIP:
						//do nothing, handled above
						break;
					case WEBMAIL:
						appender.addFriend(FriendsSectionType.WEBMAIL, f);
						incrementFriendsInSectionCount(FriendsSectionType.WEBMAIL);
					default:
						break;
					}
				}
				
			}
			
			// Relies on the counter seeded when the task was created. Paging counts every item on
			// the page, including friends routed to KLIP or FEATURED. Example: with a total of 50,
			// 20 fetched plus a page of 20 gives 40 < 50, so more data is available. A further 10
			// reaches 50, so the section is closed and checked for emptiness.
			int fetchedItemsCount = fetchedItemsForFilterService.get(filterService);
			fetchedItemsCount+=resultList.getCount();
			fetchedItemsForFilterService.put(filterService, fetchedItemsCount);
			
			if (fetchedItemsCount<totalItemsForFilterService.get(filterService)) {
				appender.setMoreDataAvailable(getSectionTypeForFilterService(filterService), true);
				logger.debug("FilterService for " + filterService + " fetched " + fetchedItemsCount + "items out of " + String.valueOf(totalItemsForFilterService.get(filterService)));
			} else {
				appender.setMoreDataAvailable(getSectionTypeForFilterService(filterService), false);
				checkNoResults(filterService);
			}
			// A non-null order from the result re-sorts the sections.
			if (resultList.getOrder() != null) {
				appender.updateSectionsOrder(resultList.getOrder());
			}
		}
	}

	private void incrementFriendsInSectionCount(FriendsSectionType section) {
		Integer count = friendsInSectionCount.get(section);
		if (count == null) {
			count = 0;
		} 
		count++;
		friendsInSectionCount.put(section, count);
	}
	
	/**
	 * KLIP is the fallback for any service not listed.
	 */
	private FriendsSectionType getSectionTypeForFilterService(FilterService filterService) {
		switch (filterService) {
		case FACEBOOK:
			return FriendsSectionType.FACEBOOK;
		case TWITTER:
			return FriendsSectionType.TWITTER;
		case WEBMAIL:
			return FriendsSectionType.WEBMAIL;
		default:
			return FriendsSectionType.KLIP;
		}
	}
	
	/**
	 * A section that already holds friends is left as it is; only a missing or zero count marks it
	 * empty. KLIP checks both KLIP and FEATURED because one task fills both.
	 */
	private void checkNoResults(FilterService filterService) {
		switch (filterService) {
		case TWITTER:
			Integer friendsCount = friendsInSectionCount.get(FriendsSectionType.TWITTER);
			if (friendsCount==null || friendsCount==0) {
				appender.setNoResults(FriendsSectionType.TWITTER);
			}
			break;
		case FACEBOOK:
			friendsCount = friendsInSectionCount.get(FriendsSectionType.FACEBOOK);
			if (friendsCount==null || friendsCount ==0) {
				appender.setNoResults(FriendsSectionType.FACEBOOK);
			}
			break;
		case KLIP:
			friendsCount = friendsInSectionCount.get(FriendsSectionType.KLIP);
			if (friendsCount == null || friendsCount == 0) {
				appender.setNoResults(FriendsSectionType.KLIP);
			}
			friendsCount = friendsInSectionCount.get(FriendsSectionType.FEATURED);
			if (friendsCount == null || friendsCount == 0) {
				appender.setNoResults(FriendsSectionType.FEATURED);
			}
			break;
		case WEBMAIL:
			friendsCount = friendsInSectionCount.get(FriendsSectionType.WEBMAIL);
			if (friendsCount == null || friendsCount == 0) {
				appender.setNoResults(FriendsSectionType.WEBMAIL);
			} 
		default:
			break;
		}
	}
	
	

	/**
	 * Pages one section using the stored search. FEATURED and any unmapped section fall back to
	 * KLIP.
	 */
	public void fetchMoreRemoteFriendsForType(FriendsSectionType type) {
		FilterService filterService = getFilterServiceForSectionType(type);
		fetchRemoteFriends(filterService, search);
	}
	
	/**
	 * A null service fetches every source in the fixed order webmail, Facebook, Twitter, KLIP; any
	 * other value fetches only that source.
	 */
	public void fetchRemoteFriends(FilterService filterService, String search) {
		if (filterService == null || filterService == FilterService.WEBMAIL) {
			fetchRemoteWebmailFriends(search);
		}
		
		if (filterService == null || filterService == FilterService.FACEBOOK) {
			fetchFacebookFriends(search);
		}
		
		if (filterService == null || filterService == FilterService.TWITTER) {
			fetchTwitterFriends(search);
		}
		
		if (filterService == null || filterService == FilterService.KLIP) {
			fetchKlipFriends(search);
		}
	}
	
	/**
	 * Webmail is fetched only when at least one provider is set; a null or empty list marks the
	 * section logged out.
	 */
	private void fetchRemoteWebmailFriends(String search) {
		if (fetchedItemsForFilterService.get(FilterService.WEBMAIL)==null) {
			fetchedItemsForFilterService.put(FilterService.WEBMAIL, 0);
		}
		if (totalItemsForFilterService.get(FilterService.WEBMAIL)==null) {
			totalItemsForFilterService.put(FilterService.WEBMAIL, 0);
		}
		
		if (webmailProviders == null || webmailProviders.size() ==0) {
			appender.setLoggedOut(FriendsSectionType.WEBMAIL);
		} else {
			WebmailFriendsFetchTask task = new WebmailFriendsFetchTask(this, getHandler(), socialService, fetchedItemsForFilterService.get(FilterService.WEBMAIL), search);
			fetchingTasks.put(FilterService.WEBMAIL, task);
			appender.setFetching(FriendsSectionType.WEBMAIL);
			task.start();
		}
	}
	


	public FriendsAppender getAppender() {
		return appender;
	}

	public void setAppender(FriendsAppender appender) {
		this.appender = appender;
	}

	public KlipAccount getFacebookAccount() {
		return facebookAccount;
	}

	public void setFacebookAccount(KlipAccount facebookAccount) {
		this.facebookAccount = facebookAccount;
	}

	public KlipAccount getTwitterAccount() {
		return twitterAccount;
	}

	public void setTwitterAccount(KlipAccount twitterAccount) {
		this.twitterAccount = twitterAccount;
	}
	/**
	 * Anything not matched, such as FEATURED or ADDRESSBOOK, maps to KLIP.
	 */
	protected FilterService getFilterServiceForSectionType(
			FriendsSectionType type) {
		if (type == FriendsSectionType.FACEBOOK) {
			return FilterService.FACEBOOK;
		} else if (type == FriendsSectionType.KLIP) {
			return FilterService.KLIP;
		} else if (type == FriendsSectionType.WEBMAIL) {
			return FilterService.WEBMAIL;
		} else if (type == FriendsSectionType.TWITTER) {
			return FilterService.TWITTER;
		} else {
			return FilterService.KLIP;
		}
	}
	
	/**
	 * FEATURED returns the number of featured friends seen so far. Other sections return the
	 * server total, or 0 before their first fetch.
	 */
	public int getTotalCountForSection(FriendsSectionType sectionType) {
		int result = 0;
		
		if (sectionType == FriendsSectionType.FEATURED) {
			result = featuredKlippers.size();
		} else {
			FilterService filter = getFilterServiceForSectionType(sectionType);
			if (totalItemsForFilterService.containsKey(filter)) {
				result = totalItemsForFilterService.get(filter);
			}
		}
		return result;
	}

	/**
	 * FEATURED and ADDRESSBOOK never page. Other sections have more data while fetched < total,
	 * and report false until both counters exist.
	 */
	public boolean sectionHasMoreData(FriendsSectionType sectionType) {
		boolean result = false;
		if (sectionType == FriendsSectionType.FEATURED || sectionType == FriendsSectionType.ADDRESSBOOK) {
			result = false;
		} else {
			FilterService filter = getFilterServiceForSectionType(sectionType);
			if (fetchedItemsForFilterService.containsKey(filter) && totalItemsForFilterService.containsKey(filter)) {
				result = fetchedItemsForFilterService.get(filter)<totalItemsForFilterService.get(filter);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Compares by identity, so a task replaced by a newer one for the same service, or removed by
	 * cancelRunningTasks, gets false.
	 */
	@Override
	public boolean taskIsStillValid(CustomTask task, FilterService filterService) {
		return fetchingTasks.containsKey(filterService) && fetchingTasks.get(filterService) == task;
	}

	public ArrayList<String> getWebmailProviders() {
		return webmailProviders;
	}

	public void setWebmailProviders(ArrayList<String> webmailProviders) {
		this.webmailProviders = webmailProviders;
	}

	

	
	
}
