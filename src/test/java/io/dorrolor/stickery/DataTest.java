/*
 * Exercises the data layer directly against Realm and the on-disk sticker cache. It covers pack
 * merging and versioning, cascade deletes, share export and import, cache file naming and image
 * formats, Realm lookups, encrypted preferences, schema migration and the OpenCV Mat list
 * converter. Every test runs inside a single Realm write transaction that setUp opens and tearDown
 * commits, so tests and helpers can create managed objects without opening their own.
 * packWithFiles builds a managed pack, and several tests then check its records and cached files
 * together.
 */
package io.dorrolor.stickery;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.caltetix.MatListConverter;
import io.dorrolor.stickery.Models.Artist;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StickerPacksAPI;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.crypto.Prefs;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    // unpacked Mats wrap natives they don't own (one made up): kept alive so no finalizer frees them
    private static final List<Mat> KEEP = new ArrayList<>();
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        realm = Realm.getDefaultInstance();
        // The transaction stays open for the whole test, and tearDown commits it.
        realm.beginTransaction();
    }

    @After
    public void tearDown() {
        realm.commitTransaction();
    }

    /**
     * Reads a cached file back through the same path helper the production code uses and returns
     * whatever loadBitmap gives for that path.
     */
    private static Bitmap cached(String dir, String file) {
        return StickerCache.loadBitmap(StickerCache.getCacheFile(dir, file).getPath());
    }

    /**
     * Builds an unmanaged sticker that carries only an id and an image URL, used as incoming data
     * for merges.
     */
    private static Sticker sticker(int id, String url) {
        Sticker sticker = new Sticker(null, new RealmList<>());
        sticker.realmSet$id(id);
        sticker.realmSet$image_url(url);
        return sticker;
    }

    /**
     * Creates a managed pack with five cached files in its directory: tray.png, hq.webp and
     * s0..s2.webp in red, green and blue. s0 is marked as the tray icon, and each sticker holds
     * one emoji.
     */
    private StickerPack packWithFiles(String identifier) {
        StickerPack pack = realm.createObject(StickerPack.class, identifier);
        pack.realmSet$name("Pack");
        pack.setPublisher("Ana");
        pack.realmSet$trayImageFile("tray.png");
        StickerCache.savePngToDir(TestHost.solid(200, 200, Color.RED), identifier, "tray.png");
        pack.realmSet$hqTrayImageFile("hq.webp");
        StickerCache.saveWebpToDir(TestHost.solid(200, 200, Color.RED), identifier, "hq.webp");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Sticker sticker = realm.createObject(Sticker.class);
            sticker.realmSet$order(i);
            sticker.realmSet$is_tray_icon(i == 0);
            sticker.realmSet$imageFileName("s" + i + ".webp");
            sticker.realmGet$emojis().add("\ud83d\ude00");
            StickerCache.saveWebpToDir(TestHost.solid(300, 300, colors[i]), identifier, "s" + i + ".webp");
            pack.realmGet$stickers().add(sticker);
        }
        return pack;
    }

    @Test
    public void updateFromObjectKeepsLocalFilesAndReusesStickersAndArtistsById() {
        StickerPack pack = realm.createObject(StickerPack.class, "p1");
        pack.realmSet$trayImageFile("tray.png");
        pack.realmSet$hqTrayImageFile("hq.webp");
        Artist artist = realm.createObject(Artist.class);
        artist.realmSet$id(7);
        artist.realmSet$image_file_name("artist.png");
        Sticker kept = realm.createObject(Sticker.class);
        kept.realmSet$id(5);
        kept.realmSet$imageFileName("s5.webp");
        pack.realmGet$stickers().add(kept);

        // The incoming pack has no file names, so the merge must keep the local ones. Its artist
        // shares id 7 with the stored one, and its stickers are id 6 (new) followed by id 5
        // (already stored).
        StickerPack incoming = new StickerPack();
        incoming.realmSet$id(10);
        incoming.realmSet$publisher("Ana");
        Artist newArtist = new Artist();
        newArtist.realmSet$id(7);
        newArtist.realmSet$name("Bo");
        incoming.realmSet$artist(newArtist);
        incoming.realmSet$stickers(new RealmList<>());
        incoming.realmGet$stickers().add(sticker(6, "u6"));
        incoming.realmGet$stickers().add(sticker(5, "u5"));
        pack.updateFromObject(realm, incoming);

        assertEquals("tray.png", pack.realmGet$trayImageFile());
        assertEquals("hq.webp", pack.realmGet$hqTrayImageFile());
        assertEquals("Ana (using Stickery)", pack.realmGet$publisher());
        // The stored artist is expected to be updated in place by id rather than replaced. It
        // keeps its local image file, and only one Artist row remains.
        assertSame(artist, pack.realmGet$artist());
        assertEquals("Bo", artist.realmGet$name());
        assertEquals("artist.png", artist.realmGet$image_file_name());
        assertEquals(1, realm.where(Artist.class).findAll().size());
        assertEquals(2, pack.realmGet$stickers().size());
        // The list follows the incoming order. Sticker 6 becomes a new managed row. Sticker 5 is
        // the existing object, keeping its file name and taking the new URL.
        assertSame(StickerCatalog.findStickerById(realm, 6), pack.realmGet$stickers().get(0));
        assertSame(kept, pack.realmGet$stickers().get(1));
        assertEquals("s5.webp", kept.realmGet$imageFileName());
        assertEquals("u5", kept.realmGet$image_url());
        // Each merge bumps imageDataVersion: null becomes "1" here and "2" after the second merge
        // below.
        assertEquals("1", pack.realmGet$imageDataVersion());

        // A null incoming sticker list leaves the stored stickers untouched, and merging again
        // does not add the publisher suffix a second time.
        incoming.realmSet$stickers(null);
        pack.updateFromObject(realm, incoming);
        assertEquals(2, pack.realmGet$stickers().size());
        assertEquals("Ana (using Stickery)", pack.realmGet$publisher());
        assertEquals("2", pack.realmGet$imageDataVersion());
    }

    @Test
    public void publisherSuffixDataVersionAndEmojis() {
        StickerPack pack = new StickerPack();
        // The suffix is appended once, and feeding the suffixed value back does not add a second
        // one. getPublisher strips only the suffix text, which leaves the trailing space.
        pack.setPublisher("Ana (x)");
        assertEquals("Ana (x) (using Stickery)", pack.realmGet$publisher());
        assertEquals("Ana (x) ", pack.getPublisher());
        pack.setPublisher(pack.realmGet$publisher());
        assertEquals("Ana (x) (using Stickery)", pack.realmGet$publisher());

        // Each row is a stored version followed by the expected result. Null starts at "1", a
        // number is incremented ("3" becomes "4"), and a non-number restarts at "1".
        for (String[] c : new String[][]{{null, "1"}, {"3", "4"}, {"x", "1"}}) {
            pack.realmSet$imageDataVersion(c[0]);
            pack.updateDataVersion();
            assertEquals(c[1], pack.realmGet$imageDataVersion());
        }

        Sticker sticker = new Sticker("a.webp", new RealmList<>());
        // A sticker without emojis reports a fixed default string. Otherwise its emojis are joined
        // in order with no separator.
        assertEquals("\u26aa\ufe0f", sticker.getEmojisString());
        sticker.realmGet$emojis().add("\ud83d\ude00");
        sticker.realmGet$emojis().add("\ud83c\udf89");
        assertEquals("\ud83d\ude00\ud83c\udf89", sticker.getEmojisString());
    }

    @Test
    public void cascadeDeleteRemovesStickersRecordsAndCachedFiles() {
        Category category = realm.createObject(Category.class, 1);
        category.realmSet$sticker_packs(realm.createObject(StickerPacksAPI.class));
        category.realmGet$sticker_packs().realmGet$packs().add(packWithFiles("p2"));
        // This pack sits outside the category and must survive the delete.
        realm.createObject(StickerPack.class, "p3");
        File dir = StickerCache.getCacheFile("p2", "s0.webp").getParentFile();
        // Five files: tray.png, hq.webp and the three sticker images.
        assertEquals(5, dir.listFiles().length);

        // Deleting the category is expected to remove its StickerPacksAPI, its packs, their
        // stickers and their cached files, while leaving packs outside it alone.
        category.cascadeDelete();

        assertEquals(0, dir.listFiles().length);
        assertTrue(realm.where(Sticker.class).findAll().isEmpty());
        assertTrue(realm.where(Category.class).findAll().isEmpty());
        assertTrue(realm.where(StickerPacksAPI.class).findAll().isEmpty());
        assertEquals("p3", realm.where(StickerPack.class).findAll().get(0).realmGet$identifier());
        assertEquals(1, realm.where(StickerPack.class).findAll().size());
    }

    @Test
    public void sharedPackEmbedsImagesAndImportTurnsThemIntoCacheFiles() {
        StickerPack own = packWithFiles("own");
        own.realmSet$share_id("sh1");
        // The shared copy drops local file names and embeds the images as Base64 instead. The tray
        // is scaled to 96 pixels wide with no line breaks, and each sticker is 512 pixels wide.
        StickerPack shared = own.generateSharedPack();
        assertNull(shared.realmGet$trayImageFile());
        assertFalse(shared.realmGet$tray_image().contains("\n"));
        assertEquals(96, BitmapUtils.decodeBase64(shared.realmGet$tray_image()).getWidth());
        Sticker first = shared.realmGet$stickers().get(0);
        assertNull(first.realmGet$imageFileName());
        assertTrue(first.realmGet$is_tray_icon());
        assertEquals(512, BitmapUtils.decodeBase64(first.realmGet$image_data()).getWidth());

        shared.realmSet$identifier("imp");
        StickerPack imported = realm.createObject(StickerPack.class, "imp");
        // Importing twice checks that a re-import replaces the previous one. The first import's
        // files are deleted, the version reaches "2", and Realm holds six stickers: three from the
        // source pack and three imported.
        imported.updateFromImported(realm, shared);
        String firstImportFile = imported.realmGet$stickers().get(0).realmGet$imageFileName();
        imported.updateFromImported(realm, shared);

        assertFalse(StickerCache.getCacheFile("imp", firstImportFile).exists());
        assertTrue(imported.realmGet$isOwn());
        assertEquals("Ana (using Stickery)", imported.realmGet$publisher());
        assertEquals("sh1", imported.realmGet$share_id());
        assertEquals("2", imported.realmGet$imageDataVersion());
        assertEquals(3, imported.realmGet$stickers().size());
        assertEquals(6, realm.where(Sticker.class).findAll().size());
        for (Sticker sticker : imported.realmGet$stickers()) {
            assertEquals("imp", sticker.realmGet$sticker_pack_id());
            assertEquals("\ud83d\ude00", sticker.getEmojisString());
            assertTrue(sticker.realmGet$imageFileName().endsWith(".webp"));
        }
        // Sticker 2 was saved blue, so the blue channel of its centre pixel must survive export
        // and import. The same check uses the red channel for the hq tray.
        assertTrue(Color.blue(cached("imp", imported.realmGet$stickers().get(2).realmGet$imageFileName()).getPixel(256, 256)) > 200);
        assertEquals(96, cached("imp", imported.realmGet$trayImageFile()).getWidth());
        assertTrue(imported.realmGet$hqTrayImageFile().endsWith("-hq-tray.webp"));
        assertTrue(Color.red(cached("imp", imported.realmGet$hqTrayImageFile()).getPixel(256, 256)) > 200);
    }

    @Test
    public void stickerCacheNamesAndFormats() throws Exception {
        // buildFileName takes the URL's last path segment without its extension and adds the
        // suffix. It uses PNG for "-tray" and WebP otherwise, and with no URL it still returns a
        // WebP name.
        String url = "http://host/images/a.webp";
        assertEquals("a-tray.png", StickerCache.buildFileName(url, "-tray"));
        assertEquals("a-hq-tray.webp", StickerCache.buildFileName(url, "-hq-tray"));
        assertEquals("a.webp", StickerCache.buildFileName(url, null));
        assertTrue(StickerCache.buildFileName(null, null).endsWith(".webp"));

        Bitmap noise = TestHost.solid(700, 350, 0);
        Random random = new Random(1);
        // Paints each 4x4 block one random opaque colour. Only pixels where x%4 and y%4 are both 0
        // draw a new colour, and every other pixel copies its block's corner, so (5, 6) copies (4,
        // 4). The seeded Random makes every run produce the same image.
        for (int x = 0; x < 700; x++)
            for (int y = 0; y < 350; y++)
                noise.setPixel(x, y, x % 4 + y % 4 == 0 ? 0xff000000 | random.nextInt() : noise.getPixel(x - x % 4, y - y % 4));
        // The WebP saver appends the extension, so "big" is stored as big.webp. From a 700x350
        // source the saved file must be under 100000 bytes and 512 pixels high.
        StickerCache.saveWebpToDir(noise, "c", "big");
        File big = StickerCache.getCacheFile("c", "big.webp");
        assertTrue(big.length() < 100000);
        assertEquals(512, cached("c", "big.webp").getHeight());
        // PNGs saved through savePngToDir come back 96 pixels high from a 300-pixel source.
        StickerCache.savePngToDir(TestHost.solid(300, 300, Color.GREEN), "c", "t.png");
        assertEquals(96, cached("c", "t.png").getHeight());

        StickerCache.saveWebpToDir(TestHost.solid(300, 300, Color.BLUE), "c", "s.webp");
        File webp = StickerCache.getCacheFile("c", "s.webp");
        // createTelegramPng writes a sibling file with a -tmpTelegram.png suffix. Its second byte
        // is the 'P' of the PNG signature, and the image is 512 pixels wide.
        File png = StickerCache.createTelegramPng(webp.getPath());
        assertEquals("s-tmpTelegram.png", png.getName());
        assertEquals('P', Files.readAllBytes(png.toPath())[1]);
        assertEquals(512, StickerCache.loadBitmap(png.getPath()).getWidth());
        // Random per-pixel noise barely compresses, so the converted PNG is expected to stay above
        // 512000 bytes.
        Bitmap detailed = TestHost.solid(512, 512, 0);
        int[] pixels = new int[512 * 512];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt();
        detailed.setPixels(pixels, 0, 512, 0, 0, 512, 512);
        File detailedFile = StickerCache.getCacheFile("c", "d.webp");
        StickerCache.savePngFile(detailed, detailedFile);
        assertTrue(StickerCache.createTelegramPng(detailedFile.getPath()).length() > 512000);
        // The temporary PNG may disappear only after clearTempFiles returns, hence the wait. The
        // WebP it was made from must stay.
        StickerCache.clearTempFiles("c");
        assertTrue(TestHost.waitFor(() -> !png.exists()));
        assertTrue(webp.exists());
        StickerCache.deleteCachedFile("c", "s.webp");
        assertFalse(webp.exists());
        // loadBitmap returns null for a file that does not exist.
        assertNull(StickerCache.loadBitmap(webp.getPath()));
    }

    @Test
    public void findersByIdAndOwnership() {
        // Rows are id then order. Sorting by order (1, 2, 3) gives ids 2, 3, 1.
        for (int[] c : new int[][]{{1, 3}, {2, 1}, {3, 2}})
            realm.createObject(Category.class, c[0]).realmSet$order(c[1]);
        StickerPack own = realm.createObject(StickerPack.class, "own");
        own.realmSet$isOwn(true);
        own.realmSet$id(11);
        StickerPack catalog = realm.createObject(StickerPack.class, "cat");
        catalog.realmSet$id(12);
        Artist artist = realm.createObject(Artist.class);
        artist.realmSet$id(4);
        Sticker sticker = realm.createObject(Sticker.class);
        sticker.realmSet$id(9);

        List<Integer> ids = new ArrayList<>();
        for (Category category : StickerCatalog.findSortedCategories(realm))
            ids.add(category.realmGet$id());
        assertEquals(Arrays.asList(2, 3, 1), ids);
        assertEquals(2, StickerCatalog.findCategoryById(realm, 3).realmGet$order());
        assertSame(catalog, StickerCatalog.findStickerPackByIdentifier(realm, "cat"));
        assertSame(own, StickerCatalog.findStickerPackById(realm, 11));
        // Ownership follows the isOwn flag: the own pack appears only in findOwnedPacks, and the
        // catalog pack only in findUnownedPacks.
        assertEquals(Arrays.asList(own), new ArrayList<>(StickerCatalog.findOwnedPacks(realm)));
        assertEquals(Arrays.asList(catalog), new ArrayList<>(StickerCatalog.findUnownedPacks(realm)));
        assertSame(artist, StickerCatalog.findArtistById(realm, 4));
        assertSame(sticker, StickerCatalog.findStickerById(realm, 9));
        // An unknown id gives null rather than an exception.
        assertNull(StickerCatalog.findStickerById(realm, 8));
    }

    @Test
    public void prefsStoreEncryptedAndFreeUserIsNotPro() {
        Prefs.put("round_trip", "yes");
        // The raw stored value must be neither empty nor contain the plain text, while Prefs.get
        // turns it back into "yes". After removal, get returns an empty string.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).getString("round_trip", "yes");
        assertFalse(stored.isEmpty() || stored.contains("yes"));
        assertEquals("yes", Prefs.get("round_trip"));
        Prefs.remove("round_trip");
        assertEquals("", Prefs.get("round_trip"));
        assertFalse(AppUtils.isPro());
    }

    @Test
    public void schemaMigrationFromVersionsOneAndTwo() {
        // For each older version, builds a schema holding only the fields that version had, then
        // opens the default Realm, which is expected to migrate it. Afterwards the schema must
        // hold the three Telegram fields and imageDataVersion.
        for (int from = 1; from <= 2; from++) {
            RealmConfiguration old = new RealmConfiguration.Builder().schemaVersion(from).build();
            RealmObjectSchema pack = DynamicRealm.getInstance(old).getSchema().create("StickerPack").addField("identifier", String.class);
            if (from == 2)
                pack.addField("telegramBotURL", String.class).addField("telegramBotName", String.class).addField("telegramBotUserId", String.class);
            Realm.getDefaultInstance();
            for (String field : new String[]{"identifier", "telegramBotURL", "telegramBotName", "telegramBotUserId", "imageDataVersion"})
                assertTrue(from + ": " + field, pack.hasField(field));
        }
    }

    @Test
    public void matListConverterPacksAndUnpacksMats() {
        assertTrue(OpenCVLoader.initDebug());
        Mat a = new Mat(2, 3, CvType.CV_8UC1, new Scalar(7));
        Mat b = Mat.eye(4, 4, CvType.CV_32F);
        // fromMatList packs the list into one CV_32SC2 Mat. toMatList replaces the target list's
        // contents, so the list that started with one Mat ends with the two unpacked ones.
        Mat packed = MatListConverter.fromMatList(Arrays.asList(a, b));
        assertEquals(CvType.CV_32SC2, packed.type());
        List<Mat> mats = new ArrayList<>(Arrays.asList(new Mat()));
        MatListConverter.toMatList(packed, mats);
        KEEP.addAll(Arrays.asList(a, b, packed));
        KEEP.addAll(mats);
        assertEquals(2, mats.size());
        // a was filled with 7 and b is the 4x4 identity, so b's (3,3) is 1 and its (3,2) is 0.
        assertEquals(7, mats.get(0).get(1, 2)[0], 0);
        assertEquals(1, mats.get(1).get(3, 3)[0], 0);
        assertEquals(0, mats.get(1).get(3, 2)[0], 0);
        Mat halves = new Mat(1, 1, CvType.CV_32SC2);
        // One element whose two ints are 1 and -1. The unpacked native handle is expected to be
        // 0x1FFFFFFFF: the first int becomes the high 32 bits, and the second becomes the low 32
        // bits taken without sign extension.
        halves.put(0, 0, 1, -1);
        MatListConverter.toMatList(halves, mats);
        KEEP.addAll(mats);
        assertEquals(0x1FFFFFFFFL, mats.get(0).nativeObj);
        // An empty list gives an empty Mat. A Mat of any type other than CV_32SC2, such as a's
        // CV_8UC1, is rejected with IllegalArgumentException.
        assertTrue(MatListConverter.fromMatList(new ArrayList<>()).empty());
        assertThrows(IllegalArgumentException.class, () -> MatListConverter.toMatList(a, mats));
    }
}
