package com.drabelor.ui.support;

import android.content.Intent;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

// Its own class, so its own process: the app fetches the conversations at most every few
// minutes, process-wide.
@RunWith(RobolectricTestRunner.class)
public class SupportUnreadTest {

    @Test
    public void theDrawerCountsTheUnreadReplies() {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.pass(Duration.ofSeconds(2));
        // The stand-in's open conversation has one reply not yet read.
        TextView count = (TextView) main.findViewById(R.id.drawer_item_support).findViewById(R.id.count);
        assertEquals("1", count.getText().toString());
    }
}
