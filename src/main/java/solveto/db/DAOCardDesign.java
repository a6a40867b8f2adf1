package solveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Data access for the card_design table. Each row belongs to one element to design, identified by
 * the pair designable_id and designable_type, where the type is "Card" or "Template".
 */
public class DAOCardDesign extends DAOBase {

    /**
     * Read by every query so that cursorToCardDesign can find each column by name. A column
     * missing from this list makes getColumnIndex return -1 there.
     */
    private String[] allColumns = { "areas",
            "pic_front", "pic_back",
            "background_color_front",
            "background_color_back",
            "designable_id",
            "designable_type",
            "background_front_url",
            "background_back_url",
            "qrcode_front",
            "qrcode_back",
            "template_id"
    };

    private static DAOCardDesign INSTANCE = null;

    public DAOCardDesign(Context context) {
        super(context);
    }

    /**
     * Lazily creates the single shared instance. The first caller's Context is kept and later
     * arguments are ignored. The method is synchronized so two threads cannot both see null and
     * build two instances.
     */
    public static synchronized DAOCardDesign getInstance(Context context) {
        if (INSTANCE == null ) {
            INSTANCE = new DAOCardDesign(context);
        }
        return INSTANCE;
    }

    /**
     * Stores a {@link CardDesign} object for a {@link Designable} in the database.
     *
     * @param cardDesign {@link CardDesign} object, which is associated with the element to design.
     * @param designableID The id of the {@link Designable} in the database.
     * @param designableType The type of the element to design, on which the {@link CardDesign}
     *                       object has been applied.
     */
    public void create(CardDesign cardDesign, int designableID, String designableType) {
        // A null design is ignored and no row is written. No second row is checked for, so calling
        // this twice for the same element leaves duplicates that the lookups then pick from
        // arbitrarily.
        if(cardDesign != null) {
            ContentValues values = new ContentValues();
            if (cardDesign.getAreas() != null){
                values.put("areas", cardDesign.areasToJSON());
            }
            if(cardDesign.getPicFront() != null) {
                values.put("pic_front", cardDesign.getPicFront().toJSON().toString());
            }
            if(cardDesign.getPicBack() != null) {
                values.put("pic_back", cardDesign.getPicBack().toJSON().toString());
            }
            // The background colors are always put, even when null, so the column is written as
            // NULL rather than left to its default.
            values.put("background_color_front",
                    cardDesign.getBackgroundColorFront());
            values.put("background_color_back",
                    cardDesign.getBackgroundColorBack());
            if (cardDesign.getTemplateID() != null) {
                values.put("template_id", cardDesign.getTemplateID());
            }
            values.put("designable_id", designableID);
            values.put("designable_type", designableType);
            // An absent QR code is stored as an empty string, not NULL. cursorToCardDesign treats
            // both null and empty as "no QR code".
            if(cardDesign.getQRCodeFront() != null) {
                values.put("qrcode_front", cardDesign.getQRCodeFront().toJson().toString());
            } else {
                values.put("qrcode_front", "");
            }
            if(cardDesign.getQRCodeBack() != null) {
                values.put("qrcode_back", cardDesign.getQRCodeBack().toJson().toString());
            } else {
                values.put("qrcode_back", "");
            }
            if(cardDesign.getBackgroundFrontUrl() != null) {
                values.put("background_front_url", cardDesign.getBackgroundFrontUrl());
            }
            if(cardDesign.getBackgroundBackUrl() != null) {
                values.put("background_back_url", cardDesign.getBackgroundBackUrl());
            }
            // The insert's result is not checked, so a failed insert passes silently.
            this.db.insert("card_design", null, values);
        }
    }


    /**
     * Returns a {@link CardDesign} object form the database.
     *
     * @param template {@link Template} object to identify the {@link CardDesign} object.
     * @return {@link CardDesign} associated to the {@link Template} object.
     */
    public CardDesign getCardDesignOfTemplate(Template template) {
        CardDesign res = null;
        if(template != null) {
            // The id is concatenated into the SQL and the type is fixed. The trailing "1" is the
            // LIMIT, so at most one row comes back even if duplicates exist.
            Cursor cursor = this.db.query("card_design", this.allColumns,
                    "designable_id=" + template.getID() + " AND "
                    + "designable_type='"
                    + "Template" + "'",
                    null, null, null, null, "1");
            cursor.moveToFirst();
            // The loop runs at most once because of the break, so it acts as an "if not empty". An
            // empty cursor leaves the result null.
            while (!cursor.isAfterLast()) {
                res = cursorToCardDesign(cursor);
                break;
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Returns a {@link CardDesign} object form the database.
     *
     * @param card {@link PersonalCard} object to identify the {@link CardDesign} object.
     * @return {@link CardDesign} associated to the {@link PersonalCard} object.
     */
    public CardDesign getCardDesignOfCard(PersonalCard card) {
        CardDesign res = null;
        if(card != null) {
            // This is the same lookup as for templates, but it keys on the card's local database
            // id (getIdDB), not a server id.
            Cursor cursor = this.db.query("card_design", this.allColumns,
                    "designable_id=" + card.getIdDB() + " AND "
                            + "designable_type='"
                            + "Card" + "'",
                    null, null, null, null, "1");
            cursor.moveToFirst();
            // This reads at most one row. When nothing matches, null is returned.
            while (!cursor.isAfterLast()) {
                res = cursorToCardDesign(cursor);
                break;
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Checks whether a {@link CardDesign} object for this {@link PersonalCard}
     * exists in the database.
     *
     * @param cardID The id of a {@link PersonalCard} in the database.
     * @return True, if a {@link CardDesign} object for this {@link PersonalCard}
     *              exists in the database, otherwise false.
     */
    public boolean existsCard(int cardID) {
        return existsDesignable(cardID, "Card");
    }

    /**
     * Checks whether a {@link CardDesign} object for this {@link Template}
     * exists in the database.
     *
     * @param templateID The id of a {@link Template} in the database.
     * @return True, if a {@link CardDesign} object for this {@link Template}
     *              exists in the database, otherwise false.
     */
    public boolean existsTemplate(int templateID) {
        return existsDesignable(templateID, "Template");
    }

    /**
     * Checks whether a {@link CardDesign} object for this {@link Designable}
     * exists in the database.
     * The uniqueness of the element to design can be identified by ID and Type.
     *
     * @param id ID of the element to design.
     * @param type The type of the element to design.
     * @return True, if a {@link CardDesign} object for this {@link Designable}
     *              exists in the database, otherwise false.
     */
    private boolean existsDesignable(int id, String type) {
        // Only the type is filtered in SQL. The id is compared in Java while walking every row of
        // that type, so the cost grows with the number of stored designs of that type.
        Cursor cursor = this.db.query("card_design", this.allColumns,
                "designable_type='" + type + "'",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int designableId = cursor.getInt(
                    cursor.getColumnIndex("designable_id"));
            // The cursor is closed on both exit paths, here on a match and below after a full
            // scan.
            if(designableId == id) {
                cursor.close();
                return true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return false;
    }

    /**
     * Updates a {@link CardDesign} object of a {@link Template}
     * object in the databse.
     *
     * @param cardDesign The {@link CardDesign} object to store in the {@link Template} object.
     * @param id ID of the {@link Template} to store the {@link CardDesign} in the database.
     */
    public void updateTemplate(CardDesign cardDesign, int id) {
        update(cardDesign, id, "Template");
    }

    /**
     * Updates a {@link CardDesign} object of a {@link PersonalCard}
     * object in the databse.
     *
     * @param cardDesign The {@link CardDesign} object to store in the {@link PersonalCard} object.
     * @param id ID of the {@link PersonalCard} to store the {@link CardDesign} in the database.
     */
    public void updateCard(CardDesign cardDesign, int id) {
        update(cardDesign, id, "Card");
    }

    /**
     * Updates a {@link CardDesign} object of a {@link Designable}
     * object in the databse.
     *
     * @param cardDesign The {@link CardDesign} object to store in the {@link Designable} object.
     * @param id ID of the {@link Designable} to store the {@link CardDesign} in the database.
     * @param designableType A String identifying the element to design.
     *                      Currently it is 'Card' for a {@link PersonalCard} and
     *                      'Template' for a {@link Template} object.
     */
    private void update(CardDesign cardDesign, int id, String designableType) {
        // A null design is ignored. If no row matches the filter, the update changes nothing and
        // no row is created, so callers use the exists methods to choose between create and
        // update.
        if(cardDesign != null) {
            String strFilter = "designable_id=" + id
                    + " AND " + "designable_type='"
                    + designableType + "'";
            ContentValues values = new ContentValues();
            // Unlike create, areas is written without a null check here. template_id and the
            // designable columns are never changed by an update.
            values.put("areas", cardDesign.areasToJSON());
            if(cardDesign.getPicFront() != null) {
                values.put("pic_front", cardDesign.getPicFront().toJSON().toString());
            }
            if(cardDesign.getPicBack() != null) {
                values.put("pic_back", cardDesign.getPicBack().toJSON().toString());
            }
            values.put("background_color_front",
                    cardDesign.getBackgroundColorFront());
            values.put("background_color_back",
                    cardDesign.getBackgroundColorBack());

            if(cardDesign.getQRCodeFront() != null) {
                values.put("qrcode_front", cardDesign.getQRCodeFront().toJson().toString());
            } else {
                values.put("qrcode_front", "");
            }
            if(cardDesign.getQRCodeBack() != null) {
                values.put("qrcode_back", cardDesign.getQRCodeBack().toJson().toString());
            } else {
                values.put("qrcode_back", "");
            }
            if(cardDesign.getBackgroundFrontUrl() != null) {
                values.put("background_front_url", cardDesign.getBackgroundFrontUrl());
            }
            if(cardDesign.getBackgroundBackUrl() != null) {
                values.put("background_back_url", cardDesign.getBackgroundBackUrl());
            }
            // Every row with this id and type is updated, so duplicates stay in step with each
            // other.
            this.db.update("card_design", values, strFilter, null);
        }
    }

    /*
     * Deletes all {@link CardDesign} objects from the databse.
     */
    public void destroyAll() {
        // Removes every design row for both cards and templates.
        this.db.delete("card_design", null, null);
    }

    /**
     * Maps the current cursor row to a CardDesign. The caller must have positioned the cursor on a
     * valid row, and every column read must be in allColumns.
     */
    private CardDesign cursorToCardDesign(Cursor cursor) {
        CardDesign cardDesign = new CardDesign();
        // getInt returns 0 for a NULL template_id, so a design stored without a template reads
        // back with id 0, not null.
        cardDesign.setTemplateID(cursor.getInt(
                cursor.getColumnIndex("template_id")));
        cardDesign.setBackgroundColorFront(cursor.getString(
                cursor.getColumnIndex("background_color_front")));
        cardDesign.setBackgroundColorBack(cursor.getString(
                cursor.getColumnIndex("background_color_back")));
        // The empty check matches the "" written for an absent QR code in create and update.
        if(cursor.getString(cursor.getColumnIndex("qrcode_front")) != null &&
                !cursor.getString(cursor.getColumnIndex("qrcode_front")).isEmpty()) {
            cardDesign.setQRCodeFront(new QRCode(
                    cursor.getString(cursor.getColumnIndex(
                            "qrcode_front"))));
        }
        if(cursor.getString(cursor.getColumnIndex("qrcode_back")) != null &&
                !cursor.getString(cursor.getColumnIndex("qrcode_back")).isEmpty()) {
            cardDesign.setQRCodeBack(new QRCode(
                    cursor.getString(cursor.getColumnIndex(
                            "qrcode_back"))));
        }
        cardDesign.setBackgroundFrontUrl(cursor.getString(
                cursor.getColumnIndex("background_front_url")));
        cardDesign.setBackgroundBackUrl(cursor.getString(
                cursor.getColumnIndex("background_back_url")));
        String areas = cursor.getString(
                cursor.getColumnIndex("areas"));
        // Pictures and areas are parsed only when the column is non-null. A NULL column leaves
        // that field unset on the new object.
        if(areas != null) {
            cardDesign.setAreas(JSONParser.parseAreas(areas));
        }
        if(cursor.getString(cursor.getColumnIndex("pic_front")) != null) {
            cardDesign.setPicFront(
                    JSONParser.parsePicture(cursor.getString(
                            cursor.getColumnIndex("pic_front"))));
        }
        if(cursor.getString(cursor.getColumnIndex("pic_back")) != null) {
            cardDesign.setPicBack(
                    JSONParser.parsePicture(cursor.getString(
                            cursor.getColumnIndex("pic_back"))));
        }
        return cardDesign;
    }

}
