package com.solsatra.android2d.iap.billings;

/**
 * One way to pay for a catalog item (an option element of the profile XML): the price title,
 * its currency, the amount of goods, the billing code and the method's extra data.
 */
public class BillingOption {
    private final String title;
    private final String currency;
    private final String description;
    private final String type;
    private final String amount;
    private final String code;
    private final String extra;

    public BillingOption(String title, String currency, String description, String type,
                         String amount, String code, String extra) {
        this.title = title;
        this.currency = currency;
        this.description = description;
        this.type = type;
        this.amount = amount;
        this.code = code;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public String getExtra() {
        return extra;
    }
}
