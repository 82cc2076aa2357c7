/*
 * Drives the pack detail screen and the screens around it through Robolectric, against the
 * TestHost backend, Realm and the sticker cache. It covers opening catalog packs from the home
 * screen, artist headers, locked packs, editing and deleting, sticker actions, gallery and share
 * export, WhatsApp and Telegram export, and the rate prompt. Tests either open a catalog pack by
 * tapping its name on the home screen, or create an own pack directly in Realm with ownPack and
 * open it by identifier. Background work is awaited with TestHost.waitFor, and dialogs are read
 * through ShadowDialog's latest dialog.
 */
package io.dorrolor.stickery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.google.android.flexbox.FlexboxLayout;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.FormPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;
import io.dorrolor.stickery.WhatsApp.WhatsAppPackInstaller;
import io.dorrolor.stickery.adapters.StickerPackAdapter;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import io.realm.RealmList;

/**
 * The qualifiers give every test a screen 400 dp wide and 1600 dp high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DetailPackTest {
    private Application app;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        realm = Realm.getDefaultInstance();
    }

    @Test
    public void catalogPackOpensFromExploreWithStickersDownloadedAndCached() throws Exception {
        // Opening from explore goes through the home screen's click handler, so the pack is
        // fetched and stored before the detail screen starts.
        DetailPackActivity a = openFromExplore(home(), "Basic Shapes");
        StickerPack pack = pack("stickery.catalog.basic_shapes");
        assertEquals(3, pack.realmGet$stickers().size());
        // Downloads finish in the background, so this waits until every sticker has a cached file
        // that decodes 512 pixels wide.
        assertTrue(TestHost.waitFor(() -> {
            for (Sticker s : pack.realmGet$stickers())
                if (s.realmGet$imageFileName() == null || bounds(cached(pack, s.realmGet$imageFileName())).outWidth != 512) return false;
            return true;
        }));
        assertEquals("image/webp", bounds(cached(pack, pack.realmGet$stickers().get(0).realmGet$imageFileName())).outMimeType);
        assertEquals("Basic Shapes", text(a, R.id.packNameTopBar));
        // A free catalog pack shows the free label and hides both the gallery button and the
        // unlock controls.
        assertEquals(View.VISIBLE, a.findViewById(R.id.freeLabel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.saveGalleryButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.unlock_container).getVisibility());
        // No WhatsApp package is installed in this test, so the button is expected to report that
        // instead of exporting.
        a.findViewById(R.id.whatsappButton).performClick();
        assertTrue(TestHost.waitFor(() -> dialogHas(app.getString(R.string.whatsapp_not_installed))));
        assertEquals(96, bounds(cached(pack, pack.realmGet$trayImageFile())).outWidth);
    }

    @Test
    public void aPackFetchEndingAfterTheHomeScreenClosedOpensNothing() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        HomeActivity home = c.get();
        assertTrue(TestHost.waitFor(() -> ((RecyclerView) home.findViewById(R.id.exploreParentRecyplerView)).getChildCount() > 0));
        // Changes the API base used by the fetch the tap starts. The home screen is then destroyed
        // while the loading dialog is still showing, and once the fetch ends the dialog must close
        // without any activity having started.
        System.setProperty("stickery.api.url", TestHost.server.getBaseUrl() + "gone/");
        // The match is the text view, so the loop climbs to the nearest ancestor with a click
        // listener, which is the view that must receive the tap.
        View v = TestHost.find(home.getWindow().getDecorView(), "Basic Shapes");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        c.pause().stop().destroy();
        assertTrue(loading.isShowing());
        assertTrue(TestHost.waitFor(() -> !loading.isShowing()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aStickerDownloadEndingAfterItsCellWasReboundLeavesTheCell() throws Exception {
        DetailPackActivity a = openFromExplore(home(), "Basic Shapes");
        StickerPack pack = pack("stickery.catalog.basic_shapes");
        List<Sticker> stickers = pack.realmGet$stickers();
        // Waits for all downloads first, then clears two file names so those stickers have to be
        // downloaded again, pointing sticker 1 at images/missing.webp.
        assertTrue(TestHost.waitFor(() -> stickers.stream().allMatch(s -> s.realmGet$imageFileName() != null)));
        realm.beginTransaction();
        stickers.get(0).realmSet$imageFileName(null);
        stickers.get(1).realmSet$imageFileName(null);
        stickers.get(1).realmSet$image_url(TestHost.server.getBaseUrl() + "images/missing.webp");
        realm.commitTransaction();
        // Hands TestHost a fresh adapter over the same list, together with row 1 and its image
        // view. The condition passed in is sticker 0's file name being set again, which marks the
        // end of its download.
        TestHost.assertReboundRowKeepsItsImage(new StickerPackAdapter(a, stickers, pack, null, realm, null), a.findViewById(R.id.stickersList), 1,
                R.id.stickerImage, () -> stickers.get(0).realmGet$imageFileName() != null);
    }

    @Test
    public void artistPackShowsHeaderLinksAndItsStoredLinks() throws Exception {
        DetailPackActivity a = openFromExplore(home(), "Luna's Animals");
        // Position 0 of an artist pack's list is the header that shows the artist and the pack
        // name.
        View header = item(a, 0);
        assertEquals("Luna Park", ((TextView) header.findViewById(R.id.artistName)).getText().toString());
        assertEquals("Illustrator", ((TextView) header.findViewById(R.id.artistTitle)).getText().toString());
        assertEquals("Luna's Animals", ((TextView) header.findViewById(R.id.packName)).getText().toString());
        FlexboxLayout links = header.findViewById(R.id.socialFlex);
        assertEquals(4, links.getChildCount());
        // Tapping the fourth social link starts an activity whose data is that link's URL.
        links.getChildAt(3).findViewById(R.id.social_item).performClick();
        assertEquals("https://twitter.com/lunapark_example", shadowOf(a).getNextStartedActivity().getDataString());
        // The options button is hidden for this catalog pack.
        assertEquals(View.GONE, a.findViewById(R.id.options_button).getVisibility());
        StickerPack pack = pack("stickery.catalog.luna_animals");
        // The artist image downloads in the background, and waiting for its file name keeps the
        // later steps from racing it.
        assertTrue(TestHost.waitFor(() -> pack.realmGet$artist().realmGet$image_file_name() != null));

        // The Telegram button opens this pack's add-stickers link, and sharing sends text that
        // ends with the pack's share URL. Once share_url is cleared, sharing shows the retry-later
        // error instead.
        a.findViewById(R.id.telegramButton).performClick();
        assertEquals("https://t.me/addstickers/luna_animals_by_StickeryStandInBot", TestHost.nextStarted(a).getDataString());
        a.findViewById(R.id.shareButton).performClick();
        assertTrue(sharedText(TestHost.nextStarted(a)).endsWith(TestHost.server.getBaseUrl() + "share/luna-animals"));
        realm.beginTransaction();
        pack.realmSet$share_url(null);
        realm.commitTransaction();
        a.findViewById(R.id.shareButton).performClick();
        assertTrue(TestHost.waitFor(() -> dialogHas(app.getString(R.string.error_on_share_pack_retry_later))));
    }

    @Test
    public void lockedPacksUnlockWithRewardedAdOrPro() throws Exception {
        HomeActivity home = home();
        DetailPackActivity a = openFromExplore(home, "Blue Moods");
        // The pack starts locked. Before unlocking, tapping the free label leaves the overlay
        // hidden after 500 ms. The unlock button goes through the rewarded ad, sets addSeen and
        // hides the unlock controls, after which the same tap shows the overlay.
        assertEquals(View.VISIBLE, a.findViewById(R.id.unlock_container).getVisibility());
        a.findViewById(R.id.freeLabel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, a.findViewById(R.id.overlayView).getVisibility());
        a.findViewById(R.id.unlock_button).performClick();
        assertTrue(TestHost.waitFor(() -> a.findViewById(R.id.unlock_container).getVisibility() == View.GONE));
        assertTrue(pack("stickery.catalog.blue_moods").realmGet$addSeen());
        a.findViewById(R.id.freeLabel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlayView).getVisibility());

        assertEquals(View.VISIBLE, openFromExplore(home, "Pro Gems").findViewById(R.id.unlock_container).getVisibility());
        // The pro pack stays locked for a free user. Once the version_pro entitlement is set and
        // isPro turns true, reopening it shows no unlock controls.
        Purchases.setEntitlementActiveForTest("version_pro", true);
        assertTrue(TestHost.waitFor(AppUtils::isPro));
        assertEquals(View.GONE, openFromExplore(home, "Pro Gems").findViewById(R.id.unlock_container).getVisibility());
    }

    @Test
    public void renameThroughFormAndDeletePack() throws Exception {
        String id = ownPack(3);
        ActivityController<DetailPackActivity> c = open(id);
        DetailPackActivity a = c.get();
        a.findViewById(R.id.options_button).performClick();
        // The edit option starts FormPackActivity for a result, passing the pack id. The form is
        // built from that same intent and shows the current name.
        clickInDialog(app.getString(R.string.edit_pack));
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(id, edit.getStringExtra("pack_id"));
        FormPackActivity form = Robolectric.buildActivity(FormPackActivity.class, edit).setup().get();
        assertEquals("Mine", ((EditText) form.findViewById(R.id.packName)).getText().toString());
        ((EditText) form.findViewById(R.id.packName)).setText("  Renamed ");
        ((EditText) form.findViewById(R.id.packAuthor)).setText("Bea");
        // The form trims the name, so "  Renamed " is saved as "Renamed". Its result carries the
        // id under "packId".
        form.findViewById(R.id.create).performClick();
        assertEquals(id, shadowOf(form).getResultIntent().getStringExtra("packId"));
        // Delivers the form's result by hand, then pauses and resumes so the screen reloads the
        // pack.
        shadowOf(a).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        c.pause().resume();
        assertEquals("Renamed", text(a, R.id.packNameTopBar));
        assertTrue(text(a, R.id.packAuthorTopBar).contains("Bea"));
        // Lets the main looper run briefly so the list header rebinds with the new name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Renamed", ((TextView) item(a, 0).findViewById(R.id.packName)).getText().toString());

        // Kept as a File so that its deletion can still be checked after the pack record is gone.
        File tray = cached(pack(id), "s0-tray.png");
        a.findViewById(R.id.options_button).performClick();
        clickInDialog(app.getString(R.string.delete_pack));
        // The confirm button shows the yes string in upper case, so that is the text matched.
        clickInDialog(app.getString(R.string.yes).toUpperCase());
        assertTrue(a.isFinishing());
        // Deleting finishes the screen and removes both the pack record and the pack's cached
        // files.
        assertNull(pack(id));
        assertFalse(tray.exists());
        assertFalse(new File(tray.getParentFile(), "s1.webp").exists());
    }

    @Test
    public void stickerActionsShareMakeTrayAndDeleteDownToThreeInWhatsApp() throws Exception {
        // WhatsApp reports the pack as added, and that is what later stops deletion at three
        // stickers.
        installWhatsApp(true);
        String id = ownPack(5);
        DetailPackActivity a = open(id).get();
        StickerPack pack = pack(id);
        assertTrue(TestHost.waitFor(pack::realmGet$addedToWhatsApp));

        // Position 0 is the header, so position 2 is sticker index 1. Sharing starts a chooser
        // whose inner intent carries a 512-pixel PNG served by the app's own provider.
        stickerOption(a, 2, R.string.share_sticker);
        Intent send = TestHost.nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorrolor.stickery.provider", png.getAuthority());
        assertEquals(512, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(png)).getWidth());

        // Making sticker 1 the tray icon moves the flag, writes s1-tray.png at 96 pixels and
        // deletes the old s0-tray.png.
        stickerOption(a, 2, R.string.make_main_icon);
        assertTrue(pack.realmGet$stickers().get(1).realmGet$is_tray_icon());
        assertFalse(pack.realmGet$stickers().get(0).realmGet$is_tray_icon());
        assertEquals("s1-tray.png", pack.realmGet$trayImageFile());
        assertEquals(96, bounds(cached(pack, "s1-tray.png")).outWidth);
        assertFalse(cached(pack, "s0-tray.png").exists());

        // Deleting the tray sticker removes its file, makes the new first sticker the tray icon
        // and writes s0-tray.png again.
        stickerOption(a, 2, R.string.delete);
        clickInDialog(app.getString(R.string.yes).toUpperCase());
        assertEquals(4, pack.realmGet$stickers().size());
        assertFalse(cached(pack, "s1.webp").exists());
        assertTrue(pack.realmGet$stickers().get(0).realmGet$is_tray_icon());
        assertEquals("s0-tray.png", pack.realmGet$trayImageFile());
        assertEquals(96, bounds(cached(pack, "s0-tray.png")).outWidth);

        // With four stickers, deleting position 4 (the last one) leaves three. At three, a pack
        // already in WhatsApp refuses any further delete with a dialog, and the count stays the
        // same.
        stickerOption(a, 4, R.string.delete);
        clickInDialog(app.getString(R.string.yes).toUpperCase());
        assertEquals(3, pack.realmGet$stickers().size());
        stickerOption(a, 3, R.string.delete);
        assertTrue(dialogHas(app.getString(R.string.cant_delete_sticker)));
        assertEquals(3, pack.realmGet$stickers().size());
    }

    @Test
    public void galleryAndShareSendEveryStickerOut() throws Exception {
        String id = ownPack(3);
        DetailPackActivity a = open(id).get();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Insert ids start at 1, so the three inserts get URIs ending in 1, 2 and 3. Each of those
        // URIs is backed by a registered stream that the test reads back.
        resolver.setNextDatabaseIdForInserts(1);
        List<ByteArrayOutputStream> written = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            written.add(new ByteArrayOutputStream());
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i), written.get(i - 1));
        }
        // Storage permission is granted up front so the save does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.saveGalleryButton).performClick();
        assertTrue(TestHost.waitFor(() -> resolver.getInsertStatements().size() == 3));
        // Each gallery insert is named after the sticker's cached file and holds an image 512
        // pixels wide.
        for (int i = 0; i < 3; i++) {
            assertEquals("s" + i + ".webp", resolver.getInsertStatements().get(i).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            byte[] bytes = written.get(i).toByteArray();
            assertEquals(512, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        }

        a.findViewById(R.id.shareButton).performClick();
        String link = sharedText(TestHost.nextStarted(a));
        // The shared text ends with a link after its last space. The link's last path segment is
        // the share id, which must be stored on the pack and known to the server.
        String shareId = Uri.parse(link.substring(link.lastIndexOf(' ') + 1)).getLastPathSegment();
        assertEquals(shareId, pack(id).realmGet$share_id());
        String shared = TestHost.server.getSharedPack(shareId);
        assertTrue(shared.contains("\"name\":\"Mine\""));
        // Splitting on the marker gives one more piece than there are matches, hence the minus
        // one: three embedded images for three stickers.
        assertEquals(3, shared.split("\"image_data\":\"UklGR").length - 1);
    }

    @Test
    public void whatsAppExportSendsTheIntentAndTheProviderServesThePack() throws Exception {
        // WhatsApp is installed but the pack is not yet added. Two stickers are below the minimum,
        // so the export stops at a dialog.
        installWhatsApp(false);
        open(ownPack(2)).get().findViewById(R.id.whatsappButton).performClick();
        assertTrue(dialogHas(app.getString(R.string.you_need_at_least_stickers_to_whatsapp)));

        String id = ownPack(3);
        ActivityController<DetailPackActivity> c = open(id);
        DetailPackActivity a = c.get();
        a.findViewById(R.id.arrowSubmenu).performClick();
        a.findViewById(R.id.whatsappButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult()); // a free user sees the interstitial first
        // Once the interstitial is done, the enable-pack intent is started for a result. It names
        // the pack id, the provider authority and the pack name, and is addressed to WhatsApp's
        // package.
        assertTrue(TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.getAction());
        assertEquals(id, sent.getStringExtra("sticker_pack_id"));
        assertEquals(StickerContentProvider.AUTHORITY, sent.getStringExtra("sticker_pack_authority"));
        assertEquals("Mine", sent.getStringExtra("sticker_pack_name"));
        assertEquals("com.whatsapp", sent.getPackage());

        ContentResolver resolver = app.getContentResolver();
        String base = "content://" + StickerContentProvider.AUTHORITY + "/";
        // Queries the content provider the way WhatsApp would. metadata gives the name and the
        // tray file, stickers lists the files in order, and stickers_asset streams the files at 96
        // and 512 pixels wide.
        try (Cursor metadata = resolver.query(Uri.parse(base + "metadata/" + id), null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals("Mine", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("s0-tray.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        List<String> files = new ArrayList<>();
        try (Cursor stickers = resolver.query(Uri.parse(base + "stickers/" + id), null, null, null, null)) {
            while (stickers.moveToNext()) files.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
        }
        assertEquals(Arrays.asList("s0.webp", "s1.webp", "s2.webp"), files);
        try (InputStream tray = resolver.openAssetFileDescriptor(Uri.parse(base + "stickers_asset/" + id + "/s0-tray.png"), "r").createInputStream();
             InputStream sticker = resolver.openAssetFileDescriptor(Uri.parse(base + "stickers_asset/" + id + "/s2.webp"), "r").createInputStream()) {
            assertEquals(96, BitmapFactory.decodeStream(tray).getWidth());
            assertEquals(512, BitmapFactory.decodeStream(sticker).getWidth());
        }

        // A cancelled result with a validation error shows the error dialog. Setting
        // Whitelist.added and resuming makes the screen see the pack as added, after which the
        // button reports that it is already added.
        shadowOf(a).receiveResult(sent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too big"));
        assertTrue(dialogHas(app.getString(R.string.error_to_whatsapp)));
        Whitelist.added = true;
        c.pause().resume();
        assertTrue(TestHost.waitFor(() -> pack(id).realmGet$addedToWhatsApp()));
        a.findViewById(R.id.whatsappButton).performClick();
        assertTrue(dialogHas(app.getString(R.string.sticker_pack_added)));
    }

    @Test
    public void checkPackRefusesPacksThatBreakWhatsAppRules() throws Exception {
        // A valid three-sticker pack passes. Each assertRefused case then breaks one rule and
        // expects a message naming it.
        WhatsAppPackInstaller.checkPack(app, pack(ownPack(3)));
        assertRefused(pack(ownPack(2)), "3 to 30");
        assertRefused(pack(ownPack("bad*id", 3)), "identifier");
        StickerPack many = pack(ownPack(3));
        realm.beginTransaction();
        // 3 + 28 gives 31 stickers, one over 30. The added entries repeat sticker 1.
        for (int i = 0; i < 28; i++) many.realmGet$stickers().add(many.realmGet$stickers().get(1));
        StickerPack longName = pack(ownPack(3));
        // Builds a name of 129 characters.
        longName.realmSet$name(new String(new char[129]).replace('\0', 'n'));
        StickerPack emojis = pack(ownPack(3));
        // One emoji plus three more gives four emojis on a single sticker.
        emojis.realmGet$stickers().get(2).realmGet$emojis().addAll(Arrays.asList("1", "2", "3"));
        realm.commitTransaction();
        assertRefused(many, "3 to 30");
        assertRefused(longName, "name");
        assertRefused(emojis, "emojis");
        StickerPack bigTray = pack(ownPack(3));
        // A 256x256 image overwrites the 96x96 tray.
        StickerCache.savePngFile(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888), cached(bigTray, "s0-tray.png"));
        assertRefused(bigTray, "96x96");
        StickerPack pngSticker = pack(ownPack(3));
        // PNG data stored under a .webp name must be refused as not being 512x512 image/webp.
        StickerCache.savePngFile(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), cached(pngSticker, "s1.webp"));
        assertRefused(pngSticker, "512x512 image/webp");
        StickerPack heavy = pack(ownPack(3));
        // 100 * 1024 gives 102400 bytes of zeros.
        Files.write(cached(heavy, "s2.webp").toPath(), new byte[100 * 1024]);
        assertRefused(heavy, "100 KB");
    }

    @Test
    public void telegramExportCreatesTheSetThenReplacesItsStickers() throws Exception {
        String id = ownPack(3);
        DetailPackActivity a = open(id).get();
        // The first tap creates the set and opens a link named by the pack's unique_id. The server
        // then holds three file ids for the set.
        a.findViewById(R.id.telegramButton).performClick();
        Intent link = TestHost.nextStarted(a);
        String set = pack(id).realmGet$unique_id();
        assertEquals("https://telegram.me/addstickers/" + set, link.getDataString());
        List<String> first = TestHost.server.getStickerSetFileIds(set);
        assertEquals(3, first.size());
        // The second tap replaces the set's stickers: there are still three, but none of their
        // file ids matches the first upload's.
        a.findViewById(R.id.telegramButton).performClick();
        assertEquals("https://telegram.me/addstickers/" + set, TestHost.nextStarted(a).getDataString());
        List<String> second = TestHost.server.getStickerSetFileIds(set);
        assertEquals(3, second.size());
        assertTrue(Collections.disjoint(first, second));
    }

    @Test
    public void ratePromptShowsAtTwoOnceNotAtFourAndNeverAfterTheStore() throws Exception {
        // The prompt shows at two done stickers. After "not now" it does not return at two or
        // four, and it shows again at six. Once the rate button has opened the store page for this
        // package, it no longer appears, even at ten.
        AppUtils.putInt("done_stickers", 2);
        ActivityController<DetailPackActivity> c = open(ownPack(3));
        String title = app.getString(R.string.rate_us_title);
        assertTrue(dialogHas(title));
        clickInDialog(app.getString(R.string.not_now));
        c.pause().resume();
        assertFalse(dialogHas(title));
        AppUtils.putInt("done_stickers", 4);
        c.pause().resume();
        assertFalse(dialogHas(title));
        AppUtils.putInt("done_stickers", 6);
        c.pause().resume();
        assertTrue(dialogHas(title));
        clickInDialog(app.getString(R.string.rate_us_button));
        assertEquals("market://details?id=" + app.getPackageName(), TestHost.nextStarted(c.get()).getDataString());
        AppUtils.putInt("done_stickers", 10);
        c.pause().resume();
        assertFalse(dialogHas(title));
    }

    // ---- helpers ----

    private HomeActivity home() throws Exception {
        // The catalog loads in the background, so this waits until the explore list shows rows.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        assertTrue(TestHost.waitFor(() -> ((RecyclerView) home.findViewById(R.id.exploreParentRecyplerView)).getChildCount() > 0));
        return home;
    }

    private DetailPackActivity openFromExplore(HomeActivity home, String name) throws Exception {
        View[] found = new View[1];
        // Polls because the named row may appear only after loading. The array carries the match
        // out of the lambda.
        assertTrue(TestHost.waitFor(() -> (found[0] = TestHost.find(home.getWindow().getDecorView(), name)) != null));
        View v = found[0];
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Intent intent = TestHost.nextStarted(home);
        // The tap must start DetailPackActivity, and its intent is then replayed into a new
        // controller.
        assertEquals(DetailPackActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent).get();
    }

    private ActivityController<DetailPackActivity> open(String id) throws Exception {
        // The detail screen reads the pack identifier from the stickerPackId extra.
        return open(new Intent(app, DetailPackActivity.class).putExtra("stickerPackId", id));
    }

    private ActivityController<DetailPackActivity> open(Intent intent) throws Exception {
        ActivityController<DetailPackActivity> c = Robolectric.buildActivity(DetailPackActivity.class, intent).setup().visible();
        // Waits until the sticker list has bound rows before handing the controller back.
        assertTrue(TestHost.waitFor(() -> ((RecyclerView) c.get().findViewById(R.id.stickersList)).getChildCount() > 0));
        return c;
    }

    /** An own pack as the studio leaves it: WebP stickers s0..s(n-1) in its cache, s0 the tray icon. */
    private String ownPack(int n) {
        // A random UUID makes each identifier unique, so packs from earlier calls or earlier tests
        // never collide.
        return ownPack("com.example.app-" + UUID.randomUUID(), n);
    }

    private String ownPack(String id, int n) {
        realm.beginTransaction();
        StickerPack pack = realm.createObject(StickerPack.class, id);
        pack.realmSet$name("Mine");
        pack.setPublisher("Ana");
        pack.realmSet$isOwn(true);
        pack.realmSet$isEditable(true);
        pack.realmSet$stickers(new RealmList<>());
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // Hues step by 60 degrees, giving each sticker its own solid colour. saveWebpToDir
            // adds the extension, so "s0" becomes s0.webp, which matches imageFileName.
            bitmap.eraseColor(Color.HSVToColor(new float[]{i * 60f, 1f, 1f}));
            StickerCache.saveWebpToDir(bitmap, id, "s" + i);
            Sticker sticker = realm.createObject(Sticker.class);
            RealmList<String> emojis = new RealmList<>();
            emojis.add("\uD83D\uDE01");
            sticker.realmSet$emojis(emojis);
            sticker.realmSet$imageFileName("s" + i + ".webp");
            sticker.realmSet$sticker_pack_id(id);
            pack.realmGet$stickers().add(sticker);
            if (i == 0) {
                sticker.realmSet$is_tray_icon(true);
                // Only sticker 0 gets a tray PNG. It is saved from the same 512-pixel bitmap and
                // comes back 96 pixels wide.
                StickerCache.savePngToDir(bitmap, id, "s0-tray.png");
                pack.realmSet$trayImageFile("s0-tray.png");
            }
        }
        // Sets the data version, which is "1" for a new pack.
        pack.updateDataVersion();
        realm.commitTransaction();
        return id;
    }

    /**
     * Passes only if checkPack throws an exception whose message contains the rule's text. fail
     * raises an AssertionError, which the catch of Exception does not swallow.
     */
    private void assertRefused(StickerPack pack, String rule) {
        try {
            WhatsAppPackInstaller.checkPack(app, pack);
            fail("accepted a pack breaking: " + rule);
        } catch (Exception refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains(rule));
        }
    }

    /** WhatsApp installed, with its whitelist provider answering whether it has the pack. */
    private void installWhatsApp(boolean added) {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registers the package so the app sees WhatsApp as installed, then registers Whitelist
        // under WhatsApp's whitelist authority.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        Whitelist.added = added;
        Robolectric.setupContentProvider(Whitelist.class, "com.whatsapp.provider.sticker_whitelist_check");
    }

    public static class Whitelist extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the value each test sets.
         */
        static boolean added;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            // Answers 1 only when added is set and the query's authority parameter names this
            // app's sticker provider, and 0 otherwise.
            cursor.addRow(new Object[]{added && StickerContentProvider.AUTHORITY.equals(uri.getQueryParameter("authority")) ? 1 : 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private StickerPack pack(String id) {
        // Returns null once the pack has been deleted, which the delete test relies on.
        return StickerCatalog.findStickerPackByIdentifier(realm, id);
    }

    private static File cached(StickerPack pack, String file) {
        return StickerCache.getCacheFile(pack.realmGet$identifier(), file);
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, so width and MIME type are available without loading any
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o;
    }

    private static View item(Activity a, int position) throws Exception {
        RecyclerView list = a.findViewById(R.id.stickersList);
        // Waits until the row at that adapter position is bound.
        assertTrue(TestHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a sticker, then its dialog's options button, then the named option. */
    private void stickerOption(Activity a, int position, int option) throws Exception {
        item(a, position).performClick();
        // The sticker dialog's options button opens a second dialog, and the option is then tapped
        // by its text.
        ShadowDialog.getLatestDialog().findViewById(R.id.optionsButton).performClick();
        clickInDialog(app.getString(option));
    }

    private static String sharedText(Intent chooser) {
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean dialogHas(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only for a dialog that is showing and whose view tree contains the text.
        return d != null && d.isShowing() && TestHost.find(d.getWindow().getDecorView(), text) != null;
    }

    private static void clickInDialog(String text) {
        View option = TestHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        // If nothing matches, the test fails with the searched text as its message.
        assertNotNull(text, option);
        option.performClick();
    }
}
