package solveto.db;

/**
 * A card received from someone else and kept in the POP book, with where and when it was met.
 */
public class ContactCard extends Card
{
	private static final long serialVersionUID = 1L;

	private String date;
	private String place;
	private String note;
	private Boolean favorite;
	private Boolean deleted;
	private double longitude;
	private double lattitude;

	/** The popbook card_id column, the same value as {@link #getCardId()}. */
	public String getCardid() {
		return cardId;
	}

	public void setCardid(String cardId) {
		this.cardId = cardId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLattitude() {
		return lattitude;
	}

	public void setLattitude(double lattitude) {
		this.lattitude = lattitude;
	}
}
