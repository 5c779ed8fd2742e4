/*
 * Hosts the share page flow: it creates a ShareFlowController with this activity and its injector,
 * and passes it the klip id from the "KlipId" extra, or null when there are no extras.
 */
package com.solbera.view.activities;

import android.content.Intent;
import android.os.Bundle;

import com.solbera.page.PageFlowController;
import com.solbera.page.flow.ShareFlowController;

public class ShareFlowActivity extends FlowHostActivity<String, Void> {
	@Override
	protected PageFlowController<String, Void> createFlowController() {
		return new ShareFlowController(this, getInjector());
	}

	@Override
	protected String getInputForFlow(Intent intent, Bundle savedInstanceState) {
		String klipIdToShare = null;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			klipIdToShare = (String)extras.getSerializable("KlipId");
		}
		return klipIdToShare;		
	}
}
