package com.solbera.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.solbera.controller.KlipController;
import com.solbera.view.activities.MainActivity;

/**
 * SearchOnEditorActionListener can respond to requests of performing a search by capturing
 * user confirmation from a soft keyboard.<br />
 * Its inputMethodManager is kept static to avoid initializing it over and over.
 * 
 */
public class SearchOnEditorActionListener implements TextView.OnEditorActionListener {

	public static final int MIN_SEARCH_STRING_LENGTH = 3;

	/**
	 * Static, so all instances share the manager fetched from the first activity that needs it.
	 */
	private static InputMethodManager inputMethodManager;

	private static void initInputMethodManager(final Context context) {
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
	}

	private MainActivity mainActivity;
	private KlipController klipController;

	private String previousSearchQuery;

	public SearchOnEditorActionListener(final MainActivity mainActivity, final KlipController klipController) {
		this.mainActivity = mainActivity;
		this.klipController = klipController;
	}

	public void clearPreviousSearchQuery() {
		previousSearchQuery = null;
	}

	@Override
	public boolean onEditorAction(final TextView tv, final int actionId, final KeyEvent ke) {
		String searchQuery = tv.getText().toString().trim();
		// Runs a search only if the trimmed query has at least 3 characters, the action is search,
		// IME_NULL, a missing key event or Enter, and the query differs from the previous one.
		if (searchQuery != null && searchQuery.trim().length() >= MIN_SEARCH_STRING_LENGTH
				&& (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || ke == null
				|| ke.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				&& (previousSearchQuery == null || !previousSearchQuery.equals(searchQuery))) {
			previousSearchQuery = searchQuery;

			// hide keyboard
			initInputMethodManager(mainActivity);
			inputMethodManager.hideSoftInputFromWindow(tv.getWindowToken(), 0);

			// perform search
			klipController.search(mainActivity, searchQuery.trim());

		} else {
			// search was triggered with a search text that is less than the allowed number of chars
			// or with the same search term
			// display message to user
			previousSearchQuery = searchQuery;
			// Only short queries show a message; a repeated query is ignored silently.
			if (searchQuery != null && searchQuery.trim().length() < MIN_SEARCH_STRING_LENGTH) {
				mainActivity.showLongerSearchStringMessage();
			}
		}

		// Always consumes the action, even when no search runs.
		return true;
	}
}
