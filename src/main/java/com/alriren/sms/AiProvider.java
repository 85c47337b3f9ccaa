package com.alriren.sms;

import java.util.List;

/**
 * A model service that writes replies. conversation holds {role, text} pairs, oldest first; role
 * is "user" or the assistant's.
 */
public interface AiProvider {
    String getId();

    String getName();

    String getKeyHelpUrl();

    String getCostWarning();

    String getDefaultModelLabel();

    String generate(String apiKey, String systemPrompt, List<String[]> conversation, int maxTokens,
                    double temperature) throws Exception;
}
