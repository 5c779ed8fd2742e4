/*
 * Lets a screen be told to show or hide reply klips.
 */
package com.solbera.view;

public interface VideoRepliesPresentation {

    public void showReplyKlips();
    public void hideReplyKlips();
}
