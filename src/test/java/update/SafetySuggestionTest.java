package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import model.SafetySuggestionData;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SafetySuggestionTest {
    Context app;

    @Before
    public void signedIn() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceURL", StandIns.web.serviceUrl("ACME"))
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "acme-ws-2024").commit();
    }

    @Test
    public void suggestionTypesComeBackFromTheServer() throws Exception {
        assertEquals(Arrays.asList("Road hazard", "Vehicle defect", "Passenger safety"), new SoapHandler(app).getSuggestionTypes());
    }

    /** The data service as it is when it can't be reached. */
    void unreachable() {
        // Only the address is replaced and the credentials stay, so reachability is the only thing
        // that changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceURL", "http://127.0.0.1:1/").commit();
    }

    @Test
    public void suggestionTypesOfAnUnreachableServerAreNone() throws Exception {
        unreachable();
        assertEquals(Arrays.asList(), new SoapHandler(app).getSuggestionTypes());
    }

    @Test
    public void suggestionIsSavedWithItsImageUrlsJoined() throws Exception {
        String saved = new SoapHandler(app).insertSafetySuggestion(new SafetySuggestionData(),
                new ArrayList<>(Arrays.asList("https://s3/a.jpg", "https://s3/b.jpg")));
        Map<String, String> received = StandIns.web.suggestions().get(Integer.parseInt(saved) - 1);
        // The image URLs arrive as one field joined with "|".
        assertEquals("https://s3/a.jpg|https://s3/b.jpg", received.get("ImageUrls"));
    }

    @Test
    public void suggestionSentToAnUnreachableServerGetsNoId() throws Exception {
        unreachable();
        assertNull(new SoapHandler(app).insertSafetySuggestion(new SafetySuggestionData(), new ArrayList<>()));
    }
}
