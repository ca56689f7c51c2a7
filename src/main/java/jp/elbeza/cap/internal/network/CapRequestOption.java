/*
 * Carries the settings a caller picks for one request: ids, timeouts, an expiry time and a process
 * mode that decides whether the request runs at once or goes through the queue. Setters return
 * this for chaining, and the two build factories return either an all-default option or one with
 * ids, mode and expiry filled in.
 */
package jp.elbeza.cap.internal.network;

public class CapRequestOption {
	/**
	 * -1 means no explicit request id was given. The web RPC constant uses the same -1, which
	 * matches the queue's rule of indexing web RPC ids only when they are 0 or more.
	 */
	public static long AUTOGENERATE_REQUESTID = -1;
	public static long UNUSING_WEBRPC_REQUESTID = -1;
	
    private long mRequestId = AUTOGENERATE_REQUESTID;
    private long mWebRpcRequestId = UNUSING_WEBRPC_REQUESTID;
    private int mConnectTimeoutMSec = 0;
    private int mReadTimeoutMSec = 0;
    private PROCESS_MODE mProcessMode = PROCESS_MODE.runOnceImmediately;
    /**
     * 0 means no expiry. The scheduler drops a waiting request only when this is positive and
     * earlier than the current server time.
     */
    private long mExpireTimeMSec = 0L;
    
    public enum PROCESS_MODE {
    	runOnceImmediately,
    	runOnceAndUsingQueue,
    	retryUntilDoneAndUsingQueue,
    }
    
	public long getWebRpcRequestId() {
		return this.mWebRpcRequestId;
	}

	public CapRequestOption setWebRpcRequestId(long mWebRequestId) {
		this.mWebRpcRequestId = mWebRequestId;
		return this;
	}

	public long getRequestId() {
		return this.mRequestId;
	}

	public CapRequestOption setRequestId(long requestId) {
		this.mRequestId = requestId;
		return this;
	}

	public int getConnectTimeoutMSec() {
		return this.mConnectTimeoutMSec;
	}
	
	public CapRequestOption setConnectTimeoutMSec(int connectTimeoutMSec) {
		this.mConnectTimeoutMSec = connectTimeoutMSec;
		return this;
	}

	public int getReadTimeoutMSec() {
		return this.mReadTimeoutMSec;
	}

	public CapRequestOption setReadTimeoutMSec(int readTimeoutMSec) {
		this.mReadTimeoutMSec = readTimeoutMSec;
		return this;
	}

	public long getExpireTimeMSec() {
		return mExpireTimeMSec;
	}

	public CapRequestOption setExpireTimeMSec(long expireTimeMSec) {
		mExpireTimeMSec = expireTimeMSec;
		return this;
	}

	public PROCESS_MODE getProcessMode() {
		return mProcessMode;
	}

	public CapRequestOption setProcessMode(PROCESS_MODE processMode) {
		mProcessMode = processMode;
		return this;
	}
	
	/**
	 * Timeouts are left at 0. For example, build(5, -1, runOnceAndUsingQueue, 0) gives a queued
	 * option with request id 5, no web RPC id and no expiry.
	 */
	public static CapRequestOption build(long requestId, long webrequestId, PROCESS_MODE requestMode, long expireTime) {
		CapRequestOption option = new CapRequestOption();
		option
		.setRequestId(requestId)
		.setWebRpcRequestId(webrequestId)
		.setProcessMode(requestMode)
		.setExpireTimeMSec(expireTime);
		
		return option;
	}

	public static CapRequestOption build() {
		CapRequestOption option = new CapRequestOption();
		return option;
	}
	
	/**
	 * Any mode other than runOnceImmediately counts as using the queue, and so does null.
	 */
	public static boolean isProcessModeUsingQueue(PROCESS_MODE processMode) {
		return PROCESS_MODE.runOnceImmediately != processMode;
	}
}
