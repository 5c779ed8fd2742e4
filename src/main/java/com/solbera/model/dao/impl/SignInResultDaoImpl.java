/*
 * Stores the latest sign-in result as five separate entries in a dedicated SharedPreferences file
 * and rebuilds a SignInResult from them on read. The uid entry marks whether a result exists: get
 * returns null when it is absent. delete removes every entry from the file.
 */
package com.solbera.model.dao.impl;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.SignInResultDao;
import com.solbera.model.domain.SignInResult;

/**
 * Implementation of the sign in results DAO.
 * Database data is persisted as SharedPreferences file.
 */
@Singleton
public class SignInResultDaoImpl implements SignInResultDao {

    private static final String SUCCESS = "success";
    private static final String UID = "uid";
    private static final String SECRET = "secret";
    private static final String NEW_EMAIL = "new_email";
    private static final String EMAIL_SENT = "email_sent";
    private SharedPreferences sharedPreferences;

    @Inject
    public void setSharedPreferences(@Named("klip-signInResult.preferences") SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void save(SignInResult signInResult) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Each call overwrites all five keys, and commit writes them synchronously in one batch.
        editor.putBoolean(SUCCESS, signInResult.isSuccess());
        editor.putString(UID, signInResult.getUid());
        editor.putString(SECRET, signInResult.getSecret());
        editor.putBoolean(NEW_EMAIL, signInResult.isNewemail());
        editor.putBoolean(EMAIL_SENT, signInResult.isEmailsent());
        editor.commit();
    }

    @Override
    public SignInResult get() {
        SignInResult result = null;
        boolean success = this.sharedPreferences.getBoolean(SUCCESS, false);
        String uid = this.sharedPreferences.getString(UID, null);
        // In SharedPreferences, putting a null string removes the key, so a result saved without a
        // uid reads back as null. When the uid is present, missing boolean keys default to false.
        if (uid != null) {
            String secret = this.sharedPreferences.getString(SECRET, null);
            boolean newEmail = this.sharedPreferences.getBoolean(NEW_EMAIL, false);
            boolean emailSent = this.sharedPreferences.getBoolean(EMAIL_SENT, false);
            result = new SignInResult(success, uid, secret, newEmail, emailSent);
        }
        return result;
    }

    @Override
    public void delete() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // clear empties this whole preferences file, not just the five keys above, and commit
        // applies it before returning.
        editor.clear();
        editor.commit();
    }
}
