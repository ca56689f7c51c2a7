/*
 * Tracks pending requests in two first-in-first-out lists, active and waiting, and indexes each
 * pushed context by request id and, when that id is 0 or more, by web RPC id. One process-wide
 * instance is made on first use, and at that moment its waiting list is restored from
 * CapSharedDataStore. Push and the remove methods update the lists and both maps under the
 * instance lock, and changes to the waiting list are written back to the store. The request-id map
 * decides duplicates: a context whose id is already indexed is refused.
 */
package jp.elbeza.cap.internal.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapRequestQueue {
	private static CapRequestQueue sInstance = null;
	
	private List<CapRequestContext> mActiveQueue = new ArrayList<CapRequestContext>();
	private List<CapRequestContext> mWaitingQueue = new ArrayList<CapRequestContext>();
	/**
	 * Holds every context pushed and not yet removed, whichever list it sits in. pop leaves it
	 * alone, so a popped id stays reserved until a remove call clears it.
	 */
	private Map<Long,CapRequestContext> mRequestIdKeyContextMap = new HashMap<Long,CapRequestContext>();
	private Map<Long,CapRequestContext> mWebRpcRequestIdKeyContextMap = new HashMap<Long,CapRequestContext>();
	
	public static enum QUEUE_TYPE {
		ActiveType,
		WaitingType,
	}
	
	/**
	 * The stored waiting list is loaded only here, before the instance is first returned. Contexts
	 * loaded this way are not put into either id map.
	 */
	public static synchronized CapRequestQueue getInstance() throws Exception {
		if (sInstance == null) {
			sInstance = new CapRequestQueue();
			sInstance.loadQueuesFromUserDataStore();
		}
		return sInstance;
	}
	
	public boolean isActiveRunning() {
		return getActiveQueueCount() > 0;
	}
	
	public int getActiveQueueCount() {
		synchronized (this) {
			int queueCount = 0;
			try {
				queueCount = mActiveQueue.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return queueCount;
		}
	}
	
	/**
	 * Returns false if the request id is already indexed or an exception occurs. Only a waiting
	 * push is written to the store; an active push stays in memory. A queueType that matches
	 * neither value still indexes the context and returns true without adding it to a list.
	 */
	public boolean push(CapRequestContext requestContext, QUEUE_TYPE queueType) {
		synchronized (this) {
			boolean pushed = false;
			try {
				if (mRequestIdKeyContextMap.containsKey(requestContext.getRequestId())) {
					return pushed;
				}
				
				mRequestIdKeyContextMap.put(requestContext.getRequestId(), requestContext);
				
				if (requestContext.getWebRpcRequestId() >= 0) {
					mWebRpcRequestIdKeyContextMap.put(requestContext.getWebRpcRequestId(), requestContext);
				}
				
				if(queueType == QUEUE_TYPE.ActiveType) {
					mActiveQueue.add(requestContext);
				} else if (queueType == QUEUE_TYPE.WaitingType) {
					mWaitingQueue.add(requestContext);
					storeQueuesToUserDataStore();
				}
				pushed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pushed;
		}
	}
	
	/**
	 * Takes the head of the chosen list, so order is first in, first out. Returns null when that
	 * list is empty or queueType matches neither value, and leaves both maps unchanged.
	 */
	public CapRequestContext pop(QUEUE_TYPE queueType) {
		synchronized (this) {
			CapRequestContext requestContext = null;
			if(queueType == QUEUE_TYPE.ActiveType) {
				if (mActiveQueue.size() == 0) {
					return null;
				}
				requestContext = mActiveQueue.get(0);
				mActiveQueue.remove(0);
			} else if (queueType == QUEUE_TYPE.WaitingType) {
				if (mWaitingQueue.size() == 0) {
					return null;
				}
				requestContext = mWaitingQueue.get(0);
				mWaitingQueue.remove(0);
			}
			return requestContext;
		}
	}
	
	public CapRequestContext getRequestContext(long requestId) {
		synchronized (this) {
			CapRequestContext context = mRequestIdKeyContextMap.get(requestId);
			return context;
		}
	}
	
	/**
	 * Returns 0 both for an unknown id and when the lookup throws.
	 */
	public long getCreateTime(long requestId) {
		synchronized (this) {
			try {
				if (!mRequestIdKeyContextMap.containsKey(requestId)) {
					return 0;
				}
				CapRequestContext context = mRequestIdKeyContextMap.get(requestId);
				return context.getCreateTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	
	/**
	 * Looks up by the context's request id; if it is not indexed, nothing changes and false is
	 * returned. The list removal matches by equals, and the waiting list is stored whichever queue
	 * type is given.
	 */
	public boolean remove(CapRequestContext context, QUEUE_TYPE queueType) {
		synchronized (this) {
			boolean removed = false;
			try {
				if (!mRequestIdKeyContextMap.containsKey(context.getRequestId())) {
					return removed;
				}
				
				mRequestIdKeyContextMap.remove(Long.valueOf(context.getRequestId()));
				
				if (context.getWebRpcRequestId() >= 0) {
					mWebRpcRequestIdKeyContextMap.remove(Long.valueOf(context.getWebRpcRequestId()));
				}
				
				if (queueType == QUEUE_TYPE.WaitingType) {
					mWaitingQueue.remove(context);
				} else if (queueType == QUEUE_TYPE.ActiveType) {
					mActiveQueue.remove(context);
				}
				
				storeQueuesToUserDataStore();
				removed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return removed;
		}
	}
	
	/**
	 * Works like the context form but fetches the context from the map first. It stores the
	 * waiting list only when the waiting list was the one changed.
	 */
	public boolean remove(long requestId, QUEUE_TYPE queueType) {
		synchronized (this) {
			boolean removed = false;
			try {
				if (!mRequestIdKeyContextMap.containsKey(requestId)) {
					return removed;
				}
				
				CapRequestContext requestContext = mRequestIdKeyContextMap.get(requestId);
				mRequestIdKeyContextMap.remove(Long.valueOf(requestId));
				
				long webRequestId = requestContext.getWebRpcRequestId();
				if (webRequestId >= 0) {
					mWebRpcRequestIdKeyContextMap.remove(Long.valueOf(webRequestId));
				}
				
				if (queueType == QUEUE_TYPE.WaitingType) {
					mWaitingQueue.remove(requestContext);
					storeQueuesToUserDataStore();
				} else if (queueType == QUEUE_TYPE.ActiveType) {
					mActiveQueue.remove(requestContext);
				}
				removed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return removed;
		}
	}
	
	/**
	 * Finds the context through the web RPC map and drops its request-id entry when that id is 0
	 * or more. It then removes the context from the chosen list and stores only after a
	 * waiting-list change.
	 */
	public void removeByWebRpcRequestId(long webrequestId, QUEUE_TYPE queueType) {
		synchronized (this) {
			if (mWebRpcRequestIdKeyContextMap.containsKey(webrequestId)) {
				CapRequestContext requestContext = mWebRpcRequestIdKeyContextMap.get(webrequestId);
				
				long requestId = requestContext.getRequestId();
				if (requestId >= 0) {
					mRequestIdKeyContextMap.remove(Long.valueOf(requestId));
				}
				
				if (queueType == QUEUE_TYPE.WaitingType) {
					mWaitingQueue.remove(requestContext);
					storeQueuesToUserDataStore();
				} else if (queueType == QUEUE_TYPE.ActiveType) {
					mActiveQueue.remove(requestContext);
				}
			}
		}
	}
	
	/**
	 * Clears only the waiting list. The id maps keep their entries, and the store is not rewritten
	 * by this call.
	 */
	public void removeAllWaitingQueue() {
		synchronized (this) {
			try {
				mWaitingQueue.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Not locked itself; every call inside this class is made while the instance lock is already
	 * held.
	 */
	public void storeQueuesToUserDataStore() {
		CapSharedDataStore.storeRequestWaitingQueues(mWaitingQueue);
		CapLogUtil.debugLog("CapRequestQueue.storeRequestWaitingQueues called " + mWaitingQueue.size() + " items saved.");
	}
	
	private void loadQueuesFromUserDataStore() {
		// Clearing first makes the loaded list replace, rather than add to, whatever is in memory.
		mWaitingQueue.clear();
		mWaitingQueue.addAll(CapSharedDataStore.loadRequestWaitingQueues());
		CapLogUtil.debugLog("CapRequestQueue.loadQueuesToUserDataStore called " + mWaitingQueue.size() + " items loaded.");
	}
}
