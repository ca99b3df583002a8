package com.solsatra.android2d.iap.server;

import com.solsatra.android2d.iap.billings.BillingOption;

import java.util.HashMap;

/**
 * An item of the catalog: its fields as the server sent them, the product they describe, and
 * its billing options by method (e.g. "http_2d"); "method" names the item's default one.
 */
public class CatalogItem {
    private final HashMap<String, String> fields;
    private final HashMap<String, BillingOption> options = new HashMap<String, BillingOption>();
    private final Product product;

    CatalogItem(HashMap<String, String> fields) {
        this.fields = fields;
        this.product = new Product(getField("id"), getField("name"), getField("description"));
    }

    void addOption(String method, BillingOption option) {
        options.put(method, option);
    }

    public Product getProduct() {
        return product;
    }

    /** What a purchase of the item is made with: the billing option of its default method. */
    public Object getPurchaseInfo() {
        return getOption(getMethod());
    }

    public String getField(String fieldName) {
        return fields.get(fieldName);
    }

    public String getMethod() {
        String method = getField("method");
        return (method == null) ? "" : method;
    }

    public BillingOption getOption(String method) {
        return (method == null) ? null : options.get(method);
    }
}
