/*
 * Starts the application: the constructor stores the instance in a static field, and onCreate has
 * the Guice injector fill its fields. It then initializes the controller's model and the one-tap
 * comment map, and starts Fiksu tracking while dropping any FiksuIntegrationError.
 * addApplicationModules adds the configuration module, and getAppContext exposes the base context
 * statically.
 */
package com.solbera.application;

import android.content.Context;

import com.fiksu.asotracking.FiksuIntegrationError;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.inject.Inject;
import com.solbera.controller.KlipController;
import com.solbera.utils.EmojiFilter;

import java.util.List;

import roboguice.application.RoboApplication;

public class KlipApplication extends RoboApplication {
    static KlipApplication instance;

    @Inject
    private KlipController klipController;

    public KlipApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before the next call, or klipController is still null.
        getInjector().injectMembers(instance);

        klipController.initializeModel();
        EmojiFilter.initOneTapCommentMap(getAppContext());

        try {
            FiksuTrackingManager.initialize(this);
        } catch (FiksuIntegrationError fiksuIntegrationError) {
        }
    }

    @Override
    protected void addApplicationModules(List<com.google.inject.Module> modules) {
        modules.add(new KlipConfigurationModule(this));
    }

    public static Context getAppContext() {
        // Returns null if no instance has been constructed yet.
        return instance == null ? null : instance.getBaseContext();
    }

}
