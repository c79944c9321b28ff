package com.fentazo.auctions.util;

import com.fentazo.auctions.svc.node.Fieldset;

/**
 * Build settings of this tenant.
 */
public class TenantBuildRules extends DefaultBuildRules {
    private static final TenantBuildRules sInstance = new TenantBuildRules();

    public static TenantBuildRules getInstance() {
        return sInstance;
    }

    public String getStripeToken() {
        return "YOUR_STRIPE_PUBLISHABLE_KEY";
    }

    /**
     * @return The fieldsets that the lot list asks for.
     */
    public Fieldset[] getLotQueryFieldsets() {
        return new Fieldset[]{Fieldset.summary, Fieldset.images, Fieldset.auction};
    }
}
