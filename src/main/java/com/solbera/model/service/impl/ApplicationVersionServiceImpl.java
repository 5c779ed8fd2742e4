package com.solbera.model.service.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.solbera.model.dao.ApplicationVersionDao;
import com.solbera.model.domain.ApplicationVersion;
import com.solbera.model.service.ApplicationVersionListener;
import com.solbera.model.service.ApplicationVersionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built by hand in KlipConfigurationModule (before the injector exists), so the collaborators
 * come through plain setters. The current version is read from the package info; the last seen
 * one is kept by the ApplicationVersionDao.
 */
public class ApplicationVersionServiceImpl implements ApplicationVersionService {

	private static Logger logger = LoggerFactory.getLogger(ApplicationVersionServiceImpl.class);

	private Context context;
	private ApplicationVersionDao applicationVersionDao;
	private final List<ApplicationVersionListener> listeners = new CopyOnWriteArrayList<ApplicationVersionListener>();

	public void setContext(Context context) {
		this.context = context;
	}

	public void setApplicationVersionDao(ApplicationVersionDao applicationVersionDao) {
		this.applicationVersionDao = applicationVersionDao;
	}

	/**
	 * Throws a RuntimeException when the package info cannot be read.
	 */
	@Override
	public ApplicationVersion getCurrentApplicationVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return new ApplicationVersion(packageInfo.versionName, packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Package info not found for " + context.getPackageName(), e);
		}
	}

	/**
	 * E.g. "2.1.0 (210)".
	 */
	@Override
	public String getCurrentApplicationVersionString() {
		ApplicationVersion version = getCurrentApplicationVersion();
		return version.getName() + " (" + version.getCode() + ")";
	}

	/**
	 * Stores the current version and tells every listener when it differs from the stored one,
	 * including the first run, when nothing is stored yet (oldVersion is then null).
	 */
	@Override
	public void updateCurrentApplicationVersion() {
		ApplicationVersion newVersion = getCurrentApplicationVersion();
		ApplicationVersion oldVersion = applicationVersionDao.getApplicationVersion();
		if (oldVersion == null || oldVersion.getCode() != newVersion.getCode()
				|| !TextUtils.equals(oldVersion.getName(), newVersion.getName())) {
			logger.info("Application version changed from " + (oldVersion == null ? "none" : oldVersion.getName() + "-" + oldVersion.getCode())
					+ " to " + newVersion.getName() + "-" + newVersion.getCode());
			applicationVersionDao.save(newVersion);
			for (ApplicationVersionListener listener : listeners) {
				listener.onApplicationVersionChanged(oldVersion, newVersion);
			}
		}
	}

	@Override
	public void addApplicationVersionListener(ApplicationVersionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeApplicationVersionListener(ApplicationVersionListener listener) {
		listeners.remove(listener);
	}
}
