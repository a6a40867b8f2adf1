package solveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import me.solveto.app.R;

import solveto.activities.GroupEditActivity;
import solveto.db.DAOContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;
import solveto.db.GroupComparatorByName;
import solveto.dialog.GroupDeleteDialog;
import solveto.dialog.GroupNoteDialog;

/**
 * Shows the groups sorted by name, each with its member count, and puts a letter header above the
 * first group of each initial.
 */
public class GroupAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Group> list;
    private LayoutInflater mInflater;
    private Typeface fontRoboto;

    /**
     * Constructor of the GroupList
     *
     * @param context
     */
    public GroupAdapter(Context context) {
        this.context = context;
        // Must run before anything touches list, since getCount and getView read it without a null
        // check.
        getListFromDatabase();
        mInflater = LayoutInflater.from(context);
        fontRoboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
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
        // Ids are positions, so they change whenever the list is reloaded and resorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = (LinearLayout) mInflater.inflate(R.layout.group_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvGroupListName);
            viewHolder.vColor = convertView.findViewById(R.id.vGroupItemColor);
            viewHolder.tvContacts = (TextView) convertView.findViewById(R.id.tvGroupListContacts);
            viewHolder.ivNote = (ImageView) convertView.findViewById(R.id.ivGroupItemNote);
            viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivGroupItemDelete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Group grp = list.get(position);

        viewHolder.tvName.setText(grp.getName());
        createRadiusColor(viewHolder.vColor, grp.getColor());
        // A null contact list counts as empty, so a group with no contacts shows the empty text
        // rather than a count.
        if (grp.getContacts() == null || grp.getContacts().isEmpty()) {
            viewHolder.tvContacts.setText(context.getString(R.string.group_empty));
        } else if (grp.getContacts().size() == 1) {
            viewHolder.tvContacts.setText("1 " + context.getString(R.string.home_popbook_contact));
        } else {
            viewHolder.tvContacts.setText(grp.getContacts().size() + " " + context.getString(R.string.home_popbook_contacts));
        }

        // The note icon shows only for a group with a note; a recycled row hides it again.
        if (grp.getNote() != null && !grp.getNote().isEmpty()) {
            viewHolder.ivNote.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivNote.setVisibility(View.GONE);
        }

        viewHolder.tvName.setTypeface(fontRoboto);
        viewHolder.tvContacts.setTypeface(fontRoboto);

        // Each clickable view carries its own Group, so the shared listeners act on the row's
        // current group, even when the row view is recycled.
        viewHolder.ivDelete.setTag(grp);
        viewHolder.vColor.setTag(grp);
        viewHolder.ivNote.setTag(grp);

        //OnClick Listener for the delete button
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Once the user picks "remember choice", later deletes skip the dialog and remove
                // the group at once.
                if (prefs.getBoolean("REMEMBER_DELETE_GROUP", false)) {
                    //delete the group and refresh
                    DAOGroup dao = DAOGroup.getInstance(context);
                    // Locking on the shared DAO instance keeps open, delete and close from
                    // interleaving with other users of the same DAO.
                    synchronized (dao) {
                        dao.open();
                        dao.delete((Group) v.getTag());
                        dao.close();
                    }

                    refresh();
                    Toast.makeText(context, context.getString(R.string.group_deleted), Toast.LENGTH_LONG).show();
                    return;
                }

                //ask the user if he is sure that he wants to delete and give the option for "remember choice"
                GroupDeleteDialog dialog = new GroupDeleteDialog(context, (Group) v.getTag());

                //refresh when the dialog is dismissed
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reloads on any dismissal, whether or not the group was deleted.
                        refresh();
                    }
                });

                dialog.show();

            }
        });

        //OnClick Listener for the edit button
        viewHolder.vColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //send it the edit activity with the specific group
                Intent intent = new Intent(context, GroupEditActivity.class);
                intent.putExtra("group", (Group) v.getTag());
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
            }
        });

        viewHolder.ivNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //open the group note dialog and display the note
                GroupNoteDialog dialog = new GroupNoteDialog(context, (Group) v.getTag());
                dialog.show();
            }
        });

        // Runs after the list is sorted, since the headers only make sense when equal initials sit
        // next to each other.
        separator(position, convertView);


        return convertView;
    }

    private void sortList() {

        if (!list.isEmpty()) {
            GroupComparatorByName comp = new GroupComparatorByName();
            Collections.sort(list, comp);
        }
    }

    /**
     * Draw a separator when the first letters of the two names are different
     * Compare contact in positions i and i-1
     *
     * @param position
     * @param layoutItem
     */
    private void separator(int position, View layoutItem) {
        //This is the linear layout
        LinearLayout ll = (LinearLayout) layoutItem.findViewById(R.id.llGroupSeparator);

        //Will it show a separator?
        boolean needSeperator = false;

        //Rule 1 : show separator if position == 0
        if (position == 0) {
            needSeperator = true;
        } else {
            //Rule 2 : show separator if position and position-1 don't have the same first letter
            //Special case : if one of the contacts has null (has no first name)
            String lastContactName = list.get(position - 1).getName();
            String currentContactName = list.get(position).getName();

            // Headers appear wherever a named group and an unnamed one meet, in either order; two
            // unnamed groups in a row share one header.
            if ((lastContactName == null || lastContactName.isEmpty()) && currentContactName != null && !currentContactName.isEmpty()) {
                //show separator and skip rule 2
                needSeperator = true;
            } else if (lastContactName != null && !lastContactName.isEmpty() && (currentContactName == null || currentContactName.isEmpty())) {
                //first compare means the last contact's name's not null and not empty
                //second compare means only the 2nd contact has null for name
                needSeperator = true;
            } else if (lastContactName != null && !lastContactName.isEmpty() && currentContactName != null && !currentContactName.isEmpty()) {
                //both names are not null and not empty.
                if (lastContactName.toLowerCase(Locale.getDefault()).charAt(0) != currentContactName.toLowerCase(Locale.getDefault()).charAt(0)) {
                    //chars are different so show separator
                    needSeperator = true;
                }
            }
        }

        if (needSeperator) {
            //We want to show the separator, its visibility is active then we write the name according to the rules

            TextView tvSeparator = (TextView) layoutItem.findViewById(R.id.separator);
            tvSeparator.setTypeface(fontRoboto);
            ll.setVisibility(View.VISIBLE);

            // Groups with no name fall under the no-name label instead of a letter.
            String res = context.getString(R.string.popbook_no_name);
            if (!(list.get(position).getName() == null || list.get(position).getName().isEmpty())) {
                res = "" + (list.get(position).getName().toUpperCase(Locale.getDefault()).charAt(0));
            }

            tvSeparator.setText(res);
            return;
        }
        //if not returned by now, that means no separator needs to be drawn so make its visibility gone
        ll.setVisibility(View.GONE);
    }

    public void refresh() {
        getListFromDatabase();
        notifyDataSetChanged();
    }

    /**
     * Change color of view dynamically
     *
     * @param view
     * @param color
     */
    private void createRadiusColor(View view, int color) {
        // Assumes the color view's background is a GradientDrawable; any other background fails
        // this cast. It is mutated first, as the views using the same resource share its state.
        GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
        drawable.setColor(color);
    }

    /**
     * Rebuilds the whole list: it loads every group, then replaces each one with the copy returned
     * with its contacts filled in, then sorts by name.
     */
    public void getListFromDatabase() {
        DAOGroup dao = DAOGroup.getInstance(context);
        synchronized (dao) {
            dao.open();
            list = dao.getAll();
            dao.close();
        }

        DAOContactCard daoC = DAOContactCard.getInstance(context);
        synchronized (daoC) {
            daoC.open();
            for (int i = 0; i < list.size(); i++) {
                // Replaces the element with whatever getContactsFromGroup returns, so the list
                // holds those returned objects from here on.
                list.set(i, daoC.getContactsFromGroup(list.get(i)));
            }
            daoC.close();
        }

        sortList();
    }

    /**
     * Returns the live list, not a copy; changes made by callers show up in the adapter.
     */
    public ArrayList<Group> getList(){
        return list;
    }


    static class ViewHolder {
        TextView tvName;
        View vColor;
        TextView tvContacts;
        ImageView ivDelete;
        ImageView ivNote;
    }

}
