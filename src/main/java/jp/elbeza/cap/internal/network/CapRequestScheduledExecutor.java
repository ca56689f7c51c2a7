/*
 * Drains the waiting queue in the background, one request per pass, with a growing pause between
 * passes. checkAndRun starts a worker on a two-thread pool once the client reports it is
 * initialized, and uses mRunning so only one worker runs at a time. Each pass waits while the
 * active list is non-empty, counts the pass, pops the oldest waiting request, then either drops it
 * if expired or sends it, and sleeps. The worker ends after four passes, on an empty queue or on
 * an exception, and then resets the counter and the running flag.
 */
package jp.elbeza.cap.internal.network;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapClientConnector;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapRequestScheduledExecutor {
	private static CapRequestScheduledExecutor sInstance = null;
	private static long THIRY_SECONDS_MSEC = 30*1000L;
	
	static ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(2);

	/**
	 * Counts passes of the current worker, not retries of any one request, and is reset to 0 when
	 * the worker ends.
	 */
	private int mRequestRetryCount = 0;
	private boolean mRunning = false;

	public static synchronized CapRequestScheduledExecutor getInstance() throws Exception {
		if (sInstance == null) {
			sInstance = new CapRequestScheduledExecutor();
		}
		return sInstance;
	}

	public int increaseAndGetRequestRetryCount() {
		synchronized (this) {
			return ++mRequestRetryCount;
		}
	}

	public void increaseRequestRetryCount() {
		synchronized (this) {
			++mRequestRetryCount;
		}
	}

	public void setRequestRetryCount(int cnt) {
		synchronized (this) {
			mRequestRetryCount = cnt;
		}
	}
	
	public boolean isRunning() {
		synchronized (this) {
			return mRunning;
		}
	}
	
	public void setIsRunning(boolean running) {
		synchronized (this) {
			mRunning = running;
		}
	}
	
	/**
	 * Returns quietly if the client is not initialized or getInstance throws. The flag is set
	 * under the lock before the task is submitted, so a second call made in the meantime sees it
	 * and returns.
	 */
	public void checkAndRun() {
		CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndrun called.");
		try {
			if (!CapClient.getInstance().isInitialized()) {
				throw new Exception();
			}
		}
		catch (Exception e) {
			CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndrun SDK not initialized.");
			return;
		}
		
		synchronized (this) {
			if (mRunning) {
				CapLogUtil.debugLog("CapRequestScheduledExecutor.checkAndRun already running.");
				return;
			}
			mRunning = true;
			executeRequestScheduler();
		}
	}

	/**
	 * Pause after pass n: pass 1 gives 1 s, 2 gives 5 s, 3 gives 15 s, and any other count gives
	 * 30 s. For example, the fourth pass sleeps 30 s before the fifth increment ends the worker.
	 */
	private static long getRetrySleepTimeMSec(int retrycount) {
		if (retrycount == 1) {
			return 1000L;
		}
		if (retrycount == 2) {
			return 5*1000L;
		}
		if (retrycount == 3) {
			return 15*1000L;
		}
		return THIRY_SECONDS_MSEC;
	}

	/**
	 * Allows passes 1 to 4. On the fifth increment the worker stops before popping anything.
	 */
	private static boolean canRetry(int retrycount) {
		if (retrycount <= 4) {
			return true;
		}
		return false;
	}

	private static void executeRequestScheduler() {
		sExecutor.execute(new Runnable() {	
			@Override
			public void run() {
				try {
					while (true) {
						// check active and sleep
						CapRequestQueue queue = CapRequestQueue.getInstance();
						// Waiting requests are held back while anything sits in the active list,
						// checking again every 500 ms.
						while (queue.isActiveRunning()) {
							CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler isActiveRunning and continue");
							Thread.sleep(500L);
							queue = CapRequestQueue.getInstance();
						}

						// can retry?
						int retrycount = getInstance().increaseAndGetRequestRetryCount();
						if (!canRetry(retrycount)) {
							CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler retryCount max reached and reset.");
							break;
						}
						
						// has data?
						CapRequestContext requestContext = queue.pop(CapRequestQueue.QUEUE_TYPE.WaitingType);
						if (requestContext == null) {
							CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler queue is empty.");
							break;
						}
					
						long currentTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
						long expireTimeMSec = requestContext.getRequestOption().getExpireTimeMSec();
						// An expired item has already been popped, so it is dropped and its id
						// released. It still uses up a pass and its sleep.
						if (expireTimeMSec > 0 && expireTimeMSec < currentTimeMSec) {
							CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler expired request");
							queue.remove(requestContext, CapRequestQueue.QUEUE_TYPE.WaitingType);
						}
						else {
							// The context has already left the waiting list but keeps its entry in
							// the queue's id map until some remove call clears it.
							CapClientConnector.getInstance().sendSecureRequestUsingHttpContext(requestContext, null);
						}
						long sleepMSec = getRetrySleepTimeMSec(retrycount);
						CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler sent and sleep sleepMSec: " + sleepMSec + ", retryCnt: " + retrycount);
						Thread.sleep(sleepMSec);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// The finally block runs on every exit, including both break paths and
					// exceptions. This puts the count back to 0 and clears the flag so the next
					// checkAndRun can start a fresh worker.
					try {
						CapLogUtil.debugLog("CapRequestScheduledExecutor.executeRequestScheduler finished.");
						CapRequestScheduledExecutor.getInstance().setRequestRetryCount(0);
						CapRequestScheduledExecutor.getInstance().setIsRunning(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
