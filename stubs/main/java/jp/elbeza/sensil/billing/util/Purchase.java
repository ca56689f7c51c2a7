// Stand-in for the store billing helper's purchase record (the store's billing client is a
// service that cannot run here): the fields read from the purchase JSON the store returns.
package jp.elbeza.sensil.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Purchase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
