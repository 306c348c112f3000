/*
 * Starts the push-to-talk service from the main screen's connect button and waits until it reports
 * CONNECTED with at least one user. It then checks that the saved nickname is first in the list
 * and that the status mentions the saved channel.
 */
package com.echo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.ChannelSnapshot;
import app.ui.ConnectionState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void connectButtonConnectsToTheSavedChannel() {
        Harness.returningUser("alice", "room@us");
        MainActivity activity = Harness.launch().get();
        activity.binding.connectButton.performClick();
        ServiceController<PttService> service = Harness.runService(activity);
        try {
            Harness.waitFor("connected", () -> {
                ChannelSnapshot s = service.get().state;
                // Connected alone is not enough; the user list must also be filled before the
                // first entry is read.
                return s != null && s.state == ConnectionState.CONNECTED && !s.users.isEmpty();
            });
            assertEquals("alice", service.get().state.users.get(0));
            assertTrue(activity.binding.statusText.getText().toString(), activity.binding.statusText.getText().toString().contains("#room"));
        } finally {
            service.destroy();
        }
    }
}
