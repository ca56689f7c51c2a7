// Stand-in for the native game library: BillingService's native method, recorded in NativeGame.
package stubs.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.elbeza.sensil.BillingService;

@Implements(BillingService.class)
public class ShadowBillingService {
    @Implementation
    protected static void nativeResponseBuyProduct(boolean success, String purchaseData, String signature) {
        NativeGame.record("nativeResponseBuyProduct", success, purchaseData, signature);
    }
}
