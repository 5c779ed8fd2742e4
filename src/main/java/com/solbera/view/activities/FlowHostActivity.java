package com.solbera.view.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.solbera.page.PageFlowController;

/**
 * Activity hosting a page flow: the flow controller's page host is the content view, the flow is
 * started with the input taken from the starting intent, and back presses, activity results,
 * pause/resume, orientation changes and context menus are forwarded to it. The flow ends itself
 * (and finishes the activity); if the activity goes away first, the flow is interrupted.
 */
public abstract class FlowHostActivity<I, O> extends BaseKlipActivity {

	private PageFlowController<I, O> flowController;

	/**
	 * Called from initContentView, before any content view is set.
	 */
	protected abstract PageFlowController<I, O> createFlowController();

	/**
	 * The input the flow is started with; none by default.
	 */
	protected I getInputForFlow(Intent intent, Bundle savedInstanceState) {
		return null;
	}

	public PageFlowController<I, O> getFlowController() {
		return flowController;
	}

	@Override
	protected void initContentView(int width) {
		flowController = createFlowController();
		setContentView(flowController.getPageHostViewGroup());
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		super.doOnCreate(savedInstanceState);
		flowController.startPageFlow(getInputForFlow(getIntent(), savedInstanceState));
	}

	@Override
	protected void doOnPause() {
		super.doOnPause();
		flowController.pausePageFlow();
	}

	@Override
	protected void doOnResume() {
		flowController.resumePageFlow();
		super.doOnResume();
	}

	@Override
	protected void doOnDestroy() {
		// Has no effect once the flow has ended.
		flowController.interruptPageFlow();
		super.doOnDestroy();
	}

	@Override
	protected void doOnConfigurationChanged(Configuration newConfig) {
		super.doOnConfigurationChanged(newConfig);
		flowController.onConfigurationChanged();
	}

	@Override
	public void onBackPressed() {
		flowController.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		flowController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		flowController.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return flowController.onContextItemSelected(item);
	}
}
