/*
 * Queries the light-app provider, both through LamAppHelper and through a raw content-resolver
 * query. It checks that the bundled help app is the only app listed, that it can be found by its
 * URL, and that a projection is honoured.
 */
package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.syvaria.lam.caller_assist.LamAppHelper;
import com.syvaria.lam.caller_assist.LamAppRow;
import com.syvaria.lam.model.LamConst;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The light-app provider, started with the application, seeds the bundled packs and lists their apps. */
@RunWith(RobolectricTestRunner.class)
public class LamMainProviderTest {

    /**
     * Package-private so that LamPackUpdaterTest can compare tile URLs against it.
     */
    static final String HELP_URL = "file:///lam_app/help.m.example/help";

    @Test
    public void listsTheBundledHelpApp() {
        List<LamAppRow> apps = LamAppHelper.queryAllApps(RuntimeEnvironment.getApplication());

        assertNotNull(apps);
        // Exactly one app is bundled, so any extra bundled pack breaks this count.
        assertEquals(1, apps.size());
        assertEquals(HELP_URL, apps.get(0).appUrl);
        assertEquals("Help", apps.get(0).appLabel);
        assertEquals("1.0", apps.get(0).appVer);
        // The first argument is the failure message, so a failing run shows the actual icon path.
        assertTrue(apps.get(0).iconFileUrl, apps.get(0).iconFileUrl.endsWith("/help.m.example/help/img/icon.png"));
    }

    @Test
    public void looksUpOneAppByItsUrl() {
        LamAppRow app = LamAppHelper.queryApp(RuntimeEnvironment.getApplication(), HELP_URL);

        assertNotNull(app);
        assertEquals(HELP_URL, app.appUrl);
        // An unknown URL yields null rather than an exception.
        assertEquals(null, LamAppHelper.queryApp(RuntimeEnvironment.getApplication(), "file:///lam_app/help.m.example/none"));
    }

    @Test
    public void looksUpOneAppWithTheRequestedColumns() {
        // The selection binds the URL through a ? argument and asks for one column only.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(LamConst.MAIN_PROVIDER_APPS_CONTENT_URI,
                new String[] {"app_label"}, "app_url = ?", new String[] {HELP_URL}, null);

        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        // A column count of 1 shows the provider returns only the requested projection.
        assertEquals(1, cursor.getColumnCount());
        assertEquals("Help", cursor.getString(0));
        cursor.close();
    }
}
