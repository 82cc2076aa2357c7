/*
 * Robolectric tests that drive whole screens: share links opened through HomeActivity, importing a
 * shared pack as an own pack, an unknown share id, and the pro purchase and restore flow with its
 * effect on the shapes studio and the home button. Each test starts from TestHost.setUp and builds
 * activities with Robolectric controllers. It reads the next intent from the activity's shadow
 * instead of launching it, then builds that screen itself from the captured intent. Background
 * work is awaited either with TestHost.waitFor on a visible condition or with settle, which drains
 * the main looper many times.
 */
package io.dorrolor.stickery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Activities.ImportPackActivity;
import io.dorrolor.stickery.Activities.ProVersionActivity;
import io.dorrolor.stickery.Activities.StudioShapesActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.ApiClients;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.crypto.Prefs;
import io.realm.Realm;
import io.realm.RealmList;

@RunWith(RobolectricTestRunner.class)
public class ProAndLinksTest {
    /**
     * One solid colour per sticker of the shared pack: index i is written to s<i>.webp and later
     * checked at pixel (32, 32) of the imported sticker with order i. The length therefore also
     * fixes the expected sticker count.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state TestHost.setUp builds.
        TestHost.setUp();
    }

    /**
     * Builds a VIEW intent for the share URL under the server's base URL. Before returning, it
     * asserts that the package manager resolves the URL to HomeActivity, which checks the
     * manifest's link filter on every use. The returned intent is pinned to HomeActivity so
     * Robolectric can build it.
     */
    private static Intent link(String shareId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TestHost.server.getBaseUrl() + "share/" + shareId));
        assertEquals(HomeActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return link.setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
    }

    private static HomeActivity openLink(String shareId) {
        // Runs HomeActivity through create, start and resume on the link and attaches it to a
        // window, as a tapped link would.
        return Robolectric.buildActivity(HomeActivity.class, link(shareId)).setup().visible().get();
    }

    /**
     * Counts every dialog shown during the test, visible or not, whose titleDialog text equals
     * error. Dialogs without that view are skipped, and contentEquals compares the CharSequence
     * without building a String. Counting all shown dialogs lets callers demand that an error
     * appeared exactly once or exactly twice.
     */
    private static long errorsShown(String error) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.titleDialog) != null
                        && error.contentEquals(((TextView) d.findViewById(R.id.titleDialog)).getText())).count();
    }

    @Test
    public void artistLinkOpensItsDetail() throws Exception {
        HomeActivity home = openLink("luna-animals");
        Intent detail = TestHost.nextStarted(home);
        assertEquals(DetailPackActivity.class.getName(), detail.getComponent().getClassName());
        // The artist link must resolve to the catalog identifier passed as the stickerPackId
        // extra.
        assertEquals("stickery.catalog.luna_animals", detail.getStringExtra("stickerPackId"));
        // The link must be consumed: HomeActivity's intent keeps no data once it has been handled.
        assertNull(home.getIntent().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the link is handled, the pack found by id 106 must hold 4 stickers.
        assertEquals(4, StickerCatalog.findStickerPackById(Realm.getDefaultInstance(), 106).realmGet$stickers().size());
        Activity screen = Robolectric.buildActivity(DetailPackActivity.class, detail).setup().visible().get();
        // The detail screen is built from the captured intent and polled until some view shows the
        // pack's title.
        assertTrue(TestHost.waitFor(() -> TestHost.find(screen.getWindow().getDecorView(), "Luna Park") != null));
        settle();
        // After draining the looper, no second activity may have been started, so the link is
        // handled only once.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sharedOwnPackLinkOpensImportAndImportMakesOwnPack() throws Exception {
        // An own pack that exists only in memory, never written to Realm. Its tray image and three
        // sticker files are written to the cache under the pack's identifier.
        StickerPack own = new StickerPack();
        own.realmSet$identifier("shared-own-pack");
        own.realmSet$name("Shapes");
        own.realmSet$publisher("Ana");
        own.realmSet$trayImageFile("tray.png");
        StickerCache.savePngToDir(TestHost.solid(64, 64, Color.YELLOW), "shared-own-pack", "tray.png");
        RealmList<Sticker> stickers = new RealmList<>();
        for (int i = 0; i < COLORS.length; i++) {
            StickerCache.saveWebpToDir(TestHost.solid(64, 64, COLORS[i]), "shared-own-pack", "s" + i + ".webp");
            RealmList<String> emojis = new RealmList<>();
            emojis.add("😀");
            Sticker sticker = new Sticker("s" + i + ".webp", emojis);
            sticker.realmSet$order(i);
            // Only the first sticker is the tray icon.
            sticker.realmSet$is_tray_icon(i == 0);
            stickers.add(sticker);
        }
        own.realmSet$stickers(stickers);
        // Shares the pack synchronously through execute() and keeps the share id from the response
        // body. A null body would end the test with an exception.
        String shareId = ApiClients.getStickerApi().sharePack(own.generateSharedPack()).execute().body().share_id;
        // Removes the local sticker files once they are shared, so the files checked after the
        // import cannot be these same files.
        for (int i = 0; i < COLORS.length; i++) StickerCache.deleteCachedFile("shared-own-pack", "s" + i + ".webp");

        // Home starts without a link, and its explore list is awaited first. The link then arrives
        // at the running activity through newIntent, wrapped in pause and resume as Android does.
        ActivityController<HomeActivity> running = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        RecyclerView explore = running.get().findViewById(R.id.exploreParentRecyplerView);
        assertTrue(TestHost.waitFor(() -> explore.getChildCount() > 0));
        running.pause().newIntent(link(shareId)).resume();
        Intent importIntent = TestHost.nextStarted(running.get());
        assertEquals(ImportPackActivity.class.getName(), importIntent.getComponent().getClassName());
        assertEquals(shareId, importIntent.getStringExtra("share_id"));
        // Settles, then requires that exactly one import screen was started for the link.
        settle();
        assertNull(shadowOf(running.get()).getNextStartedActivity());

        ImportPackActivity screen = Robolectric.buildActivity(ImportPackActivity.class, importIntent).setup().visible().get();
        View importButton = screen.findViewById(R.id.importButton);
        RecyclerView list = screen.findViewById(R.id.stickersList);
        // The import screen is ready once its button is visible and the list has 4 children: the
        // three stickers plus one more. The pack name and the author line are both found inside
        // that list.
        assertTrue(TestHost.waitFor(() -> importButton.getVisibility() == View.VISIBLE && list.getChildCount() == 4));
        assertTrue(TestHost.find(list, "Shapes") != null);
        assertTrue(TestHost.find(list, screen.getString(R.string.by_author_s, "Ana")) != null);
        // Importing starts the detail screen and finishes the import screen.
        importButton.performClick();

        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailPackActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The imported pack is looked up by the identifier handed to the detail screen. It must be
        // an own pack that carries the share id, and its stickers must keep their order, with each
        // file's centre pixel equal to COLORS[i].
        StickerPack imported = StickerCatalog.findStickerPackByIdentifier(Realm.getDefaultInstance(), detail.getStringExtra("stickerPackId"));
        assertTrue(imported.realmGet$isOwn());
        assertEquals("Shapes", imported.realmGet$name());
        assertEquals(shareId, imported.realmGet$share_id());
        assertEquals(COLORS.length, imported.realmGet$stickers().size());
        for (int i = 0; i < COLORS.length; i++) {
            Sticker sticker = imported.realmGet$stickers().get(i);
            assertEquals(i, sticker.realmGet$order());
            File file = StickerCache.getCacheFile(imported.realmGet$identifier(), sticker.realmGet$imageFileName());
            assertEquals(COLORS[i], StickerCache.loadBitmap(file.getPath()).getPixel(32, 32));
        }
        assertTrue(StickerCache.getCacheFile(imported.realmGet$identifier(), imported.realmGet$trayImageFile()).exists());
        // Exactly one owned pack exists after the first import.
        assertEquals(1, StickerCatalog.findOwnedPacks(Realm.getDefaultInstance()).size());
        Activity opened = Robolectric.buildActivity(DetailPackActivity.class, detail).setup().visible().get();
        assertTrue(TestHost.find(opened.getWindow().getDecorView(), "Shapes") != null);

        File firstFile = StickerCache.getCacheFile(imported.realmGet$identifier(), imported.realmGet$stickers().get(0).realmGet$imageFileName());
        // A second import of the same share must not add another owned pack. The pack still has
        // three stickers, and the file of its first sticker from the first import no longer
        // exists.
        ImportPackActivity again = Robolectric.buildActivity(ImportPackActivity.class, importIntent).setup().visible().get();
        assertTrue(TestHost.waitFor(() -> again.findViewById(R.id.importButton).getVisibility() == View.VISIBLE));
        again.findViewById(R.id.importButton).performClick();
        assertEquals(1, StickerCatalog.findOwnedPacks(Realm.getDefaultInstance()).size());
        assertEquals(COLORS.length, imported.realmGet$stickers().size());
        assertFalse(firstFile.exists());
    }

    @Test
    public void unknownShareIdShowsTheError() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_loading_pack);
        // The error must appear for the link. After settling it must have been shown exactly once,
        // with no screen started.
        HomeActivity home = openLink("no-such-share");
        assertTrue(TestHost.waitFor(() -> errorsShown(error) > 0));
        settle();
        assertEquals(1, errorsShown(error));
        assertNull(shadowOf(home).getNextStartedActivity());

        // Opening the import screen directly with the same unknown id shows the same error a
        // second time and keeps the import button hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportPackActivity.class).putExtra("share_id", "no-such-share");
        ImportPackActivity screen = Robolectric.buildActivity(ImportPackActivity.class, intent).setup().visible().get();
        assertTrue(TestHost.waitFor(() -> errorsShown(error) == 2));
        assertEquals(View.GONE, screen.findViewById(R.id.importButton).getVisibility());
    }

    @Test
    public void unpaidPurchaseFailsAndNothingTurnsPro() throws Exception {
        ProVersionActivity pro = Robolectric.buildActivity(ProVersionActivity.class).setup().visible().get();
        // With no paid purchase, buying must toast purchase_failed.
        pro.findViewById(R.id.buyButton).performClick();
        assertTrue(TestHost.waitFor(() -> pro.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast())));
        // A restore after the failed buy must not turn the user pro either: isPro is false, the
        // premium preference reads empty, buy stays shown and the pro status stays hidden.
        pro.findViewById(R.id.restoreButton).performClick();
        settle();
        assertFalse(AppUtils.isPro());
        assertEquals("", Prefs.get("premium"));
        assertEquals(View.VISIBLE, pro.findViewById(R.id.buyButton).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.proStatus).getVisibility());
    }

    @Test
    public void restoreOfActiveEntitlementTurnsProAndInactiveTakesItBack() throws Exception {
        // Marks the version_pro entitlement active before the pro screen opens. The screen still
        // shows buy after settling, so only the restore click turns the user pro.
        Purchases.setEntitlementActiveForTest("version_pro", true);
        ProVersionActivity pro = Robolectric.buildActivity(ProVersionActivity.class).setup().visible().get();
        settle();
        assertEquals(View.VISIBLE, pro.findViewById(R.id.buyButton).getVisibility());
        pro.findViewById(R.id.restoreButton).performClick();
        assertTrue(TestHost.waitFor(() -> pro.findViewById(R.id.proStatus).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, pro.findViewById(R.id.buyButton).getVisibility());
        // Restore sets StickerCatalog.cachedFlag and stores a non-empty premium preference.
        assertTrue(StickerCatalog.cachedFlag);
        assertFalse(Prefs.get("premium").isEmpty());

        StudioShapesActivity shapes = openShapes();
        // For a pro user the shape at adapter position 3 shows no premium icon, the banner is
        // hidden, and tapping the shape starts no activity.
        View diamond = shapeCell(shapes, 3);
        assertEquals(View.GONE, diamond.findViewById(R.id.premium_icon).getVisibility());
        assertEquals(View.GONE, shapes.findViewById(R.id.bannerContainer).getVisibility());
        diamond.findViewById(R.id.item_container).performClick();
        assertNull(shadowOf(shapes).getNextStartedActivity());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        TextView proButton = home.findViewById(R.id.premiumButton);
        // A home screen opened while pro labels its button pro_version.
        assertEquals(home.getString(R.string.pro_version), proButton.getText().toString());

        // Turning the entitlement off while home is open must switch the button text to
        // go_pro_button without any click. waitFor polls until that happens, and then isPro is
        // false and the preference reads empty.
        Purchases.setEntitlementActiveForTest("version_pro", false);
        assertTrue(TestHost.waitFor(() -> home.getString(R.string.go_pro_button).equals(proButton.getText().toString())));
        assertFalse(AppUtils.isPro());
        assertEquals("", Prefs.get("premium"));
        // The cell is fetched again because the earlier view may no longer be bound to position 3.
        // Tapping it now starts the pro screen.
        shapeCell(shapes, 3).findViewById(R.id.item_container).performClick();
        assertEquals(ProVersionActivity.class.getName(), shadowOf(shapes).getNextStartedActivity().getComponent().getClassName());
    }

    private static StudioShapesActivity openShapes() throws Exception {
        // Writes a 64 x 64 cyan PNG to the cache dir and opens the shapes studio on it.
        // stickerPackId is an arbitrary string, since these tests use only the shape list.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            TestHost.solid(64, 64, Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudioShapesActivity.class)
                .putExtra("stickerPackId", "any").putExtra("image_path", photo.getPath());
        return Robolectric.buildActivity(StudioShapesActivity.class, intent).setup().visible().get();
    }

    private static View shapeCell(StudioShapesActivity shapes, int position) throws Exception {
        // Waits until the holder for that adapter position has been laid out and returns its item
        // view. The assertion fails if the holder never appears.
        RecyclerView items = shapes.findViewById(R.id.itemsRecyclerView);
        assertTrue(TestHost.waitFor(() -> items.findViewHolderForAdapterPosition(position) != null));
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Drains the main looper 50 times with 20 ms sleeps, about one second in all, so work that
     * background threads post back during that time also runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
