package solveto.contact;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import solveto.db.ContactCard;

/**
 * The phone's address book, through ContactsContract (READ_CONTACTS and WRITE_CONTACTS).
 */
public class ContactManager {

	/**
	 * @return true when the address book holds a contact under the card's full name
	 */
	public static boolean contactExists(Context context, ContactCard contact) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + "=?",
				new String[] { contact.getName() }, null);
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close();
		}
		return exists;
	}

	/**
	 * Adds the card to the address book: name, phones, e-mails, company and title, and the photo
	 * unless it is empty.
	 */
	public static void addContact(Context context, ContactCard contact, byte[] photo) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
				.withValue(StructuredName.FAMILY_NAME, contact.getLastName()).build());
		addValue(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.getMobilePhone(), Phone.TYPE, Phone.TYPE_MOBILE);
		addValue(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.getSecondPhone(), Phone.TYPE, Phone.TYPE_WORK);
		addValue(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, contact.getEmail1(), Email.TYPE, Email.TYPE_WORK);
		addValue(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, contact.getMail2(), Email.TYPE, Email.TYPE_OTHER);
		if (!isEmpty(contact.getCompany()) || !isEmpty(contact.getTitle())) {
			ops.add(data(Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getCompany())
					.withValue(Organization.TITLE, contact.getTitle())
					.withValue(Organization.TYPE, Organization.TYPE_WORK).build());
		}
		if (photo != null && photo.length > 0) {
			ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
		}
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A data row of the raw contact inserted first in the batch.
	 */
	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	private static void addValue(ArrayList<ContentProviderOperation> ops, String mimeType, String key,
			String value, String typeKey, int type) {
		if (!isEmpty(value)) {
			ops.add(data(mimeType).withValue(key, value).withValue(typeKey, type).build());
		}
	}

	/**
	 * As on the contact screen, the text "null" is no value.
	 */
	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty() || s.equals("null");
	}
}
