/*
 * Receiver that FindMessageesFetcher fills with fetched users per section and tells whether a
 * section is fetching, empty or has more pages.
 */
package com.solbera.view.messaging;

import com.solbera.model.domain.BasicUser;
import com.solbera.view.messaging.FindMessageesAdapter.MessageesSectionType;

import java.util.List;

/** 
 * Registered object will allow appending messagees
 */
public interface MessageesAppender {

    public void addMessagee(MessageesSectionType sectionType, BasicUser user);
    
    public void addMessagees(MessageesSectionType sectionType, BasicUser[] users);
    
    public void addMessagees(MessageesSectionType sectionType, List<BasicUser> users);

    public void updateSectionsOrder(List<String> newOrder);

    /**
     * The fetcher passes true while a section's fetched count is below its known total.
     */
    public void setMoreDataAvailable(MessageesSectionType sectionType, boolean available);

    public void setNoResults(MessageesSectionType sectionType);
    
    public void setFetching(MessageesSectionType sectionType);
    
}
