/*
 * Shows a paged list of notifications as rows and can narrow them to one target. fetchData asks
 * klipController for a page that starts at fetchedItemsCount. The observer it creates passes the
 * result to onMoreNotificationsAvailable, which marks unread items read, reports their ids,
 * appends them and updates the paging state. getView binds each row through setupViewData and
 * requests the next page when the row is close to the end of the fetched items. Once a filter has
 * run, originalValues holds the unfiltered backup and every mutation goes to it under dataLock,
 * while notificationsData holds what is shown.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.Notifications;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.service.PhotoService;
import com.solbera.utils.AgeUtil;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A custom array adapter that supports filtering, but doesn't support sorting.
 * 
 */
public class NotificationsListAdapter extends ArrayAdapter<Notification> implements Filterable {

  /**
   * Target codes compared with Notification.getTarget() when filtering, and sent to the controller
   * as currentTarget when fetching.
   */
  public static final int TARGET_YOU = 1;
  public static final int TARGET_FOLLOWING = 2;

  private Context context;
  /**
   * The list the adapter shows; publishResults replaces it with each filter result.
   */
  private ArrayList<Notification> notificationsData;
  /**
   * Null until the first filter run. After that, add, insert, remove and clear change only this
   * backup, so the shown list changes only when the next filter result is published.
   */
  private ArrayList<Notification> originalValues;
  /**
   * Guards both lists while the filter's worker thread copies them and callers change them.
   */
  private final Object dataLock = new Object();
  /**
   * Reused by every expandVars call and cleared at its start; sender_name is the only key put in
   * it.
   */
  private Map<String, String> templateContext = new HashMap<String, String>();
  private ProfilePhotoFetcher photoFetcher;
  /**
   * Default value; the constructor always overwrites both this and genericProfileResource.
   */
  private PhotoSize klipProfileResizeFactor = PhotoSize.SIZE_48X48;
  private int genericProfileResource = -1;
  private String authorId;
  private PhotoService photoService;
  private PullToRefreshListView pullToRefresh;

  private KlipController klipController;
  
  private AuthorIdFilter notificationFilter;
  private OnNotificationToMarkAsReadListener notificationsListener = null;
  /**
   * Ids of notifications switched to read. onMoreNotificationsAvailable replaces the list with a
   * new one, while the filter appends to whatever list is current.
   */
  private ArrayList<String> nidsToMarkAsRead = new ArrayList<String>();

  // Fetch status controller tools

  public static final int NOTIFICATIONS_PAGE_SIZE = 26;
  /**
   * For example, with fetchedItemsCount at 26, showing position 20 gives 26 - 20 = 6, which is at
   * most 6, so the next page is requested.
   */
  public static final int MIN_DISTANCE_TO_START_FETCHING = 6;

  /**
   * Server offset for the next page. It grows by result.getCount() and fetchData(true) resets it
   * to 0.
   */
  private int fetchedItemsCount = 0;
  private boolean hasMoreData = true;
  /**
   * Set in fetchData. The current observer's callback clears it, and setFilterOption forces it
   * clear so a new fetch can start.
   */
  private boolean fetchCallRunning = false;

  /**
   * Tracks the filter option: FILTER_FOLLOWING maps to TARGET_FOLLOWING and anything else to
   * TARGET_YOU.
   */
  int currentTarget = TARGET_YOU;

  public enum FilterOption {
    FILTER_YOU, FILTER_FOLLOWING
  };

  /**
   * onMoreNotificationsAvailable fires all three methods; the filter also fires
   * onNotificationRead.
   */
  public interface OnNotificationToMarkAsReadListener {
    public void onNoNotificationsReceived();

    public void onNotificationsReceived();

    public void onNotificationRead(List<String> nidsToMarkAsRead);
  }

  /**
   * The observer of the latest request. Callbacks from any earlier observer fail the identity
   * check and are dropped.
   */
  private AsyncOperationCompletedHandlerableObserver<Notifications> currentRequestHandler = null;

  public NotificationsListAdapter(Context context, KlipController klipController, int textViewResourceId, ArrayList<Notification> objects, PhotoService thePhotoService,
      String authorId) {
    // The super adapter gets no list, so all item access goes through the overrides below.
    super(context, textViewResourceId);
    notificationFilter = new AuthorIdFilter();  
    photoFetcher = new ProfilePhotoFetcher();
    this.context = context;
    this.klipController = klipController;
    this.photoService = thePhotoService;
    this.authorId = authorId;

    // Keeps the caller's list itself as the shown list; no copy is made.
    this.notificationsData = objects;

    // Pick the avatar size for the display width
    int displayWidth = DisplayUtils.getFallbackDisplayWidth(context);
    // For example, a width of 719 picks the 48x48 size and placeholder, and 720 picks the 64x64
    // ones.
    if (displayWidth < 720) {
      klipProfileResizeFactor = PhotoSize.SIZE_48X48;
      genericProfileResource = R.drawable.avatar_empty_48;
    } else {
      klipProfileResizeFactor = PhotoSize.SIZE_64X64;
      genericProfileResource = R.drawable.avatar_empty_64;
    }
  }

  @Override
  public int getCount() {
    // Counts notificationsData, which is the filtered list once a filter has run.
    return notificationsData.size();
  }

  @Override
  public Notification getItem(int position) {
    return notificationsData.get(position);
  }

  @Override
  public int getPosition(Notification item) {
    return notificationsData.indexOf(item);
  }

  @Override
  public long getItemId(int position) {
    // Uses the position as the id, so an id moves with its row on insert or remove.
    return position;
  }

  @Override
  public void add(Notification object) {
    // With a filter active, the new item goes into the backup only. It appears after
    // updateFiltering runs again.
    synchronized (dataLock) {
      if (originalValues != null) {
        originalValues.add(object);
      } else {
        notificationsData.add(object);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public void addAll(Collection<? extends Notification> collection) {
    synchronized (dataLock) {
      if (originalValues != null) {
        originalValues.addAll(collection);
      } else {
        notificationsData.addAll(collection);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public void addAll(Notification... items) {
    synchronized (dataLock) {
      if (originalValues != null) {
        Collections.addAll(originalValues, items);
      } else {
        Collections.addAll(notificationsData, items);
      }
    }
    notifyDataSetChanged();
  }

  /**
   * The index applies to whichever list is active, which is the unfiltered backup once filtering
   * has run.
   */
  @Override
  public void insert(Notification object, int index) {
    synchronized (dataLock) {
      if (originalValues != null) {
        originalValues.add(index, object);
      } else {
        notificationsData.add(index, object);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public void remove(Notification object) {
    synchronized (dataLock) {
      if (originalValues != null) {
        originalValues.remove(object);
      } else {
        notificationsData.remove(object);
      }
    }
    notifyDataSetChanged();
  }


  @Override
  public void clear() {
    // After filtering, only the backup is emptied; the shown list keeps its rows until the next
    // filter publish.
    synchronized (dataLock) {
      if (originalValues != null) {
        originalValues.clear();
      } else {
        notificationsData.clear();
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // A recycled row only needs its chevron and clickability reset. Actions beginning with
    // "milestone" (ignoring case) get no chevron and are not clickable.
    if (v != null) {
      if (getItem(position).getAction().toLowerCase().startsWith("milestone")) {
        v.findViewById(R.id.chevron).setVisibility(View.GONE);
        v.setClickable(false);
      } else {
        v.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
        v.setClickable(true);
      }
    } else {
      // The context must be an Activity, or this cast throws.
      LayoutInflater vi = (LayoutInflater) ((Activity) this.getContext()).getLayoutInflater();
      if (!DisplayUtils.amIOnTablet(getContext())) {
        v = vi.inflate(R.layout.notification_item, parent, false);
      } else {
        v = vi.inflate(R.layout.notification_item_tablet, parent, false);
      }
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewMetaData meta = (ViewMetaData) v.getTag();
          if (meta != null)
            doNotificationClicked(meta);
        }

      });

      
      if (getItem(position).getAction().toLowerCase().startsWith("milestone")) {
        v.findViewById(R.id.chevron).setVisibility(View.GONE);
        v.setClickable(false);
      } else {
        v.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
        v.setClickable(true);
      }
    }
    // Setup view's data
    setupViewData(v, getItem(position));

    // Close to the end of the list, fetch more notifications
    if (hasMoreData && fetchedItemsCount - position <= MIN_DISTANCE_TO_START_FETCHING && !fetchCallRunning) {
      fetchData(false);
    }

    return v;
  }

  private void doNotificationClicked(ViewMetaData meta) {
    if (meta != null) {
      Notification notif = meta.notification;
      klipController.openNotification(notif);
    }
  }


  /**
   * Does nothing if the option is unchanged. Otherwise it forces a new fetch even while one is in
   * flight; the older response is then dropped because currentRequestHandler now points at the new
   * observer. fetchData(true) clears the list and restarts paging from offset 0.
   */
  public void setFilterOption(FilterOption newOption) {
    if (notificationFilter.filterOption != newOption) {
      notificationFilter.filterOption = newOption;
      if(notificationFilter.filterOption == FilterOption.FILTER_FOLLOWING){ 
        currentTarget = TARGET_FOLLOWING;
      }else{
        currentTarget = TARGET_YOU;
      }
      fetchCallRunning = false;
      fetchData(true);
    }
  }

  public void updateFiltering() {
    // Filters asynchronously with authorId as the constraint. A null or empty authorId makes the
    // filter return every item and mark none of them read.
    notificationFilter.filter(authorId);
  }

  public List<String> getNotificationsToMarkAsRead(){
    // Returns the live list, not a copy.
    return nidsToMarkAsRead;
  }
  
  private void setupViewData(View v, Notification item) {
    // Builds the row holder on the first bind only; later binds of a recycled row reuse it from
    // the view tag.
    ViewMetaData meta = ((ViewMetaData) v.getTag());
    if (meta == null) {
      meta = new ViewMetaData();
      meta.notificationMessageView = (TextView) v.findViewById(R.id.notification_message);
      meta.notificationAgeView = (TextView) v.findViewById(R.id.age_details);
      meta.photoBadge = (ImageView) v.findViewById(R.id.senderPhoto);

      // Makes the anchors in the HTML message respond to taps.
      meta.notificationMessageView.setMovementMethod(LinkMovementMethod.getInstance());
      meta.notificationMessageView.setTag(meta);
      meta.notificationMessageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // If a Boolean is stored under R.id.spanEventId, the tap is consumed by clearing that
          // tag. Otherwise the tap opens the notification.
          Boolean b = (Boolean) v.getTag(R.id.spanEventId);
          // This is a little hacky to workaround the problem where both onclick for the span and the view are
          // called
          if (b != null) {
            v.setTag(R.id.spanEventId, null);
          } else {
            ViewMetaData meta = ((ViewMetaData) v.getTag());
            if (meta != null)
              doNotificationClicked(meta);
          }
        }
      });
      v.setTag(meta);

      v.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ViewMetaData meta = ((ViewMetaData) v.getTag());
          if (meta != null)
            doNotificationClicked(meta);
        }
      });
      // Runs on the first bind only; getView resets clickability on every bind.
      v.setClickable(!item.getAction().toLowerCase().startsWith("milestone"));
    }

    // Clear the sender avatar
    setEmptyAvatarImage((ImageView) meta.photoBadge);

    // Remember the notification
    meta.notification = item;

    // Expands the subject template into HTML, parses it into styled text and then strips link
    // underlines.
    meta.notificationMessageView.setText(HashtagUtils.stripUnderlines(Html.fromHtml(expandVars(item.getSubject(), item).toString())));
    meta.notificationAgeView.setText(getNotificationAge(item));

    // Fetch the sender avatar
    photoFetcher.fetchKlipProfileOnThread(item.getSenderId(), (ImageView) meta.photoBadge);
  }

  private void setEmptyAvatarImage(ImageView view) {
    if (view != null) {
      view.setImageResource(genericProfileResource);
      view.setTag(null);
    }
  }

  private String getNotificationAge(Notification notification) {
    return AgeUtil.getAgeAsString(context, notification.getAge());
  }

  /**
   * Replaces each ${key} with its templateContext value, and unknown keys with nothing. For
   * example, "${sender_name} liked it" becomes the sender anchor followed by " liked it", and
   * "${x} y" becomes " y". The non-greedy pattern makes "${a}${b}" two matches.
   */
  private String expandVars(String string, Notification notification) {
    templateContext.clear();
    templateContext.put("sender_name", getSenderProfileLink(notification).toString());

    Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}");
    Matcher matcher = pattern.matcher(string);
    StringBuilder out = new StringBuilder();
    int ptr = 0;

    while (matcher.find()) {
      String key = matcher.group(1);
      String value = templateContext.get(key);
      out.append(string.substring(ptr, matcher.start()));
      if (value == null) {
        out.append("");
      } else {
        out.append(value);
      }
      ptr = matcher.end();
    }

    // Appends the text after the last match, or the whole string when nothing matched.
    out.append(string.substring(ptr, string.length()));

    return out.toString();
  }

  /**
   * Builds an HTML anchor to a user content URI. Each query value is Uri.encode'd and the display
   * name is HTML-escaped, so a null name gives an empty bold label.
   */
  private StringBuilder getSenderProfileLink(Notification notification) {
    // Set the sender params
    StringBuilder sb = new StringBuilder();
    sb.append("<a href=\"content://com.solbera.provider.user/basic-user").append("?");
    sb.append("userId=").append(Uri.encode(notification.getSenderId()));
    sb.append("&firstName=").append(Uri.encode(notification.getSenderFirstName()));
    sb.append("&lastName=").append(Uri.encode(notification.getSenderLastName()));
    sb.append("&handle=").append(Uri.encode(notification.getSenderHandle()));
    sb.append("\"><b>");

    String displayName = notification.getSenderDisplayName();
    sb.append(displayName == null ? "" : TextUtils.htmlEncode(displayName)).append("</b></a>");
    return sb;
  }

  private StringBuilder getKlipViewLink(Notification notification) {
    // Set the klip params
    StringBuilder sb = new StringBuilder();
    sb.append("content://com.solbera.provider.klip/klip-view").append("?");
    sb.append("klipId=").append(Uri.encode(notification.getKlipId()));
    // Adds the comments parameter only when comments are non-null and non-empty.
    if (notification.getComments() != null && notification.getComments().length() > 0) {
      sb.append("&comments=").append(Uri.encode(notification.getComments()));
    }
    return sb;
  }

  private StringBuilder getSenderLinkForAction(Notification notification) {
    StringBuilder sb = new StringBuilder();

    sb.append("content://com.solbera.provider.user/basic-user").append("?");
    sb.append("userId=").append(Uri.encode(notification.getSenderId()));
    sb.append("&firstName=").append(Uri.encode(notification.getSenderFirstName()));
    sb.append("&lastName=").append(Uri.encode(notification.getSenderLastName()));
    sb.append("&handle=").append(Uri.encode(notification.getSenderHandle()));
    return sb;
  }

  private StringBuilder getAuthorLinkForAction(Notification notification) {
    StringBuilder sb = new StringBuilder();

    sb.append("content://com.solbera.provider.user/basic-user").append("?");
    sb.append("userId=").append(Uri.encode(notification.getAuthorId()));
    sb.append("&firstName=").append(Uri.encode(notification.getAuthorFirstName()));
    return sb;
  }

  /**
   * Row holder kept as the tag of both the row and its message view, so click handlers can reach
   * the bound notification.
   */
  private class ViewMetaData {
    TextView notificationMessageView;
    TextView notificationAgeView;
    Notification notification;
    ImageView photoBadge;
  }

  /**
   * <p>
   * Filters the notifications by target according to the current filter option, marking the scanned notifications as
   * read.
   * </p>
   */
  private class AuthorIdFilter extends Filter {
    /**
     * Starts as FILTER_YOU and is changed only through setFilterOption.
     */
    protected FilterOption filterOption = FilterOption.FILTER_YOU;

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      // Runs on the filter's worker thread. The first call snapshots the shown list into
      // originalValues.
      FilterResults results = new FilterResults();

      // Keep a backup of the unfiltered data on the first filtering
      if (originalValues == null) {
        synchronized (dataLock) {
          originalValues = new ArrayList<Notification>(notificationsData);
        }
      }

      // An empty constraint returns a copy of everything and marks nothing read.
      if (prefix == null || prefix.length() == 0) {
        ArrayList<Notification> list;
        synchronized (dataLock) {
          list = new ArrayList<Notification>(originalValues);
        }
        results.values = list;
        results.count = list.size();
      } else {
        ArrayList<Notification> values;
        synchronized (dataLock) {
          values = new ArrayList<Notification>(originalValues);
        }

        final int count = values.size();
        final ArrayList<Notification> newValues = new ArrayList<Notification>();

        // Every scanned notification is marked read, even those the target check drops. Their ids
        // are added to nidsToMarkAsRead.
        for (int i = 0; i < count; i++) {
          final Notification value = values.get(i);
          final int target = value.getTarget();
          if (!value.isRead()) {
            nidsToMarkAsRead.add(value.getId());
            value.setRead(true);
          }

          // For example, an item with target 2 is kept only under FILTER_FOLLOWING.
          if (filterOption == FilterOption.FILTER_YOU) { // You
            if (target == TARGET_YOU) {
              newValues.add(value);
            }
          } else { // Following
            if (target == TARGET_FOLLOWING) {
              newValues.add(value);
            }
          }
        }
        if (notificationsListener != null) {
          // The listener receives the whole current id list, including ids added before this run.
          notificationsListener.onNotificationRead(nidsToMarkAsRead);
        }
        results.values = newValues;
        results.count = newValues.size();
      }

      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Swaps in the filtered list; an empty result invalidates the list instead of refreshing it.
      notificationsData = (ArrayList<Notification>) results.values;
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }

  /**
   * Class for handling the loading thumbnails
   * 
   */
  public class ProfilePhotoFetcher {

    /**
     * Carries the requested uid with its drawable, so the handler can check the result still
     * belongs to the view.
     */
    protected class UpdatePhotoStruct {
      String requestedUrl;
      Drawable drawable;
    }

    /**
     * Per-uid cache shared by all rows. It is synchronized because worker threads write to it.
     */
    private final Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());

    public void fetchKlipProfileOnThread(final String uid, final ImageView imageView) {
      if (uid != null && imageView != null) {

        // A cache hit shows the drawable at once, but a background load still starts below.
        if (drawableMap.containsKey(uid)) {
          imageView.setImageDrawable(drawableMap.get(uid));
        }

        // Created on the calling thread, so handleMessage runs there. It drops the result unless
        // the view's tag still equals the requested uid, meaning the row has not been rebound to
        // another sender.
        final Handler handler = new Handler() {
          @Override
          public void handleMessage(Message message) {

            if (imageView.getTag() != null) {
              UpdatePhotoStruct struct = (UpdatePhotoStruct) message.obj;
              if (struct.requestedUrl.equals(imageView.getTag())) {
                imageView.setImageDrawable(struct.drawable);
              }
            }
          }
        };

        imageView.setTag(uid);
        Thread thread = new Thread() {
          @Override
          public void run() {
            UpdatePhotoStruct struct = new UpdatePhotoStruct();
            // Runs off the calling thread. A null photo or an undecodable file sends nothing, so
            // the placeholder stays.
            Photo profilePhoto = photoService.getPhoto(uid, klipProfileResizeFactor);
          
            if (profilePhoto != null) {
              String photoPath = profilePhoto.getPath();
              final Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
              
              if (bitmap != null) {
                // Rounds the corners with radius 4; DENSITY_NONE stops density rescaling when the
                // bitmap is drawn.
                Bitmap rounded = BitmapUtils.getRoundedCornerBitmap(bitmap, 4);
                rounded.setDensity(Bitmap.DENSITY_NONE);
                Drawable drawable = new BitmapDrawable(rounded);

                if (drawable != null) {
                  drawableMap.put(uid, drawable);
                }
                
                struct.requestedUrl = uid;
                struct.drawable = drawable;
                Message message = handler.obtainMessage(1, struct);
                handler.sendMessage(message);
              }
            }
          }
        };
        thread.start();
      }
    }

    /**
     * Executes an HTTP GET and returns the response body as a stream.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
      DefaultHttpClient httpClient = new DefaultHttpClient();
      HttpGet request = new HttpGet(urlString);
      HttpResponse response = httpClient.execute(request);
      return response.getEntity().getContent();
    }
  }

  public OnNotificationToMarkAsReadListener getNotificationsListener() {
    return notificationsListener;
  }

  /**
   * May be null; every callback site checks for null before calling it.
   */
  public void setNotificationsListener(OnNotificationToMarkAsReadListener notificationsListener) {
    this.notificationsListener = notificationsListener;
  }

  /**
   * Fetches a new page of notifications and adds them to the list
   * 
   * @param preClean
   *          Used to signal that this fetch call is the first one and there is no previous data
   */
  public void fetchData(boolean preClean) {
    // Ignored while a request is in flight. getView's scroll trigger relies on this.
    if (!fetchCallRunning) {
      if(preClean){
        fetchedItemsCount = 0;
        hasMoreData = true;
        // Goes through clear(), so with a filter active only the backup is emptied.
        clear();
      }
      
      fetchCallRunning = true;
      currentRequestHandler = new AsyncOperationCompletedHandlerableObserver<Notifications>() {

        @Override
        public void onAsyncOperationCompleted(Notifications result) {
          // Identity check: a response from a superseded request neither adds items nor clears
          // fetchCallRunning.
          if (currentRequestHandler == this) {
            onMoreNotificationsAvailable(result);
            fetchCallRunning = false;
          }
        }

        @Override
        public Handler getHandler() {
          // The context must implement Handlerable; the observer is delivered on its handler.
          return ((Handlerable) NotificationsListAdapter.this.getContext()).getHandler();
        }
      };

      // Requests up to 26 items starting at fetchedItemsCount for the current target.
      klipController.getNotificationsForTarget(fetchedItemsCount, NOTIFICATIONS_PAGE_SIZE, currentTarget, currentRequestHandler);
    }
  }

  /**
   * Callback called when a page of notifications has been fetched
   */
  protected void onMoreNotificationsAvailable(Notifications result) {
    // A null result or a null list is ignored entirely: no items are added, paging state stays as
    // it was, and pull-to-refresh is not completed.
    if (result != null && result.getNotifications() != null) {
      if (result.getNotifications().isEmpty()) {
        if (notificationsListener != null) {
          notificationsListener.onNoNotificationsReceived();
        }
      } else if (notificationsListener != null) {
        notificationsListener.onNotificationsReceived();
      }

      // Replaces any ids collected earlier with a new list for this page.
      nidsToMarkAsRead = new ArrayList<String>();
      
      for (Notification notif : result.getNotifications()) {
        if (!notif.isRead()) {
          nidsToMarkAsRead.add(notif.getId());
          notif.setRead(true);
        }
        // Each add already notifies the list, so the notify below runs once more after the whole
        // page.
        add(notif);
      }

      if (notificationsListener != null) {
        notificationsListener.onNotificationRead(nidsToMarkAsRead);
      }
      // Advances by the server-reported count, not the list size. For example, a total of 60
      // fetched as 26, 26 and 8 reaches 60, and hasMoreData becomes false.
      fetchedItemsCount += result.getCount();
      notifyDataSetChanged();

      if (pullToRefresh != null) {
        // Has finished pulling to refresh
        pullToRefresh.onRefreshComplete();
      }

      if (fetchedItemsCount < result.getTotalCount()) {
        hasMoreData = true;
      } else {
        hasMoreData = false;
      }
    }
  }

  public PullToRefreshListView getPullToRefresh() {
    return pullToRefresh;
  }

  public void setPullToRefresh(PullToRefreshListView pullToRefresh) {
    this.pullToRefresh = pullToRefresh;
  }
}
