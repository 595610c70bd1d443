/*
 * Stores sale, producer, cart and wait-list data in a local database through the DB helper, and
 * hands back cursors for reading sales and sections. Each write first looks up the row by
 * server_id. A sale already stored is updated in place; otherwise it is inserted with its
 * producer, options, sections and images, all keyed by the new local _id. populateSales also
 * tracks the highest and lowest inserted server ids in preferences and notifies observers of the
 * sale content URI. Each public method opens the helper itself before touching tables, and cart
 * timing lives in shared preferences rather than a table.
 */
package com.dordanor.core.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.Producer;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleImage;
import com.dordanor.beans.SaleOption;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.enums.SaleProductType;

import java.util.ArrayList;
import java.util.Date;

public class DordaNorDB {

    /**
     * One DB helper per instance, built from the same context that is used for preferences and
     * content-resolver notifications.
     */
    private DB database;
    private Context ctx;

    public DordaNorDB(Context context){
        ctx = context;
        database = new DB(ctx);
    }

    /**
     * Updates the stored sale when its server_id is already present, otherwise inserts it; both
     * paths leave the local _id on the bean. Unlike populateSales, this does not close the
     * database or post a notification.
     */
    public void insertOrUpdateSale(Sale s){
        database.openRW();

        Cursor c = database.rawQuery("SELECT sale._id FROM sale WHERE sale.server_id = ?", new String[]{s.getId().toString()});
        if(c.moveToFirst()){
            long localSaleId = c.getLong(0);
            c.close();
            // The producer is resolved or created first because the sale row stores the producer's
            // local _id, not its server id.
            long localProducerId = createProducerGetId(s.getProducer());
            updateSale(s, localProducerId, localSaleId);
            s.setLocalId(localSaleId);
        }else{
            c.close();
            insertSale(s);
        }
    }

    /**
     * Overload that never posts content-URI notifications.
     */
    public int populateSales(ArrayList<Sale> newSales){
        return populateSales(newSales, false);
    }

    /**
     * Returns only the number of newly inserted sales; updated sales are written but not counted.
     * The notify flag controls both the optional early notification and the final one.
     */
    public int populateSales(ArrayList<Sale> newSales, Boolean notifyUriChange){
        database.openRW();
        int numInsertions = 0; //const
        int records = 0;

        // Get holder values
        long highSet = PreferencesManager.getPreferenceLong("highest_sale_id", ctx);
        // Starting from the stored bounds lets them widen across calls; a lowest bound of -1 is
        // taken as "none recorded yet" below.
        long lowSet = PreferencesManager.getPreferenceLong("lowest_sale_id", ctx);

        // Make sure we minimize notification calls
        boolean isFirstChangeCall = (newSales.size() > 25);

        for(Sale s:newSales){

            Cursor c = database.rawQuery("SELECT sale._id FROM sale WHERE sale.server_id = ?", new String[]{s.getId().toString()});
            if(c.moveToFirst()) {  // Case we have the sale, update that then
                long localSaleId = c.getLong(0);
                c.close();
                long localProducerId = createProducerGetId(s.getProducer());
                updateSale(s,localProducerId, localSaleId);
            }else{                 // Otherwise insert the sale
                c.close();
                insertSale(s);
                records ++;
                // Bounds move only for inserted sales. Example: stored high 100 and low 40;
                // inserting server ids 120 and 30 leaves high 120 and low 30.
                if(highSet < s.getId()){
                    highSet = s.getId();
                }
                if(lowSet == -1 || lowSet > s.getId()){
                    lowSet = s.getId();
                }
            }

            // Notify once early, after the first batch of insertions
            if (records == 25 && isFirstChangeCall && notifyUriChange) {
                ctx.getContentResolver().notifyChange(DbSale.CONTENT_URI, null);
                isFirstChangeCall = false;
            }
        }

        // Bounds are saved once after the loop, not per sale.
        PreferencesManager.setPreferenceLong("highest_sale_id", highSet, this.ctx);
        PreferencesManager.setPreferenceLong("lowest_sale_id", lowSet, this.ctx);

        // Runs while the database is still open, since close follows.
        removeDuplicateSales();
        // Later calls reopen through openRW or openRead, which each public method here does first.
        database.close();
        if(notifyUriChange){
            ctx.getContentResolver().notifyChange(DbSale.CONTENT_URI, null);
        }
        return records;
    }


    /**
     * Groups rows by server_id and, for each server id held by more than one row, deletes the row
     * with the smallest _id, keeping the later ones. A server id stored three times loses one row
     * per call.
     */
    private void removeDuplicateSales(){
        Cursor c = database.rawQuery("SELECT MIN(sale._id) FROM sale GROUP BY sale.server_id HAVING count('') > 1", new String[]{});
        while(c.moveToNext()){
            database.getWritableDatabase().delete("sale", "sale._id = ? ", new String[]{ c.getLong(0) + ""});
        }
        c.close();
    }

    /**
     * Rewrites the sale row, then updates option and section rows matched on both the local sale
     * id and their server id. Images are handled differently: every existing image row for the
     * sale is deleted and the current list is inserted again.
     */
    private void updateSale(Sale s, long localProducerId,long localSaleId){
        ContentValues cv = getContentValuesForSale(s,localProducerId);
        database.update("sale", cv, "sale._id = ? ", new String[]{localSaleId + ""});

        // One ContentValues is reused for all options; the populate method clears it first, so no
        // column carries over from the previous option.
        ContentValues socv = new ContentValues();

        // Handle Options
        for(SaleOption so:s.getOptions()){
            populateContentValuesForSaleOption(so, localSaleId,socv);
            database.update("sale_option", socv, "sale_option.sale_id = ? AND sale_option.server_id = ?", new String[]{localSaleId + "", so.getId().toString()});
        }

        ContentValues sccv = new ContentValues();

        // Handle Sections
        for(SaleSection ss:s.getSections()){
            populateContentValuesForSaleSection(ss, localSaleId, sccv);
            database.update("sale_section", sccv, "sale_section.sale_id = ? AND sale_section.server_id = ?", new String[]{localSaleId + "", ss.getId().toString()});
        }

        // Handle the images
        database.getWritableDatabase().delete("sale_image", "sale_image.sale_id = ?", new String[] { localSaleId + ""  });
        insertImagesForSale(s, localSaleId);
    }

    /**
     * Returns the local producer _id for the producer's server id. It inserts a row built from the
     * bean only on first sight. An existing producer row is returned as is, without its name or
     * other columns being refreshed.
     */
    private long createProducerGetId(Producer p){
        Cursor c = database.rawQuery("SELECT producer._id FROM producer WHERE producer.server_id = ?", new String[]{p.getId().toString()});
        long localProducerId;

        if(c.moveToFirst()){
            localProducerId = c.getLong(0);
        }else{
            ContentValues cv = new ContentValues();
            cv.put("server_id", p.getId());
            cv.put("name", p.getName());
            cv.put("tag_line", p.getTagLine());
            cv.put("description", p.getDescription());
            cv.put("location", p.getLocation());
            cv.put("create_time", (new Date()).getTime());
            cv.put("update_time", (new Date()).getTime());
            localProducerId = database.insert("producer", cv);
        }

        c.close();

        return localProducerId;
    }

    /**
     * Inserts the producer, then the sale row, then the options, sections and images under the new
     * local id. setLocalId records that id on the bean for the caller.
     */
    private void insertSale(Sale s){
        long localProducerId = createProducerGetId(s.getProducer());

        ContentValues cv = getContentValuesForSale(s,localProducerId);
        Long localSaleId = database.insert("sale", cv);
        s.setLocalId(localSaleId);
        ContentValues socv = new ContentValues();

        // Handle Options
        for(SaleOption so:s.getOptions()){
            populateContentValuesForSaleOption(so, localSaleId,socv);
            database.insert("sale_option", socv);
        }

        ContentValues sccv = new ContentValues();

        // Handle Sections
        for(SaleSection ss:s.getSections()){
            populateContentValuesForSaleSection(ss, localSaleId, sccv);
            database.insert("sale_section", sccv);
        }

        // Handle the images
        insertImagesForSale(s, localSaleId);
    }

    /**
     * Replaces the whole local cart. Timing goes to the dordanor_cart_data preferences, and the
     * cart table is emptied and refilled from the items. A null cart, or one missing its reserved
     * time or expiration start, stores zeros; a null or empty item list leaves the table empty.
     */
    public void populateCart(Cart cart){

        SharedPreferences p = ctx.getSharedPreferences("dordanor_cart_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        if(cart!=null && cart.getReservedTime()!=null && cart.getExpirationStart()!=null){
            e.putInt("reserved_time", cart.getReservedTime());
            // Stored in seconds by integer division: an expiration start of 1,700,000,000,999 ms
            // becomes 1,700,000,000.
            e.putLong("expiration_start_sec", cart.getExpirationStart().getTime()/1000);
        }else{
            e.putLong("expiration_start_sec",0);
            e.putInt("reserved_time", 0);
        }

        // apply writes in the background, so the values may not be on disk yet when the table work
        // below runs.
        e.apply();

        database.openRW();
        database.getWritableDatabase().delete("cart", null, null);

        if(cart!=null && cart.getItems()!=null && cart.getItems().size() > 0){
            ContentValues cv = new ContentValues();
            for(CartItem ci:cart.getItems()) {
                // Cleared per item because the same ContentValues is reused for every insert.
                cv.clear();
                cv.put("sale_option_id", ci.getProductOptionId());
                cv.put("quantity", ci.getQuantity());
                cv.put("sale_expired", ci.getSaleExpired());
                cv.put("sale_started", ci.getSaleStarted());
                cv.put("create_time", (new Date()).getTime());
                cv.put("update_time", (new Date()).getTime());
                database.insert("cart", cv);
            }
        }
    }

    // Util Methods

    private void insertImagesForSale(Sale s, long localSaleId){
        // Adds one sale_image row per image. The update path deletes the old rows beforehand, so
        // images are replaced rather than merged.
        ContentValues sicv = new ContentValues();

        for(SaleImage si:s.getImages()){
            sicv.clear();
            sicv.put("sale_id", localSaleId);
            sicv.put("type", si.getType().valueOf());
            sicv.put("path", si.getPath());
            sicv.put("create_time", (new Date()).getTime());
            sicv.put("update_time", (new Date()).getTime());
            database.insert("sale_image", sicv);
        }
    }

    /**
     * Clears socv and fills it for one option. Photo, price and inventory columns are written only
     * when present, so an update leaves their stored values untouched when the bean lacks them.
     * sticker_price is written in every case.
     */
    private void populateContentValuesForSaleOption(SaleOption so,long localSaleId, ContentValues socv){
        socv.clear();
        socv.put("server_id", so.getId());
        socv.put("sale_id", localSaleId);
        socv.put("name", so.getName());
        if(so.getPhotoUrl()!=null){
            socv.put("photo_url", so.getPhotoUrl().getPath());
        }
        if(so.getPrice()!=null){
            socv.put("price", so.getPrice().doubleValue());
        }
        if(so.getInventory()!=null){
            socv.put("inventory_remaining", so.getInventory().getInventoryRemaining());
            socv.put("amount_in_carts", so.getInventory().getAmountInUsersCart());
        }
        socv.put("sticker_price", so.getStickerPrice().doubleValue());
        socv.put("option_name", so.getOptionName());
        socv.put("option_type", so.getOptionType());
        socv.put("create_time", (new Date()).getTime());
        socv.put("update_time", (new Date()).getTime());
    }

    /**
     * Clears sccv and fills it for one section; type and image_url are skipped when absent, so an
     * update keeps their previous values.
     */
    public void populateContentValuesForSaleSection(SaleSection ss,long localSaleId, ContentValues sccv){
        sccv.clear();
        sccv.put("server_id", ss.getId());
        sccv.put("sale_id", localSaleId);
        sccv.put("title", ss.getTitle());
        sccv.put("content_header", ss.getContentHeader());
        sccv.put("content", ss.getContent());
        sccv.put("ordinal", ss.getOrdinal());
        if(ss.getType()!=null){
            sccv.put("type", ss.getType().valueOf());
        }
        if(ss.getImage()!=null){
            sccv.put("image_url", ss.getImage().getPath());
        }
        sccv.put("create_time", (new Date()).getTime());
        sccv.put("update_time", (new Date()).getTime());
    }

    /**
     * Builds the sale row with the given local producer id. Photo and time columns are added only
     * when the bean has them, keeping prior values on update.
     */
    private ContentValues getContentValuesForSale(Sale s, long localProducerId){
        ContentValues cv = new ContentValues();
        cv.put("server_id", s.getId());
        cv.put("identifier", s.getIdentifier());
        cv.put("producer_id", localProducerId);
        cv.put("long_headline", s.getLongHeadline());
        cv.put("long_blurb", s.getLongBlurb());
        cv.put("short_headline", s.getShortHeadline());
        cv.put("short_blurb", s.getShortBlurb());
        if(s.getBannerPhoto() != null){
            cv.put("banner_photo", s.getBannerPhoto().getPath());
        }
        if(s.getFeaturePhoto() != null){
            cv.put("feature_photo", s.getFeaturePhoto().getPath());
            // The thumbnail comes from the feature photo, so it is written only alongside
            // feature_photo.
            cv.put("feature_thumb_photo", s.getFeaturePhoto().getThumbnail());
        }
        if(s.getSharePhoto() != null){
            cv.put("share_photo", s.getSharePhoto().getPath());
        }

        cv.put("share_text", s.getShareText());

        if(s.getStartTime() != null){
            cv.put("start_time", s.getStartTime().getTime());
        }
        if(s.getEndTime() != null){
            cv.put("end_time", s.getEndTime().getTime());
        }
        cv.put("max_quantity", s.getMaxQuantity());
        cv.put("reserved_time", s.getReservedTime());
        // create_time is reset on updates too, because updateSale uses these same values.
        cv.put("create_time", (new Date()).getTime());
        cv.put("update_time", (new Date()).getTime());
        cv.put("top_level_price", s.getDisplayPrice());
        cv.put("top_level_sticker_price", s.getStickerPrice());
        // Booleans are stored as 1 or 0 integers.
        cv.put("sale_is_active", s.isSaleActive() ? 1 : 0);
        cv.put("sale_type", s.getProductType().valueOf());
        cv.put("is_holiday", s.getIsHoliday() ? 1 : 0);
        cv.put("sold_out", s.isSoldOut() ? 1 : 0);

        // is_cyber_week is written only when true, so a row once marked keeps 1 through later
        // updates where the flag is false or null.
        if(s.getIsCyberWeek()!= null && s.getIsCyberWeek()){
            cv.put("is_cyber_week", s.getIsCyberWeek() ? 1 : 0);
        }

        return cv;
    }

    // Actions

    public void clearCart(){
        // Empties the cart table only; the timing values in the cart preferences stay as they are.
        database.openRW();
        database.getWritableDatabase().delete("cart", null, null);
    }

    /*
     * Takes the local ID of a sale and returns the remote/service ID of the entry.
     */

    public Long getServerSaleByLocalId(Long id){
        Long serverId = null;
        database.openRead();

        Cursor r = database.query("sale",
                new String[]{
                        "sale.server_id"
                },
                "sale._id = ? ",
                new String[]{id.toString()},
                null,
                null,
                null,
                null);

        // Stays null when no row has that _id.
        if(r.moveToFirst()){
            serverId = r.getLong(0);
        }
        r.close();
        return serverId;
    }

    /*
     * Takes the identifier of a sale and returns the local ID of the entry.
     */

    public Long getLocalSaleIdByIdentifier(String identifier){
        Long localId = null;
        database.openRead();

        Cursor r = database.query("sale",
                new String[]{
                        "sale._id"
                },
                "sale.identifier = ? ",
                new String[]{identifier},
                null,
                null,
                null,
                null);

        // When several rows share the identifier, the first row the query yields is used; null if
        // none match.
        if(r.moveToFirst()){
            localId = r.getLong(0);
        }
        r.close();
        return localId;
    }

    public void removeFromWaitList(Long saleId){
        database.openRW();
        // Removes every wait-list row with that sale id.
        database.getWritableDatabase().delete("wait_list", "wait_list.sale_id = ? ", new String[]{saleId.toString()});
    }

    public void addToWaitList(Long saleId){
        // Nothing checks for an existing entry, so two calls store two rows for the same sale id.
        database.openRW();
        ContentValues cv = new ContentValues();
        cv.put("create_time", (new Date()).getTime());
        cv.put("sale_id", saleId);
        database.insert("wait_list", cv);
    }

    /* Queries */
    public Cursor getSaleByLocalId(Long localId){

        database.openRead();
        // The producer join uses the local producer _id, but the wait_list join matches on
        // sale.server_id while the filter uses the local _id. Both joins are left outer joins, so
        // wait_list.title is null for unlisted sales, and several wait-list rows for one sale
        // yield several result rows. The caller must close the cursor.
        return database.query("sale LEFT OUTER JOIN " +
                        "producer ON " +
                        "producer._id = " +
                        "sale.producer_id LEFT OUTER JOIN " +
                        "wait_list ON " +
                        "wait_list.sale_id = " +
                        "sale.server_id",
                new String[]{
                        "sale._id",
                        "sale.server_id",
                        "sale.identifier",
                        "sale.long_headline",
                        "sale.long_blurb",
                        "sale.short_headline",
                        "sale.short_blurb",
                        "sale.banner_photo",
                        "sale.share_photo",
                        "sale.share_text",
                        "sale.start_time",
                        "sale.end_time",
                        "sale.max_quantity",
                        "sale.reserved_time",
                        "sale.producer_id",
                        "producer.server_id",
                        "producer.name",
                        "producer.tag_line",
                        "producer.description",
                        "producer.location",
                        "sale.top_level_price",
                        "wait_list.title",
                        "sale.sale_type"
                },
                "sale._id = ? ",
                new String[]{localId.toString()},
                null,
                null,
                null);
    }

    public Cursor getSaleByIdentifier(String identifier){

        database.openRead();
        // Same joins as getSaleByLocalId, filtered by identifier; it returns the same first 22
        // columns but not sale.sale_type.
        return database.query("sale LEFT OUTER JOIN " +
                        "producer ON " +
                        "producer._id = " +
                        "sale.producer_id LEFT OUTER JOIN " +
                        "wait_list ON " +
                        "wait_list.sale_id = " +
                        "sale.server_id",
                new String[]{
                        "sale._id",
                        "sale.server_id",
                        "sale.identifier",
                        "sale.long_headline",
                        "sale.long_blurb",
                        "sale.short_headline",
                        "sale.short_blurb",
                        "sale.banner_photo",
                        "sale.share_photo",
                        "sale.share_text",
                        "sale.start_time",
                        "sale.end_time",
                        "sale.max_quantity",
                        "sale.reserved_time",
                        "sale.producer_id",
                        "producer.server_id",
                        "producer.name",
                        "producer.tag_line",
                        "producer.description",
                        "producer.location",
                        "sale.top_level_price",
                        "wait_list.title"
                },
                "sale.identifier = ? ",
                new String[]{identifier},
                null,
                null,
                null);
    }

    /*
     * Gets the sections of a sale by its local ID, ordered by ordinal.
     */

    public Cursor getSectionsForLocalSaleId(Long localSaleId) {
        database.openRead();

        return database.query("sale_section",
                new String[]{
                        "sale_section._id",
                        "sale_section.server_id",
                        "sale_section.sale_id",
                        "sale_section.title",
                        "sale_section.content_header",
                        "sale_section.content",
                        "sale_section.ordinal",
                        "sale_section.type",
                        "sale_section.image_url"
                },
                "sale_section.sale_id = ? ",
                new String[]{localSaleId.toString()},
                null,
                null,
                "sale_section.ordinal ASC");
    }

    /*
     * Gets the ten latest-ending collection, feature and past feature sales with their banner photos
     */

    public Cursor getActiveSales(){

        // The format string repeats sale.sale_type three times with a placeholder each, so a row
        // matches if its type equals any of the three enum values bound below. The last argument
        // is the row limit.
        database.openRead();

        return database.query("sale",
                new String[]{
                        "sale._id",
                        "sale.banner_photo"
                },
                String.format(" ( %s = ? OR %s = ? OR %s = ? )  ", "sale.sale_type", "sale.sale_type", "sale.sale_type" ),
                new String[]{SaleProductType.COLLECTION.valueOf(), SaleProductType.FEATURE.valueOf(),SaleProductType.PAST_FEATURE_SALE.valueOf()},
                null,
                null,
                "sale.end_time DESC",
                "10");
    }


}
