/*
 * Holds one product's SKU, display price and currency code.
 */
package com.obletix.googleplaybilling.v4;

/**
 * 产品配置
 */
public class ProductDetail {
    public String sku;
    public String price;
    public String priceCurrencyCode;
}
