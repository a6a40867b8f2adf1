/*
 * Holds a font's display name and the file names of its regular, italic and bold faces, each set
 * separately and null until then. It keeps only names, not file contents, and is Serializable with
 * a fixed serialVersionUID.
 */
package solveto.db;

import java.io.Serializable;

/**
 * A font by display name, with the asset files of its regular, italic and bold faces.
 */
public class Font implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String fileName;
	private String italicFontName;
	private String boldFontName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getItalicFontName() {
		return italicFontName;
	}

	public void setItalicFontName(String italicFontName) {
		this.italicFontName = italicFontName;
	}

	public String getBoldFontName() {
		return boldFontName;
	}

	public void setBoldFontName(String boldFontName) {
		this.boldFontName = boldFontName;
	}
}
