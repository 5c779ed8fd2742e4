/*
 * State sits in fields shared by the handlers: nearbyPlaces holds the places from the intent,
 * shownPlaces the places the rows show, customPlaceName the trimmed search text and pendingSearch
 * the term waiting for or under search. Each text change calls onSearchTextChanged, which cancels
 * the queued search, redraws the rows and, for non-empty text, posts searchRunnable. searchPlaces
 * asks the controller for places and redraws only if its term is still pending. showPlaces fixes
 * the row order that onRowSelected relies on to turn a tapped position back into a place.
 */
package com.solbera.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Place;
import com.solbera.view.ChoosePlaceListAdapter;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Lets the user pick the place of a video (started for result by PostVideoPageController). Rows:
 * the typed text as a custom place (while something is typed), the places near the location
 * (those passed in, or the search results for the typed text), and "turn off location". A tap
 * returns RESULT_OK with "turn_off_location", "places" (the listed places), "current_place" and,
 * for a typed place, "custom_place".
 */
public class ChoosePlaceActivity extends BaseKlipActivity {

	/**
	 * Keys shared by the starting intent and the result; current_place, places and
	 * turn_off_location are read from the intent and written back on a tap.
	 */
	public static final String CURRENT_PLACE_EXTRA = "current_place";
	public static final String CUSTOM_PLACE_EXTRA = "custom_place";
	public static final String PLACES_EXTRA = "places";
	public static final String CURRENT_LATITUDE_EXTRA = "current_latitude";
	public static final String CURRENT_LONGITUDE_EXTRA = "current_longitude";
	public static final String TURN_OFF_LOCATION_EXTRA = "turn_off_location";

	/** A search starts once typing pauses this long (ms). */
	private static final int SEARCH_TYPING_DELAY = 500;

	@InjectView(R.id.search_place)
	private EditText searchField;

	@InjectView(R.id.searchingProgressThrobber)
	private View searchingThrobber;

	@InjectView(R.id.places_list)
	private ListView placesList;

	private ChoosePlaceListAdapter adapter;
	private Place currentPlace;
	/**
	 * The places from the starting intent, shown again whenever the search text is cleared.
	 */
	private ArrayList<Place> nearbyPlaces;
	/**
	 * The list last given to showPlaces; row positions map onto it, and it is returned as the
	 * places extra.
	 */
	private ArrayList<Place> shownPlaces;
	private double latitude;
	private double longitude;
	private boolean locationTurnedOff;
	private String customPlaceName;
	/**
	 * The term the queued or running search is for; null while the field is empty.
	 */
	private String pendingSearch;

	@Override
	protected void initContentView(int screenWidth) {
		// DisplayUtils picks the layout for the display width from five candidates, with the 720
		// layout given twice.
		int layout = DisplayUtils.selectForDisplayWidth(this,
				R.layout.choose_place_480,
				R.layout.choose_place_540,
				R.layout.choose_place_720,
				R.layout.choose_place_800,
				R.layout.choose_place_720);
		setContentView(layout);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		super.doOnCreate(savedInstanceState);
		Intent intent = getIntent();
		currentPlace = (Place) intent.getSerializableExtra(CURRENT_PLACE_EXTRA);
		nearbyPlaces = (ArrayList<Place>) intent.getSerializableExtra(PLACES_EXTRA);
		// Without places in the intent the list starts with only the turn-off row.
		if (nearbyPlaces == null) {
			nearbyPlaces = new ArrayList<Place>();
		}
		// Zero when absent; the coordinates are passed unchanged to every place search.
		latitude = intent.getDoubleExtra(CURRENT_LATITUDE_EXTRA, 0);
		longitude = intent.getDoubleExtra(CURRENT_LONGITUDE_EXTRA, 0);
		locationTurnedOff = intent.getBooleanExtra(TURN_OFF_LOCATION_EXTRA, false);

		adapter = new ChoosePlaceListAdapter(this);
		placesList.setAdapter(adapter);
		placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowSelected(position);
			}
		});

		searchingThrobber.setVisibility(View.GONE);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so text made only of spaces counts as empty and starts no search.
				onSearchTextChanged(s.toString().trim());
			}
		});

		showPlaces(nearbyPlaces);
	}

	private final Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			searchPlaces(pendingSearch);
		}
	};

	private void onSearchTextChanged(String text) {
		customPlaceName = text.length() > 0 ? text : null;
		// Every keystroke cancels the queued search, so only the text left after a 500 ms pause is
		// searched; e.g. typing "caf" quickly posts and cancels twice and searches only "caf".
		getHandler().removeCallbacks(searchRunnable);
		if (customPlaceName == null) {
			pendingSearch = null;
			searchingThrobber.setVisibility(View.GONE);
			showPlaces(nearbyPlaces);
		} else {
			pendingSearch = text;
			// Redraws the previous results with the new custom row on top while the search waits.
			showPlaces(shownPlaces);
			getHandler().postDelayed(searchRunnable, SEARCH_TYPING_DELAY);
		}
	}

	private void searchPlaces(final String term) {
		searchingThrobber.setVisibility(View.VISIBLE);
		klipController.getPlaces(latitude, longitude, term, new AsyncOperationCompletedHandlerableObserver<List<Place>>() {
			@Override
			public Handler getHandler() {
				return ChoosePlaceActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(List<Place> places) {
				// Results of a search the user has typed past are dropped.
				if (term.equals(pendingSearch)) {
					searchingThrobber.setVisibility(View.GONE);
					// A failed search (null) shows an empty list, leaving only the custom and
					// turn-off rows; results are copied into an ArrayList, the type showPlaces and
					// the result extra use.
					showPlaces(places != null ? new ArrayList<Place>(places) : new ArrayList<Place>());
				}
			}
		});
	}

	/**
	 * Rebuilds the rows and checks the current place, or the "turn off location" row when
	 * location is off.
	 */
	private void showPlaces(ArrayList<Place> places) {
		shownPlaces = places;
		adapter.clear();
		// -1 leaves no row checked.
		int selected = -1;
		if (customPlaceName != null) {
			adapter.add(getString(R.string.choose_place_add_custom_location, customPlaceName));
		}
		for (Place place : shownPlaces) {
			// Only the first matching place is checked, and no place row is checked while location
			// is off.
			if (!locationTurnedOff && currentPlace != null && selected == -1
					&& isSamePlace(place, currentPlace)) {
				// The count before adding is this row's index, already shifted by one when the
				// custom row is present.
				selected = adapter.getCount();
			}
			adapter.add(place.getName());
		}
		if (locationTurnedOff) {
			// Index of the turn-off row, which is always added last.
			selected = adapter.getCount();
		}
		adapter.add(getString(R.string.choose_place_turn_off_location));
		adapter.setSelectedIndex(selected);
		adapter.notifyDataSetChanged();
	}

	private static boolean isSamePlace(Place a, Place b) {
		// Places with a Foursquare id match only by that id; names are compared only when neither
		// has one.
		if (a.getFoursquareId() != null || b.getFoursquareId() != null) {
			return a.getFoursquareId() != null && a.getFoursquareId().equals(b.getFoursquareId());
		}
		return a.getName() != null && a.getName().equals(b.getName());
	}

	private void onRowSelected(int position) {
		// Row 0 is the custom row while text is typed, so place rows shift by one; e.g. with text
		// and two places, position 2 is the second place (index 1) and position 3 is turn off.
		int placeIndex = customPlaceName != null ? position - 1 : position;
		Intent result = new Intent();
		// The last row is always turn off location, with or without a custom row.
		if (position == adapter.getCount() - 1) {
			result.putExtra(TURN_OFF_LOCATION_EXTRA, true);
		} else {
			result.putExtra(TURN_OFF_LOCATION_EXTRA, false);
			result.putExtra(PLACES_EXTRA, shownPlaces);
			// placeIndex -1 is the custom row: the typed name becomes a new Place with only a
			// name, and the previous current place is returned beside it.
			if (placeIndex < 0) {
				Place customPlace = new Place();
				customPlace.setName(customPlaceName);
				result.putExtra(CUSTOM_PLACE_EXTRA, customPlace);
				result.putExtra(CURRENT_PLACE_EXTRA, currentPlace);
			} else {
				result.putExtra(CURRENT_PLACE_EXTRA, shownPlaces.get(placeIndex));
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void doOnDestroy() {
		// The queued search is removed so it cannot run after the activity is destroyed.
		if (getHandler() != null) {
			getHandler().removeCallbacks(searchRunnable);
		}
		super.doOnDestroy();
	}
}
