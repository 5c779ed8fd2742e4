/*
 * Builds Android status-bar notifications that open MainActivity when tapped. Each public builder
 * takes the current time, wraps an intent to MainActivity, carrying extras for that kind of
 * notification, in a one-shot PendingIntent, and then creates a Notification with the status icon,
 * a title, auto-cancel and the default sound. Every builder uses the injected context, so
 * setContext must run before any build call. In build(notif) the title comes from the
 * notification's subject: expandVars fills in its ${...} placeholders, the result is parsed as
 * HTML, and HashtagUtils.stripUnderlines is applied before it becomes plain text.
 */
package com.solbera.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.model.domain.User;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipNotificationBuilderImpl implements KlipNotificationBuilder {

	private static Logger logger = LoggerFactory.getLogger(KlipNotificationBuilderImpl.class);
	
	private Context context;
	
	/**
	 * Guice supplies the context through this setter; calling any builder before injection
	 * dereferences a null context.
	 */
	@Inject
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public Notification build(com.solbera.model.domain.Notification notif) {
		// The timestamp is the notification's display time and also, cast to int, the
		// PendingIntent request code, so notifications built in different milliseconds get
		// distinct pending intents.
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// The whole domain notification goes along as the "notification" extra, so MainActivity
		// can read it back when the user taps.
		notificationIntent.putExtra("notification", notif);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);		
			
		String contentTitle = toTitleText(notif);
		Notification notification = new Notification(R.drawable.ic_status_icon, contentTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = intent;
		// The expanded subject is both the ticker text and the first row; the second row is always
		// the fixed push_notification_content string.
		notification.setLatestEventInfo(context, contentTitle, context.getString(R.string.push_notification_content), intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Assigning rather than OR-ing means only the default sound is requested, with no default
		// vibration or lights.
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		return notification;
	}
	
	/**
	 * Replaces the ${expr} expressions contained in the given string
	 * with values taken from the notification. Expressions without
	 * a known value are replaced with an empty string.
	 * 
	 * It returns the string after the replacement.
	 */
	private String expandVars(String string, com.solbera.model.domain.Notification notification) {
		
		// Only sender_name has a value, so "${sender_name} liked it" with display name "A" becomes
		// "A liked it", while "${other}" becomes an empty string.
		Map<String, String> templateContext = new HashMap<String, String>();
		templateContext.put("sender_name", notification.getSenderDisplayName());
		
		String value = null;

        // The reluctant .+? stops at the first closing brace, so "${a}${b}" gives two matches;
        // "${}" does not match and is copied literally.
        Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}");
        Matcher matcher = pattern.matcher(string);
        StringBuilder builder = new StringBuilder();
        // i marks the end of the previous match, so the text between placeholders is copied
        // unchanged.
        int i = 0;
        while (matcher.find()) {
            value = templateContext.get(matcher.group(1));
            builder.append(string.substring(i, matcher.start()));
            // A key with no value, including a null sender display name, contributes nothing.
            if (value == null) {
                builder.append("");
            } else {
                builder.append(value);
            }
            i = matcher.end();
        }
        // This copies the text after the last match; with no placeholders at all it copies the
        // whole string.
        builder.append(string.substring(i, string.length()));
		
		return builder.toString();
	}

    private String toTitleText(com.solbera.model.domain.Notification notif) {
        // HTML tags in the expanded subject are rendered into styled text, and the final toString
        // drops that styling, so the title is plain text.
        return HashtagUtils.stripUnderlines(Html.fromHtml(expandVars(notif.getSubject(), notif).toString()))
			.toString();
    }
	
	@Override
	public Notification buildGeneric() {
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);		
			
		// The title is a fixed resource string, and the intent carries no extras.
		String contentTitle = context.getResources().getString(R.string.generic_notification_title);
		Notification notification = new Notification(R.drawable.ic_status_icon, contentTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = intent;
		notification.setLatestEventInfo(context, contentTitle, context.getString(R.string.push_notification_content), intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		return notification;
	}


	@Override
	public Notification buildNewKlip() {
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);		
			
		String contentTitle = context.getResources().getString(R.string.new_klip_notification_title);
		Notification notification = new Notification(R.drawable.ic_status_icon, contentTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = intent;
		notification.setLatestEventInfo(context, contentTitle, context.getString(R.string.push_notification_content), intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		return notification;
	}

	@Override
	public Notification buildNewMessage(User sender, String text) {
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The sender id and the message text go along as extras; the same text also fills the
		// second row below.
		notificationIntent.putExtra("sender_id", sender.getUserId());
		notificationIntent.putExtra("message", text);
		
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);		
			
		// The sender's displayable name is passed as the format argument of the new_message_title
		// string.
		String contentTitle = context.getResources().getString(R.string.new_message_title, sender.getDisplayableName());
		Notification notification = new Notification(R.drawable.ic_status_icon, contentTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = intent;
		notification.setLatestEventInfo(context, contentTitle, text, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		return notification;
	}

	@Override
	public Notification buildFollowMeRequest(String senderId, String text) {
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Only the sender id is passed, under the follow_me_request_notification key.
		notificationIntent.putExtra("follow_me_request_notification", senderId);
		PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT);		
			
		// The given text serves as the ticker, the title and the body alike.
		String contentTitle = text;
		Notification notification = new Notification(R.drawable.ic_status_icon, contentTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = intent;
		notification.setLatestEventInfo(context, contentTitle, text, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		return notification;
	}
	
}
