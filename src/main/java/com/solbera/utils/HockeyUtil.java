/*
 * Registers HockeyApp crash reporting and update checks with an app id that setHockeyAppId must
 * store first, because registerCrashReporting only logs a warning and registers nothing while the
 * id is null. Each crash report gets a contact address from SharingPrefs and a description made
 * from the opening lines of the app's own log file, read by collectLogs.
 */
package com.solbera.utils;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HockeyUtil {
	/**
	 * Cap on how many lines of the log file are copied into a crash description.
	 */
	private static final int LINES_OF_LOG = 100;
	private static String HOCKEY_APP_ID = null;
	private static Logger logger = LoggerFactory.getLogger(HockeyUtil.class);

	public static void registerCrashReporting(final Context context) {

		if (HOCKEY_APP_ID != null) {
			CrashManager.register(context, HOCKEY_APP_ID, new KlipCrashManagerListener(context));
		} else {
			logger.warn("Hockey Application ID not set.");
		}
	}

	public static void setHockeyAppId(final String hockeyAppId) {
		HOCKEY_APP_ID = hockeyAppId;
	}

	private static class KlipCrashManagerListener extends CrashManagerListener {
		private Context context;

		public KlipCrashManagerListener(final Context context) {
			this.context = context;
		}

		@Override
		public String getContact() {
			return SharingPrefs.instance().getEmailAddressForHockey();
		}

		@Override
		public String getUserID() {
			return super.getUserID();
		}

		@Override
		public boolean onCrashesFound() {
			return true;
		}

		@Override
		public String getDescription() {
			String description = "Failed to retrieve logs.";
			// Only RuntimeException is caught here, so the description stays "Failed to retrieve
			// logs." in that case; IO errors and OutOfMemoryError are already turned into text
			// inside collectLogs.
			try {
				description = collectLogs(context);
			} catch (final RuntimeException e) {
				logger.error("Failed to retrieve logs", e);
			}
			return description;
		}
	}

	private static String collectLogs(final Context context) {
		logger.debug("Collecting logs ...");
		String logs = "";
		// The log is read from "klip.log" in the app's private files directory.
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "klip.log");

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();
			int linesCount = 0;
			while ((line != null) && (linesCount < LINES_OF_LOG)) {
				sb.append(line).append("\n");
				linesCount++;
				line = reader.readLine();
			}
			logs = sb.toString();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			logs = "Error while reading the log file: " + e.getMessage();
		} catch (OutOfMemoryError err) {
			file.delete();
			logs = "";
		} finally {
			// The reader is null when opening the file failed, for example a missing file, which
			// surfaces as an IOException in the catch above.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}

		return logs;
	}

	public static void checkForUpdates(final Activity activity) {
		UpdateManager.register(activity, HOCKEY_APP_ID);
	}
}
