// Stand-in for the AIHelp SDK's FaqConfig (net.aihelp.config): when the FAQ pages offer a
// conversation, and how that conversation starts.
package net.aihelp.config;

import net.aihelp.config.enums.ShowConversationMoment;

public final class FaqConfig {

    private final ShowConversationMoment showConversationMoment;
    private final ConversationConfig conversationConfig;

    private FaqConfig(ShowConversationMoment showConversationMoment, ConversationConfig conversationConfig) {
        this.showConversationMoment = showConversationMoment;
        this.conversationConfig = conversationConfig;
    }

    public static final class Builder {
        private ShowConversationMoment showConversationMoment = ShowConversationMoment.AFTER_MARKING_UNHELPFUL;
        private ConversationConfig conversationConfig;

        public Builder setShowConversationMoment(ShowConversationMoment moment) {
            this.showConversationMoment = moment;
            return this;
        }

        public Builder setConversationConfig(ConversationConfig config) {
            this.conversationConfig = config;
            return this;
        }

        public FaqConfig build() {
            return new FaqConfig(showConversationMoment, conversationConfig);
        }
    }
}
