package com.drabelor.ui.support;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    @Test
    public void aConversationOpensFromTheListIsReadAndIsArchived() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/support"));
        Activity list = host.pass(Duration.ofSeconds(2));
        AppHost.clickText(list.findViewById(android.R.id.list), "Card arrived?");
        Activity detail = host.pass(Duration.ofSeconds(2));
        assertEquals(SupportConversationDetailActivity.class, detail.getClass());
        // get(0) is the conversation labelled "Card arrived?", and its message 1 is the agent's
        // reply.
        JSONObject chat = host.getBankApi().bank().conversations().get(0);
        // Showing the agent's reply marks it read at the bank.
        assertTrue(chat.getJSONArray("messages").getJSONObject(1).getBoolean("read"));
        shadowOf(detail).clickMenuItem(R.id.menu_item_archive);
        host.pass(Duration.ofSeconds(1));
        // Archiving sets resolved on the bank's record and closes the detail screen.
        assertTrue(chat.getBoolean("resolved"));
        assertEquals(list, host.getForeground());
    }

    @Test
    public void helpOpensItsPagesInTheWebView() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // The help path in the deep link carries over to the bank's web help address asserted
        // below.
        host.open(Uri.parse("simple://bank.example/help/cards"));
        Activity help = host.pass(Duration.ofSeconds(2));
        assertEquals(SupportArticlesActivity.class, help.getClass());
        // The first WebView in the window holds the help page.
        WebView web = AppHost.find(help.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://www.bank.example/help/cards", shadowOf(web).getLastLoadedUrl());
        // The bank's help site can't be reached from here: the screen says so in place of the page.
        assertEquals(View.VISIBLE, help.findViewById(R.id.error).getVisibility());
        // The WebView is hidden, so the error view is what shows.
        assertEquals(View.GONE, web.getVisibility());
    }
}
