/*
 * A user's own card, extending the shared contact fields of Card with a design, a
 * physical-existence flag and an updated flag. toJson and customFieldToJson build the upload body,
 * and several key names there differ from the ones JSONParser reads back. Other methods manage the
 * card's temporary photo and preview images in the app's private files, and split or abbreviate
 * the holder's name.
 */
package solveto.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCard extends Card
{
	private static final long serialVersionUID = 1L;

	public static final String EXTRA = "perso_card";
	
	private CardDesign cardDesign;
	/**
	 * Boxed so that null can mean the server gave no value.
	 */
	private Boolean physicalExistence;
	private Boolean updated;

	/**
	 * Writes the design passed as the argument, not the cardDesign field, and embeds it as JSON
	 * text; org.json drops keys whose value is null, so unset fields are left out of the body.
	 */
	public JSONObject toJson(CardDesign cardDesign)
	{
		JSONObject json = new JSONObject();

		try {
			// The body's "uid" carries serverId, and the LinkedIn and custom-field keys differ
			// from the "linkedin_profile" and "custom_field_values" keys JSONParser reads.
			json.put("uid", this.serverId);
			json.put("first_name", this.firstName);
			json.put("last_name", this.lastName);
			json.put("job_title", this.title);
			json.put("company_name", this.company);
			json.put("mobile_phone", this.phone1);
			json.put("second_phone", this.phone2);
			json.put("email", this.mail1);
			json.put("email2", this.mail2);
			json.put("website", this.website);
			json.put("address", this.address);
			json.put("facebook_uid", this.facebookUid);
			json.put("linkedin_public_profile", this.linkedinProfileUrl);
			json.put("twitter", this.twitter);
			json.put("skype", this.skype);
			json.put("created_from", "android");
			json.put("updated_at", this.updatedAt);
			json.put("custom_fields", customFieldToJson());
			if (cardDesign != null)
				json.put("card_design", cardDesign.toJson().toString());
			
		} catch (JSONException e){
			e.printStackTrace();
		}
		return json;
	}

	public String customFieldToJson()
	{
		// Returns the list as JSON text, "[]" when customValues is null; public entries get
		// is_private false, then private entries true, in one flat array.
		JSONArray jArray = new JSONArray();
		if (customValues != null){
			try
			{
				for (String mapKey : customValues.keySet())
				{
					JSONObject jsonCF = new JSONObject();
					jsonCF.put("custom_field_name", mapKey);
					jsonCF.put("content", customValues.get(mapKey));
					jsonCF.put("is_private", false);
					jArray.put(jsonCF);
				}
				for (String mapKey : privateValues.keySet())
				{
					JSONObject jsonCF = new JSONObject();
					jsonCF.put("custom_field_name", mapKey);
					jsonCF.put("content", privateValues.get(mapKey));
					jsonCF.put("is_private", true);
					jArray.put(jsonCF);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return jArray.toString();
	}

	public byte[] getTemporaryPhoto(Context context)
	{
		byte[] photo = null;
		Bitmap bm;
		// The temporary photo lives in the app's private files under "tmp_" plus the profile
		// picture file name.
		File photoFile = context.getFileStreamPath("tmp_" + getProfilePictureFileName());

		if (photoFile.exists())
		{
			bm = BitmapFactory.decodeFile(photoFile.getPath());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			// Re-encodes the image as JPEG at quality 100 so the bytes have a fixed format
			// whatever the file held; returns null when no file exists.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			photo = baos.toByteArray();
		}
		return photo;
	}

	public void removeTmpPhoto(Context context)
	{
		File tmpPhotoFile = context.getFileStreamPath("tmp_" + getProfilePictureFileName());
		// The result of delete is ignored, so a missing file is a no-op.
		tmpPhotoFile.delete();
	}
	
	public void removePreviews(Context context)
	{
		// Previews are named by serverId, e.g. serverId 42 gives "42_front.jpg" and "42_back.jpg".
		File front = context.getFileStreamPath(serverId + "_front.jpg");
		File back = context.getFileStreamPath(serverId + "_back.jpg");
		front.delete();
		back.delete();
	}

	public CardDesign getCardDesign() {
		return cardDesign;
	}

	public void setCardDesign(CardDesign cardDesign) {
		this.cardDesign = cardDesign;
	}

	public Boolean getUpdated() {
		return updated;
	}

	public void setUpdated(Boolean updated) {
		this.updated = updated;
	}
	
	public void setFromName(String fullName)
	{
		String [] split;
		
		if (fullName != null && !fullName.isEmpty())
		{
			// Splits at the first space only: "Ann Marie Lee" gives first name "Ann" and last name
			// "Marie Lee"; a single word sets only the first name and leaves lastName as it was.
			split = fullName.split(" ", 2);
			this.firstName = split[0];
			if (split.length > 1)
				this.lastName = split[1];
		}
	}
	
	public String getFullNameInitials()
	{
		// Takes the first letter of each non-empty name, e.g. "Ann" and "Lee" give "AL"; returns
		// "" when both are missing.
		String res = "";
		
		if (firstName != null && !firstName.isEmpty())
			res += firstName.charAt(0);
		if (lastName != null && !lastName.isEmpty())
			res += lastName.charAt(0);
		
		return res;
	}

	public Boolean getPhysicalExistence() {
		return physicalExistence;
	}

	public void setPhysicalExistence(Boolean physicalExistence) {
		this.physicalExistence = physicalExistence;
	}
	
	
}
