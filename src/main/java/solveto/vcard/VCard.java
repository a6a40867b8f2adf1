package solveto.vcard;

import solveto.db.ContactCard;

/**
 * VCard
 *
 */
public class VCard {

	/**
	 * Create a contact from a received VCard
	 * @param vCard
	 * @return
	 */
	public static ContactCard parseVCard(String vCard) {
		CharSequence sep = "\r?\n";
		ContactCard contact = new ContactCard();
		// Lines end with "\n" or, as the standard has it, "\r\n"; neither stays in a value.
		String[] line = vCard.split(sep.toString());

		for (int i = 0; i < line.length; i++) {
			// The limit of 2 splits only at the first ":", so values such as URLs keep their own
			// colons.
			String[] inline = line[i].split(":", 2);

			if (inline.length > 1) {
				String header = inline[0];
				String content = inline[1];
				if (header.equals("TITLE"))
					contact.setTitle(content);
				else if (header.equals("ORG")) {
					if (content.contains(";")) { // Start with company, then
													// department, ...
						contact.setCompany(content.split(";")[0]);
						// The limit -1 keeps trailing empty parts, so "Acme;" gives an empty
						// department.
						contact.setDepartment(content.split(";", -1)[1]);
					} else
						contact.setCompany(content);
				} else if (header.equals("N")) {
					// Last name, then first name; the middle name, prefixes and suffixes after them
					// are not kept. "Doe;John;Q" gives John Doe, "Doe;" no name.
					if (content.contains(";")
							&& content.split(";").length >= 2) {
						contact.setFirstName(content.split(";")[1]);
						contact.setLastName(content.split(";")[0]);
					}
				} else if (header.startsWith("EMAIL") && header.contains("PREF"))
					contact.setMail1(content);
				else if (header.startsWith("EMAIL") && !header.contains("PREF"))
					contact.setMail2(content);
				else if (header.startsWith("TEL")) {
					if (header.contains("CELL"))
						contact.setMobilePhone(content);
					else if (header.contains("WORK"))
						contact.setSecondPhone(content);
				} else if (header.equals("URL") && !content.equals("")) {
					if (!content.startsWith("http://")
							&& !content.startsWith("https://"))
						contact.setWebsite("http://" + content);
					else
						contact.setWebsite(content);
				} else if (header.equals("UID"))
					contact.setUID(content);
				else if (header.contains("ADR")) {
					// Leading empty ADR fields are stripped, and the remaining separators become
					// line breaks. ";;1 Main St;Town" gives "1 Main St\nTown".
					while(content.startsWith(";"))
						content = content.substring(1);
					contact.setAddress(content.replaceAll(";","\n"));
				}
				else if (header.startsWith("SOCIALPROFILE")) {
					if (header.contains("FACEBOOK") && !content.equals(""))
						contact.setFacebook(true);
					else if (header.contains("LINKEDIN") && !content.equals("")){
						contact.setLinkedin(true);
						contact.setLinkedinProfileUrl(content);
					}
					else if (header.contains("SKYPE") && !content.equals("")){
						contact.setSkype(content);
					}
					else if (header.contains("TWITTER") && !content.equals(""))
						if(!content.equals("") && content.charAt(0) != '@'){
							contact.setTwitter("@"+content);
						}else{
							contact.setTwitter(content);
						}
				} else if(header.equals("NOTE")){
					contact.setTagline(content);
				}
			}
		}
		return contact;
	}

}
