package app.data;

/**
 * One message of a room as the export writes it: sender, time and text.
 */
public class ChatMessage {
    private final String senderName;
    private final String body;
    private final long timestamp;

    private ChatMessage(Builder builder) {
        senderName = builder.sender;
        body = builder.message;
        timestamp = builder.time;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSenderName() {
        return senderName;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class Builder {
        private String sender;
        private String message;
        private long time;

        public Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public ChatMessage build() {
            return new ChatMessage(this);
        }
    }
}
