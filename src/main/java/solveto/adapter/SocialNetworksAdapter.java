/*
 * Supplies the icons of four social networks for one card, in the fixed order Facebook, LinkedIn,
 * Twitter, Skype. Each icon is in color when that network is set on the card and grey otherwise.
 * refresh rebuilds the list of drawable ids that getCount and getView read. getView only maps a
 * position to its icon, so items carry no data of their own.
 */
package solveto.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.PersonalCard;

/**
* Adapter of the social network icons of a card
* 
* 
*/
public class SocialNetworksAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> networksIds;

    public SocialNetworksAdapter(Context c, PersonalCard card) {
        context = c;
        refresh(card);

    }

    @Override
    public int getCount() {
        return networksIds.size();
    }

    @Override
    public Object getItem(int pos) {
        // Items expose no object or id; callers work with the position alone.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Refresh the drawable list, change the color of an icon if the social
     * network isn't activated
     * 
     * @param card
     *            user card
     */
    public void refresh(PersonalCard card) {
        // Exactly one entry per network is added, so the count is four after every refresh.
        // Facebook and LinkedIn also need their enabled flag, while Twitter and Skype need only a
        // non-empty value.
        networksIds = new ArrayList<Integer>();

        if (card.isFacebook() && card.getFacebookUid() != null
                && !card.getFacebookUid().isEmpty())
            networksIds.add(R.drawable.icon_fb);
        else
            networksIds.add(R.drawable.icon_fb_grey);

        if (card.isLinkedin() && card.getLinkedinProfileUrl() != null
                && !card.getLinkedinProfileUrl().isEmpty())
            networksIds.add(R.drawable.icon_linkedin);
        else
            networksIds.add(R.drawable.icon_linkedin_grey);

        if (card.getTwitter() != null && !card.getTwitter().isEmpty())
            networksIds.add(R.drawable.icon_twitter);
        else
            networksIds.add(R.drawable.icon_twitter_grey);

        if (card.getSkype() != null && !card.getSkype().isEmpty())
            networksIds.add(R.drawable.icon_skype);
        else
            networksIds.add(R.drawable.icon_skype_grey);

    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ImageView imageView;
        if (view == null) {
            imageView = new ImageView(context);
            // 65 dp converted to pixels for the screen density, so the square icon has the same
            // physical size on every device. At density 2.0 it is 130 px.
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 65, context.getResources()
                            .getDisplayMetrics());
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // A recycled view keeps its size and scale type; only the image is set again below.
            imageView = (ImageView) view;
        }

        imageView.setImageResource(networksIds.get(pos));

        return imageView;
    }
}
