/*
 * Tests the sale story screen and the photo gallery. seed fetches a sale from the server API by
 * identifier, stores it through DordaNorDB and keeps it in sale, so the photo paths and titles in
 * assertions come from the same Sale the screens read back. The story is opened by local id, by
 * identifier or by web link, and each test waits for adapters or pages before reading the list,
 * pager, table of contents, jump row or gallery indicators.
 */
package com.dordanor.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.data.api.SalesApiHandler;
import com.dordanor.services.DordaNorService;
import com.dordanor.ui.activities.ProductGalleryActivity;
import com.dordanor.ui.activities.ProductStoryPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The sale story (portrait list, landscape pager with its table of contents) and the photo gallery. */
public class StoryTest extends AppTestBase {

    private static final String LAMP = "walnut-desk-lamp"; // 3 sections in the catalog

    /**
     * Set by seed; photo reads from it, so seed must run first.
     */
    private Sale sale;

    /**
     * Returns the stored sale's local id, which tests pass as the sale._id extra.
     */
    private long seed(String identifier) {
        sale = SalesApiHandler.getSaleByIdentifier(identifier, context()).getResult();
        new DordaNorDB(context()).insertOrUpdateSale(sale);
        return sale.getLocalId();
    }

    /**
     * Indexes sections only, from 0. In the views a header comes first, so table entry 3 and
     * gallery page 3 both show photo(2).
     */
    private String photo(int section) {
        return sale.getSections().get(section).getImage().getPath();
    }

    /**
     * setClass replaces any component, so both a bare intent with extras and an ACTION_VIEW link
     * reach the story screen.
     */
    private ProductStoryPagerActivity open(Intent i) {
        return open(ProductStoryPagerActivity.class, i.setClass(context(), ProductStoryPagerActivity.class));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingASaleOnTheMainScreenOpensItsStoryWithSectionsInOrderAndPrice() throws Exception {
        PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, context());
        PreferencesManager.setPreferenceLong("last_app_load", System.currentTimeMillis(), context());
        long id = seed(LAMP);
        MainActivity m = open(MainActivity.class, null);
        ListView sales = (ListView) m.findViewById(R.id.active_product_list);
        until(() -> sales.getChildCount() > 0);
        // Only the lamp was seeded, so row 0 is the lamp and its local id is passed as the item
        // id.
        sales.performItemClick(sales.getChildAt(0), 0, id);
        Intent tap = shadowOf(m).getNextStartedActivity();
        assertEquals(id, tap.getLongExtra("sale._id", 0));
        ProductStoryPagerActivity a = open(tap);
        ListView list = (ListView) a.findViewById(R.id.product_story_list_view);
        waitFor(() -> list.getAdapter() != null);
        // Four rows: a header and the lamp's three sections; column 3 of each section row is its
        // title, checked in catalog order.
        assertEquals(4, list.getAdapter().getCount());
        String[] titles = {"Why We Love It", "The Design", "In the Workshop"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((Cursor) list.getAdapter().getItem(i + 1)).getString(3));
        }
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.section_jumps)).getChildCount());
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.add_to_cart_words).startsWith("$79"));

        a.findViewById(R.id.action_bar_overflow_share).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual send intent with the
        // text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this walnut lamp https://store.example/p/walnut-desk-lamp",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSyncWhileTheStoryIsOpenKeepsEverySectionAndOneHeader() throws Exception {
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale._id", seed(LAMP)));
        ListView list = (ListView) a.findViewById(R.id.product_story_list_view);
        ViewGroup jumps = (ViewGroup) a.findViewById(R.id.section_jumps);
        ViewGroup dots = (ViewGroup) a.findViewById(R.id.pager_status_display);
        waitFor(() -> list.getAdapter() != null);
        View top = jumps.getChildAt(0);
        // The sync tells the sale loader to reload; the section loader then hands back its cursor.
        DordaNorService sync = Robolectric.buildService(DordaNorService.class,
                new Intent(context(), DordaNorService.class)).create().startCommand(0, 1).get();
        // The service must stop itself, and the first jump view must be replaced, which shows the
        // jumps were rebuilt. The counts after that must still be four each, so the rebuild added
        // no second header.
        waitFor(() -> shadowOf(sync).isStoppedBySelf() && jumps.getChildAt(0) != top);
        assertEquals(4, jumps.getChildCount());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Why We Love It", ((Cursor) list.getAdapter().getItem(1)).getString(3));
        assertEquals(4, dots.getChildCount());
    }

    @Test
    public void anEndedSaleOffersTheWaitList() throws Exception {
        signUp("story@example.com", "secret12");
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale._id", seed("wool-throw")));
        // wool-throw is an ended sale; with a signed-in user, the logged-out cart label turns into
        // the wait-list text.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.logged_out_add_to_cart_text)
                .equals(a.getString(R.string.add_to_waitlist)));
    }

    @Test
    public void storyByIdentifierFetchesTheSaleFromTheServer() throws Exception {
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale.identifier", "stoneware-mug-set"));
        ListView list = (ListView) a.findViewById(R.id.product_story_list_view);
        waitFor(() -> list.getAdapter() != null);
        // The screen fetches the sale by identifier, shows it, and stores it locally, as the last
        // assertion checks.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Stoneware Mug Set", text(list, R.id.sale_title));
        assertNotNull(new DordaNorDB(context()).getLocalSaleIdByIdentifier("stoneware-mug-set"));
    }

    @Test
    public void linkToAnUnknownSaleGoesBackToTheMainScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p/no-such-sale"));
        // The manifest routes such links to the story screen; for an unknown sale the screen
        // finishes and starts MainActivity.
        assertEquals(ProductStoryPagerActivity.class.getName(),
                context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ProductStoryPagerActivity a = open(link);
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The page the vertical pager shows: the child whose top is at the pager's scroll position. */
    private static View shownPage(ViewGroup pager) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // a frame: lays the pages out
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only a page whose top matches the scroll exactly counts, so the method throws while
            // the pager rests between pages.
            if (pager.getChildAt(i).getTop() == pager.getScrollY()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    @Config(qualifiers = "land")
    public void tableOfContentsJumpsToTheChosenSection() throws Exception {
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale._id", seed(LAMP)));
        ViewGroup toc = (ViewGroup) a.findViewById(R.id.left_table_of_contents_container);
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
        View bg = a.findViewById(R.id.image_bg);
        waitFor(() -> pager.getChildCount() > 0);
        assertEquals(4, toc.getChildCount());
        // Entry 0 reads "Back to Top", and entries 1 to 3 carry the sections' table labels.
        assertEquals("Back to Top|Why We Love It|Design|In the Workshop", text(toc.getChildAt(0), R.id.toc_logo_text)
                + "|" + text(toc.getChildAt(1), R.id.toc_logo_text) + "|" + text(toc.getChildAt(2), R.id.toc_logo_text)
                + "|" + text(toc.getChildAt(3), R.id.toc_logo_text));

        toc.getChildAt(3).performClick();
        waitFor(() -> pager.getScrollY() > 0);
        assertEquals("In the Workshop", text(shownPage(pager), R.id.section_title));
        // The background image's tag holds the shown photo's path: entry 3 gives section 2's
        // photo, and Back to Top gives the banner.
        assertEquals(photo(2), bg.getTag());

        toc.getChildAt(1).performClick();
        waitFor(() -> "Why We Love It".equals(text(shownPage(pager), R.id.section_title)));
        assertEquals(photo(0), bg.getTag());

        toc.getChildAt(0).performClick();
        waitFor(() -> pager.getScrollY() == 0);
        assertEquals("The Walnut Desk Lamp", text(shownPage(pager), R.id.image_subtitle));
        assertEquals(sale.getBannerPhoto().getPath(), bg.getTag());
    }

    @Test
    @Config(qualifiers = "land")
    public void theImagePageFillsTheScreenFromItsFirstShowing() throws Exception {
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale._id", seed(LAMP)));
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
        waitFor(() -> pager.findViewById(R.id.is_just_image) != null);
        View image = pager.findViewById(R.id.is_just_image).findViewById(R.id.image_bg);
        Point screen = UIUtil.getScreenSize(a);
        // The image page's layout params equal the screen size from UIUtil.getScreenSize as soon
        // as the page exists.
        assertEquals(screen.x, image.getLayoutParams().width);
        assertEquals(screen.y, image.getLayoutParams().height);
    }

    /**
     * Exactly one indicator may use the active drawable; a second one fails the assertion, and
     * none gives -1.
     */
    private static int activeIndicator(ProductGalleryActivity g) {
        ViewGroup row = (ViewGroup) g.findViewById(R.id.pager_status_display);
        int active = -1;
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView iv = (ImageView) row.getChildAt(i).findViewById(R.id.view_pager_status_image);
            if (shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.bg_view_pager_rectangle_active) {
                assertEquals(-1, active);
                active = i;
            }
        }
        return active;
    }

    @Test
    public void storyPhotoOpensTheGalleryThereAndItPagesThroughThePhotos() throws Exception {
        ProductStoryPagerActivity a = open(new Intent().putExtra("sale._id", seed(LAMP)));
        ViewPager photos = (ViewPager) a.findViewById(R.id.product_story_image_view_pager);
        waitFor(() -> photos.getAdapter() != null);
        // Moves without animation so the page tagged 2 is built at once; tapping it passes index 2
        // to the gallery.
        photos.setCurrentItem(2, false);
        waitFor(() -> photos.findViewWithTag(2) != null);
        photos.findViewWithTag(2).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(2, i.getIntExtra("index", -1));

        ProductGalleryActivity g = open(ProductGalleryActivity.class, i);
        ViewPager pager = (ViewPager) g.findViewById(R.id.product_gallery_image_view_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, activeIndicator(g));
        // Gallery page n shows photo(n-1), so page 2 is tagged with photo(1), and moving to page 3
        // loads photo(2).
        assertNotNull(pager.findViewWithTag(photo(1)));

        pager.setCurrentItem(3, false);
        assertEquals(3, activeIndicator(g));
        waitFor(() -> pager.findViewWithTag(photo(2)) != null);
    }

    @Test
    public void theGalleryOfASaleWithoutSectionsCloses() throws Exception {
        ProductGalleryActivity g = open(ProductGalleryActivity.class,
                new Intent(context(), ProductGalleryActivity.class).putExtra("sale._id", seed("staff-sample")));
        // staff-sample has no sections, so the gallery finishes itself.
        waitFor(g::isFinishing);
    }
}
