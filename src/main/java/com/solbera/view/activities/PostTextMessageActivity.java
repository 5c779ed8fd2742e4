/*
 * Lets the user write a text message to a recipient whose id comes from the launching intent, and
 * sends it through the controller. Each resume marks the user as typing, wires the '#' and '@'
 * insert buttons, the exit and send buttons and a text watcher; pause clears the typing status.
 * Every edit refreshes a countdown from 150, enables sending only for non-empty text, and looks
 * back from the edit for a '#' or '@' token to fetch suggestions asynchronously in pages of 25.
 * Replies whose request id is stale are ignored. Tapping a suggestion replaces the token in the
 * editor.
 */
package com.solbera.view.activities;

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

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ExistingUser;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.Hashtags;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class PostTextMessageActivity extends BaseKlipActivity {
    public static Logger logger = LoggerFactory.getLogger(PostTextMessageActivity.class);

    /**
     * Only feeds the remaining-character counter; for example, 12 typed characters show 138.
     */
    public static final int MAX_COMMENT_LENGTH_IN_CHARS = 150;

    /**
     * Intent extra key for the recipient id read in doOnCreate.
     */
    public static final String RECIPIENT_ID = "recipient_id";

    @InjectView(R.id.commentCancelButton)
    protected ImageView cancelButton;

    @InjectView(R.id.back_button_caret)
    protected View cancelButtonCaret;

    @InjectView(R.id.commentNextButton)
    protected ImageButton nextButton;

    @InjectView(R.id.commentEditor)
    protected KlipEditText commentEditor;

    @InjectView(R.id.charCounter)
    protected KlipTextView charCounter;

    @InjectView(R.id.commentScreenTitle)
    protected KlipTextView activityTitle;

    @InjectView(R.id.tagsEdit)
    protected View hashtagEdit;

    @InjectView(R.id.mentionsEdit)
    protected View mentionsEdit;

    @InjectView(R.id.suggestionsContainer)
    protected View suggestionsContainer;

    @InjectView(R.id.commentDetailsBar)
    protected View commentDetailsBar;

    @InjectView(R.id.suggestions)
    protected ListView suggestions;

    private ArrayAdapter<String> suggestionsListAdapter;

    /**
     * Start of the '#' or '@' token that a chosen suggestion will replace; -1 when no token is
     * active.
     */
    private int suggestionStartIndex = -1;

    /**
     * Exclusive end of that token, found by scanning forward over letters and digits.
     */
    private int suggestionEndIndex = -1;

    /**
     * Blocks a second send while a post is in flight; reset when the controller reports back.
     */
    private boolean posting = false;

    /**
     * Kept so connectTypingEvents can remove the previous watcher, because doOnResume runs on
     * every resume.
     */
    private TextWatcher typingWatcher;

    /**
     * Bumped on every edit. Lookups capture it and drop their results if it has changed, so a slow
     * reply for an older prefix never fills the list.
     */
    private int suggestionRequestId = 0;

    private String recipientId;

    @Override
    protected void initContentView(int screenWidth) {
        setContentView(R.layout.post_text_message_720);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Passed unchanged to every controller call.
        this.recipientId = getIntent().getStringExtra(RECIPIENT_ID);
        logger.debug("recipientId = " + recipientId);
        // Send stays disabled until the watcher sees at least one character.
        this.nextButton.setEnabled(false);
    }

    @Override
    protected void doOnResume() {
        // Set true on each resume; doOnPause and postMessage set it back to false.
        klipController.setTextMessageTypingStatus(recipientId, true);

        // A fresh adapter on each resume drops any suggestions left from before the pause.
        this.suggestionsListAdapter = new ArrayAdapter<String>(this, R.layout.hashtag_suggestion_row);
        this.suggestions.setAdapter(suggestionsListAdapter);

        this.suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = suggestionsListAdapter.getItem(position);
                suggestions.setVisibility(View.GONE);
                // Both indexes are -1 once a later edit has invalidated the token; the tap then
                // only hides the list.
                if (suggestionStartIndex >= 0 && suggestionEndIndex >= 0) {
                    int startIndex = suggestionStartIndex;
                    int endIndex = suggestionEndIndex;

                    // The suggestion carries its own prefix, so the whole token, marker included,
                    // is replaced. For example, "hi #ca" with bounds 3..6 and "#cats" becomes "hi
                    // #cats ". This edit fires the watcher again.
                    commentEditor.getText().replace(startIndex, endIndex, suggestion + " ");

                    suggestionStartIndex = -1;
                    suggestionEndIndex = -1;
                }
            }
        });

        this.hashtagEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // getSelectionStart is -1 when the editor has no cursor, so the marker is then
                // appended instead.
                if (commentEditor.getSelectionStart() >= 0) {
                    commentEditor.getText().insert(commentEditor.getSelectionStart(), "#");
                } else {
                    commentEditor.getText().append('#');
                }
            }
        });

        this.mentionsEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (commentEditor.getSelectionStart() >= 0) {
                    commentEditor.getText().insert(commentEditor.getSelectionStart(), "@");
                } else {
                    commentEditor.getText().append('@');
                }
            }
        });

        connectButtons();
        connectTypingEvents();

        updateRemainingChars(MAX_COMMENT_LENGTH_IN_CHARS);
    }

    private void connectTypingEvents() {
        // Without this, watchers would pile up across resumes and each keystroke would start
        // several lookups.
        if (this.typingWatcher != null) {
            this.commentEditor.removeTextChangedListener(this.typingWatcher);
        }
        this.typingWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole text after the change, so this is the total length, not the size
                // of the edit.
                int charsUsed = s.length();
                int charsLeft = MAX_COMMENT_LENGTH_IN_CHARS - charsUsed;
                updateRemainingChars(charsLeft);
                nextButton.setEnabled(charsUsed > 0);

                // start and count locate the newly inserted span that the token scan begins from.
                PostTextMessageActivity.this.suggestHashtags(s, start, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.commentEditor.addTextChangedListener(this.typingWatcher);
    }

    private void updateRemainingChars(int charsLeft) {
        charCounter.setText(String.format("%d", charsLeft));
    }

    @Override
    protected void doOnPause() {
        klipController.setTextMessageTypingStatus(recipientId, false);
        super.doOnPause();
    }

    /**
     * Decides whether the latest edit sits inside a token long enough to look up. If it does, it
     * records the token bounds and starts the first page of results; otherwise it clears the
     * bounds and hides the list.
     */
    private void suggestHashtags(CharSequence s, int start, int count) {
        boolean showSuggestions = false;
        boolean hashtagSuggestions = false;
        // Stays -1 when the scan finds no marker, or when start + count is 0 and the loop never
        // runs.
        int firstHashIdx = -1;

        // scan backwards from the end of the edit for the nearest '#' or '@'
        for (int i = start + count - 1; i >= 0; i--) {
            if (s.charAt(i) == '#') {
                firstHashIdx = i;
                hashtagSuggestions = true;
                break;
            } else if (s.charAt(i) == '@') {
                firstHashIdx = i;
                hashtagSuggestions = false;
                break;
            }
        }
        if (firstHashIdx >= 0) {
            // A hashtag needs the text to extend at least two characters past '#' (a '#' at 0
            // needs length 3 or more), while a mention needs three past '@'. This counts the whole
            // text, not just up to the edit.
            if (hashtagSuggestions && firstHashIdx + 2 < s.length()) {
                showSuggestions = true;
                for (int i = firstHashIdx; i < start + count; i++) {
                    char c = s.charAt(i);
                    // Any space or punctuation between the marker and the end of the edit means
                    // the cursor has left the token.
                    if (!Character.isLetterOrDigit(c) && c != '#') {
                        showSuggestions = false;
                        break;
                    }
                }
            } else if (!hashtagSuggestions && firstHashIdx + 3 < s.length()) {
                showSuggestions = true;
                for (int i = firstHashIdx; i < start + count; i++) {
                    char c = s.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != '@') {
                        showSuggestions = false;
                        break;
                    }
                }
            }
        }
        // Bumped before the decision, so in-flight lookups are discarded even when the list is
        // about to be hidden.
        suggestionRequestId++;
        if (showSuggestions) {
            suggestionStartIndex = firstHashIdx;
            // The end extends past the edit to cover the rest of the word. For example, in "#cat"
            // with an edit at index 2, start is 0, end is 4 and the prefix is "cat".
            suggestionEndIndex = suggestionStartIndex + 1;

            while (suggestionEndIndex < s.length() && isSuggestionChar(s.charAt(suggestionEndIndex), hashtagSuggestions))
                suggestionEndIndex++;

            final String suggestionStartingWith = s.subSequence(suggestionStartIndex + 1, suggestionEndIndex).toString();

            // Cleared here because paged results are appended to the adapter rather than replacing
            // its contents.
            this.suggestionsListAdapter.clear();

            if (hashtagSuggestions)
                loadSuggestedHashtags(suggestionStartingWith, 0, 25);
            else
                loadSuggestedMentions(suggestionStartingWith, 0, 25);
        } else {
            // Resetting both means a tap on a row that is still showing cannot overwrite text.
            suggestionStartIndex = suggestionEndIndex = -1;
            this.hideSuggestions();
        }
    }

    private boolean isSuggestionChar(char c, boolean hashtagSuggestions) {
        // Letters and digits continue the token; the marker itself ends it.
        return Character.isLetterOrDigit(c) && c != (hashtagSuggestions ? '#' : '@');
    }

    private void loadSuggestedHashtags(final String hashtagsStartingWith, final int start, final int count) {
        // Pages requested from inside the callback capture this same id, because
        // suggestionRequestId changes only on edits.
        final int requestId = this.suggestionRequestId;
        this.klipController.findHashtags(hashtagsStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<Hashtags>() {
            @Override
            public Handler getHandler() {
                // Provides the activity's handler for the controller to deliver the result on.
                return PostTextMessageActivity.this.getHandler();
            }

            @Override
            public void onAsyncOperationCompleted(Hashtags result) {
                if (requestId != PostTextMessageActivity.this.suggestionRequestId) {
                    return;
                }
                // A null or empty result hides the list.
                if (result != null && result.getTotalCount() > 0) {
                    for (String tag : result.getTags()) {
                        PostTextMessageActivity.this.suggestionsListAdapter.add("#" + tag);
                    }
                    PostTextMessageActivity.this.showSuggestions();

                    // The next page is fetched only when this page came back full and more results
                    // remain. With a total of 60, pages start at 0, 25 and 50; the third returns
                    // 10, so paging stops.
                    if (result.getTags().size() == count && start + count < result.getTotalCount()) {
                        PostTextMessageActivity.this.loadSuggestedHashtags(hashtagsStartingWith, start + count, count);
                    }
                } else {
                    PostTextMessageActivity.this.hideSuggestions();
                }
            }
        });
    }

    private void loadSuggestedMentions(final String suggestionStartingWith, final int start, final int count) {
        final int requestId = this.suggestionRequestId;
        this.klipController.findUsers(suggestionStartingWith, start, count, new AsyncOperationCompletedHandlerableObserver<ExistingUsers>() {
            @Override
            public Handler getHandler() {
                return PostTextMessageActivity.this.getHandler();
            }

            @Override
            public void onAsyncOperationCompleted(ExistingUsers result) {
                if (requestId != PostTextMessageActivity.this.suggestionRequestId) {
                    return;
                }
                if (result != null && result.getTotalCount() > 0) {
                    for (ExistingUser tag : result.getUsers()) {
                        PostTextMessageActivity.this.suggestionsListAdapter.add("@" + tag.getHandle());
                    }
                    PostTextMessageActivity.this.showSuggestions();

                    // Same paging rule as for hashtags, driven by the number of users returned.
                    if (result.getUsers().size() == count && start + count < result.getTotalCount()) {
                        PostTextMessageActivity.this.loadSuggestedMentions(suggestionStartingWith, start + count, count);
                    }
                } else {
                    PostTextMessageActivity.this.hideSuggestions();
                }
            }
        });
    }

    private void hideSuggestions() {
        if (this.suggestionsContainer.getVisibility() != View.GONE) {
            this.suggestionsContainer.setVisibility(View.GONE);
        }

        // The adapter is null until the first doOnResume, and hideSuggestions can run earlier from
        // the watcher.
        if (this.suggestionsListAdapter != null) {
            this.suggestionsListAdapter.clear();
        }

        if (this.suggestions.getVisibility() != View.GONE) {
            this.suggestions.setVisibility(View.GONE);
        }

        this.commentDetailsBar.setVisibility(View.VISIBLE);
    }

    private void showSuggestions() {
        if (this.suggestionsContainer.getVisibility() != View.VISIBLE) {
            this.suggestionsContainer.setVisibility(View.VISIBLE);
            // The details bar is made invisible rather than gone, keeping its space, and only when
            // the container first appears.
            this.commentDetailsBar.setVisibility(View.INVISIBLE);
        }

        if (this.suggestions.getVisibility() != View.VISIBLE) {
            this.suggestions.setVisibility(View.VISIBLE);
        }
    }

    private void connectButtons() {
        // Leaves without sending, with a slide-down exit animation.
        View.OnClickListener exitListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                PostTextMessageActivity.this.finish();
                PostTextMessageActivity.this.overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
            }
        };
        this.cancelButton.setOnClickListener(exitListener);
        this.cancelButtonCaret.setOnClickListener(exitListener);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postMessage();
            }
        });
    }

    private void postMessage() {
        if (!posting) {
            posting = true;
            String textMessage = commentEditor.getText().toString();
            logger.debug("posting text message : " + textMessage + " to " + recipientId);
            // Typing status is cleared before the send rather than waiting for pause.
            klipController.setTextMessageTypingStatus(recipientId, false);
            klipController.postTextMessage(recipientId, textMessage, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
                @Override
                public Handler getHandler() {
                    return PostTextMessageActivity.this.getHandler();
                }

                @Override
                public void onAsyncOperationCompleted(Boolean result) {
                    // The screen closes whatever the result is, including false or null.
                    posting = false;
                    PostTextMessageActivity.this.finish();
                }
            });
        }
    }
}
