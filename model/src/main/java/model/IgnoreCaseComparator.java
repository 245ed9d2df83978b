package model;

import java.util.Comparator;

/**
 * Orders strings ignoring case, so "The" and "the" are one key.
 */
public class IgnoreCaseComparator implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
