/*
 * Holds the caption being edited and the page title. saveComment copies the current caption into
 * the PostVideoPage given at construction, so the edited caption reaches that page only when
 * saveComment is called.
 */
package com.solbera.page.entercaption;

import com.solbera.page.Page;
import com.solbera.page.postvideo.PostVideoPage;

public class EnterCaptionPage implements Page {

	private String caption;
	private PostVideoPage postVideoPage;
	private String pageTitle;
	
	public EnterCaptionPage(String caption, PostVideoPage postVideoPage, String pageTitle) {
		this.caption = caption;
		this.postVideoPage = postVideoPage;
		this.pageTitle = pageTitle;
	}
	
	public String getCaption() {
		return caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public void saveComment() {
		postVideoPage.setComment(caption);
	}
	
	public String getPageTitle() {
		return pageTitle;
	}
}
