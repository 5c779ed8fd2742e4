/*
 * Drives a caption editor page. It inflates a layout chosen by display width, wires the next and
 * cancel buttons, the '#' and '@' insert buttons and a text watcher, then seeds the editor from
 * the page model and focuses it. Every text change updates the remaining-character counter,
 * enables next only for non-empty text, writes the caption back to the page and looks for a
 * hashtag or mention token ending at the edit. A qualifying token starts paged asynchronous
 * lookups through KlipController that fill the suggestion list, and picking an entry replaces the
 * token. The watcher, the lookups and the list click handler share suggestionRequestId and the
 * token indices.
 */
package com.solbera.page.entercaption;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ExistingUser;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.Hashtags;
import com.solbera.page.BasePageController;
import com.solbera.page.PageFlowController;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;
import com.solbera.view.utils.DisplayUtils;

public class EnterCaptionPageController extends BasePageController<EnterCaptionPage, Void, Void> {
	
	/**
	 * Used only to compute the counter, as 150 minus the text length; 160 characters would display
	 * -10.
	 */
	public static final int MAX_COMMENT_LENGTH_IN_CHARS		= 150;
	
	private KlipTextView pageTitle;
	private ImageButton cancelButton;
	private ImageButton nextButton;
	private KlipEditText commentEditor;
	private KlipTextView charCounter;
	private ListView suggestions;
	private View suggestionsContainer;
	private View hashtagEdit;
	private View mentionsEdit;
	private View commentDetailsBar;
	
	/**
	 * Half-open range [start, end) of the active token, including its leading '#' or '@', or -1
	 * when none is active. The list click handler replaces exactly this range.
	 */
	private int suggestionStartIndex = -1;
	private int suggestionEndIndex = -1;
	
	/**
	 * Bumped on every text change. Lookups started under an older value drop their results.
	 */
	private int suggestionRequestId = 0;
	
	private ArrayAdapter<String> suggestionsListAdapter;
	
	@Inject
	private KlipController	klipController;
	
	public EnterCaptionPageController(Context context, EnterCaptionPage page, PageFlowController<Void, Void> pageFlowController) {
		super(context, page, pageFlowController);
	}

	@Override
	public View initContentView(ViewGroup pageHostViewGroup) {
		// Five candidate layouts are passed to DisplayUtils, which picks one by display width;
		// some slots reuse the same layout.
		int layoutResource = DisplayUtils.selectForDisplayWidth(
				getContext(),
				R.layout.comment_add_editor_480,
				R.layout.comment_add_editor_480,
				R.layout.comment_add_editor_720,
				R.layout.comment_add_editor_800,
				R.layout.comment_add_editor_720);
		
		// attachToRoot is false, so the view comes back unattached, though the host is still used
		// to build the root's layout params.
		View pageView = LayoutInflater.from(getContext()).inflate(layoutResource, pageHostViewGroup, false);
		
		// Must precede init, because every lazy view getter calls getPageView().findViewById.
		setPageView(pageView);
		
		init();
		
		return pageView;
	}

	@Override
	public void onBackPressed() {
		// Ignored during a transition. Otherwise it acts like cancel, so the edit is not copied to
		// the PostVideoPage.
		if (!isPageInteractionDenied()) {
			cancelEdit();
		}
	}
	
	private void init() {
		getPageTitle().setText(getPage().getPageTitle());
		getCommentEditor().setHint(R.string.writeACaption);
		
		getNextButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPageInteractionDenied()) {
					hideSoftKeyboard();
					// Only this path calls saveComment, so only next commits the caption to the
					// PostVideoPage before the page closes.
					getPage().saveComment();
					getPageFlowController().closeCurrentPage();
				}
			}
		});
		
		getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isPageInteractionDenied()) {
					cancelEdit();
				}
			}
		});

		// Starts empty and is filled by the asynchronous lookups.
		suggestionsListAdapter = new ArrayAdapter<String>(getContext(), R.layout.hashtag_suggestion_row);
		getSuggestions().setAdapter(suggestionsListAdapter);
		
		getSuggestions().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String suggestion = suggestionsListAdapter.getItem(position);
				
				getSuggestions().setVisibility(View.GONE);
				
				// The indices are -1 when no token is active, and then the click only hides the
				// list. Example: in "nice #sun" the range is 5 to 9; picking "#sunset" gives "nice
				// #sunset ". The replace fires the watcher, and the trailing space fails the
				// character check, so the watcher also resets the range and hides the suggestions.
				if (suggestionStartIndex >= 0 && suggestionEndIndex >= 0) {
					int startIndex = suggestionStartIndex;
					int endIndex = suggestionEndIndex;

					getCommentEditor().getText().replace(startIndex, endIndex, suggestion + " ");

					suggestionStartIndex = -1;
					suggestionEndIndex = -1;
				}
			}
		});
		
		getHashtagEdit().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectionStart is -1 when the editor has no cursor, so the sign is appended;
				// otherwise it is inserted at the cursor. The insert fires the text watcher like
				// typed input.
				if (getCommentEditor().getSelectionStart() >= 0) {
					getCommentEditor().getText().insert(getCommentEditor().getSelectionStart(), "#");
				} else {
					getCommentEditor().getText().append('#');
				}
			}
		});
		
		getMentionsEdit().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCommentEditor().getSelectionStart() >= 0) { 
					getCommentEditor().getText().insert(getCommentEditor().getSelectionStart(), "@");
				} else {
					getCommentEditor().getText().append('@');
				}
			}
		});
		
		getCommentEditor().addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With 40 characters the counter shows 110. The caption is written to the page on
				// every change, even if the user later cancels.
				int charsUsed = s.length();
				int charsLeft = MAX_COMMENT_LENGTH_IN_CHARS - charsUsed;
				
				updateRemainingChars(charsLeft);
				
				getNextButton().setEnabled(charsUsed > 0);

				suggestHashtags(s, start, count);
				
				getPage().setCaption(s.toString());
			}
		});
		
		// setText already fired the watcher. This block repeats its counter and button updates so
		// they are also set when the page has no caption and setText is skipped.
		int originalCommentLength = 0;
		String originalValue = getPage().getCaption();
		
		if(originalValue != null) {
			getCommentEditor().setText(originalValue, TextView.BufferType.EDITABLE);
		}
		
		String initialComment = getCommentEditor().getText().toString();
		getNextButton().setEnabled(initialComment.length() > 0);
		if((initialComment != null) && (initialComment.length() != 0)) {
			originalCommentLength = initialComment.length();
		} else {
			getNextButton().setEnabled(false);
		}
		
		updateRemainingChars(MAX_COMMENT_LENGTH_IN_CHARS - originalCommentLength);
		
		setFocusAndKeyboard(getCommentEditor());
	}

	public KlipTextView getPageTitle() {
		if (pageTitle == null) {
			pageTitle = (KlipTextView) getPageView().findViewById(R.id.commentScreenTitle);
		}
		return pageTitle;
	}
	
	private ImageButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = (ImageButton) getPageView().findViewById(R.id.commentCancelButton);
		}
		return cancelButton;
	}
	
	private ImageButton getNextButton() {
		if (nextButton == null) {
			nextButton = (ImageButton) getPageView().findViewById(R.id.commentNextButton);
		}
		return nextButton;
	}
	
	private KlipEditText getCommentEditor() {
		if (commentEditor == null) {
			commentEditor = (KlipEditText) getPageView().findViewById(R.id.commentEditor);
		}
		return commentEditor;
	}
	
	private KlipTextView getCharCounter() {
		if (charCounter == null) {
			charCounter = (KlipTextView) getPageView().findViewById(R.id.charCounter);
		}
		return charCounter;
	}
	
	private ListView getSuggestions() {
		if (suggestions == null) {
			suggestions = (ListView) getPageView().findViewById(R.id.suggestions);
		}
		return suggestions;
	}
	
	private View getSuggestionsContainer() {
		if (suggestionsContainer == null) {
			suggestionsContainer = (View) getPageView().findViewById(R.id.suggestionsContainer);
		}
		return suggestionsContainer;
	}
	
	private View getHashtagEdit() {
		if (hashtagEdit == null) {
			hashtagEdit = (View) getPageView().findViewById(R.id.tagsEdit);
		}
		return hashtagEdit;
	}
	
	private View getMentionsEdit() {
		if (mentionsEdit == null) {
			mentionsEdit = (View) getPageView().findViewById(R.id.mentionsEdit);
		}
		return mentionsEdit;
	}
	
	private View getCommentDetailsBar() {
		if (commentDetailsBar == null) {
			commentDetailsBar = (View) getPageView().findViewById(R.id.commentDetailsBar);
		}
		return commentDetailsBar;
	}
	
	private void updateRemainingChars(int charsLeft) {
		// Prints the raw count, which can be negative.
		getCharCounter().setText(String.format("%d", charsLeft));
	}
	
	/**
	 * Scans backward from the last inserted character (start + count - 1) to the nearest '#' or
	 * '@'. A '#' qualifies if at least two characters follow it in the text, an '@' if at least
	 * three do. Every character from the sign to the end of the edit must be a letter, a digit or
	 * that sign. Example: typing "o" at the end of "hi #su" gives start 6 and count 1. The '#' is
	 * found at 3, and 5 < 7 holds, so the range is 3 to 7 and "suo" is looked up. When start +
	 * count is 0, the loop does not run and suggestions hide.
	 */
	private void suggestHashtags(CharSequence s, int start, int count) {
		int firstSuggestionIndex = -1;
		boolean isHashtagSuggestion = false;
		
		boolean shouldShowSuggestions = false;
		// Bumped before any decision, so even an edit that hides the list makes in-flight lookups
		// drop their results.
		suggestionRequestId++;

		for (int i = start + count - 1; i >= 0; i--) {
			if (s.charAt(i) == '#') {
				firstSuggestionIndex = i;
				isHashtagSuggestion = true;
				
				break;
			} else if (s.charAt(i) == '@') {
				firstSuggestionIndex = i;
				isHashtagSuggestion = false;
				
				break;
			}
		}

		if (firstSuggestionIndex >= 0) {
			if (isHashtagSuggestion && firstSuggestionIndex + 2 < s.length()) {
				// We are going to suggest hashtags:
				//	1) make sure the '#' sign is followed by at least 2 more chars
				//  2) The new string entered is just a sequence of '#' sign and alphanumeric chars.

				shouldShowSuggestions = true;

				for (int i = firstSuggestionIndex; i < (start + count); i++) {
					char c = s.charAt(i);

					if (!Character.isLetterOrDigit(c) && (c != '#')) {
						shouldShowSuggestions = false;
						break;
					}
				}
			} else if (!isHashtagSuggestion && firstSuggestionIndex + 3 < s.length()) {
				// We are going to suggest mentions:
				//	1) make sure the '@' sign is followed by at least 3 more chars
				//  2) The new string entered is just a sequence of '@' sign and alphanumeric chars.

				shouldShowSuggestions = true;

				for (int i = firstSuggestionIndex; i < (start + count); i++) {
					char c = s.charAt(i);

					if (!Character.isLetterOrDigit(c) && (c != '@')) {
						shouldShowSuggestions = false;
						break;
					}
				}
			}
		}

		if (shouldShowSuggestions) {
			suggestionStartIndex = firstSuggestionIndex;
			// Extends the token rightward past the edit point over letters and digits, so editing
			// in the middle of a word still covers the whole word.
			suggestionEndIndex = suggestionStartIndex + 1;

			while (suggestionEndIndex < s.length() && isSuggestionChar(s.charAt(suggestionEndIndex), isHashtagSuggestion)) {
				suggestionEndIndex++;
			}

			String suggestionStartingWith = s.subSequence(suggestionStartIndex + 1, suggestionEndIndex).toString();
			// Cleared once here; each page of results from the callbacks is appended to the same
			// list, 25 entries per request.
			suggestionsListAdapter.clear();

			if (isHashtagSuggestion) {
				loadSuggestedHashtags(suggestionStartingWith, 0, 25);
			} else {
				loadSuggestedMentions(suggestionStartingWith, 0, 25);
			}
		} else {
			suggestionStartIndex = -1;
			suggestionEndIndex = -1;
			
			hideSuggestions();
		}
	}
	
	private void loadSuggestedHashtags(final String hashtagsStartingWith, final int start, final int count) {
		// Captures the id current at request time. The callback discards its result once a newer
		// text change has bumped the counter, so results for an old prefix never appear. Follow-up
		// pages reuse this id.
		final int requestId = suggestionRequestId;
		this.klipController.findHashtags(hashtagsStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<Hashtags>() {
			@Override
			public Handler getHandler() {
				// The context must implement Handlerable, or this cast throws ClassCastException.
				return ((Handlerable) EnterCaptionPageController.this.getContext()).getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Hashtags result) {
				if (requestId != suggestionRequestId) {
					return;
				}
				if (result != null && result.getTotalCount() > 0) {
					for (String tag : result.getTags()) {
						suggestionsListAdapter.add("#" + tag);
					}

					showSuggestions();
					
					// Requests the next page only when this one came back full and more remain.
					// With count 25 and a total of 60, pages start at 0, 25 and 50; the third
					// returns 10, so paging stops.
					if (result.getTags().size() == count && (start + count) < result.getTotalCount()) {
						loadSuggestedHashtags(hashtagsStartingWith, start + count, count);
					}
				} else {
					// A null result or a zero total hides and clears the list.
					hideSuggestions();
				}
			}
		});
	}
	
	private void loadSuggestedMentions(final String suggestionStartingWith, final int start, final int count) {
		final int requestId = suggestionRequestId;
		this.klipController.findUsers(suggestionStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<ExistingUsers>() {
			@Override
			public Handler getHandler() {
				return ((Handlerable) EnterCaptionPageController.this.getContext()).getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(ExistingUsers result) {
				// Same stale-result check and paging rule as the hashtag lookup.
				if (requestId != suggestionRequestId) {
					return;
				}
				if (result != null && result.getTotalCount() > 0) {
					for (ExistingUser existingUser : result.getUsers()) {
						// Entries carry the '@' prefix, so picking one inserts the handle with its
						// sign.
						suggestionsListAdapter.add("@" + existingUser.getHandle());
					}

					showSuggestions();
					
					if (result.getUsers().size() == count && (start + count) < result.getTotalCount()) {
						loadSuggestedMentions(suggestionStartingWith, start + count, count);
					}
				} else {
					hideSuggestions();
				}
			}
		});
	}
	
	private boolean isSuggestionChar(char c, boolean isHashtagSuggestion) {
		// Decides where the token ends: it stops at spaces, punctuation or another sign.
		if (Character.isLetterOrDigit(c) && (c != (isHashtagSuggestion ? '#' : '@'))) {
			return true;
		} else {
			return false;
		}
	}
	
	private void hideSuggestions() {
		// Hides the container and the list and empties the adapter, then always makes the details
		// bar visible again.
		if (getSuggestionsContainer().getVisibility() != View.GONE) {
			getSuggestionsContainer().setVisibility(View.GONE);
		}
		
		if (suggestionsListAdapter != null) {
			suggestionsListAdapter.clear();
		}
		
		if (getSuggestions().getVisibility() != View.GONE) {
			getSuggestions().setVisibility(View.GONE);
		}
		
		getCommentDetailsBar().setVisibility(View.VISIBLE);
	}
	
	private void showSuggestions() {
		// The details bar goes INVISIBLE, keeping its space, only when the container changes to
		// visible.
		if (getSuggestionsContainer().getVisibility() != View.VISIBLE) {
			getSuggestionsContainer().setVisibility(View.VISIBLE);
			getCommentDetailsBar().setVisibility(View.INVISIBLE);
		}
		
		if (getSuggestions().getVisibility() != View.VISIBLE) {
			getSuggestions().setVisibility(View.VISIBLE);
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the editor's window token with no flags.
		imm.hideSoftInputFromWindow(getCommentEditor().getWindowToken(), 0);
	}
	
	private void cancelEdit() {
		hideSoftKeyboard();
		
		// Closes without calling saveComment, so the PostVideoPage keeps its earlier comment.
		getPageFlowController().closeCurrentPage();
	}
	
	private void setFocusAndKeyboard(final EditText txt) {
		// new Handler() binds to the calling thread's looper. After 200 ms it dispatches a
		// synthetic down and up at (0,0) on the editor to focus it, which on an EditText normally
		// opens the soft keyboard. The context must be an Activity for the cast, and nothing
		// happens if that activity is finishing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) getContext()).isFinishing()) {
					txt.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					txt.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}
		}, 200);
	}
}
