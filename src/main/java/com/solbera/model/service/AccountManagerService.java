/*
 * Declares a store of accounts: definitions are read and written as a whole, then listed, looked
 * up by type, added, created or deleted by object or by id.
 */
package com.solbera.model.service;

import com.solbera.model.domain.KlipAccount;

import java.util.List;

public interface AccountManagerService {
    public final static int ACCOUNT_TYPE_EMAIL = 0;
    public final static int ACCOUNT_TYPE_TWITTER = 1;
    public final static int ACCOUNT_TYPE_FACEBOOK = 2;
    public final static int ACCOUNT_TYPE_FACEBOOK_SHARING = 3;
    public final static int ACCOUNT_TYPE_TWITTER_SHARING = 4;
    public final static int ACCOUNT_TYPE_GOOGLE = 5;
    public final static int ACCOUNT_TYPE_GOOGLE_SHARING = 6;

    boolean readAccountDefinitions();

    boolean writeAccountDefinitions();

    List<KlipAccount> getAccounts();

    /**
     * The accountType argument here and in the next two methods takes one of the ACCOUNT_TYPE
     * codes declared above.
     */
    List<KlipAccount> getAccounts(int accountType);

    KlipAccount getActiveAccount(int accountType);

    void addAccount(KlipAccount account);

    KlipAccount createAccount(int accountType);

    boolean deleteAccount(KlipAccount account);

    boolean deleteAccount(String accountId);

}
