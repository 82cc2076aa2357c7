/*
 * Robolectric tests of the sticker studio. A photo from the camera or the gallery goes from a
 * pack's add-sticker dialog through StudioMainActivity to the trace, shape or customize screens,
 * and saving appends a sticker to the pack. Each screen is built from the intent the previous one
 * started, fetched with started, so the tests walk the same chain of screens as the app. setUp
 * creates a fresh editable own pack, registers a camera activity and grants permissions. photo
 * draws a known three-colour image whose colours the results are checked against with near. Other
 * tests cover the 30-sticker limit, border trimming, stroke cloning and pro-only items.
 */
package io.dorrolor.stickery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.EditorDrawPathActivity;
import io.dorrolor.stickery.Activities.ProVersionActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import io.dorrolor.stickery.Activities.StudioMainActivity;
import io.dorrolor.stickery.Activities.StudioShapesActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.Views.ClayView.view.ClayStroke;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorView;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import io.realm.RealmList;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    /** The gallery: answers the DATA column of one picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * The path returned for every query. It is static so it can be set before Robolectric
         * creates the provider instance.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection and always answers one row holding path under
         * MediaStore's DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Each colour differs from the others by at least 170 in some channel. near, with its
     * tolerance below 40 per channel, can therefore tell them apart after JPEG, scaling or WebP
     * loss.
     */
    private static final int RED = Color.rgb(220, 30, 30), BLUE = Color.rgb(30, 30, 220), GREEN = Color.rgb(30, 200, 30);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pack created fresh in setUp. Its identifier carries nanoTime, so each test gets a
     * distinct primary key.
     */
    private StickerPack pack;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Resets the flag that a restore sets in the pro tests, so every test here starts as a
        // free user with it false.
        StickerCatalog.cachedFlag = false;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Creates the pack inside a transaction with its identifier as the primary key. The field
        // setters below must run before commit.
        pack = realm.createObject(StickerPack.class, "studio-pack-" + System.nanoTime());
        pack.realmSet$name("Studio");
        pack.setPublisher("Me");
        pack.realmSet$isOwn(true);
        pack.realmSet$isEditable(true);
        pack.realmSet$stickers(new RealmList<>());
        realm.commitTransaction();
        // Registers an activity with a DEFAULT-category filter for ACTION_IMAGE_CAPTURE, so a
        // camera intent resolves through the package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** 400 x 400: red top half, blue bottom half, a green square from 120 to 280. */
    private static Bitmap photo() {
        // Blue fills everything first, then red is clipped to the top half. A fresh canvas drops
        // that clip before the green square is clipped and drawn. For example, (200, 200) is
        // green, (200, 50) is red and (200, 350) is blue.
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BLUE);
        c.clipRect(0, 0, 400, 200);
        c.drawColor(RED);
        c = new Canvas(b);
        c.clipRect(120, 120, 280, 280);
        c.drawColor(GREEN);
        return b;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs everything due, including delayed
        // posts that a plain idle would not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The next activity of that type the app started, skipping others. */
    private Intent started(Class<?> type) {
        // Consumes started intents in order and discards any without a component or of another
        // type, so later calls no longer see them. Returns null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    private <T extends Activity> T start(Class<T> type) {
        Intent intent = started(type);
        // Fails with the type's name if no matching activity was started.
        assertNotNull(type.getSimpleName() + " not started", intent);
        return start(type, intent);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, but the activity is not made visible. The looper
        // then runs for 500 ms.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the view showing that text, or its nearest ancestor that takes clicks. */
    private static boolean click(View view, String text) {
        // Walks from the view whose text matches up through its parents and clicks the first one
        // that has a click listener. Returns false if no view matches or no ancestor takes clicks.
        for (View v = TestHost.find(view, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.hasOnClickListeners()) return v.performClick();
        return false;
    }

    private static boolean near(int pixel, int color) {
        // Requires alpha above 200 and each channel within 39 of the colour. For example, pixel
        // (200, 45, 40) is near RED (220, 30, 30), with differences of 20, 15 and 10.
        return Color.alpha(pixel) > 200 && Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    /**
     * Opens the detail screen on the setUp pack and taps the right floating button. This shows
     * either the picture-source dialog or, at 30 stickers, the limit dialog.
     */
    private DetailPackActivity addSticker() {
        Intent intent = new Intent(app, DetailPackActivity.class).putExtra("stickerPackId", pack.realmGet$identifier());
        DetailPackActivity detail = start(DetailPackActivity.class, intent);
        detail.findViewById(R.id.floatingBarButtonRight).performClick();
        idle();
        return detail;
    }

    /** Add sticker on the pack, answered by the camera or the gallery with the photo, up to the studio. */
    private StudioMainActivity openStudio(boolean camera) throws Exception {
        // On the camera path the camera permission is withdrawn first, so the app has to ask for
        // it through Dexter, and allowInDexter then grants it.
        if (camera) shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        DetailPackActivity detail = addSticker();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                detail.getString(camera ? R.string.take_a_picture : R.string.select_from_gallery)));
        idle();
        if (camera) allowInDexter();
        // The app's request for a picture, captured from the detail screen instead of being
        // launched.
        Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // Writes the photo as JPEG to the uri the app put in EXTRA_OUTPUT, then returns
            // RESULT_OK with no data, as a camera app does.
            try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                photo().compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            shadowOf(detail).receiveResult(request, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            // The gallery path writes a PNG, registers Gallery under the gallery.test authority
            // and returns a content uri that the app resolves through that provider.
            File file = new File(app.getCacheDir(), "picked.png");
            try (OutputStream out = new FileOutputStream(file)) {
                photo().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Gallery.path = file.getPath();
            Robolectric.setupContentProvider(Gallery.class, "gallery.test");
            shadowOf(detail).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        }
        // A picture that arrives by either path must lead to StudioMainActivity.
        return start(StudioMainActivity.class);
    }

    /** Dexter's screen, found through the package manager as on a device, asks; the user allows. */
    private void allowInDexter() {
        Intent intent = started(DexterActivity.class);
        // Checks that Dexter's intent resolves in the package manager and that only CAMERA was
        // requested. It grants that permission on the application shadow before delivering the
        // result, so both the callback and later permission checks see it granted.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private StudioCustomizeActivity customize(Intent intent) throws Exception {
        // Copies the intent so the same intent can start several customize screens in turn.
        StudioCustomizeActivity activity = start(StudioCustomizeActivity.class, new Intent(intent));
        // Waits until the editor's source image has been loaded.
        assertTrue(TestHost.waitFor(() -> source(activity) != null));
        return activity;
    }

    private static Bitmap source(Activity activity) {
        // Null until the source ImageView has a drawable; otherwise the drawable is cast to
        // BitmapDrawable.
        ImageView source = ((PhotoEditorView) activity.findViewById(R.id.photoEditorView)).getSource();
        return source.getDrawable() == null ? null : ((BitmapDrawable) source.getDrawable()).getBitmap();
    }

    /** Opens a submenu with the buttons and picks the item of that name from the list. */
    private static void pick(StudioCustomizeActivity activity, String item, int... buttons) {
        // Clicks the buttons in order to open the submenu, lets the looper run, then clicks the
        // item by its text.
        for (int button : buttons) activity.findViewById(button).performClick();
        idle();
        assertTrue(click(activity.findViewById(R.id.itemsRecyclerView), item));
        idle();
    }

    /** Saves through the interstitial and returns the pack's new sticker image. */
    private Bitmap save(StudioCustomizeActivity activity) throws Exception {
        // Counts the stickers before saving and waits for exactly one more. It requires the screen
        // to finish and to return to detail with this pack's id, then decodes the file of the
        // sticker at the old count, which is the one just added.
        int count = pack.realmGet$stickers().size();
        activity.findViewById(R.id.save).performClick();
        assertTrue(TestHost.waitFor(() -> pack.realmGet$stickers().size() == count + 1));
        assertTrue(activity.isFinishing());
        Intent back = started(DetailPackActivity.class);
        assertEquals(pack.realmGet$identifier(), back.getStringExtra("stickerPackId"));
        Sticker sticker = pack.realmGet$stickers().get(count);
        return BitmapFactory.decodeFile(StickerCache.getCacheFile(pack.realmGet$identifier(), sticker.realmGet$imageFileName()).getPath());
    }

    /**
     * Samples every second pixel of the top-left 512 x 512 area, 256 x 256 = 65536 samples in all.
     * A sample counts when the absolute differences of its four channels sum to more than 60. Both
     * bitmaps must be at least 512 on each side.
     */
    private static int differing(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < 512; y += 2)
            for (int x = 0; x < 512; x += 2) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q)) + Math.abs(Color.alpha(p) - Color.alpha(q)) > 60) n++;
            }
        return n;
    }

    @Test
    public void cameraPhotoSkippedAndSavedBecomesFirstStickerAndTrayIcon() throws Exception {
        // Reads the done_stickers counter beforehand; a save must raise it by exactly one.
        int done = AppUtils.getInt("done_stickers");
        StudioMainActivity studio = openStudio(true);
        // A free user sees the banner in the studio.
        assertEquals(View.VISIBLE, studio.findViewById(R.id.bannerContainer).getVisibility());
        // Skip goes to the customize screen without cutting the photo.
        studio.findViewById(R.id.skip).performClick();
        Bitmap saved = save(customize(started(StudioCustomizeActivity.class)));

        assertEquals(1, pack.realmGet$stickers().size());
        Sticker sticker = pack.realmGet$stickers().get(0);
        assertTrue(sticker.realmGet$imageFileName().endsWith(".webp"));
        assertTrue(sticker.realmGet$is_tray_icon());
        File file = StickerCache.getCacheFile(pack.realmGet$identifier(), sticker.realmGet$imageFileName());
        byte[] head = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals("WEBP", new String(head, 8, 4, "US-ASCII"));
        // The saved sticker is 512 x 512. The checks fit the photo scaled by 512 / 400 = 1.28: the
        // green square 120..280 becomes about 154..358, so the centre is green, y = 100 is red and
        // y = 412 is blue.
        assertEquals(512, saved.getWidth());
        assertEquals(512, saved.getHeight());
        assertTrue(near(saved.getPixel(256, 256), GREEN));
        assertTrue(near(saved.getPixel(256, 100), RED));
        assertTrue(near(saved.getPixel(256, 412), BLUE));
        // The tray image is 96 wide and green at its centre, and a high-quality tray file exists
        // as well.
        Bitmap tray = BitmapFactory.decodeFile(StickerCache.getCacheFile(pack.realmGet$identifier(), pack.realmGet$trayImageFile()).getPath());
        assertEquals(96, tray.getWidth());
        assertTrue(near(tray.getPixel(48, 48), GREEN));
        assertTrue(StickerCache.getCacheFile(pack.realmGet$identifier(), pack.realmGet$hqTrayImageFile()).exists());
        assertEquals(done + 1, AppUtils.getInt("done_stickers"));
    }

    @Test
    public void addStickerStopsAtThirty() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Fills the pack to 30 stickers, so adding another must show too_much_stickers and request
        // no picture.
        for (int i = 0; i < 30; i++) pack.realmGet$stickers().add(realm.createObject(Sticker.class));
        realm.commitTransaction();
        DetailPackActivity detail = addSticker();
        assertEquals(detail.getString(R.string.too_much_stickers),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleDialog)).getText().toString());
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event at view-local x, y, with down time 0 and the current event time;
        // it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void galleryPhotoTracedRoundTheSquareGivesItsCutOut() throws Exception {
        StudioMainActivity studio = openStudio(false);
        studio.findViewById(R.id.trim_option_trace).performClick();
        EditorDrawPathActivity editor = start(EditorDrawPathActivity.class);
        View clay = editor.findViewById(R.id.clayView);
        View next = editor.findViewById(R.id.next);
        // Maps photo pixels to clay-view coordinates, taking the 400 x 400 photo as fitted and
        // centred: scale is the shorter side over 400, and left and top are the margins. For
        // example, a 1080 x 1500 view gives scale 2.7, left 0 and top (1500 - 1080) / 2 = 210.
        float scale = Math.min(clay.getWidth(), clay.getHeight()) / 400f;
        float left = (clay.getWidth() - 400 * scale) / 2, top = (clay.getHeight() - 400 * scale) / 2;
        // round the green square, 20 px inside it, in photo pixels
        float[][] corners = {{140, 140}, {260, 140}, {260, 260}, {140, 260}, {140, 140}};
        touch(clay, MotionEvent.ACTION_DOWN, left + 140 * scale, top + 140 * scale);
        for (int side = 0; side < 4; side++) {
            // 30 MOVE steps per side, interpolated linearly between corners. The fourth side ends
            // back at the starting corner.
            for (int step = 1; step <= 30; step++) {
                float px = corners[side][0] + (corners[side + 1][0] - corners[side][0]) * step / 30;
                float py = corners[side][1] + (corners[side + 1][1] - corners[side][1]) * step / 30;
                touch(clay, MotionEvent.ACTION_MOVE, left + px * scale, top + py * scale);
            }
            // After three sides the path is still open, so next stays hidden.
            if (side == 2) assertEquals(View.GONE, next.getVisibility());
        }
        touch(clay, MotionEvent.ACTION_UP, left + 140 * scale, top + 140 * scale);
        // Lifting the finger at the start point makes next visible.
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        byte[] bytes = started(StudioCustomizeActivity.class).getByteArrayExtra("stickerImageByteArray");
        Bitmap cut = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Every fourth pixel in both directions is sampled, and any opaque one, with alpha above
        // 200, must be green, so nothing from outside the traced square survives.
        assertTrue(cut.getWidth() > 440 && cut.getHeight() > 440);
        assertTrue(near(cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2), GREEN));
        for (int y = 0; y < cut.getHeight(); y += 4)
            for (int x = 0; x < cut.getWidth(); x += 4)
                if (Color.alpha(cut.getPixel(x, y)) > 200) assertTrue(near(cut.getPixel(x, y), GREEN));

        // Invert keeps the outside instead: the centre becomes transparent while the corners keep
        // red at the top and blue at the bottom.
        editor.findViewById(R.id.invert).performClick();
        next.performClick();
        bytes = started(StudioCustomizeActivity.class).getByteArrayExtra("stickerImageByteArray");
        Bitmap outside = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(0, Color.alpha(outside.getPixel(256, 256)));
        assertTrue(near(outside.getPixel(10, 10), RED));
        assertTrue(near(outside.getPixel(500, 500), BLUE));
    }

    @Test
    public void shapeCutGivesThePhotoInsideTheCircle() throws Exception {
        StudioMainActivity studio = openStudio(true);
        studio.findViewById(R.id.trim_option_shape).performClick();
        // The shapes screen opens with a shape mask already shown.
        StudioShapesActivity shapes = start(StudioShapesActivity.class);
        assertNotNull(((ImageView) shapes.findViewById(R.id.shape_image)).getDrawable());
        shapes.findViewById(R.id.next).performClick();
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        Intent[] next = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (next[0] = started(StudioCustomizeActivity.class)) != null));
        byte[] bytes = next[0].getByteArrayExtra("stickerImageByteArray");
        Bitmap cut = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int size = cut.getWidth(), mid = size / 2;
        // The cut must be square within 8 px.
        assertTrue(Math.abs(cut.getHeight() - size) < 8);
        assertTrue(near(cut.getPixel(mid, mid), GREEN));
        assertTrue(near(cut.getPixel(mid, size / 10), RED));
        assertTrue(near(cut.getPixel(mid, size - size / 10), BLUE));
        // Fits a round mask. (size/10, mid - size/10) lies about 0.41 × size from the centre,
        // inside the circle and above the middle, so it is red. (size/8, size/8) lies about 0.53 ×
        // size away, just outside, so it is transparent, like the corners.
        assertTrue(near(cut.getPixel(size / 10, mid - size / 10), RED));
        for (int[] corner : new int[][] {{4, 4}, {size - 5, 4}, {4, size - 5}, {size - 5, size - 5}, {size / 8, size / 8}})
            assertEquals(0, Color.alpha(cut.getPixel(corner[0], corner[1])));
    }

    @Test
    public void trimKeepsContentInTheFirstRowOrColumnAndLeavesAnEmptyImageWhole() {
        // One red pixel at (3, 0) trims to 1 x 1. Two red pixels in column 0 at rows 2 and 5 trim
        // to 1 wide and 4 high (rows 2..5). A fully transparent image comes back whole at 10 x 10.
        Bitmap firstRow = TestHost.solid(10, 10, 0);
        firstRow.setPixel(3, 0, RED);
        Bitmap trimmed = StudioShapesActivity.trimTransparentBorders(firstRow);
        assertEquals(List.of(1, 1, RED), List.of(trimmed.getWidth(), trimmed.getHeight(), trimmed.getPixel(0, 0)));
        Bitmap firstColumn = TestHost.solid(10, 10, 0);
        firstColumn.setPixel(0, 2, RED);
        firstColumn.setPixel(0, 5, RED);
        trimmed = StudioShapesActivity.trimTransparentBorders(firstColumn);
        assertEquals(List.of(1, 4), List.of(trimmed.getWidth(), trimmed.getHeight()));
        trimmed = StudioShapesActivity.trimTransparentBorders(TestHost.solid(10, 10, 0));
        assertEquals(List.of(10, 10), List.of(trimmed.getWidth(), trimmed.getHeight()));
    }

    @Test
    public void aClonedStrokeMovesApartFromItsOriginal() {
        ClayStroke stroke = new ClayStroke(RuntimeEnvironment.getApplication(), new Matrix(), null);
        stroke.moveTo(0, 0);
        // Points 1..19 run along y = 0 to x = 190; points 20..40 run down x = 200 to y = 200. The
        // stroke is then closed.
        for (int i = 1; i <= 40; i++) stroke.addPoint(i < 20 ? i * 10 : 200, i < 20 ? 0 : (i - 20) * 10, true);
        stroke.close();
        ClayStroke copy = stroke.clone();
        PointF first = stroke.getControlPoints().get(0);
        // Moving the copy's first control point must leave the original's point unchanged.
        copy.movePoint(0, first.x + 50, first.y + 50);
        assertEquals(new PointF(first.x + 50, first.y + 50), copy.getControlPoints().get(0));
        assertEquals(first, stroke.getControlPoints().get(0));
    }

    /**
     * One customize step, so that each change can run on a fresh screen built from the same
     * intent.
     */
    interface Change { void apply(StudioCustomizeActivity a) throws Exception; }

    @Test
    public void outlineColourFilterTextAndEmojiEachChangeTheSavedImage() throws Exception {
        openStudio(true).findViewById(R.id.skip).performClick();
        Intent toCustomize = started(StudioCustomizeActivity.class);
        // The baseline sticker, saved with no change, that every changed save is compared against.
        Bitmap plain = save(customize(toCustomize));
        // In order: border width 18, red border, grayscale filter, the text "Hi!", and one emoji.
        Change[] changes = {
                a -> pick(a, "18", R.id.open_border_options, R.id.select_border_width),
                a -> pick(a, "Red", R.id.open_border_options, R.id.select_border_color),
                a -> pick(a, "Grayscale", R.id.open_filter_options),
                a -> {
                    a.findViewById(R.id.add_text_option).performClick();
                    idle();
                    View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AddTextDialog")).getView();
                    ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText("Hi!");
                    dialog.findViewById(R.id.add_text_done_tv).performClick();
                },
                a -> {
                    a.findViewById(R.id.open_ornaments_options).performClick();
                    idle();
                    DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().getFragments().get(0);
                    RecyclerView list = sheet.getDialog().findViewById(R.id.rvEmoji);
                    // Clicks the emoji list item at the position equal to the size of
                    // studioOrnaments().
                    list.findViewHolderForAdapterPosition(StickerCatalog.studioOrnaments().size()).itemView.performClick();
                }};
        for (int i = 0; i < changes.length; i++) {
            StudioCustomizeActivity activity = customize(toCustomize);
            Bitmap before = source(activity);
            changes[i].apply(activity);
            idle();
            // The test waits only for the first three changes to replace the source bitmap.
            if (i < 3) assertTrue(TestHost.waitFor(() -> source(activity) != before));
            // Each changed save must differ from the baseline at more than 200 of the 65536
            // samples.
            assertTrue("change " + i, differing(plain, save(activity)) > 200);
        }
    }

    @Test
    public void proItemSendsFreeUserToProScreenAndChangesNothing() throws Exception {
        StudioMainActivity studio = openStudio(true);
        studio.findViewById(R.id.trim_option_shape).performClick();
        StudioShapesActivity shapes = start(StudioShapesActivity.class);
        // The mask bitmap kept for comparison after the tap on the pro item.
        Object mask = ((BitmapDrawable) ((ImageView) shapes.findViewById(R.id.shape_image)).getDrawable()).getBitmap();
        RecyclerView list = shapes.findViewById(R.id.itemsRecyclerView);
        // A free user tapping the shape at position 3 is sent to the pro screen, and the shown
        // mask stays the very same bitmap.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_container).performClick();
        idle();
        assertNotNull(started(ProVersionActivity.class));
        assertSame(mask, ((BitmapDrawable) ((ImageView) shapes.findViewById(R.id.shape_image)).getDrawable()).getBitmap());

        // Goes back to the studio, which is still running, and skips to the customize screen.
        studio.findViewById(R.id.skip).performClick();
        StudioCustomizeActivity activity = customize(started(StudioCustomizeActivity.class));
        Bitmap before = source(activity);
        pick(activity, "Invert", R.id.open_filter_options);
        // Invert is a pro filter. The sleep and idle give any background work time to finish
        // before the checks that the pro screen opened and the source bitmap stayed the same
        // object.
        Thread.sleep(300);
        idle();
        assertNotNull(started(ProVersionActivity.class));
        assertSame(before, source(activity));
    }
}
