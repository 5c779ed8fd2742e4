/*
 * Implements Android's SectionIndexer over an adapter of Friend items by grouping positions into
 * sections by each friend's origin string. The constructor scans the adapter once, expecting items
 * with the same origin to sit next to each other. For each origin it records a section type from a
 * fixed table (featured through webmail, 0 to 5) and its first and last positions. Later changes
 * to the adapter are not reflected. Lookups search these records by type, and a type with no items
 * maps to the position just after the nearest lower-numbered section that exists.
 */
package com.solbera.model.domain;

import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactProviderIndexer implements SectionIndexer {

	/**
	 * One contiguous run of adapter positions, inclusive at both ends, with its section type and
	 * origin label.
	 */
	private class SectionInfoHolder {
		int type;
		int firstPosition;
		int lastPosition;
		String sectionLabel;
		
		SectionInfoHolder (int type, int firstPosition, int lastPosition, String label) {
			this.type=type;
			this.firstPosition=firstPosition;
			this.lastPosition=lastPosition;
			this.sectionLabel=label;
		}
	}

	public static final int FEATURED_SECTION=0;
	public static final int FACEBOOK_SECTION=1;
	public static final int TWITTER_SECTION=2;
	public static final int KLIP_SECTION=3;
	public static final int ADDRESSBOOK_SECTION=4;
	public static final int WEBMAIL_SECTION=5;

	private static Logger logger = LoggerFactory
			.getLogger(ContactProviderIndexer.class);

	private HashMap<String,SectionInfoHolder> sections;
	private HashMap<String,Integer> sectionTypesMap;
	private ArrayAdapter<Friend> adapter;

	public ContactProviderIndexer(ArrayAdapter<Friend> adapter) {
		long startTime=System.currentTimeMillis();
		sections=new HashMap<String, SectionInfoHolder>();
		sectionTypesMap=new HashMap<String,Integer>();
		sectionTypesMap.put("featured", FEATURED_SECTION);
		sectionTypesMap.put("facebook", FACEBOOK_SECTION);
		sectionTypesMap.put("twitter", TWITTER_SECTION);
		sectionTypesMap.put("klip", KLIP_SECTION);
		sectionTypesMap.put("addressbook", ADDRESSBOOK_SECTION);
		sectionTypesMap.put("webmail", WEBMAIL_SECTION);
		this.adapter=adapter;
		String current = null;
		SectionInfoHolder lastSection=null;
		int pos=0;
		for (pos=0; pos<adapter.getCount(); pos++) {
			Friend f=adapter.getItem(pos);
			// A new run can begin only when the origin differs from the previous item's origin.
			if ((current == null) || current.compareTo(f.getOrigin())!=0) {
				current = f.getOrigin();
				if (!sections.containsKey(current)) {
					// The previous run is closed at the position before this one and only then
					// stored. The run in progress therefore lives only in lastSection until the
					// next new origin or the end of the loop.
					if (lastSection != null) {
						lastSection.lastPosition=pos-1;
						sections.put(lastSection.sectionLabel, lastSection);
					}
					
					lastSection = new SectionInfoHolder(sectionTypesMap.get(current), pos, pos, current);	
				}
					
			}
		}
		// After the loop pos equals the item count, so the final run ends at the last item.
		if (lastSection != null) {
			lastSection.lastPosition=pos-1;
			if (current != null) sections.put(lastSection.sectionLabel, lastSection);
		}
		logger.debug("Total time for sections computing: {} ms", (System.currentTimeMillis()-startTime));
	}
	
	
	@Override
	public int getPositionForSection(int section) {
		for (String key: sections.keySet()) {
			SectionInfoHolder sec= sections.get(key);
			if (sec.type == section) return sec.firstPosition;
		}
		
		// Example: with runs facebook 0-4 and addressbook 5-9, asking for twitter (2) finds no
		// twitter run. getLastPositionForSection(1) gives 4, so 5 is returned.
		return getLastPositionForSection(section-1)+1;
	}
	
	public int getSectionForOrigin(String origin) {
		return sectionTypesMap.get(origin);
				
	}
	
	public int getLastPositionForOrigin(String origin) {
		SectionInfoHolder section = sections.get(origin);
		if (section != null) return section.lastPosition;
		else 
			return -1;
	}
	
	public int getLastPositionForSection(int section) {
		for (String key: sections.keySet()) {
			SectionInfoHolder sec= sections.get(key);
			if (sec.type == section) return sec.lastPosition;
		}
		
		// Walks down through lower types until one has a run. Below type 0 it returns -1, so an
		// empty featured section starts at position 0.
		if (section <=0) return -1;
		else 
			return getLastPositionForSection(section-1);
	}
	
	
	@Override
	public int getSectionForPosition(int position) {
		String origin = adapter.getItem(position).getOrigin();
		SectionInfoHolder section = sections.get(origin);
		// Origins with no recorded run fall back to the featured section.
		if (section != null) return section.type;
		else
			return FEATURED_SECTION;
		
		
	}

	@Override
	public Object[] getSections() {
		// One slot per section type, indexed by type; slots for types with no run stay null.
		String[] sectionList = new String[6];

		for (String key: sections.keySet()) {
			SectionInfoHolder sec= sections.get(key);
			sectionList[sec.type] = sec.sectionLabel;
		}

		return sectionList;
	}

}
