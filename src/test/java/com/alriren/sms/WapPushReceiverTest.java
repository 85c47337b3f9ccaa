/*
 * Checks that the manifest registers WapPushReceiver as the one receiver for MMS WAP push
 * deliveries, guarded by the BROADCAST_WAP_PUSH permission, and that handling a push stores no
 * conversation.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class WapPushReceiverTest {

    @Test
    public void isRegisteredForWapPushAndIgnoresIt() {
        // Registers fresh, empty SMS and contacts providers, so any conversation the repository
        // finds below could only have come from the receiver.
        Host.install();
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        assertEquals(WapPushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals("android.permission.BROADCAST_WAP_PUSH", receivers.get(0).activityInfo.permission);

        new WapPushReceiver().onReceive(app(), push);
        assertTrue(new MessageRepository(app(), new AppDatabaseHelper(app())).loadConversations().isEmpty());
    }
}
