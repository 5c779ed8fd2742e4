/*
 * Forwards app events to a Google Analytics tracker created for ga_trackingId and tags every hit
 * with build, OS level, device model and user id dimensions. Guice injects the ga_trackingId field
 * before it calls the setters, so setContext can create the tracker with it. Both tracking methods
 * catch every Exception, so analytics failures are not passed back to the caller.
 */
package com.solbera.model.service.impl;

import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.Event;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.GoogleEventsService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;

@Singleton
public class GoogleEventsServiceImpl implements GoogleEventsService {
	private Context context;
	private UserSessionService userSessionService;
	private ApplicationVersionService applicationVersionService;
	private int versionCode = 0;
	private GoogleAnalytics googleAnalyticsInstance;
	private Tracker googleTracker;

	@Inject
	@Named("ga_trackingId")
	protected String ga_trackingId;

	@Inject
	public void setContext(Context context) {
		this.context = context;
		googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
		googleTracker = googleAnalyticsInstance.getTracker(ga_trackingId);
	}

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Inject
	public void setApplicationVersionService(ApplicationVersionService applicationVersionService) {
		this.applicationVersionService = applicationVersionService;
		// The version code is read once here, during injection.
		initVersionCode();
	}

	private void initVersionCode() {
		if (versionCode == 0)
			versionCode = applicationVersionService.getCurrentApplicationVersion().getCode();
	}
	
	@Override
	public void trackGoogleEvent(Event event, Event.GoogleEventCategory eventCategory){
		try{
			addTrackerCommonProperties();
			
			// Each case passes its category name as the event category. Video_view_page uses the
			// event's Page-source and Video-id properties instead of its name and also records a
			// view for the video id. A missing property throws a NullPointerException that the
			// catch absorbs, so that event sends nothing.
			switch (eventCategory) {
				case Activation:				
					googleTracker.sendEvent("Activation", event.getName(), null, 0L);
					break;
						
				case Video_view_page:
					googleTracker.sendEvent("Video-view-page", event.getProperties().get("Page-source").toString(), event.getProperties().get("Video-id").toString(), 0L);	
					googleTracker.sendView(event.getProperties().get("Video-id").toString());			
					break;

				case Upload:				
					googleTracker.sendEvent("Upload", event.getName(), null, 0L);
					break;
					
				case Authentication:				
					googleTracker.sendEvent("Authentication", event.getName(), null, 0L);
					break;
					
				// Any other category sends nothing.
				default:
					break;				
			}						
		}catch(Exception e){
			/*Ignore any exceptions*/
		}		
	}	
	
	@Override
	public void trackGooglePageView(Event event){
		try{
			addTrackerCommonProperties();
			// The Page property names the view; if it is missing, the call throws and the
			// exception is ignored.
			googleTracker.sendView(event.getProperties().get("Page").toString());
			}catch(Exception e){
				/*Ignore any exceptions*/
		}
	}


	/**
	 * Set before every hit so the dimensions follow the current login state; dimension 4 becomes
	 * an empty string when no user is logged in, replacing an id left by an earlier call.
	 */
	protected void addTrackerCommonProperties(){
		googleTracker.setCustomDimension(1, String.format("%d", versionCode));
		googleTracker.setCustomDimension(2, String.format("%d", android.os.Build.VERSION.SDK_INT));
		googleTracker.setCustomDimension(3, DeviceIdUtils.getDeviceModel());
		
		String myUser=userSessionService.getLoggedInUserId();
		if (myUser!=null && myUser.length()>0){
			googleTracker.setCustomDimension(4, myUser);					
		}
		else{
			googleTracker.setCustomDimension(4, "");
		}
	}

}
