package jp.elbeza.sensil;

import android.content.Intent;

import jp.elbeza.sensil.ui.AppActivity;

/**
 * Hands purchase results from AppActivity to native code.
 */
public class BillingService {
	/**
	 * Request code of the purchase flow, the one AppActivity.onActivityResult reads the purchase
	 * data for.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1001;

	private static BillingService instance = null;

	private AppActivity appActivity = null;

	public static synchronized BillingService sharedInstance() {
		if (instance == null) {
			instance = new BillingService();
		}
		return instance;
	}

	public void setAppActivity(AppActivity activity) {
		this.appActivity = activity;
	}

	/**
	 * True when the result belongs to the purchase flow and billing is set up with the activity;
	 * false sends AppActivity down its error path.
	 */
	public boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
		return appActivity != null && requestCode == PURCHASE_REQUEST_CODE;
	}

	/**
	 * Passes the outcome to native code on the GL thread: on success the purchase data and its
	 * signature, on failure a message and "".
	 */
	public static void responseBuyProduct(final boolean success, final String purchaseData, final String signature) {
		DebugManager.printLog("BillingService", "responseBuyProduct success : " + success);
		sharedInstance().appActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeResponseBuyProduct(success, purchaseData, signature);
			}
		});
	}

	private static native void nativeResponseBuyProduct(boolean success, String purchaseData, String signature);
}
