/*
 * Drives the message list end to end in the message center's process. It posts messages, refreshes
 * the list, opens one in MessageActivity and deletes all through the menu dialog. Each step's
 * result is read from views, from started intents and from MessageProviderUtil.
 */
package com.syvaria.message.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MsgListActivityTest extends InMsgCenterProcess {

    // The list shows the messages meant for it; a row opens the message, which is marked read and
    // whose go button starts its intent; the menu deletes all.
    @Test
    public void listedMessageOpensReadAndAllAreDeleted() throws Exception {
        ActivityController<MsgListActivity> controller = Robolectric.buildActivity(MsgListActivity.class).setup();
        final MsgListActivity list = controller.get();
        // An empty list starts with the menu button disabled.
        assertFalse("nothing to delete yet", list.findViewById(R.id.menu_btn).isEnabled());

        MessageCenterUtil.Message shown = message("com.example.weather", "w1", "Sunny all week");
        shown.body = "<p>Sunny, 25 degrees</p>";
        shown.goBtnIntent = "intent:#Intent;action=com.example.FORECAST;end";
        MessageCenterUtil.postMessage(shown);
        MessageCenterUtil.Message hidden = message("com.example.weather", "w2", "Not for the list");
        hidden.isShowInList = false;
        // hidden is stored but has isShowInList false, so only shown should make a row.
        MessageCenterUtil.postMessage(hidden);
        // The list is checked only after a pause and resume, which reload it with the posted
        // messages.
        controller.pause().resume();

        final ListView rows = (ListView) list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue("messages came: the menu works again", list.findViewById(R.id.menu_btn).isEnabled());
        // Builds row 0 straight from the adapter, as the list would, to read and click it.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Sunny all week", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        row.performClick();

        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.ACTION_SHOW_MESSAGE, show.getAction());
        int id = show.getIntExtra(MessageActivity.EXTRA_MSG_ID, -1);
        // Opening from the list leaves the message unread; showing it in MessageActivity marks it
        // read, as the check after setup shows.
        assertFalse(MessageProviderUtil.getMessageById(app, id).isRead);
        MessageActivity detail = Robolectric.buildActivity(MessageActivity.class, show).setup().get();
        assertEquals("Weather", ((TextView) detail.findViewById(R.id.title_bar_txt)).getText().toString());
        String html = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadData().data;
        // startsWith is used because the loaded page may add to the body after it.
        assertTrue(html, html.startsWith("<p>Sunny, 25 degrees</p>"));
        assertTrue(MessageProviderUtil.getMessageById(app, id).isRead);
        // The go button starts the intent parsed from goBtnIntent's intent URI.
        detail.findViewById(R.id.btn_go).performClick();
        assertEquals("com.example.FORECAST", shadowOf(app).getNextStartedActivity().getAction());

        list.findViewById(R.id.menu_btn).performClick();
        // The menu dialog's views come from the com.syvaria.family resources, not from this
        // package's.
        ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(com.syvaria.family.R.id.listview_menu);
        // The first menu entry is the one that deletes all, and OK confirms it.
        entries.getAdapter().getView(0, null, entries).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.syvaria.family.R.id.btn_ok).performClick();
        // The delete lands asynchronously, so the test runs the main looper until the adapter has
        // no rows.
        Await.onMainLooper(() -> rows.getAdapter().getCount() == 0);
        assertFalse(list.findViewById(R.id.menu_btn).isEnabled());
    }
}
