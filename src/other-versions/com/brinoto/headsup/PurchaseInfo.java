/*
 * Holds one purchasable item's price, currency, request id and purchased flag behind plain
 * accessors, with purchased starting false. A static lookup turns a request id into its product
 * SKU.
 */
package com.brinoto.headsup;

public class PurchaseInfo {
    private String price;
    private String currency;
    private int request_id;
    private boolean purchased = false;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getRequest_id() {
        return request_id;
    }

    public void setRequest_id(int requst_id) {
        this.request_id = requst_id;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * Ids 101, 102 and 103 each map to one product id; any other id returns an empty string rather
     * than null.
     */
    public static String getSkuByReqId(int id) {
        String sku = "";
        switch (id) {
            case 101:
                sku = "com.example.headsup.swars";
                break;
            case 102:
                sku = "com.example.headsup.lotr";
                break;
            case 103:
                sku = "com.example.headsup.got";
                break;
        }

        return sku;
    }
}
