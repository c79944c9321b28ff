/*
 * Singleton of settings; getCardConnectPort returns a fixed string that a subclass such as
 * TenantBuildRules may override.
 */
package com.fentazo.auctions.util;

/**
 * Build settings shared by every tenant.
 */
public class DefaultBuildRules {
    private static final DefaultBuildRules sInstance = new DefaultBuildRules();

    public static DefaultBuildRules getInstance() {
        return sInstance;
    }

    public String getCardConnectPort() {
        return "6443";
    }
}
