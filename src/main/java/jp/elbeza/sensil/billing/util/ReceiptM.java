/*
 * Serializable receipt record whose fields are all Strings, including the counts and dates, so any
 * number or date parsing is left to the code that reads it.
 */
package jp.elbeza.sensil.billing.util;

import java.io.Serializable;

public class ReceiptM implements Serializable {
	private static final long serialVersionUID = 6364561842891276258L;
	/** 端末課金トランザクションID*/
	public String issue_id;
	/** 端末課金コレクションID*/
	public String item_id;
	/** 端末側課金商品ID*/
	public String commodity_id;
	/** 支払情報ID*/
	public String pay_info_no;
	/** 小分類*/
	public String summary;
	/** 有効済みカウント*/
	public String used_count;
	/** 支払日*/
	public String pay_date;
	/** 発行日*/
	public String issue_date;
	/** 有効期限*/
	public String validity_term;
	/** 有効カウント*/
	public String validity_count;
}
