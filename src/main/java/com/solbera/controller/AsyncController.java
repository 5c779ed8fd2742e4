/*
 * Base controller that runs AsyncCallable work serially on its own HandlerThread and posts
 * callbacks to a Handlerable's handler. AsyncExecutable work runs through a pool of
 * PooledAsyncTask slots, and a slot goes back to the pool through releaseAsyncTaskSlot. When no
 * slot is free, a helper thread polls every millisecond until one frees up or the executable is
 * cancelled. shutdown queues a StopLooper marker, so the looper quits after handling the messages
 * queued before it.
 */
package com.solbera.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.inject.Inject;
import com.solbera.controller.async.AsyncCallable;
import com.solbera.controller.async.AsyncExecutable;
import com.solbera.controller.async.PooledAsyncTask;
import com.solbera.controller.async.ReflectionAsyncCall;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.model.service.NetworkService;
import com.solbera.view.activities.BaseKlipActivity;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncController implements KlipController {

	private static Logger logger = LoggerFactory.getLogger(AsyncController.class);
	
	/**
	 * Item that asks the thread looper to stop processing
	 */
	private static class StopLooper implements AsyncCallable
	{
		/**
		 * Empty: the handler recognises this type and quits the looper instead of calling it.
		 */
		@Override
		public void call() {
		}
	}

	@Inject
	protected NetworkService networkService;
	
	protected Context context;
    protected BaseKlipActivity currentActivity;
    
    private HandlerThread controllerHandlerThread;
    private Handler controllerHandler;
    
    public AsyncController(String controllerName) {
        controllerHandlerThread = new HandlerThread(controllerName + " Handler");
        controllerHandlerThread.start();
        // Handles one message at a time on the HandlerThread. Null objects, and objects that are
        // neither StopLooper nor AsyncCallable, are ignored.
        controllerHandler = new Handler(controllerHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
	            	if (msg.obj instanceof StopLooper) {
	            		// Messages queued after the marker are never handled.
	            		this.getLooper().quit();
	            	}
	                else if (msg.obj instanceof AsyncCallable) {
	                    AsyncCallable asyncCall = (AsyncCallable)msg.obj;
	                    asyncCall.call();
	                }
                }
            }
        };
    }

	private static final int ASYNC_ASYNC_POOL_SIZE = 50;
	private final Queue<PooledAsyncTask> asyncTaskSlots = new LinkedList<PooledAsyncTask>();

	/**
	 * Only this constructor fills the pool with 50 slots. With the named constructor the pool
	 * starts empty, so executions there wait in retryOnThread for a released slot.
	 */
	public AsyncController() {
		this("AsyncController");
		for (int idx = 0; idx < ASYNC_ASYNC_POOL_SIZE; idx++) {
			asyncTaskSlots.add(new PooledAsyncTask(this));
		}
	}

    @Inject
    public void setContext(Context context) {
    	this.context = context;
    }
    @Override
    public void setCurrentActivity(BaseKlipActivity activity) {
    	currentActivity = activity;
    }
    
    public void shutdown() {
    	executeAsyncCall(new StopLooper());
    }
    
    public void executeAsyncCall(AsyncCallable asyncCall) {
    	Message msg = new Message();
    	msg.obj = asyncCall;
    	controllerHandler.sendMessage(msg);
    }
    
    /**
     * Posts to the same controller handler as executeAsyncCall.
     */
    public void executeLocalAsyncCall(AsyncCallable asyncCall) {
        Message msg = new Message();
        msg.obj = asyncCall;
        controllerHandler.sendMessage(msg);
    }

	/**
	 * Runs asyncCall on the target's handler thread; if getHandler returns null, the call is
	 * silently dropped.
	 */
	public void executeAsyncCallback(Handlerable hac, AsyncCallable asyncCall) {
		Message msg = new Message();
		msg.obj = asyncCall;
    	Handler handler = hac.getHandler();
    	if (handler != null) {
    		handler.sendMessage(msg);
    	}
	}
	
	@SuppressWarnings("rawtypes")
	public void executeAsyncCallback(Handlerable hac, Class callable, Object... params) {
		if (hac != null) {
			executeAsyncCallback(hac, new ReflectionAsyncCall(hac, callable, params));
		}
	}

	public void releaseAsyncTaskSlot(PooledAsyncTask slot) {
		if (slot != null) {
			// Synchronized because slots are taken and returned from different threads.
			synchronized (asyncTaskSlots) {
				asyncTaskSlots.add(slot);
				asyncTaskSlots.notify();
			}
		}
	}

	private PooledAsyncTask getAsyncTaskSlot() {
		synchronized (asyncTaskSlots) {
			return asyncTaskSlots.poll();
		}
	}

	public void executeAsyncExecutable(AsyncExecutable asyncExecutable) {
		PooledAsyncTask task = getAsyncTaskSlot();
		if (task != null) {
			try {
				task.startAsyncTask(asyncExecutable);
			} catch (RejectedExecutionException e) {
				releaseAsyncTaskSlot(task);
			}
		} else {
			retryOnThread(asyncExecutable);
		}
	}

	private void retryOnThread(final AsyncExecutable asyncExecutable) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				PooledAsyncTask task = null;
				// The loop ends once a slot is obtained or the executable is cancelled. A cancel
				// noticed after a slot was taken hands that slot back.
				while (task == null && !asyncExecutable.isCancelled()) {
					task = getAsyncTaskSlot();
					if (task == null) {
						try {
							// Polls about once a millisecond; an interrupt only wakes it early to
							// poll again.
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					} else if (!asyncExecutable.isCancelled()) {
						try {
							task.startAsyncTask(asyncExecutable);
						} catch (RejectedExecutionException e) {
							releaseAsyncTaskSlot(task);
						} catch (Exception e) {
							// Other start failures are logged, and since task is non-null the loop
							// ends.
							logger.error("startAsyncTask - " + e.getMessage(), e);
						}
					} else {
						releaseAsyncTaskSlot(task);
						break;
					}
				}
			}
		}, asyncExecutable.getClass().getSimpleName());
		t.start();
	}
}
