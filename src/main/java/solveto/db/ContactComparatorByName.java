package solveto.db;

import java.util.Comparator;

/**
 * Sorts contacts by last name, then first name, ignoring case. Contacts without a last name come
 * last, together.
 */
public class ContactComparatorByName implements Comparator<ContactCard>
{
	@Override
	public int compare(ContactCard c1, ContactCard c2)
	{
		int res = compareNames(c1.getLastName(), c2.getLastName());
		if (res == 0)
			res = compareNames(c1.getFirstName(), c2.getFirstName());
		return res;
	}

	/**
	 * Null and empty names are equal and sort after all others.
	 */
	static int compareNames(String n1, String n2)
	{
		boolean empty1 = n1 == null || n1.isEmpty();
		boolean empty2 = n2 == null || n2.isEmpty();
		if (empty1 || empty2)
			return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
		return n1.compareToIgnoreCase(n2);
	}
}
