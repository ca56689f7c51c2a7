/*
 * Serializable holder for one purchase's extra data: two int identifiers and two String fields,
 * with no behaviour of its own.
 */
package jp.elbeza.sensil.billing.util;

import java.io.Serializable;

public class PurchaseExtraM implements Serializable {
	private static final long serialVersionUID = -4094018329650737789L;
	/** 予約ID*/
	public int elbeza_reserveid;
	/** 予約項目番号*/
	public int elbeza_itemno;
	/** 課金種別*/
	public String elbeza_purchasetype;
	/** 端末課金トランザクションID*/
	public String elbeza_xcno;
}
