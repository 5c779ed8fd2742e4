package com.solbera.page.stack;

import com.solbera.page.Page;

/**
 * Ordered page history; removing and getting both act on the current page.
 */
public interface PageNavigation {
	
	//Add a new page to navigation
	void addPage(Page page);
	//Remove the current page from navigation
	Page removeCurrentPage();
	//Get current page
	Page getCurrentPage();

}
