/*
 * Holds three notification switches fixed at construction (general, important and support) and
 * answers each through several getter names that all read the same field. Any of those names
 * therefore gives one shared value, and nothing can change it after the object is built.
 */
package com.welnelin.app.settings;

/**
 * The notification settings: general notices, important ones (credit transfers, renewals) and
 * support chat.
 */
public class FeatureFlags {

    private final boolean general;
    private final boolean important;
    private final boolean support;

    public FeatureFlags(boolean general, boolean important, boolean support) {
        this.general = general;
        this.important = important;
        this.support = support;
    }

    public boolean isNotifGeneral() {
        return general;
    }

    public boolean isGeneralEnabled() {
        return general;
    }

    public boolean isGeneralNotificationEnabled() {
        return general;
    }

    public boolean isNotifImportant() {
        return important;
    }

    public boolean isImportantEnabled() {
        return important;
    }

    /**
     * Credit-transfer and renewal checks both read the important switch, so the two cannot be
     * turned on or off apart from each other.
     */
    public boolean isCreditTransferNotificationEnabled() {
        return important;
    }

    public boolean isRenewalNotificationEnabled() {
        return important;
    }

    public boolean isNotifSupport() {
        return support;
    }

    public boolean isSupportEnabled() {
        return support;
    }

    public boolean isSupportChatNotificationEnabled() {
        return support;
    }
}
