// Stand-in for the Google Play Billing library (v4 API), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private List<String> skusList;

        public Builder setType(String skuType) {
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            if (skusList == null) {
                throw new IllegalArgumentException("SKU list must be set");
            }
            SkuDetailsParams params = new SkuDetailsParams();
            params.skusList = skusList;
            return params;
        }
    }
}
