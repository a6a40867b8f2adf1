/*
 * Sets a span's text in a font loaded from the app's assets, both when text is measured and when
 * it is drawn, with subpixel positioning on. Each font file is loaded once and kept in a static
 * cache shared by every span.
 */
package solveto.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Span that draws its text with a font of the assets, used for the action bar titles.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	/**
	 * Keyed by asset path and never emptied, so a font stays loaded for the life of the process.
	 */
	private static HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
	private Typeface typeface;

	public TypefaceSpan(Context context, String fontName) {
		typeface = cache.get(fontName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontName);
			cache.put(fontName, typeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
