// Stand-in for anjlab billing's BillingCache under its obfuscated name: owned products, none here.
package com.anjlab.android.iab.v3;

import java.util.HashMap;

public final class b {
    /** Purchase details by product id. */
    public final HashMap<String, String> b = new HashMap<>();
}
