/*
 * Holds one product's purchase details as six final fields set once in the constructor and read
 * directly.
 */
package ru.quavinia.android.vo;

/** A product's details as kept in the sku_details table. */
public class AugmentedSkuDetails {

    public final boolean canPurchase;
    public final String sku;
    public final String type;
    public final String price;
    public final String title;
    public final String description;

    /**
     * The argument order must match the field order, because four of the arguments are Strings and
     * the compiler can't catch a swap.
     */
    public AugmentedSkuDetails(boolean canPurchase, String sku, String type, String price, String title, String description) {
        this.canPurchase = canPurchase;
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }
}
