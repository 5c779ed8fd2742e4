/*
 * Starts the app's three background services when the broadcast arrives: the upload queue and
 * events services by their class, and the HTTP service by an action named after its class.
 */
package com.solbera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbera.model.service.impl.EventsServiceImpl;
import com.solbera.model.service.impl.KlipHttpService;
import com.solbera.model.service.impl.QueuedUploadService;

public class KlipBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		//Kick off QueuedUploadService
		Intent uploadIntent = new Intent(context, QueuedUploadService.class);
		context.startService(uploadIntent);
		
		//Kick off EventsServiceImpl
		Intent loggerIntent = new Intent(context, EventsServiceImpl.class);
		context.startService(loggerIntent);
		
		//Kick off KlipHttpService
		Intent httpIntent = new Intent(KlipHttpService.class.getName()).setPackage(context.getPackageName());
		// Setting the package keeps this action-based intent to services of this app.
		context.startService(httpIntent);
	}

}
