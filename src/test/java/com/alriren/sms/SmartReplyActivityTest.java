/*
 * Starts SmartReplyActivity with a given last message and reads the reply cards it lays out,
 * checking which suggestions each message gets and that tapping a card copies its text to the
 * clipboard.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmartReplyActivityTest {

    private static ViewGroup suggestionsFor(String lastMessage) {
        Intent intent = new Intent(app(), SmartReplyActivity.class).putExtra("LAST_MESSAGE", lastMessage);
        SmartReplyActivity activity = Robolectric.buildActivity(SmartReplyActivity.class, intent).setup().get();
        // Advances the main looper by 800 ms of simulated time, so posts delayed within that
        // window run before the list is read.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        return activity.findViewById(R.id.suggestionsList);
    }

    /**
     * Each card is a ViewGroup whose first child is the TextView holding the reply; a card laid
     * out differently makes these casts fail.
     */
    private static String card(ViewGroup list, int index) {
        return ((TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    @Test
    public void suggestsRepliesForTheLastMessageAndCopiesTheTappedOne() {
        ViewGroup list = suggestionsFor("thanks a lot");
        // The expected texts keep their trailing or leading space, so the comparison is exact.
        assertEquals(7, list.getChildCount());
        assertEquals("You're very welcome! ", card(list, 0));
        assertEquals(" Sounds great!", card(list, 6));

        list.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("You're very welcome! ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void firstMatchingTopicWins() {
        // Each call builds a fresh activity, so the four checks do not affect one another.
        assertEquals("I'm doing great! How about you? ", card(suggestionsFor("what time?"), 0));
        assertEquals("Glad to hear that! ", card(suggestionsFor("ok thanks"), 0));
        assertEquals("How about 3pm? ", card(suggestionsFor("meet later"), 0));
        assertEquals("That's interesting! Tell me more ", card(suggestionsFor("blue"), 0));
    }
}
