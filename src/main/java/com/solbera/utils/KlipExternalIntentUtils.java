/*
 * Turns an incoming deep-link Uri into an Intent that opens a screen inside this app.
 * translateToLocalIntent picks a handler by scheme. Each handler returns one of two things: an
 * Intent whose data is a content Uri built by getKlipViewActivityUri or getUserProfileActivityUri,
 * or an explicit SignupActivity intent with extras. Any non-null result is then pinned to the
 * caller's package. A null return means the link is not handled: null input, a missing or unknown
 * scheme, or a handler that recognises nothing. The firstlaunch query carries a JSON object that
 * handleFirstLaunch reads to choose between signup and direct navigation.
 */
package com.solbera.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solbera.view.activities.SignupActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KlipExternalIntentUtils {
	public static final String 		httpProtocolScheme		=	"http";
	public static final String 		KlipProtocolScheme		=	"klip";
	public static final String 		FacebookProtocolScheme	=	"fb244479162260406";
	public static final String 		YoutubeProtocolScheme	=	"youtube219599544727871";
	
	
	/* ex: klip://handle
	 * 
	 * ?viewklipid=klip_id
	 * ?firstlaunch=[JSON]
	 *   ->
	 *   {
	 *   "source":"unknown|email|facebook"
	 *   "viewklipid":<klipId>,
	 *   "email":<email>,
	 *   "firstname":<firstname>,
	 *   "lastname":<lastname>,
	 *   "facebooktoken":<fbtoken>,
	 *   "facebookAppId":<fbappid>,
	 *   "loginRequired":<true|false>,
	 *   }
	 */
	public static Intent translateToLocalIntent(Context caller, Uri uri) {
		Intent klipIntent = null;
		
		// Null input and scheme-less Uris, such as a relative "view/12", return null without
		// reaching any handler.
		if( uri == null )
			return klipIntent;
		
		String protocolScheme = uri.getScheme();
		
		if (protocolScheme == null)
			return klipIntent;
		
		// Matching is exact and case-sensitive, so "https" or "HTTP" links fall through every
		// branch and yield null.
		if( protocolScheme.equals(FacebookProtocolScheme) ) {
			klipIntent = handleFacebookUri( caller, uri );
		}
		else if( protocolScheme.equals(KlipProtocolScheme) ) {
			klipIntent = handleKlipUri( caller, uri );
		}
		else if( protocolScheme.equals(httpProtocolScheme) ) {
			klipIntent = handleHttpUri( caller, uri );
		}
		else if( protocolScheme.equals(YoutubeProtocolScheme) ) {
			klipIntent = handleYoutubeUri( caller, uri );
		}
				
		if( klipIntent != null ) {
			// set the package to ensure that only our package handles it
			klipIntent.setPackage(caller.getPackageName());
		}
		
		return klipIntent;
	}
	
	private static Intent handleYoutubeUri(Context caller, Uri uri) {
		return null;
	}


	private static Intent handleKlipUri(Context caller, Uri uri) {
		Intent klipIntent = new Intent();
		
		if( uri.getQueryParameter("viewklipid") != null ) {
			String klipId = uri.getQueryParameter("viewklipid");
			klipIntent.setData( Uri.parse(getKlipViewActivityUri(klipId)) );
		}
		else if( uri.getQueryParameter("userid") != null ) {
			String userid = uri.getQueryParameter("userid");
			klipIntent.setData( Uri.parse(getUserProfileActivityUri(userid)) );
		}
		else if( uri.getQueryParameter("requestids") != null ) {
			uri.getQueryParameter("requestids");
			klipIntent = null;
		}
		else if( uri.getQueryParameter("firstlaunch") != null ) {
			String firstLaunchString = uri.getQueryParameter("firstlaunch");
			klipIntent = null;
			
			try {
				JSONObject firstLaunchObj = new JSONObject(firstLaunchString);
				// Malformed JSON in firstlaunch lands in the catch and gives the caller null
				// rather than an exception.
				klipIntent = handleFirstLaunch( caller, firstLaunchObj );
			} catch (JSONException e) {
				klipIntent = null;
			}
		}
		else if( uri.getAuthority().contains("lostpassword") ) {
			// The original Uri is passed as data so SignupActivity receives the full link along
			// with the dialog and source extras.
			klipIntent = new Intent( caller, SignupActivity.class );
			klipIntent.setData(uri);
			klipIntent.putExtra("showSignupDialog", true);
			klipIntent.putExtra("source_page", "deep-links");
			klipIntent.putExtra("source_action", "lostpassword");
		}
		else if( uri.getQueryParameter("fbrequestids") != null ) {
			//FIXME maybe we have to handle per app request (with fbrequestids + klipid parameters)
			klipIntent.setData( Uri.parse(getKlipViewActivityUri("klipid_var")) );
			klipIntent.putExtra("fbrequestids", uri.getQueryParameter("fbrequestids"));			
		}
		else {
			klipIntent = null;
		}

		return klipIntent;
	}


	private static Intent handleHttpUri( Context caller, Uri uri ) {
		Intent klipIntent = new Intent();
		List<String> pathSegments = uri.getPathSegments();
		
		if( pathSegments != null && pathSegments.size() >= 2 ) {
			if( "view".equalsIgnoreCase(pathSegments.get(0)) && pathSegments.get(1) != null ) {
				klipIntent.setData( Uri.parse(getKlipViewActivityUri(pathSegments.get(1))) );
			}
			else if( "user".equalsIgnoreCase(pathSegments.get(0)) && pathSegments.get(1) != null ) {
				klipIntent.setData( Uri.parse(getUserProfileActivityUri(pathSegments.get(1))) );
			}
			else {
				klipIntent = null;
			}
		}
		else {
			klipIntent = null;
		}
		
		return klipIntent;
	}


	/**
	 * Missing keys become null, and loginRequired defaults to false. The signup dialog is chosen
	 * only when login is required and no Facebook token came along. In that case the unknown
	 * source and the facebook-without-credentials case set no data, but the email source still
	 * adds its login extras to the signup intent.
	 */
	private static Intent handleFirstLaunch(Context caller, JSONObject firstLaunchObj) {
		boolean showSignupDialog = false;
		
		String source 			= firstLaunchObj.optString("source", null);
		String viewklipid 		= firstLaunchObj.optString("viewklipid", null);
		String email			= firstLaunchObj.optString("email", null);
		String firstname		= firstLaunchObj.optString("firstname", null);
		String lastname			= firstLaunchObj.optString("lastname", null);
		String facebooktoken	= firstLaunchObj.optString("facebooktoken", null);
		String facebookAppId	= firstLaunchObj.optString("facebookAppId", null);
		boolean loginRequired	= firstLaunchObj.optBoolean("loginRequired", false);
		
		showSignupDialog = loginRequired && (facebooktoken == null);
		
		
		Intent klipIntent;
		
		if( showSignupDialog ) {
			klipIntent = new Intent(caller, SignupActivity.class);
			klipIntent.putExtra("showSignupDialog", true);
			klipIntent.putExtra("source_page", "deep-links");
			klipIntent.putExtra("source_action", "first-launch");
		}
		else {
			klipIntent = new Intent();
		}
		
		// A missing or unrecognised source leaves the intent as built above: either a bare Intent
		// with no data or the signup intent.
		if( source != null ) {
			if( source.equals("unknown") ) {
				if( !showSignupDialog ) {
					if( viewklipid != null ) {
						klipIntent.setData( Uri.parse(getKlipViewActivityUri(viewklipid)) );
					}
					else {
						klipIntent.putExtra("requireAskFacebookLatestRequest", true);
					}
				}
			}
			else if( source.equals("email") ) {
				if( email != null ) {
					klipIntent.putExtra("EmailLogin", email);
					
					if( viewklipid != null ) {
						klipIntent.putExtra("viewklipid", viewklipid);
					}
					
					if( firstname != null )
						klipIntent.putExtra("firstname", firstname);
						
					if( lastname != null )
						klipIntent.putExtra("lastname", lastname);
					
					klipIntent.putExtra("setForceEmailSignUpLoginMode", true);
				}
				else {
					if( viewklipid != null && !showSignupDialog ) {
						klipIntent.setData( Uri.parse(getKlipViewActivityUri(viewklipid)) );
					}
				}
			}
			else if( source.equals("facebook") ) {
				// Both token and app id are needed here. With only one of them, the else branch
				// opens the klip only when no signup dialog is shown.
				if( facebooktoken != null && facebookAppId != null ) {
					// TODO merge sessions
					
					if( viewklipid != null ) {
						klipIntent.setData( Uri.parse(getKlipViewActivityUri(viewklipid)) );
					}
				}
				else {
					if( viewklipid != null && !showSignupDialog ) {
						klipIntent.setData( Uri.parse(getKlipViewActivityUri(viewklipid)) );
					}
				}
			}
		}
		
		
		return klipIntent;
	}


	private static Intent handleFacebookUri( Context caller, Uri uri ) {
		//FIXME here, we have to handle per app app-request
		return null;
	}
	
	
	/**
	 * Uri.encode escapes the id so reserved characters cannot break the query: "a b&c" becomes
	 * "a%20b%26c".
	 */
	public static String getKlipViewActivityUri( String klipId ) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("content://com.solbera.provider.klip/klip-view")
		  .append("?")
		  .append("klipId")
		  .append("=")
		  .append( Uri.encode(klipId) );
		
		return sb.toString();
	}
	
	
	/**
	 * Same pattern as getKlipViewActivityUri, against the user provider with a userId parameter.
	 */
	public static String getUserProfileActivityUri( String userId ) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("content://com.solbera.provider.user/basic-user")
		  .append("?")
		  .append("userId")
		  .append("=")
		  .append(Uri.encode(userId));
		
		return sb.toString();
		
	}
}
