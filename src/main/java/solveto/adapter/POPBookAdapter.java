/*
 * Feeds a contact list view from the contact cards loaded through DAOContactCard and sorted with
 * ContactComparatorByName, and narrows that list by a date range or by a text Filter. Each row
 * shows the picture, name, company, a note icon, a favorite checkbox, a letter separator and
 * colored group chips. The checkbox writes its change straight back to the database, and the note
 * icon opens a NoteDialog. Every database access opens the shared DAO, queries it and closes it
 * while holding the DAO's monitor. Reloads and filters replace the list field that getCount,
 * getView and separator all read, so rows and separators follow the current result.
 */
package solveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.solveto.app.R;

import solveto.db.ContactCard;
import solveto.db.ContactComparatorByName;
import solveto.db.DAOContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;
import solveto.dialog.NoteDialog;

/**
 * Adapter that handles the list of contacts
 *
 */
public class POPBookAdapter extends BaseAdapter implements Filterable {

	/**
	 * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView tvName;
		TextView tvCompany;
		ImageView ivPic;
		ImageView ivNote;
		CheckBox cbFavorite;
	}

	private Typeface fontRobotoMedium;
	private Typeface fontRoboto;
	/**
	 * Rows currently shown, in the order getView and separator read them. Reloads, filters and
	 * setList replace this list as a whole.
	 */
	private ArrayList<ContactCard> list;
	private LayoutInflater mInflater;
	private Context context;

	/**
	 * The list is loaded before the inflater and typefaces are set, and getView needs all three.
	 * The fonts are read from assets once here rather than once per row.
	 */
	public POPBookAdapter(Context c) {
		this.context = c;
		getListFromDatabase();
		mInflater = LayoutInflater.from(context);
		fontRoboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        fontRobotoMedium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
		
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so the same contact gets a different id after filtering or a
		// reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// The parent is passed only for layout params; with false the list view attaches the
			// row itself.
			convertView = (LinearLayout) mInflater.inflate(
					R.layout.popbook_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tvPopBookListName);
			viewHolder.tvCompany = (TextView) convertView
					.findViewById(R.id.tvPopBookListCompany);
			viewHolder.ivPic = (ImageView) convertView
					.findViewById(R.id.imgPopBookListItem);

			viewHolder.ivNote = (ImageView) convertView
					.findViewById(R.id.ivPOPBookItemNote);

			viewHolder.cbFavorite = (CheckBox) convertView
					.findViewById(R.id.cbPOPBookItemFavorite);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ContactCard contactCard = list.get(position);

		// The tags carry the row's current contact, so the listeners read the contact at click
		// time. A recycled row gets its new contact here, and a listener never acts on the
		// previous one.
		viewHolder.cbFavorite.setTag(contactCard);
		viewHolder.ivNote.setTag(contactCard);

		// The picture is looked up by file name in the app's private files directory. Without that
		// file the default picture is set, so a recycled row doesn't keep the previous contact's
		// image.
		File filename = context.getFileStreamPath(contactCard
				.getProfilePictureFileName());

		if (filename.exists()) {
			viewHolder.ivPic.setImageDrawable(Drawable.createFromPath(filename
					.toString()));
		} else {
			viewHolder.ivPic.setImageResource(R.drawable.default_picture);
		}

		viewHolder.tvName.setText(contactCard.getName());
		viewHolder.tvCompany.setText(contactCard.getCompany());

		// The note icon shows only for a contact with a note; a recycled row hides it again.
		if (contactCard.getNote() != null && !contactCard.getNote().isEmpty()) {
			viewHolder.ivNote.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivNote.setVisibility(View.GONE);
		}

		// A null favorite flag counts as not favorite.
		if (contactCard.getFavorite() != null && contactCard.getFavorite()) {
			viewHolder.cbFavorite.setChecked(true);
		} else {
			viewHolder.cbFavorite.setChecked(false);
		}

		// The listener is replaced on every bind and attached after setChecked. That way,
		// rebinding a recycled row doesn't send the new checked state through a listener to the
		// database.
		viewHolder.cbFavorite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						ContactCard c = (ContactCard) buttonView.getTag();
						c.setFavorite(isChecked);

						DAOContactCard daoC = DAOContactCard
								.getInstance(context);
						// The update is synchronized on the shared DAO instance, so open, update
						// and close run as one unit. Other users of the same instance, such as the
						// filter's background pass, can't interleave with it.
						synchronized (daoC) {
							daoC.open();
							daoC.updateFavorite(c);
							daoC.close();
						}

					}
				});

		viewHolder.ivNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoteDialog dialog = new NoteDialog(context,
						(ContactCard) v.getTag());
				dialog.show();

			}
		});
		
		viewHolder.tvName.setTypeface(fontRoboto);
		viewHolder.tvCompany.setTypeface(fontRoboto);
		separator(position, convertView);
		
		initGroups(contactCard, (LinearLayout) convertView.findViewById(R.id.llContactItemGroups));
		return convertView;
	}
	
	/**
	 * Shows a letter header above a row at position 0, and when the last name switches between
	 * empty and non-empty. It also shows one when the lower-cased first letters of two non-empty
	 * last names differ: "adams" then "Baker" compares 'a' with 'b' and shows "B", while "Abbott"
	 * after "adams" shows none. Every list the adapter shows keeps the comparator's order, so this
	 * only compares neighbors.
	 */
	private void separator(int position, View layoutItem) {
		boolean needSeperator = false;
		LinearLayout ll = (LinearLayout) layoutItem.findViewById(R.id.llPOPBookSeparator);
		if (position == 0) {
			needSeperator = true;
		} else {
			String lastContactName = list.get(position - 1).getLastName();
			String currentContactName = list.get(position).getLastName();

			if ((lastContactName == null || lastContactName.isEmpty())
					&& currentContactName != null
					&& !currentContactName.isEmpty()) {
				needSeperator = true;
			}

			else if ((lastContactName != null && !lastContactName.isEmpty())
					&& (currentContactName == null || currentContactName
							.isEmpty())) {
				needSeperator = true;
			}

			else if (lastContactName != null && !lastContactName.isEmpty()
					&& currentContactName != null
					&& !currentContactName.isEmpty()) {
				char lastChar = (lastContactName.toLowerCase(Locale.getDefault()))
						.charAt(0);
				char currentChar = (currentContactName
						.toLowerCase(Locale.getDefault())).charAt(0);

				if (lastChar != currentChar) {

					needSeperator = true;
				}
			}
		}

		// The separator is hidden, not removed, and both branches set its visibility, because a
		// recycled row may come with it shown.
		if (needSeperator) {
			TextView tvSeparator = (TextView) layoutItem
					.findViewById(R.id.separator);
			tvSeparator.setTypeface(fontRoboto);
			ll.setVisibility(View.VISIBLE);

			// A null or empty last name labels the header with the popbook_no_name string instead
			// of a letter.
			String res = context.getString(R.string.popbook_no_name);
			if (list.get(position).getLastName() != null
					&& !list.get(position).getLastName().isEmpty()) {
				res = "" + (list.get(position).getLastName().toUpperCase(Locale.getDefault()))
						.charAt(0);
			}

			tvSeparator.setText(res);
		} else {
			ll.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Reads the contact's groups from the database on every bind and rebuilds the chip container.
	 * The context is cast to Activity to get its inflater, so the adapter must be built with an
	 * Activity context.
	 */
	private void initGroups(ContactCard contact, LinearLayout ll) {
		ArrayList<Group> groups;
		DAOGroup dao = DAOGroup.getInstance(context);
		synchronized (dao) {
			dao.open();
			groups = dao.getGroupsFromContact(contact);
			dao.close();
		}
		
		// Clears the chips left by the contact this recycled row showed before.
		ll.removeAllViews();
		
		for (int i = 0; i < groups.size(); ++i) {
	        LinearLayout llContactGroup = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.ll_contact_item_group, null);

	        TextView tvGroupName = (TextView) llContactGroup.findViewById(R.id.tvContactGroupName);
	        tvGroupName.setText(groups.get(i).getName());
	        tvGroupName.setTypeface(fontRobotoMedium);
	        createRadiusColor(llContactGroup, groups.get(i).getColor());
	        ll.addView(llContactGroup);
        }
	}
	
	/**
	 * mutate() gives this view its own copy of the background state, so setting one chip's color
	 * doesn't recolor other views that use the same drawable resource. The background must be a
	 * GradientDrawable, or the cast fails.
	 */
	private void createRadiusColor(View view, int color) {
		GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
		drawable.setColor(color);
	}

	/**
	 * Add a filter to display the results between two dates
	 * 
	 * @param beginDate
	 *            first date included
	 * @param endDate
	 *            last date included
	 */
	public void filterDate(Date beginDate, Date endDate) {
		ArrayList<ContactCard> res = new ArrayList<ContactCard>();

		// Reloads the full list first, so each date filter starts from all contacts rather than
		// narrowing the previous result.
		this.getListFromDatabase();
		// Dates parse as yyyy-MM-dd to midnight in the default time zone. Both bounds are compared
		// inclusively in milliseconds, so a contact passes only when its midnight falls within
		// [beginDate, endDate].
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		for (int i = 0; i < list.size(); ++i) {
			try {
				Date date = format.parse(list.get(i).getDate());
				if (date.getTime() >= beginDate.getTime()
						&& date.getTime() <= endDate.getTime()) {

					res.add(list.get(i));
				}

			} catch (ParseException e) {
				// A date that can't be parsed drops that contact from the result instead of
				// stopping the filter.
				e.printStackTrace();
			}

		}
		// Keeps the sorted order of the reloaded list, because contacts are added in list order.
		list = res;
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread; the shown list is swapped only here, then the view
				// refreshes.
				list = (ArrayList<ContactCard>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<ContactCard> FilteredArrayNames = new ArrayList<ContactCard>();

				// Each filter pass starts from a fresh, sorted database copy instead of the list
				// already shown. The copy is local: this runs off the UI thread, and the list shown
				// changes only in publishResults.
				ArrayList<ContactCard> list;
				DAOContactCard daoC = DAOContactCard.getInstance(context);
				synchronized (daoC) {
					daoC.open();
					list = daoC.getAllContact();
					daoC.close();
				}
				Collections.sort(list, new ContactComparatorByName());

				// A null constraint gives every contact, and the string "favorite" gives only
				// favorites. Anything else is a text search.
				if (constraint == null) {
					FilteredArrayNames = list;
				} else if (constraint.equals("favorite")) {
					for (int i = 0; i < list.size(); i++) {
						ContactCard contact = list.get(i);
						if (contact.getFavorite() != null
								&& contact.getFavorite()) {
							FilteredArrayNames.add(contact);
						}
					}
				} else {

					// The query is lower-cased and split on commas if it has any, else on
					// semicolons, else on spaces. Each term is a separate pass that narrows
					// searchList, so the terms combine with AND. For example, "acme paris" keeps
					// contacts whose name, company or place contains "acme" and, among those,
					// "paris". The two terms may match different fields. An empty term from
					// doubled separators matches every contact, because contains("") is true.
					String query = constraint.toString().toLowerCase(Locale.getDefault());
					String[] fields;

					// Copied so that reassigning searchList in each pass never touches the loaded
					// list.
					ArrayList<ContactCard> searchList = new ArrayList<ContactCard>(
							list);

					if (query.contains(",")) {
						fields = query.split(",");
					} else if (query.contains(";")) {
						fields = query.split(";");
					} else
						fields = query.split(" ");

					for (String field : fields) {
						ArrayList<ContactCard> searchListTmp = new ArrayList<ContactCard>();
						for (int j = 0; j < searchList.size(); j++) {
							ContactCard contact = searchList.get(j);

							if (contact.getName().toLowerCase(Locale.getDefault())
									.contains(field)
									|| (contact.getCompany() != null && contact
											.getCompany()
											.toLowerCase(Locale.getDefault())
											.contains(field))
									|| (contact.getPlace() != null && contact
											.getPlace()
											.toLowerCase(Locale.getDefault())
											.contains(field))) {

								searchListTmp.add(contact);

							}
						}
						searchList = searchListTmp;
					}
					FilteredArrayNames = searchList;
				}

				results.count = FilteredArrayNames.size();
				results.values = FilteredArrayNames;

				return results;
			}
		};
		return filter;
	}

	/**
	 * Get the list of contact from database
	 */
	public void getListFromDatabase() {
		// Sorts after loading but doesn't notify. Callers that change the shown data notify
		// themselves, as refresh does.
		DAOContactCard daoC = DAOContactCard.getInstance(context);
		synchronized (daoC) {
			daoC.open();
			list = daoC.getAllContact();
			daoC.close();
		}
		sortList();
	}

	/**
	 * Get the array represent the contact list
	 * 
	 * @return array of contact
	 */
	public ArrayList<ContactCard> getList() {
		// Returns the field itself, not a copy, so a caller's changes reach the adapter without a
		// notify.
		return list;
	}

	/**
	 * Sort the current list
	 */
	private void sortList() {
		if (!list.isEmpty()) {
			ContactComparatorByName comp = new ContactComparatorByName();
			Collections.sort(list, comp);
		}
	}

	/**
	 * Set the contact list
	 * 
	 * @param list
	 *            new list
	 */
	public void setList(ArrayList<ContactCard> list) {
		// A null argument becomes an empty list. Otherwise the given list is kept and sorted in
		// place, which reorders the caller's list too.
		this.list = list;
		if (this.list == null)
			this.list = new ArrayList<ContactCard>();
		sortList();
		notifyDataSetChanged();
	}

	/*
	 * Refresh the list from database
	 */
	public void refresh() {
		getListFromDatabase();
		notifyDataSetChanged();

	}

}
