/*
 * Shows reply suggestions for the message passed in the "LAST_MESSAGE" extra, after a fixed 800 ms
 * loading pause. The suggestions come from keyword rules applied to the lower-cased message: the
 * first rule that matches adds three fixed replies, and four common replies are always appended,
 * giving seven in all. Each suggestion becomes a card, and tapping a card copies its text to the
 * clipboard.
 */
package com.alriren.sms;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartReplyActivity extends Activity {
    /**
     * onCreate replaces this with the intent extra, or with a fixed greeting when the extra is
     * missing, so later code never sees null.
     */
    private String lastMessage = "";
    private TextView contextTextView;
    private TextView loadingText;
    private LinearLayout suggestionsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_reply);

        lastMessage = getIntent().getStringExtra("LAST_MESSAGE");
        if (lastMessage == null) {
            lastMessage = "Hey! How are you?";
        }

        contextTextView = findViewById(R.id.contextTextView);
        loadingText = findViewById(R.id.loadingText);
        suggestionsContainer = findViewById(R.id.suggestionsContainer);

        ImageButton btnBack = findViewById(R.id.btnBackSmartReply);
        btnBack.setOnClickListener(v -> finish());

        contextTextView.setText(" Last message: \"" + lastMessage + "\"");
        generateSmartSuggestions(lastMessage);
    }

    /**
     * Shows the loading text, then after 800 ms hides it and fills the list. The no-argument
     * Handler binds to the calling thread's looper, here the main thread from onCreate, so the
     * delayed block may touch views.
     */
    private void generateSmartSuggestions(String message) {
        loadingText.setVisibility(View.VISIBLE);
        suggestionsContainer.setVisibility(View.GONE);

        new Handler().postDelayed(() -> {
            loadingText.setVisibility(View.GONE);
            suggestionsContainer.setVisibility(View.VISIBLE);

            List<String> suggestions = getSuggestionsForMessage(message);
            addSuggestionCards(suggestions);
        }, 800);
    }

    /**
     * Rules are checked in order, only the first match counts, and matching is by substring. For
     * "Okay, what time?" the "what"/"?" test comes first, so the message gets the question replies
     * instead of the "ok" or "time" ones. Substrings also hit inside words: "this" contains "hi"
     * and gets the greeting replies.
     */
    private List<String> getSuggestionsForMessage(String message) {
        String lowerMsg = message.toLowerCase();
        List<String> suggestions = new ArrayList<>();

        if (lowerMsg.contains("how") || lowerMsg.contains("what") || lowerMsg.contains("why") || lowerMsg.contains("?")) {
            suggestions.addAll(Arrays.asList(
                "I'm doing great! How about you? ",
                "That's a good question! Let me think...",
                "I was just about to ask you the same thing!"
            ));
        } else if (lowerMsg.contains("hi") || lowerMsg.contains("hey") || lowerMsg.contains("hello")) {
            suggestions.addAll(Arrays.asList(
                "Hey! How's your day going? \ufe0f",
                "Hello! Good to hear from you! ",
                "Hi there! What's new with you? "
            ));
        } else if (lowerMsg.contains("ok") || lowerMsg.contains("okay") || lowerMsg.contains("fine")) {
            suggestions.addAll(Arrays.asList(
                "Glad to hear that! ",
                "Perfect! Let me know if you need anything",
                "Awesome! See you later "
            ));
        } else if (lowerMsg.contains("time") || lowerMsg.contains("meet") || lowerMsg.contains("when")) {
            suggestions.addAll(Arrays.asList(
                "How about 3pm? ",
                "I'm free all day, you pick the time!",
                "Let's meet at the usual spot "
            ));
        } else if (lowerMsg.contains("thank") || lowerMsg.contains("thanks")) {
            suggestions.addAll(Arrays.asList(
                "You're very welcome! ",
                "Anytime! Happy to help ",
                "No problem at all! "
            ));
        } else {
            suggestions.addAll(Arrays.asList(
                "That's interesting! Tell me more ",
                "I totally agree with you! ",
                "Let's catch up soon! "
            ));
        }

        // Add common fallbacks
        suggestions.addAll(Arrays.asList(" Okay", " That's funny!", " Can I call you?", " Sounds great!"));

        // The result always holds seven entries: the three from the matched rule, then the four
        // common ones.
        return suggestions;
    }

    private void addSuggestionCards(List<String> suggestions) {
        // Cards go into suggestionsList, not into suggestionsContainer, whose visibility
        // generateSmartSuggestions toggles. removeAllViews keeps a second call from stacking
        // duplicate cards.
        LinearLayout container = findViewById(R.id.suggestionsList);
        container.removeAllViews();

        for (String suggestion : suggestions) {
            CardView card = new CardView(this);
            // Radius, elevation, margins and padding are raw pixels, so their on-screen size
            // varies with density. Only setTextSize reads its value as sp.
            card.setRadius(16);
            card.setCardElevation(4);
            // Compat padding reserves space around the card for its shadow.
            card.setUseCompatPadding(true);
            
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 12);
            card.setLayoutParams(cardParams);

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(16);
            bg.setColor(0xFF2A2A35); // Dark gray card background
            // setBackground replaces the card's own background, so this drawable's radius of 16
            // sets the visible corners and its color sets the fill.
            card.setBackground(bg);

            TextView tv = new TextView(this);
            tv.setText(suggestion);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(16);
            tv.setPadding(24, 18, 24, 18);

            card.addView(tv);
            // The enhanced-for variable is effectively final in each iteration, so each card's
            // listener copies its own suggestion, leading and trailing spaces included.
            card.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Suggestion", suggestion);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(SmartReplyActivity.this, " Copied to clipboard!", Toast.LENGTH_SHORT).show();
            });

            container.addView(card);
        }
    }
}
