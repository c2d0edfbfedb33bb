package app.lorviro.messenger;

/** Decides whether a notice should be shown. */
final class SaturnNoticePolicy {
    static boolean show(
        boolean foreground,
        String foregroundConversation,
        String conversation,
        boolean messagesEnabled,
        boolean showPreview,
        String notifiedMessage,
        String messageId,
        String kind,
        long createdAt,
        long bootAt
    ) {
        // In the foreground, a notice shows only for the open conversation. If no conversation is
        // open, nothing is shown.
        if (foreground && (foregroundConversation.isEmpty() || !foregroundConversation.equals(conversation))) return false;
        // Items created before bootAt are dropped. Calls always pass, and a repeat of
        // notifiedMessage shows only without preview or a message id.
        return messagesEnabled
            && createdAt >= bootAt
            && ("call".equals(kind)
                || !showPreview
                || messageId.isEmpty()
                || !messageId.equals(notifiedMessage));
    }
}
