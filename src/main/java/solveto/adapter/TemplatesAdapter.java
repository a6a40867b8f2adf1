/*
 * Feeds a ViewPager with one page per business card template read from the database. The
 * constructor loads every template, attaches its stored card design and picks front and back
 * drawables from the template name. instantiateItem then draws both images stacked in one page.
 * listRecto, indexed like templates, records which side is marked as shown: a tap on the other
 * side only flips that mark and raises the tapped image, while a tap on the shown side opens
 * CardDesignFrontActivity to create a design from the template. The context must be an Activity,
 * since the click handlers cast it to start that screen.
 */
package solveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import me.solveto.app.R;

import solveto.activities.CardDesignFrontActivity;
import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.DAOTemplate;
import solveto.db.Template;

/**
 * Adapter qui gère les différents templates de carte de visite
 */
public class TemplatesAdapter extends PagerAdapter {
    /**
     * Used both to open the DAOs and, cast to Activity, to launch the editor; any Context that is
     * not an Activity makes that cast throw on click.
     */
    private Context context;
    private ArrayList<Template> templates;
    /**
     * Same index as templates: true means the front is marked as shown. The constructor adds
     * exactly one entry per template, so both lists must keep the same size.
     */
    private ArrayList<Boolean> listRecto; // Si il est montrer le recto ou le verso

    /**
     * Crée l'adapter et le remplit avec les templates de la base de donnée
     *
     * @param context l'instance de l'activité qui utilise l'adapter
     */
    public TemplatesAdapter(Context context) {
        super();
        this.context = context;
        listRecto = new ArrayList<>();

        DAOTemplate daoTemplate = DAOTemplate.getInstance(context);
        DAOCardDesign daoCardDesign = DAOCardDesign.getInstance(context);

        // Cherche les templates de la base de donnée
        synchronized (daoTemplate) {
            daoTemplate.open();
            templates = daoTemplate.getAll();
            daoTemplate.close();
        }

        // Pour chaque template
        for (Template template : templates) {
            // Every page starts with the front marked as shown.
            listRecto.add(true);

            // On va chercher le design
            synchronized (daoCardDesign) {
                daoCardDesign.open();
                template.setCardDesign(daoCardDesign.getCardDesignOfTemplate(template));
                daoCardDesign.close();
            }

            // Et on défini les ID de ressources selon le nom les templates
            if (template.getName().equals("blue")) {
                template.setFrontResourceID(R.drawable.blue_front);
                template.setBackResourceID(R.drawable.blue_back);
            } else if (template.getName().equals("cool")) {
                template.setFrontResourceID(R.drawable.cool_front);
                template.setBackResourceID(R.drawable.cool_back);
            } else if (template.getName().equals("nostalgia")) {
                template.setFrontResourceID(R.drawable.nostalgia_front);
                template.setBackResourceID(R.drawable.nostalgia_back);
            } else if (template.getName().equals("logo_left")) {
                template.setFrontResourceID(R.drawable.logo_left_front);
                template.setBackResourceID(R.drawable.free_details);
            } else if (template.getName().equals("top_centered")) {
                template.setFrontResourceID(R.drawable.top_centered_front);
                template.setBackResourceID(R.drawable.top_centered_back);
            } else {
                template.setFrontResourceID(R.drawable.free_details);
                template.setBackResourceID(R.drawable.free_details);
            }
        }
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    /**
     * Défini si il faut afficher la vue
     *
     * @param view   une vue a affiche
     * @param object un object de la vue
     * @return si il faut afficher ou pas
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Affiche le template ou la ressources particulière
     *
     * @return la vue du template particulier
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view = View.inflate(context, R.layout.template, null);
        final ImageView ivBack = (ImageView) view.findViewById(R.id.ivTemplateBack);
        final ImageView ivFront = (ImageView) view.findViewById(R.id.ivTemplateFront);

        // ImageLoader is a process-wide singleton: it is configured on the first page built, and
        // later pages skip init because isInited is already true.
        if(!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .diskCacheExtraOptions(480, 320, null)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        // Images are decoded at the exact view size in RGB_565 (two bytes per pixel) and cached
        // only on disk, so decoded bitmaps are not held in memory between pages.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .build();

        ImageLoader.getInstance().displayImage("drawable://"+templates.get(position).getFrontResourceID(), ivFront, options);
        ImageLoader.getInstance().displayImage("drawable://"+templates.get(position).getBackResourceID(), ivBack, options);

        ivFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the back is marked as shown, a tap on the front only marks the front and
                // raises it. A tap on the front while it is already marked opens the editor.
                if (!listRecto.get(position)) {
                    listRecto.set(position, true);
                    v.bringToFront();
                } else {
                    CardDesign cardDesign = templates.get(position).getCardDesign();

                    if (cardDesign == null) {
                        cardDesign = new CardDesign();
                    }

                    // Background file names come from the template name and not from the drawables
                    // picked above. For example, "logo_left" gives logo_left_front.jpg and
                    // logo_left_back.jpg, even though its back drawable is free_details.
                    cardDesign.setBackgroundFrontImage(templates.get(position).getName() + "_front.jpg");
                    cardDesign.setBackgroundBackImage(templates.get(position).getName() + "_back.jpg");
                    cardDesign.setTemplateID(templates.get(position).getServerID());

                    // The design goes to the editor as the card_design extra with create set to
                    // true. Request code 42 is the value the calling Activity receives in
                    // onActivityResult.
                    Intent intentCustom = new Intent(context, CardDesignFrontActivity.class);
                    intentCustom.putExtra("card_design", cardDesign);
                    intentCustom.putExtra("create", true);
                    ((Activity)context).startActivityForResult(intentCustom, 42);
                    ((Activity)context).overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the front handler: the first tap on the back marks it as shown and
                // raises it, and a second tap opens the same editor with the same data.
                if (listRecto.get(position)) {
                    listRecto.set(position, false);
                    v.bringToFront();
                } else {
                    CardDesign cardDesign = templates.get(position).getCardDesign();

                    if (cardDesign == null) {
                        cardDesign = new CardDesign();
                    }

                    cardDesign.setBackgroundFrontImage(templates.get(position).getName() + "_front.jpg");
                    cardDesign.setBackgroundBackImage(templates.get(position).getName() + "_back.jpg");
                    cardDesign.setTemplateID(templates.get(position).getServerID());

                    Intent intentCustom = new Intent(context, CardDesignFrontActivity.class);
                    intentCustom.putExtra("card_design", cardDesign);
                    intentCustom.putExtra("create", true);
                    ((Activity)context).startActivityForResult(intentCustom, 42);
                    ((Activity)context).overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
                }
            }
        });

        ((ViewPager) container).addView(view, 0);
        // The view is added at index 0 of the pager and returned as the page key that
        // isViewFromObject and destroyItem later receive.
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged
        // instead of keeping existing views.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Returns null when templates is null or empty; a position outside a non-empty list still
     * throws IndexOutOfBoundsException.
     */
    public Template get(int position) {
        if (templates != null && !templates.isEmpty()) {
            return templates.get(position);
        } else {
            return null;
        }
    }
}
