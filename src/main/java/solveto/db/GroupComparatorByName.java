package solveto.db;

import java.util.Comparator;

/**
 * Sorts groups by name, ignoring case; groups without a name come last.
 */
public class GroupComparatorByName implements Comparator<Group>
{
	@Override
	public int compare(Group g1, Group g2) {
		return ContactComparatorByName.compareNames(g1.getName(), g2.getName());
	}
}
