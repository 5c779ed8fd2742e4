/*
 * Keeps pages on a last-in, first-out stack so the most recently added page is the current one;
 * removing or reading the current page on an empty stack returns null instead of throwing.
 */
package com.solbera.page.stack;

import com.solbera.page.Page;

import java.util.EmptyStackException;
import java.util.Stack;

public class StackedPageNavigation implements PageNavigation {
	
	private Stack<Page> pageStack;
	
	public StackedPageNavigation() {
		pageStack = new Stack<Page>();
	}

	@Override
	public void addPage(Page page) {
		pageStack.add(page);
	}

	@Override
	public Page removeCurrentPage() {
		Page page = null;
		try {
			page = pageStack.pop();
		} catch (EmptyStackException e) {
			
		}
		return page;
	}

	@Override
	public Page getCurrentPage() {
		Page page = null;
		try {
			page = pageStack.peek();
		} catch (EmptyStackException e) {
			
		}
		return page;
	}

}
