/*
 * Keeps each user's ten most recent distinct search queries, newest first, as a Java-serialized
 * LinkedList in a file named after the user inside the storage directory. Histories are loaded
 * lazily into a shared ConcurrentHashMap on first access and then served from memory. Every change
 * to a list is made while holding that list's monitor and is written straight back to its file. IO
 * and deserialization failures are rethrown as RuntimeException, and setStorageDirectory must run
 * first because every file path depends on it.
 */
package com.solbera.model.dao.impl;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.dao.SearchHistoryDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search History DAO implementation that stores the whole history for each user
 * in a separate file.
 */
public class SearchHistoryDaoImpl implements SearchHistoryDao {

    /**
     * This is the upper bound on a list's length; a history created from scratch is also padded to
     * exactly this many empty strings.
     */
    private static final int MAX_SIZE = 10;
    private static Logger logger = LoggerFactory.getLogger(SearchHistoryDaoImpl.class);

    private File storageDirectory;
    /**
     * Keyed by username. The lists stored here also serve as the lock objects for that user's
     * reads and writes.
     */
    private final Map<String, LinkedList<String>> userSearchHistories = new ConcurrentHashMap<String, LinkedList<String>>();

    @Inject
    public void setStorageDirectory(@Named("searchHistory.storage.directory") String storageDirectoryPath) {
        this.storageDirectory = new File(storageDirectoryPath);
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
    }


    /**
     * Returns the cached search history of the user, loading it from
     * storage the first time it is requested.
     */
    private LinkedList<String> initUserSearchHistory(String username) throws IOException, ClassNotFoundException {
        // Double-checked: the unlocked check skips the lock once the user is cached. The second
        // check under the lock stops two threads from both loading the file and replacing each
        // other's list, which would split the lock that callers rely on.
        if (!userSearchHistories.containsKey(username)) {
            synchronized (userSearchHistories) {
                if (!userSearchHistories.containsKey(username)) {
                    LinkedList<String> userSearchHistory = loadUserSearchHistory(username);
                    userSearchHistories.put(username, userSearchHistory);
                }
            }
        }
        return userSearchHistories.get(username);
    }


    private File createUserSearchHistoryFile(String username) {
        // For username "ana" the file is "ana.search_history".
        return new File(storageDirectory, username + ".search_history");
    }


    @SuppressWarnings("unchecked")
    private LinkedList<String> loadUserSearchHistory(String username) throws IOException, ClassNotFoundException {
        File userSearchHistoryStorageFile = createUserSearchHistoryFile(username);
        LinkedList<String> userSearchHistory;
        if (userSearchHistoryStorageFile.exists()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(userSearchHistoryStorageFile);
                ois = new ObjectInputStream(fis);
                userSearchHistory = (LinkedList<String>) ois.readObject();
            } finally {
                // Closing the ObjectInputStream also closes the FileInputStream under it. The file
                // stream is closed on its own only when the ObjectInputStream constructor failed.
                if (ois != null) {
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }
            }
        } else {
            // With no file yet, the list starts as MAX_SIZE empty strings, so each new query
            // pushes one placeholder out until real entries fill the list.
            userSearchHistory = new LinkedList<String>();
            for (int i = 0; i < MAX_SIZE; i++) {
                userSearchHistory.add("");
            }
        }
        return userSearchHistory;
    }


    private void saveUserSearchHistory(String userName, List<String> userSearchHistory) throws IOException {
        // This locks the same list the caller already holds, which Java allows because monitors
        // are reentrant. It keeps other writers from changing the list while it is being
        // serialized.
        synchronized (userSearchHistory) {
            File userSearchHistoryStorageFile = createUserSearchHistoryFile(userName);
            ObjectOutputStream oos = null;
            try {
                // append=false truncates the file, so the whole list is rewritten each time.
                oos = new ObjectOutputStream(new FileOutputStream(userSearchHistoryStorageFile, false));
                oos.writeObject(userSearchHistory);
                oos.flush();
            } finally {
                if (oos != null) {
                    oos.close();
                }
            }
        }
    }


    @Override
    public void saveSearchQuery(String query, String username) {
        if (query == null || query.trim().length() == 0) {
            logger.debug("Did not save a null or empty query for username: " + username);
        } else {
            try {
                LinkedList<String> userSearchHistory = initUserSearchHistory(username);
                synchronized (userSearchHistory) {
                    // Repeating the newest query changes nothing and skips the file write.
                    if (userSearchHistory.isEmpty() || (userSearchHistory.getFirst() == null)
                            || !userSearchHistory.getFirst().equals(query)) {
                        // A query already in the list is moved to the front rather than
                        // duplicated; remove drops only its first occurrence.
                        if (userSearchHistory.contains(query)) {
                            userSearchHistory.remove(query);
                        }
                        userSearchHistory.addFirst(query);
                        // Example: with ten entries, a new query makes eleven and the oldest is
                        // dropped. Moving an existing entry keeps the count at ten, so nothing is
                        // dropped.
                        if (userSearchHistory.size() > MAX_SIZE) {
                            userSearchHistory.removeLast();
                        }
                        saveUserSearchHistory(username, userSearchHistory);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSearchQueries(String username) {
        try {
            List<String> userSearchHistory = initUserSearchHistory(username);
            // Returns a copy, so callers cannot change the cached list through the result.
            return new ArrayList<String>(userSearchHistory);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearSearchQueries(String username) {
        try {
            LinkedList<String> userSearchHistory = initUserSearchHistory(username);
            File userSearchHistoryStorageFile = createUserSearchHistoryFile(username);
            // When no file exists yet, delete returns false. The cached list then stays in place
            // and only a debug message is logged.
            if (userSearchHistoryStorageFile.delete()) {
                //success
                userSearchHistory.clear();
                // Removing the cache entry makes the next access reload from disk, which recreates
                // the padded empty list because the file is gone.
                userSearchHistories.remove(username);
            } else {
                logger.debug("Could not delete file: " + userSearchHistoryStorageFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
