/*
 * Checks the analytics client end to end against the test backend. A posted event must reach the
 * backend with its fields, fetching ads must report either a list or an error, and ad texts must
 * choose a language from the default locale. Each test starts from TestHost.setUp, and
 * asynchronous results are polled with TestHost.waitFor.
 */
package app.analytics;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.analytics.ads.Ad;
import io.dorrolor.stickery.TestHost;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void postedEventReachesTheBackendWithItsFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Analytics.instance.postEvent(context, "pack_opened", "packs", 42);
        JsonObject[] event = new JsonObject[1];
        // Scans every body the server has received, because other events may have been posted too.
        // The one-element array lets the lambda hand the match back out.
        assertTrue(TestHost.waitFor(() -> {
            for (String body : TestHost.server.getAnalyticsEvents()) {
                JsonObject posted = new JsonParser().parse(body).getAsJsonObject();
                if (posted.get("event").getAsString().equals("pack_opened"))
                    event[0] = posted;
            }
            return event[0] != null;
        }));
        // Besides the category and id that were passed in, the body is expected to carry the
        // package name and the device language.
        assertEquals(context.getPackageName(), event[0].get("app").getAsString());
        assertEquals(Locale.getDefault().getLanguage(), event[0].get("language").getAsString());
        assertEquals("packs", event[0].get("category").getAsString());
        assertEquals(42, event[0].get("ad_id").getAsInt());
    }

    @Test
    public void fetchAdsDeliversTheBackendsAdsAndOnErrorANullList() throws Exception {
        List<List<Ad>> lists = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        // Records each callback's list and error side by side, so the outcome of call n sits at
        // index n-1 in both lists.
        Function2<List<Ad>, Throwable, Unit> collect = (ads, error) -> {
            lists.add(ads);
            errors.add(error);
            return Unit.INSTANCE;
        };
        Ad.companion.fetchAds(collect);
        assertTrue(TestHost.waitFor(() -> lists.size() == 1));
        assertNull(errors.get(0));
        assertEquals(3, lists.get(0).size());
        assertEquals(1, lists.get(0).get(0).getAdId());
        assertEquals("Puzzle Box", lists.get(0).get(0).getAppName());
        assertEquals("stickery://", lists.get(0).get(2).getAdAppURLScheme());

        // Stopping the server forces the failure path. The finally block starts a new server on
        // the same port so that later tests still reach the backend.
        int port = TestHost.server.getPort();
        TestHost.server.stop();
        try {
            Ad.companion.fetchAds(collect);
            assertTrue(TestHost.waitFor(() -> lists.size() == 2));
            // With no server running, the callback is expected to get a null list together with a
            // non-null error.
            assertNull(lists.get(1));
            assertNotNull(errors.get(1));
        } finally {
            TestHost.server = new BackendServer(port);
            TestHost.server.start();
        }
    }

    @Test
    public void adTextsFollowTheDeviceLanguageWithEnglishFallback() {
        Ad ad = new Gson().fromJson("{'ad_title_en':'T','ad_title_es':'T-es','ad_title_pt':'T-pt',"
                + "'ad_description_en':'D','ad_description_es':'D-es','ad_description_pt':'D-pt',"
                + "'ad_cta_en':'C','ad_cta_pt':'C-pt'}", Ad.class);
        Locale saved = Locale.getDefault();
        try {
            // Each row holds a language, the expected suffix for title and description, and the
            // expected suffix for the CTA. Catalan, Basque and Galician get the Spanish texts, and
            // French falls back to English. No Spanish CTA is given, so the Spanish group gets the
            // English "C" while Portuguese gets "C-pt".
            for (String[] c : new String[][]{{"es", "-es", ""}, {"ca", "-es", ""}, {"eu", "-es", ""},
                    {"gl", "-es", ""}, {"pt", "-pt", "-pt"}, {"fr", "", ""}}) {
                Locale.setDefault(new Locale(c[0]));
                assertEquals(c[0], "T" + c[1], ad.getLocalizedTitle());
                assertEquals(c[0], "D" + c[1], ad.getLocalizedDescription());
                assertEquals(c[0], "C" + c[2], ad.getLocalizedCta());
            }
        } finally {
            // Restores the locale so the change does not leak into other tests.
            Locale.setDefault(saved);
        }
    }
}
