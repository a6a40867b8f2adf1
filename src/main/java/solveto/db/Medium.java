package solveto.db;

import java.io.Serializable;

/**
 * A document attached to a card: its URL (or a local path before upload) and its file name.
 */
public class Medium implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String url;
	private String name;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
