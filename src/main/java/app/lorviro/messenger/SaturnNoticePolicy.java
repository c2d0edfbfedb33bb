package app.lorviro.messenger;

/** Decides whether a notice should be shown. */
final class SaturnNoticePolicy {
    static boolean show(
        boolean wakePush,
        String pushSession,
        String payloadSession,
        boolean notificationsEnabled,
        boolean foreground,
        String activeConversation,
        String conversation,
        String kind,
        long expiresAt,
        long now
    ) {
        // A wake push shows only when its session matches the stored push session. While no
        // session is stored, no wake push shows.
        if (wakePush && (pushSession.isEmpty() || !pushSession.equals(payloadSession))) return false;
        // Expired items are dropped. Calls always pass, and in the foreground the notices of the
        // open conversation are hidden.
        return notificationsEnabled
            && expiresAt >= now
            && ("call".equals(kind)
                || !foreground
                || conversation.isEmpty()
                || !conversation.equals(activeConversation));
    }
}
