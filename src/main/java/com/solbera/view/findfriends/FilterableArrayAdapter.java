package com.solbera.view.findfriends;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Friend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Array adapter (mutators notify the observers, as ArrayAdapter does) whose filter keeps the items
 * whose display text contains the constraint, ignoring case: a Friend's first and last name and
 * e-mails, a BasicUser's handle and name. While a filter is applied, the unfiltered items are kept
 * aside and every mutation is applied to them as well.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final Object lock = new Object();
	private final Context context;
	private List<T> objects = new ArrayList<T>();
	/** The unfiltered items while a filter is applied, null otherwise. */
	private List<T> originalValues;
	private ItemFilter filter;

	/**
	 * The row layout id is not used here; the subclasses build their own rows in getView.
	 */
	public FilterableArrayAdapter(Context context, int textViewResourceId) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void add(T object) {
		synchronized (lock) {
			if (originalValues != null) {
				originalValues.add(object);
			}
			objects.add(object);
		}
		notifyDataSetChanged();
	}

	public void addAll(Collection<? extends T> collection) {
		synchronized (lock) {
			if (originalValues != null) {
				originalValues.addAll(collection);
			}
			objects.addAll(collection);
		}
		notifyDataSetChanged();
	}

	public void addAll(T... items) {
		addAll(Arrays.asList(items));
	}

	public void remove(T object) {
		synchronized (lock) {
			if (originalValues != null) {
				originalValues.remove(object);
			}
			objects.remove(object);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		synchronized (lock) {
			if (originalValues != null) {
				originalValues.clear();
			}
			objects.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public T getItem(int position) {
		return objects.get(position);
	}

	public int getPosition(T item) {
		return objects.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ItemFilter();
		}
		return filter;
	}

	private static String getDisplayText(Object item) {
		StringBuilder sb = new StringBuilder();
		if (item instanceof Friend) {
			Friend friend = (Friend) item;
			append(sb, friend.getFirstName());
			append(sb, friend.getLastName());
			if (friend.getEmails() != null) {
				for (String email : friend.getEmails()) {
					append(sb, email);
				}
			}
		} else if (item instanceof BasicUser) {
			BasicUser user = (BasicUser) item;
			append(sb, user.getHandle());
			append(sb, user.getFirstName());
			append(sb, user.getLastName());
		} else if (item != null) {
			append(sb, item.toString());
		}
		return sb.toString().toLowerCase(Locale.getDefault());
	}

	private static void append(StringBuilder sb, String text) {
		if (text != null) {
			sb.append(text).append(' ');
		}
	}

	/**
	 * A null or blank constraint restores all items.
	 */
	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<T> values;
			synchronized (lock) {
				if (originalValues == null) {
					originalValues = new ArrayList<T>(objects);
				}
				values = new ArrayList<T>(originalValues);
			}

			if (constraint == null || constraint.toString().trim().length() == 0) {
				results.values = values;
				results.count = values.size();
			} else {
				String search = constraint.toString().trim().toLowerCase(Locale.getDefault());
				List<T> matches = new ArrayList<T>();
				for (T value : values) {
					if (getDisplayText(value).contains(search)) {
						matches.add(value);
					}
				}
				results.values = matches;
				results.count = matches.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (lock) {
				objects = (List<T>) results.values;
				if (constraint == null || constraint.toString().trim().length() == 0) {
					originalValues = null;
				}
			}
			notifyDataSetChanged();
		}
	}
}
