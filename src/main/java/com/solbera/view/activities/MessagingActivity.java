/*
 * Shows a one-to-one message thread with the user whose id arrives in the intent. It loads the
 * newest page of messages first, then puts older pages at the top as the list is scrolled up. The
 * lifecycle hooks drive it: doOnResume cancels that sender's notification and then either reloads
 * everything through refreshContent or, after coming back from the player, only re-checks the
 * sender, while doOnStop and doOnStart release and reload the visible row views. Controller
 * results arrive through observers that return this activity's handler. The fields
 * totalMessagesCount, currentMessagesCount, fetchRunning and messagesGeneration are shared by the
 * first-page load, the paging scroll listener and pushed message events, and messagesGeneration
 * lets a reload invalidate a page request that is still in flight.
 */
package com.solbera.view.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Message;
import com.solbera.model.domain.Messages;
import com.solbera.model.domain.User;
import com.solbera.view.MessagesListAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingActivity extends BaseKlipActivity {

    /**
     * Intent extra key holding the other user's id; doOnCreate reads it once, and the controller
     * calls, the notification cancel and the event filters below are keyed on it.
     */
    public static final String SENDER_ID = "sender_id";
    public static final String MESSAGE = "message";

    // fetch more messages once the visible item is x number of items away from the beginning
    // of the displayed list
    protected static final int PAGE_FETCH_DISTANCE = 4;

    private static Logger logger = LoggerFactory.getLogger(MessagingActivity.class);

    /**
     * Set when the scroll listener sends a page request, so further scroll events do not send
     * duplicates; cleared by that request's callback or by a full reload in refreshMessages.
     */
    protected boolean fetchRunning = false;
    /**
     * Shared by the error alert and the follow-request dialog, so at most one of them is open at a
     * time; the dialog buttons reset it.
     */
    protected boolean errorDisplayed = false;
    /**
     * Mirrors the last enableMessagingActions call; doOnResume uses it to keep reply and record
     * detached, and handleUserNotMessageable uses it to show the follow dialog only on the first
     * switch to read-only.
     */
    protected boolean readOnly = false;

    @Inject
    protected BitmapLoader bitmapLoader;

    private ListView messagesList;
    private MessagesListAdapter messagesListAdapter;

    private TextView senderName;
    private String senderId;
    /**
     * The server's total for the thread plus any pending local messages; set to -1 while the first
     * page is being requested.
     */
    private int totalMessagesCount;
    /**
     * Number of messages loaded so far, passed to loadMoreMessages as the offset for the next
     * older page.
     */
    private int currentMessagesCount;
    /**
     * Incremented on each reload that reuses the adapter; a page callback compares it with the
     * value captured when its request was made.
     */
    private int messagesGeneration = 0;
    private TextView typingStatus;
    private TextView startConversation;

    /**
     * Set when returning from the player, so the next resume keeps the loaded list and scroll
     * position instead of reloading.
     */
    private boolean keepAdapter = false;

    @Override
    protected void initContentView(int screenWidth) {
        setContentView(R.layout.messaging);
    }

    @Override
    protected void doOnCreate(final Bundle savedInstanceState) {
        this.senderId = this.getIntent().getStringExtra(SENDER_ID);
        messagesList = (ListView) findViewById(R.id.messagesList);
        senderName = (TextView) findViewById(R.id.messaging_header);
        typingStatus = (TextView) findViewById(R.id.typing_status);
        startConversation = (TextView) findViewById(R.id.startConversation);
    }

    @Override
    protected void doOnStart() {
        // Rebinds rows released in doOnStop; on the first start there is no adapter yet and
        // reloadViews returns at once.
        reloadViews();
    }

    @Override
    protected void doOnResume() {
        NotificationManager notific= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification tagged with the sender id and numbered by its hashCode, so this
        // thread's alert disappears while the thread is on screen.
        notific.cancel(senderId, senderId.hashCode());
        // Re-detaches reply and record when the sender was already found not messageable, since a
        // resume does not re-attach them by itself.
        if (readOnly) {
            findViewById(R.id.replyMessage).setOnClickListener(null);
            findViewById(R.id.recordMessage).setOnClickListener(null);
        }
        // After a player result only the sender's status is rechecked; the flag is cleared so the
        // following resume reloads again.
        if (!keepAdapter) {
            refreshContent();
        } else {
            keepAdapter = false;
            updateSenderInfo();
        }
    }

    @Override
    protected void doOnPause() {
    }

    @Override
    protected void doOnStop() {
        // Lets the adapter free what the on-screen rows hold while the activity is hidden;
        // doOnStart restores them through reloadViews.
        releaseViews();
    }

    @Override
    protected void doOnDestroy() {
        if (messagesListAdapter != null) {
            messagesListAdapter.clear();
        }
        klipController.clearLoadingMessages();
    }

    /**
     * Selects the last row and places it 10 pixels below the list's top, then posts a smooth
     * scroll so it runs after the pending layout pass; the adapter must already exist.
     */
    public void scrollMessagesListToLastPosition() {
        messagesList.setSelection(messagesListAdapter.getCount() - 1);
        messagesList.setSelectionFromTop(messagesListAdapter.getCount() - 1, 10);
        messagesList.post(new Runnable() {

            @Override
            public void run() {
                messagesList.smoothScrollToPosition(messagesListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Resets the conversation: hides the typing indicator, rechecks whether the sender may be
     * messaged, requests the newest page again and reinstalls the scroll, back and profile
     * listeners.
     */
    @Override
    public void refreshContent() {
        logger.debug("senderId = " + senderId);

        typingStatus.setVisibility(View.INVISIBLE);
        updateSenderInfo();
        refreshMessages();

        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // Any scroll by the user drops the ALWAYS_SCROLL mode set in refreshMessages, so
                // new rows pull the list down only when its bottom is already visible.
                messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: with a total of 30, 20 rows loaded and no request running, scrolling
                // until row 3 is the first visible one sends a request using currentMessagesCount
                // 20 as the offset.
                if (!fetchRunning && messagesListAdapter != null &&
                        messagesListAdapter.getCount() < messagesListAdapter.getTotalCount()) {
                    if (firstVisibleItem <= PAGE_FETCH_DISTANCE && totalItemCount < messagesListAdapter.getTotalCount()) {
                        fetchRunning = true;
                        // Captured now so the callback can tell if refreshMessages rebuilt the
                        // list while this page was loading.
                        final int generation = messagesGeneration;
                        klipController.loadMoreMessages(senderId, totalMessagesCount,
                                currentMessagesCount,
                                new AsyncOperationCompletedHandlerableObserver<Messages>() {

                                    @Override
                                    public Handler getHandler() {
                                        return MessagingActivity.this.handler;
                                    }

                                    @Override
                                    public void onAsyncOperationCompleted(Messages result) {
                                        // Cleared before the isFinishing check so the flag is
                                        // never left set. A page from before a reload is dropped.
                                        if (generation != messagesGeneration) {
                                            return;
                                        }
                                        fetchRunning = false;
                                        if (isFinishing()) {
                                            return;
                                        }
                                        // Each message is inserted at index 0, so the last message
                                        // of the result ends up topmost, above the rows already
                                        // shown.
                                        if (result != null && messagesListAdapter.getCount() <= messagesListAdapter.getTotalCount()) {
                                            currentMessagesCount += result.getCount();
                                            for (Message message : result.getAllMessages()) {
                                                messagesListAdapter.insert(message, 0);
                                            }
                                            messagesListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                }
            }
        });

        // Shared by the caret and the button, so both close the thread with the same slide-right
        // animation as onBackPressed.
        final View.OnClickListener backListener =  new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                MessagingActivity.this.overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
            }
        };
        findViewById(R.id.back_button_caret).setOnClickListener(backListener);
        findViewById(R.id.back_button).setOnClickListener(backListener);

        findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                klipController.launchUserProfileActivity(senderId);
            }
        });
    }

    /**
     * Fetches the sender and fills the header, prefixing "@" only when the handle is non-empty
     * after trimming. It then picks one of three outcomes: a null user disables the actions and
     * leaves the header unchanged, a non-messageable user leads to the follow prompt, and
     * otherwise the actions are enabled.
     */
    protected void updateSenderInfo() {
        klipController.getUserAsync(senderId, false, true,
                new AsyncOperationCompletedHandlerableObserver<User>() {

                    @Override
                    public Handler getHandler() {
                        return MessagingActivity.this.handler;
                    }

                    @Override
                    public void onAsyncOperationCompleted(User follower) {
                        String visibleName = "";
                        if (follower != null) {
                            visibleName = (follower.getHandle() == null || follower.getHandle().trim().equals("") ? "" : "@");
                            visibleName += follower.getDisplayableName();
                            senderName.setText(visibleName);
                            senderName.setVisibility(View.VISIBLE);
                        }

                        if (follower == null) {
                            enableMessagingActions(false);
                        } else if (!follower.isMessageableByCaller()) {
                            handleUserNotMessageable(visibleName, follower.getUserId());
                        } else {
                            enableMessagingActions(true);
                        }
                    }
                });
    }

    /**
     * Attaches or removes the reply and record click listeners and stores the opposite in
     * readOnly, so later resumes and handleUserNotMessageable see the current state.
     */
    protected void enableMessagingActions(boolean isEnabled) {
        if (isEnabled) {
            findViewById(R.id.replyMessage).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    klipController.launchPostTextMessageActivity(senderId);
                }
            });

            findViewById(R.id.recordMessage).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    klipController.launchVideoMessageActivity(senderId);
                }
            });
        } else {
            findViewById(R.id.replyMessage).setOnClickListener(null);
            findViewById(R.id.recordMessage).setOnClickListener(null);
        }
        readOnly = !isEnabled;
    }

    /**
     * Requests the first page with a total of -1 and an offset of 0, and switches to ALWAYS_SCROLL
     * so the list follows the newest rows at the bottom.
     */
    private void refreshMessages() {
        totalMessagesCount = -1;
        currentMessagesCount = 0;
        messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        klipController.loadMoreMessages(senderId, totalMessagesCount,
                currentMessagesCount, new AsyncOperationCompletedHandlerableObserver<Messages>() {

            @Override
            public Handler getHandler() {
                return MessagingActivity.this.handler;
            }

            @Override
            public void onAsyncOperationCompleted(Messages result) {
                if (result != null) {
                    // Pending local messages count toward the total; for example, 12 from the
                    // server plus 2 pending gives 14.
                    totalMessagesCount = result.getTotalCount();
                    if (result.getPendingMessages() != null) {
                        totalMessagesCount += result.getPendingMessages().size();
                    }

                    // The first result creates the adapter. Later results clear and reuse it,
                    // reset fetchRunning and bump messagesGeneration, so a page still loading for
                    // the old list is dropped and paging can start again.
                    if (messagesListAdapter == null) {
                        messagesListAdapter = new MessagesListAdapter(MessagingActivity.this,
                                totalMessagesCount, bitmapLoader);
                        messagesList.setAdapter(messagesListAdapter);
                        // The adapter also acts as recycler listener, so rows scrolled out of use
                        // are handed back to it.
                        messagesList.setRecyclerListener(messagesListAdapter);
                    } else {
                        messagesListAdapter.clear();
                        messagesList.clearChoices();
                        messagesListAdapter.setTotalCount(totalMessagesCount);
                        fetchRunning = false;
                        messagesGeneration++;
                    }
                    logger.debug("--totalMessagesCount = " + totalMessagesCount);

                    // An empty thread shows the start-conversation prompt instead of the list.
                    if (totalMessagesCount == 0) {
                        messagesList.setVisibility(View.GONE);
                        startConversation.setVisibility(View.VISIBLE);
                    } else {
                        messagesList.setVisibility(View.VISIBLE);
                        startConversation.setVisibility(View.GONE);
                        currentMessagesCount += result.getCount();
                        for (Message message : result.getAllMessages()) {
                            messagesListAdapter.insert(message, 0);
                        }
                        messagesListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * May be called for any sender; it ignores other threads and posts the change to the
     * activity's handler, so the view update runs on that handler's thread rather than the
     * caller's.
     */
    public void onTypingStatusUpdate(final String senderId, final boolean typing) {
        if (senderId != null && senderId.equals(this.senderId)) {
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (typing) {
                        typingStatus.setVisibility(View.VISIBLE);
                    } else {
                        typingStatus.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * A new message in this thread reloads the first page rather than inserting the message.
     */
    public void onMessage(String senderId, String message) {
        if (senderId != null && senderId.equals(this.senderId)) {
            refreshMessages();
        }
    }

    /**
     * Read receipts for this thread also trigger a full reload of the first page.
     */
    public void onReadMessages(String senderId, int messageCount) {
        if (senderId != null && senderId.equals(this.senderId)) {
            refreshMessages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful recording is handled only when the "sent" extra is true, which is also the
        // default when the extra is missing.
        if (requestCode == VideoRecordingFlowActivity.DIRECT_VIDEO_MESSAGE) {
            if (resultCode == RESULT_OK) {
                boolean sent = data.getBooleanExtra("sent", true);
                String guid = data.getStringExtra("klipid");
                String comment = data.getStringExtra("comment");
                boolean portrait = data.getBooleanExtra("portrait", true);
                String thumbPath = data.getStringExtra("thumb");
                String filePath = data.getStringExtra("file");
                if (sent) {
                    handleNewVideoPosted(guid, comment, portrait, thumbPath, filePath);
                }
            }
        }

        else if (requestCode == KlipPlayerActivity.PLAY_REQUEST_CODE) {
            // Coming back from the player sets keepAdapter, so the following doOnResume leaves the
            // list in place.
            keepAdapter = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the recorded video as a pending message for this thread and reloads once the
     * controller reports completion, whatever the result, so the pending item is counted in
     * refreshMessages.
     */
    private void handleNewVideoPosted(String guid, String comment, boolean portrait,
            String thumbPath, String filePath) {
        klipController.addPendingVideoMessage(senderId, guid, comment, portrait, thumbPath,
                new AsyncOperationCompletedHandlerableObserver<Boolean>() {

                    @Override
                    public android.os.Handler getHandler() {
                        return MessagingActivity.this.getHandler();
                    };
                    @Override
                    public void onAsyncOperationCompleted(Boolean result) {
                        refreshContent();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
    }

    /**
     * Acts only on the first switch to read-only: it disables the actions, then asks whether to
     * send a follow request.
     */
    private void handleUserNotMessageable(final String userName, final String userId) {
        if (!readOnly) {
            enableMessagingActions(false);
            String description = getResources().getString(R.string.follower_not_messageable,
                    userName);
            showRequestToFollowDialog(userName, userId);
        }
    }

    /**
     * Guarded by errorDisplayed so only one dialog is open at a time; the dialog cannot be
     * cancelled, so only its OK button clears the flag, and a failure while building or showing it
     * is logged instead of thrown.
     */
    private void showErrorAlert(String message) {
        if (!isFinishing() && !errorDisplayed) {
            errorDisplayed = true;
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.messaging_error_title);
                builder.setCancelable(false);

                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        errorDisplayed = false;
                    }

                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                logger.error("Problem showing error dialog in MessagingActivity.", e);
            }
        }
    }

    /**
     * Hands each visible child after the header rows to the adapter; with no headers, seven
     * children and no footers it visits indices 0 to 6.
     */
    private void releaseViews() {
        if (messagesList == null || messagesListAdapter == null) {
            return;
        }

        int initialViewIndex = messagesList.getHeaderViewsCount();
        int lastViewIndex = messagesList.getChildCount() - initialViewIndex - messagesList.getFooterViewsCount();

        for (int i = initialViewIndex; i < lastViewIndex; i++) {
            View v = messagesList.getChildAt(i);
            messagesListAdapter.releaseView(v);
        }
    }

    /**
     * Same walk as releaseViews, calling reloadView; it does nothing until the first page has
     * created the adapter.
     */
    private void reloadViews() {
        if (messagesList == null || messagesListAdapter == null) {
            return;
        }

        int initialViewIndex = messagesList.getHeaderViewsCount();
        int lastViewIndex = messagesList.getChildCount() - initialViewIndex - messagesList.getFooterViewsCount();

        for (int i = initialViewIndex; i < lastViewIndex; i++) {
            View v = messagesList.getChildAt(i);
            messagesListAdapter.reloadView(v);
        }
    }

    /**
     * Asks whether to request to follow the user. YES sends the request with a completion handler
     * that does nothing. The dialog cannot be cancelled, so it closes only through YES or NO, and
     * both reset errorDisplayed.
     */
    private void showRequestToFollowDialog(final String userName, final String userId) {
        logger.debug("showRequestToFollowDialog");
        if (!errorDisplayed && !isFinishing()) {
            errorDisplayed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.request_to_follow_confirm_message, userName);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    errorDisplayed = false;
                    klipController.sendRequestToFollow(userId, new AsyncOperationCompletedHandlerableObserver<User>() {
                        @Override
                        public Handler getHandler() {
                            return MessagingActivity.this.handler;
                        }

                        @Override
                        public void onAsyncOperationCompleted(User result) {
                        }
                    });
                }
            });
            builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    errorDisplayed = false;
                }
            });
            builder.setTitle(getString(R.string.request_to_follow_confirm_title));
            builder.setCancelable(false);
            builder.show();
        }
    }
}
