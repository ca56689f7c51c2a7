/*
 * Serializable holder for a list of purchases kept in the public retryList field, initially null.
 */
package jp.elbeza.sensil.billing;

import java.io.Serializable;
import java.util.ArrayList;

import jp.elbeza.sensil.billing.util.Purchase;

public class RetryBillingModel implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 771516645280462630L;

	public ArrayList<Purchase> retryList;
}
