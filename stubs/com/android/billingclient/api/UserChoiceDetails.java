// Stand-in for Google Play Billing (com.android.billingclient:billing): the details of a
// user-choice billing selection, read from their JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the JSON once, when constructed, keeping every object in its products array as a Product,
 * in order; an empty originalExternalTransactionId or offerToken is returned as null.
 */
public final class UserChoiceDetails {
    /** Private in the real library; public here because the in_app_purchase plugin's code reads it. */
    public final JSONObject mParsedJson;
    private final List<Product> products;

    public UserChoiceDetails(String jsonString) throws JSONException {
        this.mParsedJson = new JSONObject(jsonString);
        this.products = new ArrayList<>();
        JSONArray array = mParsedJson.optJSONArray("products");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    products.add(new Product(item));
                }
            }
        }
    }

    public String getExternalTransactionToken() {
        return mParsedJson.optString("externalTransactionToken");
    }

    public String getOriginalExternalTransactionId() {
        String id = mParsedJson.optString("originalExternalTransactionId");
        return id.isEmpty() ? null : id;
    }

    public List<Product> getProducts() {
        return products;
    }

    public static class Product {
        private final String id;
        private final String type;
        private final String offerToken;

        Product(JSONObject json) {
            this.id = json.optString("productId");
            this.type = json.optString("productType");
            String token = json.optString("offerToken");
            this.offerToken = token.isEmpty() ? null : token;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
