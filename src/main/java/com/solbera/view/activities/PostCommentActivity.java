/*
 * Lets the user write a comment or description with a live count against a 150-character limit and
 * autocomplete for hashtags and mentions, then returns the text to the caller as a result intent.
 * doOnCreate copies the launch extras into fields, and doOnResume then loads any starting text
 * into the editor and wires the buttons, suggestion list and text watcher. Each edit refreshes the
 * counter and runs suggestHashtags, which finds the token being typed and asks the controller for
 * matches page by page. Picking a match splices it into the text, and the Next button packs the
 * text and echoed ids into the result.
 */
package com.solbera.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ExistingUser;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.Hashtags;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;
import com.solbera.view.utils.DisplayUtils;

import roboguice.inject.InjectView;

public class PostCommentActivity extends BaseKlipActivity {

	public static final int POST_COMMENT_REQUEST_CODE = 10;
	public final static int UPDATE_TITLE_REQUEST_CODE = 11;

	public static final String COMMENT_EXTRA = "COMMENT";
	public static final String KLIPID_EXTRA = "KLIPID";
	public static final String OWNER_ID = "OWNER";
	public static final String REKLIP_EXTRA = "IS_REKLIP";
	public static final String COMMENT_NOT_EMPTY_EXTRA = "COMMENT_NOT_EMTPY";

	@InjectView(R.id.commentEditor)
	protected KlipEditText commentEditor;
	@InjectView(R.id.commentScreenTitle)
	protected KlipTextView activityTitle;
	@InjectView(R.id.charCounter)
	protected KlipTextView charCounter;
	@InjectView(R.id.commentCancelButton)
	protected ImageView cancelButton;
	@InjectView(R.id.back_button_caret)
	protected View cancelButtonCaret;
	@InjectView(R.id.commentNextButton)
	protected ImageButton nextButton;
	@InjectView(R.id.commentDetailsBar)
	protected View commentDetailsBar;

	@InjectView(R.id.tagsEdit)
	protected View hashtagEdit;
	@InjectView(R.id.mentionsEdit)
	protected View mentionsEdit;
	@InjectView(R.id.suggestions)
	protected ListView suggestions;
	@InjectView(R.id.suggestionsContainer)
	protected View suggestionsContainer;

	private ArrayAdapter<String> suggestionsListAdapter;

	public static final int MAX_COMMENT_LENGTH_IN_CHARS = 150;

	private String originalCommentValue;
	private String klipId;
	private String ownerId;
	private boolean isReklip = false;

	private boolean validateCommentNotEmpty = false;
	private int suggestionStartIndex = -1;
	private int suggestionEndIndex = -1;
	private boolean typingEventsConnected = false;
	private int suggestionRequestId = 0;

	@Override
	protected void initContentView(int screenWidth) {
		// Tablets always get the 800 layout; other devices pick by width, so 480 gives the 480
		// layout and 720 or more gives the 720 one.
		if (DisplayUtils.amIOnTablet(this))
		{
			setContentView(R.layout.comment_add_editor_800);
		}
		else
		{
			if (screenWidth < 720) {
				setContentView(R.layout.comment_add_editor_480);
			} else {
				setContentView(R.layout.comment_add_editor_720);
			}
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		if (getIntent().hasExtra(KLIPID_EXTRA)) {
			klipId = getIntent().getStringExtra(KLIPID_EXTRA);
		}
		if (getIntent().hasExtra(COMMENT_EXTRA)) {
			if (this.originalCommentValue == null) {
				this.activityTitle
						.setText(R.string.TITLE_UPDATE_DESCRIPTION_LABEL);
			} else {
				this.activityTitle.setText(R.string.TITLE_NEWCOMMENT_LABEL);
			}
			// The starting text is held here until doOnResume copies it into the editor, so this
			// must run before the first resume.
			this.originalCommentValue = getIntent().getStringExtra(
					COMMENT_EXTRA);
		}
		if (getIntent().hasExtra(REKLIP_EXTRA)) {
			isReklip = getIntent().getBooleanExtra(REKLIP_EXTRA, false);
		}
		if (getIntent().hasExtra(OWNER_ID)) {
			ownerId = getIntent().getStringExtra(OWNER_ID);
		}
		if (getIntent().hasExtra(COMMENT_NOT_EMPTY_EXTRA)) {
			validateCommentNotEmpty = getIntent().getBooleanExtra(
					COMMENT_NOT_EMPTY_EXTRA, false);
		}
	}

	@Override
	protected void doOnResume() {
		// A fresh adapter is built on every resume, which empties any suggestions still shown from
		// before.
		suggestionsListAdapter = new ArrayAdapter<String>(this, R.layout.hashtag_suggestion_row);
		suggestions.setAdapter(suggestionsListAdapter);
		suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String suggestion = suggestionsListAdapter.getItem(position);
				suggestions.setVisibility(View.GONE);
				// Both indices are -1 when no token is active; the click then only hides the list
				// and leaves the text alone.
				if (suggestionStartIndex >= 0 && suggestionEndIndex >= 0) {
					// The indices are copied to locals because replace fires the text watcher,
					// which rewrites the fields. For example, "hi #su" with the pick "#sunset"
					// becomes "hi #sunset ".
					int startIndex = suggestionStartIndex;
					int endIndex = suggestionEndIndex;
					commentEditor.getText().replace(startIndex, endIndex, suggestion + " ");
					suggestionStartIndex = -1;
					suggestionEndIndex = -1;
				}
			}
		});
		hashtagEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A selection start of -1 means the editor has no cursor, so the marker goes at
				// the end of the text.
				if (commentEditor.getSelectionStart() >= 0) {
					commentEditor.getText().insert(commentEditor.getSelectionStart(), "#");
				} else {
					commentEditor.getText().append('#');
				}
			}
		});
		mentionsEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentEditor.getSelectionStart() >= 0) {
					commentEditor.getText().insert(commentEditor.getSelectionStart(), "@");
				} else {
					commentEditor.getText().append('@');
				}
			}
		});
		connectButtons();
		// The watcher is connected before the starting text is set, so setText below already
		// triggers a counter and suggestion pass.
		connectTypingEvents();

		int originalCommentLength = 0;
		if (originalCommentValue != null) {
			commentEditor.setText(originalCommentValue,
					TextView.BufferType.EDITABLE);
			// The value is cleared once it has been used, so a later resume keeps the user's edits
			// instead of restoring the starting text.
			originalCommentValue = null;
		}

		nextButton.setEnabled(true);
		String initialComment = commentEditor.getText().toString();
		// With text present the counter starts at 150 minus its length, for example 40 characters
		// gives 110. Empty text disables Next only when the caller asked for a non-empty comment.
		if (initialComment != null && initialComment.length() != 0) {
			originalCommentLength = initialComment.length();
		} else {
			if (validateCommentNotEmpty) {
				nextButton.setEnabled(false);
			}
		}
		updateRemainingChars(MAX_COMMENT_LENGTH_IN_CHARS
				- originalCommentLength);
	}

	private void connectTypingEvents() {
		// doOnResume runs on every resume, and this flag stops a second watcher from being added,
		// which would update everything twice per keystroke.
		if (typingEventsConnected) {
			return;
		}
		typingEventsConnected = true;
		commentEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int charsUsed = s.length();
				// Nothing here stops typing past the limit, so 155 characters shows -5.
				int charsLeft = MAX_COMMENT_LENGTH_IN_CHARS
						- charsUsed;
				updateRemainingChars(charsLeft);
				if (validateCommentNotEmpty) {
					nextButton.setEnabled(charsUsed > 0);
				}
				suggestHashtags(s, start, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	private void updateRemainingChars(int charsLeft) {
		charCounter.setText(String.format("%d", charsLeft));
	}
	
	/**
	 * Decides whether the text around the latest edit is a hashtag or mention being typed and, if
	 * so, starts a lookup for its prefix.
	 */
	private void suggestHashtags(CharSequence s, int start, int count) {
		int i;
		int suggestionStart = -1;
		boolean isHashtag = false;
		// Scans backward from the last changed character to the nearest marker. On a deletion,
		// count is 0, so the scan starts just before the edit.
		for (i = start + count - 1; i >= 0; i--) {
			if (s.charAt(i) == '#') {
				suggestionStart = i;
				isHashtag = true;
				break;
			}
			else if (s.charAt(i) == '@') {
				suggestionStart = i;
				isHashtag = false;
				break;
			}
		}
		boolean shouldSuggest = false;
		if (suggestionStart >= 0) {
			// A hashtag needs the text to run at least two characters past the '#' and a mention
			// at least three past the '@'. For example, "#ab" at index 0 passes 0+2<3.
			if (isHashtag && suggestionStart + 2 < s.length()) {
				shouldSuggest = true;
				// Every character from the marker to the end of the edit must be a letter, digit
				// or the marker itself, so "#ab cd" with "d" just typed finds the space and
				// suggests nothing.
				for (i = suggestionStart; i < start + count; i++) {
					char c = s.charAt(i);
					if (!Character.isLetterOrDigit(c) && c != '#') {
						shouldSuggest = false;
						break;
					}
				}
			}
			else if (!isHashtag && suggestionStart + 3 < s.length()) {
				shouldSuggest = true;
				for (i = suggestionStart; i < start + count; i++) {
					char c = s.charAt(i);
					if (!Character.isLetterOrDigit(c) && c != '@') {
						shouldSuggest = false;
						break;
					}
				}
			}
		}
		// Every text change gets a new id, so responses still pending for older text are dropped
		// in the callbacks.
		suggestionRequestId++;
		if (shouldSuggest) {
			suggestionStartIndex = suggestionStart;
			suggestionEndIndex = suggestionStartIndex + 1;
			// The token extends forward past the edit to the first character that is not a letter
			// or digit. For "hi #sun" this gives indices 3 to 7 and the prefix "sun".
			while (suggestionEndIndex < s.length() && isSuggestionChar(s.charAt(suggestionEndIndex), isHashtag)) {
				suggestionEndIndex++;
			}
			String suggestionStartingWith = s.subSequence(suggestionStartIndex + 1, suggestionEndIndex).toString();
			
			// Clears old matches before the first page arrives, because each page is appended to
			// the list.
			suggestionsListAdapter.clear();
			if (isHashtag) {
				loadSuggestedHashtags(suggestionStartingWith, 0, 25);
			}
			else {
				loadSuggestedMentions(suggestionStartingWith, 0, 25);
			}
		}
		else {
			suggestionStartIndex = -1;
			suggestionEndIndex = -1;
			hideSuggestions();
		}
	}
	
	private boolean isSuggestionChar(char c, boolean isHashtag) {
		return Character.isLetterOrDigit(c) && c != (isHashtag ? '#' : '@');
	}
	
	private void loadSuggestedHashtags(final String hashtagsStartingWith, final int start, final int count) {
		// Captured so the callback can tell whether newer typing has replaced this request.
		final int requestId = suggestionRequestId;
		this.klipController.findHashtags(hashtagsStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<Hashtags>() {
			
			@Override
			public Handler getHandler() {
				return PostCommentActivity.this.getHandler();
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
					// A full page with more results left asks for the next one, and its results
					// are added to the same list. A total of 60 loads pages at 0, 25 and 50; the
					// third returns 10, which stops the paging.
					if (result.getTags().size() == count && start + count < result.getTotalCount()) {
						loadSuggestedHashtags(hashtagsStartingWith, start + count, count);
					}
				}
				else {
					hideSuggestions();
				}
			}
		});
	}
	
	/**
	 * Works like loadSuggestedHashtags but queries users and lists each handle with an '@' prefix.
	 */
	private void loadSuggestedMentions(final String suggestionStartingWith, final int start, final int count) {
		final int requestId = suggestionRequestId;
		this.klipController.findUsers(suggestionStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<ExistingUsers>() {

			@Override
			public Handler getHandler() {
				return PostCommentActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(ExistingUsers result) {
				if (requestId != suggestionRequestId) {
					return;
				}
				if (result != null && result.getTotalCount() > 0) {
					for (ExistingUser existingUser : result.getUsers()) {
						suggestionsListAdapter.add("@" + existingUser.getHandle());
					}
					showSuggestions();
					if (result.getUsers().size() == count && start + count < result.getTotalCount()) {
						loadSuggestedMentions(suggestionStartingWith, start + count, count);
					}
				}
				else {
					hideSuggestions();
				}
			}
		});
	}
	
	private void hideSuggestions() {
		if (suggestionsContainer.getVisibility() != View.GONE) {
			suggestionsContainer.setVisibility(View.GONE);
		}
		// Guards the case where no adapter has been created yet.
		if (suggestionsListAdapter != null) {
			suggestionsListAdapter.clear();
		}
		if (suggestions.getVisibility() != View.GONE) {
			suggestions.setVisibility(View.GONE);
		}
		commentDetailsBar.setVisibility(View.VISIBLE);
	}
	
	private void showSuggestions() {
		if (suggestionsContainer.getVisibility() != View.VISIBLE) {
			suggestionsContainer.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the details bar's space in the layout while the
			// list covers it. The bar is only hidden when the container changes to visible.
			commentDetailsBar.setVisibility(View.INVISIBLE);
		}
		if (suggestions.getVisibility() != View.VISIBLE) {
			suggestions.setVisibility(View.VISIBLE);
		}
	}

	private void connectButtons() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with Android's default
				// RESULT_CANCELED, so nothing is posted.
				finish();
				overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
			}
		});
		cancelButtonCaret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPostComment();
			}
		});
	}

	protected void doPostComment() {
		Intent outData = new Intent();
		outData.putExtra(PostCommentActivity.COMMENT_EXTRA, this.commentEditor
				.getText().toString());
		if (klipId != null) {
			outData.putExtra(PostCommentActivity.KLIPID_EXTRA, klipId);
		}
		if (ownerId != null) {
			outData.putExtra(PostCommentActivity.OWNER_ID, ownerId);
		}
		// The text and reklip flag are always returned, while the klip and owner ids are echoed
		// back only when they came with the launch intent.
		outData.putExtra(REKLIP_EXTRA, isReklip);
		setResult(RESULT_OK, outData);
		finish();
	}
}
