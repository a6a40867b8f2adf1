/*
 * Pages a ViewPager through the user's cards, one ImageView per card, showing either the front or
 * the back image from the app's private files. A parallel list of flags records which side each
 * position shows, and returnCard flips one flag. getItemPosition always answers POSITION_NONE, so
 * a later notifyDataSetChanged makes the pager rebuild its pages and load the other side. Images
 * load synchronously through the ImageLoader singleton, which is set up on first use, and get
 * rounded corners.
 */
package solveto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.PersonalCard;
import solveto.utils.BitmapUtils;

/**
 * Adapter which manage the user cards
 * 
 * 
 */
public class PersonalCardsAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<PersonalCard> list;
	/**
	 * One flag per position, true when the back side shows. The flags are indexed by position, not
	 * tied to a card.
	 */
	private ArrayList<Boolean> listReturned;

	public PersonalCardsAdapter(Context c, ArrayList<PersonalCard> list) {
		context = c;
		this.list = list;
		listReturned = new ArrayList<Boolean>();

		for (int i = 0; i < this.list.size(); ++i)
			listReturned.add(false);

	}

	/**
	 * Return the position of the card in the adapter
	 * 
	 * @param card
	 * @return the position of the card, 0 if it is not found
	 */
	public int getCardPos(PersonalCard card) {
		// Cards match by UID only. A null UID on either side never matches, and a card that isn't
		// found gets 0, which is also the first card's position.
		if (card.getUID() != null)
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getUID() != null)
					if (list.get(i).getUID().equals(card.getUID())) {
						return i;

					}
			}
		return 0;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the ImageView itself.
		return view == ((ImageView) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		PersonalCard card = list.get(position);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setPadding(10, 0, 10, 0);

		// Adds front-side flags when the card list has outgrown the flag list, for example after
		// setList with more cards.
		while (position >= listReturned.size()) {
			listReturned.add(false);
		}

		File filePath = null;
		// Each side tries "<UID>_<side>.jpg" first, then "<idDB>_<side>.png". If neither file
		// exists, the generic card image is shown.
		if (listReturned.get(position)) {

			filePath = context.getFileStreamPath(card.getUID() + "_back.jpg");
			if (!filePath.exists()) {
				filePath = context.getFileStreamPath(card.getIdDB()
						+ "_back.png");
			}
		} else {
			filePath = context.getFileStreamPath(card.getUID() + "_front.jpg");

			if (!filePath.exists()) {
				filePath = context.getFileStreamPath(card.getIdDB()
						+ "_front.png");
			}

		}

		if (filePath.exists()) {
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
						.build();
				ImageLoader.getInstance().init(config);
			}

			// Blocks while the page is built. A null bitmap leaves the view without an image
			// instead of showing the generic card.
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(filePath).toString());
			if (bitmap != null){
				bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 10);
				imageView.setImageBitmap(bitmap);
				
			}
		} else {
			imageView.setImageResource(R.drawable.card_generic);
		}

		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager drop and rebuild every page on notifyDataSetChanged, which is how a
		// flipped card or a new list gets redrawn.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}

	public void returnCard(int currentItem) {
		// Flips only the flag; the page changes once the caller notifies. currentItem must be
		// within the flag list.
		listReturned.set(currentItem, !listReturned.get(currentItem));

	}

	public void setList(ArrayList<PersonalCard> cardList) {
		// Replaces only the cards; the side flags stay by position. The pager redraws only after
		// notifyDataSetChanged.
		list = cardList;

	}

}
