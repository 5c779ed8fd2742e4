/*
 * Reads error names and messages out of JSON error bodies, maps them to Android string resources,
 * and recognises the user-deleted HTTP error. A per-thread tag set through setTag scopes the keys:
 * isUserDeletedException reads the tag itself, while the resource lookups take it as an argument.
 * Both resource lookups build a key error_[tag_]code_name, using unknown when the body yields no
 * name.
 */
package com.solbera.utils;

import android.content.res.Resources;

import com.solbera.model.domain.KlipErrors;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class ExceptionUtils {

    private static Logger logger = LoggerFactory.getLogger(ExceptionUtils.class);

    /**
     * Keys here have no error_ prefix; they are matched against the tag_status_name text built by
     * isUserDeletedException.
     */
    private static final Set<String> USER_DELETED_ERRORS = new HashSet<String>();

    static {
        USER_DELETED_ERRORS.add("getuser_404_DELETED");
    }

    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Each thread sees only the tag it set, and null until it sets one.
     */
    private static ThreadLocal<String> tl = new ThreadLocal<String>();

    public static void setTag(String tag) {
        tl.set(tag);
    }

    public static String getTag() {
        return tl.get();
    }

    /**
     * Returns null when the body cannot be parsed as KlipErrors; otherwise the first error's name
     * as KlipErrors gives it.
     */
    public static String findErrorName(String errorBody) {
        try {
            KlipErrors errors = objectMapper.readValue(errorBody, KlipErrors.class);
            return errors.getFirstErrorName();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    public static String findErrorMessage(String errorBody) {
        try {
            KlipErrors errors = objectMapper.readValue(errorBody, KlipErrors.class);
            return errors.getFirstErrorMessage();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Example: tag login, code 401 and error name BAD_PASSWORD give error_login_401_BAD_PASSWORD;
     * with no tag, error_401_BAD_PASSWORD. getIdentifier returns 0 when no such string exists.
     */
    public static int findErrorMessageId(int errorCode, String tag, String errorBody, Resources resources) {
        logger.debug("errorCode = " + errorCode + ", tag = " + tag + ", errorBody = " + errorBody);
        StringBuilder idName = new StringBuilder("error_");
        if (tag != null) {
            idName.append(tag).append('_');
        }
        idName.append(errorCode).append('_');
        String errorName = findErrorName(errorBody);
        if (errorName != null) {
            idName.append(errorName);
        } else {
            idName.append("unknown");
        }

        return resources.getIdentifier(idName.toString(), "string", "com.solbera");
    }

    public static String findErrorMessageToDisplay(int errorCode, String tag, String errorBody, Resources resources) {
        logger.debug("errorCode = " + errorCode + ", tag = " + tag + ", errorBody = " + errorBody);
        StringBuilder idName = new StringBuilder("error_");
        if (tag != null) {
            idName.append(tag).append('_');
        }
        idName.append(errorCode).append('_');
        String errorName = findErrorName(errorBody);
        if (errorName != null) {
            idName.append(errorName);
        } else {
            idName.append("unknown");
        }

        int resourceId = resources.getIdentifier(idName.toString(), "string", "com.solbera");
        if (resourceId != 0) {
            try {
                String errorMessage = resources.getString(resourceId);
                // A resource that exists but is blank defers to the server's own message from the
                // body, which may itself be null.
                if (errorMessage.trim().isEmpty()) {
                    errorMessage = findErrorMessage(errorBody);
                }
                return errorMessage;
            } catch (Resources.NotFoundException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        // Null when no resource matches or it cannot be loaded.
        return null;
    }

    public static boolean isUserDeletedException(Exception e) {

        if (e instanceof HttpStatusCodeException) {
            HttpStatus responseHttpStatus = ((HttpStatusCodeException) e).getStatusCode();
            String errorBody = ((HttpStatusCodeException) e).getResponseBodyAsString();
            String errorName = findErrorName(errorBody);

            // This key has no error_ prefix and uses the status's string form; the stored key
            // matches only when the tag is getuser, the status text is 404 and the error name is
            // DELETED.
            String tag = getTag();
            StringBuilder idName = new StringBuilder();
            if (tag != null) {
                idName.append(tag).append('_');
            }
            idName.append(responseHttpStatus).append('_');
            if (errorName != null) {
                idName.append(errorName);
            } else {
                idName.append("unknown");
            }
            if (USER_DELETED_ERRORS.contains(idName.toString())) {
                return true;
            }
        }
        // Any exception that is not an HttpStatusCodeException answers false.
        return false;
    }

}
