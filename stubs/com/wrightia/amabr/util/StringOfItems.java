/*
 * Stand-in for the maker's list-of-items string helper (served by no registry): a text of items
 * joined by a separator. toString writes a separator after every item unless
 * setDropLastSeparator(true) leaves the last one out; a trailing separator read back ends the last
 * item and adds no empty one.
 */
package com.wrightia.amabr.util;

import java.util.ArrayList;
import java.util.List;

public class StringOfItems {

	private final String separator;
	private final List<String> items = new ArrayList<String>();
	private boolean dropLastSeparator = false;

	public StringOfItems(String text, String separator) {
		this.separator = separator;
		if (null != text && text.length() > 0) {
			int xStart = 0;
			int xEnd;
			while ((xEnd = text.indexOf(separator, xStart)) >= 0) {
				items.add(text.substring(xStart, xEnd));
				xStart = xEnd + separator.length();
			}
			if (xStart < text.length()) items.add(text.substring(xStart));
		}
	}

	public StringOfItems(String text, char separator) {
		this(text, String.valueOf(separator));
	}

	public void setDropLastSeparator(boolean dropLastSeparator) {
		this.dropLastSeparator = dropLastSeparator;
	}

	public int count() {
		return items.size();
	}

	public String valueOf(int index) {
		return (index < items.size()) ? items.get(index) : null;
	}

	/** With emptyAsNull, an empty item reads as null, as one past the end does. */
	public String valueOf(int index, boolean emptyAsNull) {
		String xResult = valueOf(index);
		return (emptyAsNull && null != xResult && xResult.length() == 0) ? null : xResult;
	}

	public void set(String item) {
		items.add(item);
	}

	public void remove(int index) {
		items.remove(index);
	}

	public String[] toArray() {
		return items.toArray(new String[0]);
	}

	public String toString() {
		StringBuilder xResult = new StringBuilder();
		for (String xItem : items) xResult.append(xItem).append(separator);
		if (dropLastSeparator && xResult.length() > 0) xResult.setLength(xResult.length() - separator.length());
		return xResult.toString();
	}
}
