/*
 * Holds a group's id, name, colour and note along with its member contacts, kept in the order they
 * were added. GroupComparatorByName orders groups by name.
 */
package solveto.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named, coloured group of POP book contacts. The contacts list stays null until one is added.
 */
public class Group implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setId is called; color is an int that defaults to 0.
	 */
	private Integer id;
	private String name;
	private int color;
	private String note;
	private ArrayList<ContactCard> contacts;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ArrayList<ContactCard> getContacts() {
		return contacts;
	}

	public void addContact(ContactCard contact)
	{
		// The list is created here on the first add, so getContacts returns null for an empty
		// group.
		if (contacts == null)
			contacts = new ArrayList<ContactCard>();
		contacts.add(contact);
	}
}
