/*
 * Collects ProductDetail entries for a details reply; the list stays null until the first
 * addProductDetail call creates it.
 */
package com.obletix.googleplaybilling.v4;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询产品配置返回
 */
public class QueryProductDetailsData {
    public List<ProductDetail> productDetails;
    public void addProductDetail(ProductDetail productDetail){
        if(productDetails == null){
            productDetails = new ArrayList<ProductDetail>();
        }
        productDetails.add(productDetail);
    }
}
