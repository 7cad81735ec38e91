package com.drabelor.ui.support;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    @Test
    public void aNewConversationReachesTheBankAndAReplyIsSentInIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/support/create"));
        Activity create = host.pass(Duration.ofSeconds(2));
        ((EditText) create.findViewById(R.id.subject)).setText("Lost card");
        // Two seconds give the subject's keyword lookup time to finish before the help group is
        // checked.
        host.pass(Duration.ofSeconds(2));
        // The typed keyword brings the stand-in's help articles as suggestions.
        android.support.v4.view.ViewPager help = (android.support.v4.view.ViewPager) create.findViewById(R.id.help_view_pager);
        assertEquals(android.view.View.VISIBLE, create.findViewById(R.id.help_group).getVisibility());
        assertTrue(help.getAdapter().getCount() > 0);
        // A suggestion opens its article.
        Activity article = host.click(R.id.help_article);
        assertEquals(SupportArticlesActivity.class, article.getClass());
        // Going back from the article leaves create in front for the send.
        article.onBackPressed();
        host.pass(Duration.ofSeconds(1));
        shadowOf(create).clickMenuItem(R.id.menu_item_send);
        host.pass(Duration.ofSeconds(1));
        // A subject with no message is refused on the screen itself.
        assertTrue(AppHost.describe(create).contains(create.getString(R.string.error_support_message_empty)));
        ((EditText) create.findViewById(R.id.message)).setText("I lost my card at the store.");
        shadowOf(create).clickMenuItem(R.id.menu_item_send);
        Activity detail = host.pass(Duration.ofSeconds(2));
        assertEquals(SupportConversationDetailActivity.class, detail.getClass());
        // Index 2 shows the new conversation is appended after the two the bank already held.
        JSONObject chat = host.getBankApi().bank().conversations().get(2);
        assertEquals("Lost card", chat.getString("subject"));

        // The reply field, under the messages that share its id.
        List<EditText> fields = AppHost.find(detail.getWindow().getDecorView(), EditText.class);
        // The last EditText in the window's tree is taken as the reply field.
        EditText reply = fields.get(fields.size() - 1);
        reply.setText("It was a blue wallet.");
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
        // The stand-in's agent answers each message, so the reply is the one before the last.
        JSONArray messages = chat.getJSONArray("messages");
        // length() - 2 steps past the answer added after the reply.
        assertEquals("It was a blue wallet.", messages.getJSONObject(messages.length() - 2).getString("body"));
    }
}
