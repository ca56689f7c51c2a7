// Stand-in for the store billing helper (the store's billing client is a service that cannot run
// here). This store has taken no payment, so it owns no purchase and every consume fails.
package jp.elbeza.sensil.billing.util;

public class IabHelper {

    public void consume(Purchase itemInfo) throws Exception {
        throw new Exception("Error consuming sku " + itemInfo.getSku() + ": item not owned (unpaid)");
    }
}
