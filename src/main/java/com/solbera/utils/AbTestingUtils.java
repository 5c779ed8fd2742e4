package com.solbera.utils;

/**
 * Contains names of AB tests and groups of participants.
 */
public class AbTestingUtils {


    /**
     * Groups or tests
     */
    public static final String WEBMAIL_SIGNUP = "webmail_signup";

    /**
     * Private so this holder of constants is never instantiated.
     */
    private AbTestingUtils(){

    }

}
