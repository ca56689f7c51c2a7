/*
 * Holds the state of one HTTP request as it moves through the network layer. That state covers the
 * URL, method, timeouts, parameters and post body, the response body and HTTP status, a retry
 * count, a lifecycle status and a per-request option set. Every setter returns the same instance,
 * so calls can be chained. A static table maps URL suffixes to server error codes, and
 * containsRetryTargetResponseEcode checks a response body against that table.
 */
package jp.elbeza.cap.internal.network;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class CapRequestContext implements Serializable {

	/**
	 * Keyed by a URL suffix rather than a full URL; each value is the set of ecodes that mark a
	 * response from that endpoint as one to retry. It is filled once in the static block and not
	 * changed afterwards.
	 */
	static private Map<String, Set<Integer>> sRetryTargetUriKeyEcodesSet;
	
	static {
		Set<Integer> questActionResponseEcodeRestrictSet = new HashSet<Integer>();
		questActionResponseEcodeRestrictSet.add(CapErrorCode.SERVER_ERROR_CODE.UserFoundButDuplicatedAndNeedDelayedRetry.value());
		questActionResponseEcodeRestrictSet.add(CapErrorCode.SERVER_ERROR_CODE.RewardInProgressAndNeedDelayedRetry.value());
		questActionResponseEcodeRestrictSet.add(CapErrorCode.SERVER_ERROR_CODE.QuestNotFound.value());

		sRetryTargetUriKeyEcodesSet = new HashMap<String, Set<Integer>>();
		// Only this one suffix is registered, so any url ending in this path is checked against
		// the three codes above, and every other url yields false.
		sRetryTargetUriKeyEcodesSet.put("/rpc/client/action", questActionResponseEcodeRestrictSet);
	}
	
	/**
	 * Returns true only when url ends with a registered suffix and the response's ecode is in that
	 * suffix's set. The body is parsed as JSON and the ecode is read with 0 as the default, so a
	 * body with no ecode matches only if 0 is in the set. A parse failure or a non-Integer ecode
	 * is printed and yields false. A null url throws from endsWith. For example, a url ending
	 * "/rpc/client/action" whose body carries the QuestNotFound code gives true.
	 */
	public static boolean containsRetryTargetResponseEcode(String url, String responseData) {
		boolean contains = false;
		for (String key : sRetryTargetUriKeyEcodesSet.keySet()) {
			if (!url.endsWith(key)) {
				continue;
			}
			
			contains = false;
			try {
				Map<String, Object> responseMap = CapJsonUtil.parse(responseData);
				int ecode = (Integer)(CapServerResponse.getResponseValue(CapDefineKeys.ProtocolKey.ECODE, responseMap, 0));
				contains = sRetryTargetUriKeyEcodesSet.get(key).contains(ecode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stops at the first suffix that matches, so a later key cannot overwrite the result
			// already computed.
			break;
		}
		return contains;
	}
	
	/**
	 * Stays -1 until set. CapRequestQueue uses this value as its map key, so two contexts sharing
	 * it cannot both be queued.
	 */
	private long mRequestId = -1L;
	
	/**
	 * -1 means no web RPC id; the queue indexes this value only when it is 0 or more.
	 */
	private long mWebRpcRequestId = -1L;

	private String mUrl;

	private String mRequestMethod = "GET";

	/**
	 * Both timeouts default to 5000 ms here, separate from CapRequestOption, whose timeouts
	 * default to 0.
	 */
	private int mConnectTimeoutMSec = 5000;
	
	private int mReadTimeoutMSec = 5000;
	
	private Map<String, Object> mRequestRawParameter = null;
	private Collection<String> mRequestRawOrder = null;
	private Map<String, Object> mRequestPostData = null;
	private String mResponseData = null;

	/**
	 * Starts as Waiting. Nothing in this class moves it to Processing or Done; callers do that
	 * through setStatus.
	 */
	private STATUS mStatus = STATUS.Waiting;
	private long mCreateTime = 0;
	private int mResponseStatus;
	private int mRetryCount = 0;
	/**
	 * Each context gets its own default option until setRequestOption replaces it; the scheduler
	 * reads the expiry time from it.
	 */
	private CapRequestOption mRequestOption = new CapRequestOption();

	private CapHttpResponseListener mResponseListener = null;
	
	public enum STATUS {
		Waiting,
		Processing,
		Done,
	}
	
	public long getWebRpcRequestId() {
		return this.mWebRpcRequestId;
	}

	public CapRequestContext setWebRpcRequestId(long mWebRequestId) {
		this.mWebRpcRequestId = mWebRequestId;
		return this;
	}

	public long getRequestId() {
		return this.mRequestId;
	}

	public CapRequestContext setRequestId(long requestId) {
		this.mRequestId = requestId;
		return this;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public CapRequestContext setUrl(String url) {
		this.mUrl = url;
		return this;
	}

	/**
	 * JsonIgnore makes Jackson skip the listener when this bean is converted to or from JSON.
	 */
	@JsonIgnore
	public CapHttpResponseListener getResponseListener() {
		return this.mResponseListener;
	}

	public CapRequestContext setResponseListener(CapHttpResponseListener responseListener) {
		this.mResponseListener = responseListener;
		return this;
	}

	public int getResponseStatus() {
		return this.mResponseStatus;
	}

	public CapRequestContext setResponseStatus(int responseStatus) {
		this.mResponseStatus = responseStatus;
		return this;
	}

	public int getConnectTimeoutMSec() {
		return this.mConnectTimeoutMSec;
	}

	public CapRequestContext setConnectTimeoutMSec(int connectTimeoutMSec) {
		this.mConnectTimeoutMSec = connectTimeoutMSec;
		return this;
	}

	public int getReadTimeoutMSec() {
		return this.mReadTimeoutMSec;
	}

	public CapRequestContext setReadTimeoutMSec(int readTimeoutMSec) {
		this.mReadTimeoutMSec = readTimeoutMSec;
		return this;
	}

	public String getRequestMethod() {
		return this.mRequestMethod;
	}

	public CapRequestContext setRequestMethod(String requestMethod) {
		this.mRequestMethod = requestMethod;
		return this;
	}

	public Map<String, Object> getRequestRawParameter() {
		return this.mRequestRawParameter;
	}

	public CapRequestContext setRequestRawParameter(Map<String, Object> requestRawParameter) {
		this.mRequestRawParameter = requestRawParameter;
		return this;
	}

	public Collection<String> getRequestRawOrder() {
		return this.mRequestRawOrder;
	}

	public CapRequestContext setRequestRawOrder(Collection<String> requestRawOrder) {
		this.mRequestRawOrder = requestRawOrder;
		return this;
	}

	public Map<String, Object> getRequestPostData() {
		return this.mRequestPostData;
	}

	public CapRequestContext setRequestPostData(Map<String, Object> requestPostData) {
		this.mRequestPostData = requestPostData;
		return this;
	}

	public String getResponseData() {
		return this.mResponseData;
	}

	public CapRequestContext setResponseData(String responseData) {
		this.mResponseData = responseData;
		return this;
	}

	public long getCreateTime() {
		return this.mCreateTime;
	}

	public CapRequestContext setCreateTime(long createTime) {
		this.mCreateTime= createTime;
		return this;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public CapRequestContext setRetryCount(int retryCount) {
		this.mRetryCount = retryCount;
		return this;
	}

	public CapRequestOption getRequestOption() {
		return mRequestOption;
	}

	public CapRequestContext setRequestOption(CapRequestOption requestOption) {
		this.mRequestOption = requestOption;
		return this;
	}

	public STATUS getStatus() {
		return mStatus;
	}

	public CapRequestContext setStatus(STATUS status) {
		mStatus = status;
		return this;
	}
}
