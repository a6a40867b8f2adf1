package solveto.facebook;

import java.io.Serializable;

/**
 * One of the user's Facebook photos: the address of its thumbnail and of the full image.
 */
public class FacebookPicture implements Serializable {
	private static final long serialVersionUID = 1L;

	private String thumbnailUrl;
	private String url;

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
