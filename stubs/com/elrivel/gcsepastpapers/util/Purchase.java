// Stand-in for the billing client's record of a purchase: the product id that was bought. Part of
// the billing stand-in (see IabHelper), which never makes one, as it sells nothing.
package com.elrivel.gcsepastpapers.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
