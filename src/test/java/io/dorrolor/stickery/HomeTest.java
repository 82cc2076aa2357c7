/*
 * Robolectric tests drive HomeActivity through its two tabs, the explore catalog fetched from a
 * backend, offline fallback, the pack creation form and the channel banner. Each test starts from
 * TestHost.setUp and builds fresh activities with start(), then checks views, Realm contents and
 * started intents. Several tests point the app at another backend by setting the system property
 * stickery.api.url before an activity starts, so that property must be set before start() to take
 * effect. Scrolls and animations only advance when frames() pumps the main looper and draws the
 * window.
 */
package io.dorrolor.stickery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrolor.stickery.R;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.FormPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.RecyclerHelper;
import io.dorrolor.stickery.adapters.CategoryAdapter;
import io.dorrolor.stickery.adapters.ExplorePacksAdapter;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import server.BackendServer;

/**
 * The tall 400x1200 dp window gives the explore list room to lay out all its category rows
 * together, which the child counts below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from whatever shared state TestHost sets up,
        // including the TestHost.server used as the default backend.
        TestHost.setUp();
    }

    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window so views get real sizes and clicks and drags work.
     */
    private static ActivityController<HomeActivity> start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().visible();
    }

    /**
     * The list fills in after the catalog loads asynchronously, so this waits until at least one
     * row exists and fails the test if waitFor reports false.
     */
    private static RecyclerView explore(Activity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.exploreParentRecyplerView);
        assertTrue(TestHost.waitFor(() -> list.getChildCount() > 0));
        return list;
    }

    /**
     * Binding to port 0 picks a free port, and closing the socket on return leaves nothing
     * listening there, so requests to it fail to connect.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Robolectric draws no frames: draw the window each 16 ms so scrolls and animations run.
    private static void frames(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so it must be made after the window is laid
        // out, which start() ensures through visible().
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    @Test
    public void startShowsBothTabsAndTheProButtonAndSwipeOrTapMovesTheTab() throws Exception {
        HomeActivity home = start().get();
        List<String> shown = TestHost.texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Create", "your packs", "Explore", "sticker packs", "Go PRO")));
        ViewPager pager = home.findViewById(R.id.mainPager);
        View underLine = home.findViewById(R.id.underLine);
        TextView createLabel = home.findViewById(R.id.createLabel);
        TextView exploreLabel = home.findViewById(R.id.exploreLabel);
        int blue = home.getColor(R.color.stickery_blue);
        int gray = home.getColor(R.color.gray_tab_color);

        // A fake drag moves the pager as a finger would, without going through real touch events.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        // Dragging 0.6 of a page with two tabs moves the underline by half that fraction of the
        // width: for a 400 px pager, 240 px dragged places it near 120 px, within 1 px.
        assertEquals(pager.getWidth() * 0.3f, underLine.getX(), 1f);
        frames(home, 20);
        assertEquals(blue, exploreLabel.getCurrentTextColor());
        assertEquals(gray, createLabel.getCurrentTextColor());
        // Ending the drag past half a page lets the pager settle on the second page; the 30 frames
        // give that settle animation time to finish.
        pager.endFakeDrag();
        frames(home, 30);
        assertEquals(1, pager.getCurrentItem());

        // Tapping a tab label must move the pager and reset the underline to x 0 and the label
        // colors, the same as a swipe does.
        home.findViewById(R.id.createLayout).performClick();
        frames(home, 30);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0f, underLine.getX(), 0.5f);
        assertEquals(blue, createLabel.getCurrentTextColor());
        assertEquals(gray, exploreLabel.getCurrentTextColor());
        home.findViewById(R.id.exploreLayout).performClick();
        frames(home, 30);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(underLine.getX() > 0);
        assertEquals(blue, exploreLabel.getCurrentTextColor());

        // By this point the activity has stored the purchases_restored flag and sent an analytics
        // event tagged stickery_android to the test server.
        assertTrue(home.preferences.getBoolean("purchases_restored", false));
        assertTrue(TestHost.waitFor(() -> TestHost.server.getAnalyticsEvents().stream().anyMatch(e -> e.contains("stickery_android"))));
        // Turning the pro entitlement on after start must still relabel the premium button, so the
        // activity reacts to entitlement changes rather than reading them only once.
        Purchases.setEntitlementActiveForTest("version_pro", true);
        TextView premium = home.findViewById(R.id.premiumButton);
        assertTrue(TestHost.waitFor(() -> premium.getText().toString().equals("PRO version")));
    }

    @Test
    public void catalogShowsEachFormatAndASecondLoadDropsWhatTheBackendRemoved() throws Exception {
        BackendServer backend = new BackendServer(0);
        backend.start();
        // A dedicated BackendServer on a random port lets this test remove a category without
        // affecting the shared TestHost.server, and the finally block stops it.
        System.setProperty("stickery.api.url", backend.getBaseUrl());
        try {
            Realm realm = Realm.getDefaultInstance();
            HomeActivity home = start().get();
            RecyclerView list = explore(home);
            // Each of the three categories comes out as one row: a two-column grid for the first
            // and horizontal lists for the other two.
            assertEquals(3, list.getChildCount());
            RecyclerView grid = (RecyclerView) list.getChildAt(0);
            assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            assertEquals(List.of("Featured", "Basic Shapes", "Stickery Team", "Bright Stars", "Stickery Team"), TestHost.texts(grid));
            // Equal tops for grid children 1 and 2 show the two packs sit side by side in one grid
            // row, with child 0 as the category title.
            assertEquals(grid.getChildAt(1).getTop(), grid.getChildAt(2).getTop());
            RecyclerView narrow = list.getChildAt(1).findViewById(R.id.exploreRecycler1);
            RecyclerView wide = list.getChildAt(2).findViewById(R.id.exploreRecycler1);
            assertEquals(List.of("Moods", "Blue Moods", "Stickery Team", "Pro Gems", "Stickery Team"), TestHost.texts(list.getChildAt(1)));
            assertEquals(List.of("Artists", "Garden", "Stickery Team", "Luna's Animals", "Luna Park"), TestHost.texts(list.getChildAt(2)));
            assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) narrow.getLayoutManager()).getOrientation());
            assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) wide.getLayoutManager()).getOrientation());
            View narrowItem = narrow.getChildAt(0), wideItem = wide.getChildAt(0);
            // Wide items are twice the width of narrow ones and keep a 3:2 ratio, so a 300 px wide
            // card must be about 200 px tall.
            assertEquals(2 * narrowItem.getWidth(), wideItem.getWidth(), 1);
            assertEquals(wideItem.getWidth() / 1.5, wideItem.getHeight(), 1);
            // Every stored pack must end with an hq tray file that exists in StickerCache before
            // the grid icon is expected to hold a bitmap.
            assertTrue(TestHost.waitFor(() -> realm.where(StickerPack.class).findAll().stream().allMatch(p ->
                    p.realmGet$hqTrayImageFile() != null && StickerCache.getCacheFile(p.realmGet$identifier(), p.realmGet$hqTrayImageFile()).exists())));
            assertTrue(((ImageView) grid.getChildAt(1).findViewById(R.id.packTrayIcon)).getDrawable() instanceof BitmapDrawable);

            // Rebinding the rows must attach a fresh RecyclerHelper as the fling listener while a
            // helper stays in place after the rebind.
            Object helper = narrow.getOnFlingListener();
            assertTrue(helper instanceof RecyclerHelper);
            list.getAdapter().notifyDataSetChanged();
            frames(home, 2);
            assertTrue(narrow.getOnFlingListener() instanceof RecyclerHelper);
            assertNotSame(helper, narrow.getOnFlingListener());

            // A user-made pack is stored locally before the second load to check that pruning
            // leaves own packs alone.
            realm.beginTransaction();
            realm.createObject(StickerPack.class, "own").realmSet$isOwn(true);
            realm.commitTransaction();
            // After category 2 is removed from the backend, the next load must delete that
            // category and packs 103 and 104 from Realm, while pack 101 stays.
            backend.removeCategory(2);
            RecyclerView again = explore(start().get());
            assertEquals(List.of("Featured", "Artists"), List.of(TestHost.texts(again.getChildAt(0)).get(0), TestHost.texts(again.getChildAt(1)).get(0)));
            assertEquals(2, again.getChildCount());
            assertNull(StickerCatalog.findCategoryById(realm, 2));
            assertNull(StickerCatalog.findStickerPackById(realm, 103));
            assertNull(StickerCatalog.findStickerPackById(realm, 104));
            assertNotNull(StickerCatalog.findStickerPackById(realm, 101));
            assertNotNull(StickerCatalog.findStickerPackByIdentifier(realm, "own"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aTrayDownloadEndingAfterItsRowWasReboundLeavesTheRowsIcon() throws Exception {
        HomeActivity home = start().get();
        RecyclerView list = explore(home);
        Realm realm = Realm.getDefaultInstance();
        Category featured = StickerCatalog.findCategoryById(realm, 1);
        List<StickerPack> packs = featured.realmGet$sticker_packs().realmGet$packs();
        for (RecyclerView.Adapter adapter : List.of(new CategoryAdapter(home, featured, realm, null), new ExplorePacksAdapter(home, featured, realm, null))) {
            // CategoryAdapter puts the first pack at position 1 while ExplorePacksAdapter puts it
            // at 0, so the index passed on differs per adapter.
            int first = adapter instanceof CategoryAdapter ? 1 : 0;
            // Clearing both cached tray files forces new downloads; the second pack points at a
            // missing image so its download fails, checking that a late or failed download does
            // not overwrite the icon of a row that was rebound meanwhile.
            realm.beginTransaction();
            packs.get(0).realmSet$hqTrayImageFile(null);
            packs.get(1).realmSet$hqTrayImageFile(null);
            packs.get(1).realmSet$hq_tray_url(TestHost.server.getBaseUrl() + "images/missing.png");
            realm.commitTransaction();
            // The condition waits until the first pack's tray file is stored again, meaning its
            // download has finished.
            TestHost.assertReboundRowKeepsItsImage(adapter, list, first, R.id.packTrayIcon, () -> packs.get(0).realmGet$hqTrayImageFile() != null);
        }
    }

    @Test
    public void offlineShowsTheEmptyViewOrWhatIsStoredAndReloadLoads() throws Exception {
        // Swapping only the port in the base URL keeps the same host and path but sends every
        // request to a closed port.
        String offline = TestHost.server.getBaseUrl().replace(":" + TestHost.server.getPort() + "/", ":" + closedPort() + "/");
        System.setProperty("stickery.api.url", offline);
        HomeActivity home = start().get();
        View empty = home.findViewById(R.id.no_sticker_packs);
        // With nothing stored and no backend, the empty view shows and the loading indicator is
        // hidden.
        assertTrue(TestHost.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, home.findViewById(R.id.loadingPacks).getVisibility());

        // The reload button reads the property again, so pointing it back at the live server lets
        // the reload succeed.
        System.setProperty("stickery.api.url", TestHost.server.getBaseUrl());
        home.findViewById(R.id.reload_packs).performClick();
        // Reloading shows a loading dialog, which must close once the three rows are in.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(3, explore(home).getChildCount());
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(loading.isShowing());

        // Going offline again after a successful load must show the rows stored by that load
        // instead of the empty view.
        System.setProperty("stickery.api.url", offline);
        HomeActivity again = start().get();
        RecyclerView stored = explore(again);
        assertEquals(3, stored.getChildCount());
        assertTrue(TestHost.texts(stored).containsAll(List.of("Featured", "Basic Shapes", "Moods", "Artists")));
        assertEquals(View.GONE, again.findViewById(R.id.no_sticker_packs).getVisibility());
    }

    @Test
    public void aPackMadeThroughTheFormShowsOnTheOwnTabAndBadFieldsGiveTheDialog() throws Exception {
        ActivityController<HomeActivity> controller = start();
        HomeActivity home = controller.get();
        View bar = home.findViewById(R.id.floatingBar);
        TextView count = bar.findViewById(R.id.floatingBarLabelLeft);
        View noPacks = home.findViewById(R.id.noStickerPacksLabel);
        assertEquals("0 packs", count.getText().toString());
        assertEquals(View.VISIBLE, noPacks.getVisibility());

        // The right button of the floating bar opens FormPackActivity for a result, which is then
        // built by hand because Robolectric does not start it.
        bar.findViewById(R.id.floatingBarButtonRight).performClick();
        Intent formIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(FormPackActivity.class.getName(), formIntent.getComponent().getClassName());
        FormPackActivity form = Robolectric.buildActivity(FormPackActivity.class, formIntent).setup().visible().get();
        assertEquals("New sticker pack", ((TextView) form.findViewById(R.id.title)).getText().toString());
        EditText name = form.findViewById(R.id.packName), author = form.findViewById(R.id.packAuthor);
        String longest = "a".repeat(100);
        // Each pair breaks one rule: a name of spaces only, an empty author, or a name or author
        // one character past 100. Every case must show the fill_the_fields dialog, keep the form
        // open and store no owned pack.
        for (String[] bad : new String[][] {{"   ", "Me"}, {"Cats", ""}, {longest + "b", "Me"}, {"Cats", longest + "b"}}) {
            name.setText(bad[0]);
            author.setText(bad[1]);
            form.findViewById(R.id.create).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(form.getString(R.string.fill_the_fields), ((TextView) dialog.findViewById(R.id.titleDialog)).getText().toString());
            dialog.dismiss();
            assertFalse(form.isFinishing());
            assertTrue(StickerCatalog.findOwnedPacks(form.realm).isEmpty());
        }

        // Padding is trimmed before checking, so a 100-character author wrapped in spaces passes
        // and the name is stored as Cats.
        name.setText("  Cats  ");
        author.setText(" " + longest + " ");
        form.findViewById(R.id.create).performClick();
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        StickerPack pack = StickerCatalog.findStickerPackByIdentifier(form.realm, result.getStringExtra("packId"));
        assertEquals("Cats", pack.realmGet$name());
        // The publisher is stored as the author followed by text in parentheses.
        assertTrue(pack.realmGet$publisher().startsWith(longest + " ("));
        assertTrue(pack.realmGet$isOwn());

        // Passing the form's result back makes the home screen open DetailPackActivity for the new
        // pack by its identifier.
        shadowOf(home).receiveResult(formIntent, shadowOf(form).getResultCode(), result);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailPackActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(pack.realmGet$identifier(), detail.getStringExtra("stickerPackId"));
        // The own tab count and list refresh on resume, so pausing and resuming with the looper
        // idled shows 1 pack and the new row.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 pack", count.getText().toString());
        assertEquals(View.GONE, noPacks.getVisibility());
        assertTrue(TestHost.texts(home.findViewById(R.id.packsList)).containsAll(List.of("Your sticker packs", "Cats", "0 stickers")));
    }

    @Test
    public void theChannelBannerOpensItsLinkAndItsCloseHidesItOnTheNextStart() throws Exception {
        HomeActivity home = start().get();
        View banner = home.findViewById(R.id.showInstagram);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping the banner starts an ACTION_VIEW intent for the channel link.
        banner.performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://telegram.dog/sample_channel", link.getDataString());

        // Closing the banner is remembered, so a freshly started activity keeps it hidden.
        home.findViewById(R.id.closeInsta).performClick();
        assertEquals(View.GONE, start().get().findViewById(R.id.showInstagram).getVisibility());
    }
}
