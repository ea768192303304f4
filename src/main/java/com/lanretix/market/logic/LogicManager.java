/*
 * Schedules LogicBase tasks: callers add (type, callback, parameter) items to a main queue or a
 * retry queue, and startQueue or retryQueue removes them oldest first, creates each task through
 * its type's createIns, initializes and executes it, and tracks it in runningList until finished
 * or a cancel method takes it out. Tasks started from either queue are capped by maxParallel
 * against the size of runningList, while interruptStart runs a task at once without that cap.
 * While isSuspenedNow is true nothing is started, and interruptStart queues its task instead.
 * initialize must be called first: it supplies the Context handed to every task and sets the cap,
 * which is zero before that.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.util.KLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogicManager
{   
    static final private String TAG = "LogicManager";
    
    private Context              context                = null;
    /**
     * Zero until initialize sets it to 10, so startQueue and retryQueue start nothing before
     * initialize; setMaxParallel can change it later.
     */
    private int                  maxParallel;
    /**
     * FIFO of waiting items; every item placed here is built with a null base, which is only
     * filled in when the item is polled and started.
     */
    private ArrayList<LogicQueueItem> logicQueue        = new ArrayList<LogicQueueItem>();
    private ArrayList<LogicQueueItem> retryQueue        = new ArrayList<LogicQueueItem>();
    /**
     * A CopyOnWriteArrayList, so each for-each loop below walks a snapshot taken when the loop
     * starts, and removing an item inside the loop body does not disturb that walk.
     */
    private List<LogicQueueItem>      runningList       = new CopyOnWriteArrayList<LogicQueueItem>();
    /**
     * Read by startQueue, retryQueue and interruptStart; while true the first two return without
     * starting anything, and interruptStart queues its task instead.
     */
    public boolean                    isSuspenedNow     = false; // 通信中断LogicのSuspendFlag

    protected static ActivityMain		activityMain;
    
    public LogicManager() {}
    
    /**
     * Inner class of the management queue.
     */
    private class LogicQueueItem
    {
        public LogicType type;
        public LogicCallback callback;
        public LogicParameter param;
        /**
         * Null while the item waits in a queue; set to a fresh instance when it starts, and set
         * back to null on cancel; finished, restartLogic and the LogicBase cancel methods find an
         * item by comparing this reference.
         */
        public LogicBase base;

        public LogicQueueItem(LogicType a_type, LogicCallback a_callback, LogicParameter a_param, LogicBase a_base)
        {
            type = a_type;
            callback = a_callback;
            param = a_param;
            base = a_base;
        }

        @Override
        public String toString()
        {
            return "LogicQueueItem :: type:" + type + 
                                   " callback:" + callback + 
                                   " param:" + param + 
                                   " base:" + base;
        }

        /**
         * Two items match when their types are the same reference, their callbacks are the same
         * object and their params are equal; base is not compared. Because LogicParameter extends
         * HashMap and does not override equals, params compare by their key/value contents alone,
         * so its flags and result code are ignored. For example, two setQueue calls with the same
         * type, the same callback object and params that both hold only {"page"=1} count as equal,
         * and the second call adds nothing.
         */
        @Override
        public boolean equals(Object obj)
        {
            if ((obj instanceof LogicQueueItem) == false) {
                return false;
            }

            LogicQueueItem that = (LogicQueueItem)obj;

            if (this.type != that.type) {
                return false;
            }

            if (this.callback != that.callback) {
                return false;
            }

            if (this.param == null) {
                if (that.param != null) {
                    return false;
                }
            } else if (!this.param.equals(that.param)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Initialize.
     * @param context Context.
     */
    public void initialize(Context context)
    {
        this.context = context;
        this.maxParallel = 10;

    }
    
    /**
     * Set logic queue.
     * @param type Logic type.
     * @param callback Continuation logic.
     * @param param Argument.
     */
    public void setQueue(LogicType type, LogicCallback callback, LogicParameter param)
    {
        // No instance is created here; startQueue creates one through createIns when it polls the
        // item.
        LogicQueueItem item = new LogicQueueItem(type, callback, param, null);
        
        offer(this.logicQueue, item);
    }
    public void setRetryQueue(LogicType type, LogicCallback callback, LogicParameter param)
    {
        // Resets the result code to -1 before queuing, so param must not be null here.
        param.setResultCode(-1);
        LogicQueueItem item = new LogicQueueItem(type, callback, param, null);
        
        offer(this.retryQueue, item);
    }
    /**
     * Set the maximum number of logics run in parallel.
     * @param val: Maximum number of running logics.
     */
    public void setMaxParallel(int val)
    {
        this.maxParallel = val;
    }
    
    /**
     * Start the logics in the logic queue and add them to runningList.
     */
    public void startQueue()
    {
		KLog.funcIn(TAG, "startQueue");

		KLog.i(TAG, "logicQueue.size=" + logicQueue.size());

		if (isSuspenedNow == true) {
			KLog.i(TAG, "startQueue SuspendNow...");
			
			return;
		}
        
        // Starts items until runningList reaches the cap; for example, with maxParallel 10 and 8
        // tasks running, at most 2 queued items are started and the rest wait for a later call.
        while (maxParallel > runningList.size()) {
        	LogicQueueItem queueItem = poll(logicQueue);
            
            if (null == queueItem) {
                break;
            }
            
            // A new instance is made on each start, so an item requeued after a cancel never
            // reuses its old LogicBase.
            queueItem.base = queueItem.type.createIns();
            
            queueItem.base.initialize(context, this, queueItem.type, queueItem.callback);
            
            KLog.i(TAG, "<START LOGIC_QUEUE=" + 
    				     queueItem.toString() + 
    				     " :: parallel=" + 
    				     this.runningList.size() + 
    				     "/ " + 
    				     this.maxParallel + 
    				     ">");
            
			// execute runs before the item is added to runningList, so the "parallel" count in the
			// log above is the number running before this one.
			queueItem.base.execute(queueItem.param);
            
            runningList.add(queueItem);
        }

		KLog.funcOut(TAG, "startQueue");
    }
    public void retryQueue()
    {
		KLog.funcIn(TAG, "retryQueue");
    	
    	KLog.i(TAG, "retryQueue.size=" + retryQueue.size());
    	
		if (isSuspenedNow == true) {
			KLog.i(TAG, "retryQueue SuspendNow...");
			
			return;
		}

		// Shares runningList and maxParallel with startQueue, so tasks from both queues count
		// against the same cap.
		while (this.maxParallel > this.runningList.size()) {
			LogicQueueItem queueItem = this.poll(this.retryQueue);

			if (null == queueItem) {
				break;
			}

			queueItem.base = queueItem.type.createIns();

			queueItem.base.initialize(this.context, this, queueItem.type, queueItem.callback);

			KLog.i(TAG,
						    "<START RETRY_QUEUE=" +
						    queueItem.toString() + 
						    " :: parallel=" + 
						    this.runningList.size() + 
						    "/ " + 
						    this.maxParallel + 
						    ">");
			queueItem.base.execute(queueItem.param);

			this.runningList.add(queueItem);
		}
		KLog.funcOut(TAG, "retryQueue");
	}

	/**
	 * It starts the logic that is not registered to the logic queue.
	 * @param type LogicType.
	 * @param callback Continuation logic.
	 * @param param Argument.
	 */
	public void interruptStart(LogicType type, LogicCallback callback, LogicParameter param) {
		KLog.funcIn(TAG, "interruptStart", "LogicType", type, "LogicCallback", callback, "LogicParameter", param);
		
		// While suspended the task is not run but added to the end of logicQueue, where it waits
		// for a later startQueue call.
		if (isSuspenedNow == true) {
			KLog.i(TAG, "interruptStart SuspendNow...");
			
			LogicQueueItem newQueueItem = new LogicQueueItem(type, callback, param, null);
	        offer(logicQueue, newQueueItem);
			
			return;
		}
		
		// This path ignores maxParallel, so runningList can grow past the cap; the queue loops
		// then start nothing until it falls back below it.
		LogicBase logicBase = type.createIns();
		logicBase.initialize(context, this, type, callback);
		
		LogicQueueItem queueItem = new LogicQueueItem(type, callback, param, logicBase);
		
        KLog.i(TAG, "<I-START LOGIC_QUEUE=" + 
        			 queueItem.toString() + 
			         " :: parallel=" + 
			         runningList.size() + 
			         "/ " + 
			         maxParallel + 
			         ">");
		logicBase.execute(param);
        
        runningList.add(queueItem);
		
		KLog.funcOut(TAG, "interruptStart");
	}
    
    /**
     * It re-registers the checked logic.
     * @param targetBase Logic base.
     */
    public void restartLogic(LogicBase targetBase)
    {
		KLog.funcIn(TAG, "restartLogic", "LogicBase", targetBase);
		
		// Finds the running item whose base is targetBase, starts a new instance of the same type
		// with the same param, and puts it in that item's base. The item keeps its place in
		// runningList, so the parallel count does not change, and later finished or cancel calls
		// must pass the new instance. If nothing matches, nothing happens.
		for (LogicQueueItem queueItem : runningList) {
			if (targetBase != queueItem.base) {
				continue;
			}
			
            LogicBase logicBase = queueItem.type.createIns();
            logicBase.initialize(context, this, queueItem.type, queueItem.callback);
            
            KLog.i(TAG, "<RE-START LOGIC_QUEUE=" + 
        			     queueItem.toString() + 
     			         " :: parallel=" + 
     			         runningList.size() + 
     			         "/ " + 
     			         maxParallel + 
     			         ">");
            logicBase.execute(queueItem.param);
            
            queueItem.base = logicBase;
			break;
		}
		
		KLog.funcOut(TAG, "restartLogic");
	}
	
	/**
	 * Cancel the logics received at the argument and release those from the logic queue.
	 * @param targetType Cancelled logic type.
	 */
	public void cancelDeleteLogic(LogicType targetType)
	{
		KLog.funcIn(TAG, "cancelDeleteLogic", "LogicType", targetType);
		
		// Cancels every running task of this type and drops it from runningList without requeuing
		// it; waiting items of the type stay in the queues.
		for (LogicQueueItem queueItem : runningList) {
			if (targetType == queueItem.type) {
				KLog.i(TAG, "<CANCEL DELETE LOGIC_QUEUE=" + 
					              queueItem.toString() + 
                                  ">");
				queueItem.base.cancel();
				
				queueItem.base = null;
                
                runningList.remove(queueItem);
			}
		}
		
		KLog.funcOut(TAG, "cancelDeleteLogic");
	}

	/**
	 * Cancel the logic received at the argument and release it from the running list.
	 * @param targetBase Cancelled logic base.
	 */
	public void cancelDeleteLogic(LogicBase targetBase)
	{
		KLog.funcIn(TAG, "cancelDeleteLogic", "LogicBase", targetBase);
		
		// Matches by instance and stops at the first hit, so at most one task is cancelled; it is
		// not requeued.
		for (LogicQueueItem queueItem : runningList) {
			if (targetBase != queueItem.base) {
				continue;
			}
			
			KLog.i(TAG, "<CANCEL LOGIC_QUEUE=" + 
			             queueItem.toString() + 
                         ">");
			queueItem.base.cancel();
			
			queueItem.base = null;
			
			runningList.remove(queueItem);
			break;
		}
		
		KLog.funcOut(TAG, "cancelDeleteLogic");
	}

	/**
	 * Remove specific type of Logic that was set and currently running from logicQueue and runningList and retryQueue.
	 * @param targetType Specific type of Logic
	 */
	public void cancelDeleteLogicAllQueue(final LogicType targetType) {
		KLog.funcIn(TAG, "cancelDeleteLogicAllQueue", "LogicType", targetType);

		// Covers all three collections: running tasks of the type are cancelled and dropped, and
		// waiting items of the type are removed from logicQueue and retryQueue without any
		// taskCancelCallback, unlike clearQueue.
		for (LogicQueueItem queueItem : runningList) {
			if (targetType == queueItem.type) {
				KLog.i(TAG,
							    "<CANCEL DELETE RUNNING_LIST LOGIC_QUEUE=" +
							    queueItem.toString() + 
							    ">");
				
				if(queueItem.base != null){
					queueItem.base.cancel();
					
					queueItem.base = null;
				}
				runningList.remove(queueItem);
			}
		}
		
		// The plain ArrayLists are changed through the iterator's remove, which allows deleting
		// while iterating.
		Iterator<LogicQueueItem> it = logicQueue.iterator();
		
		while (it.hasNext()) {
	        LogicQueueItem elem = it.next();
	        
			if (targetType == elem.type) {
                KLog.i(TAG, "<CANCEL DELETE LOGIC_LIST LOGIC_QUEUE=" +
                                   elem.toString() + 
                                   ">");
                		
                if (elem.base != null) {
					elem.base.cancel();
					
					elem.base = null;
				}
                
                it.remove();
    		}
		}
		
		it = retryQueue.iterator();

		while (it.hasNext()) {
			LogicQueueItem elem = it.next();

			if (targetType == elem.type) {
				KLog.i(TAG,
							    "<CANCEL DELETE RETRY_LIST LOGIC_QUEUE=" +
							    elem.toString() + 
							    ">");
							
				if (elem.base != null) {
					elem.base.cancel();
					
					elem.base = null;
				}
                
                it.remove();
            }
        }
        KLog.funcOut(TAG, "cancelDeleteLogicAllQueue");
    }
    
	/**
	 * Cancel the logics received at the argument and return those to the logicQueue.
	 * @param targetBase Cancelled logic base type.
	 */
	public void cancelLogic(LogicBase targetBase)
	{
		KLog.funcIn(TAG, "cancelLogic", "LogicBase", targetBase);
		
		// The cancelled task goes back to the end of logicQueue with its original type, callback
		// and param, and runs again only on a later startQueue call; offer skips it if an equal
		// item is already waiting.
		for (LogicQueueItem queueItem : runningList) {
			if (targetBase != queueItem.base) {
				continue;
			}
            
            KLog.i(TAG, "<CANCEL LOGIC_QUEUE=" + 
   				         queueItem.toString() + 
                         ">");
            queueItem.base.cancel();
            
            queueItem.base = null;
            
            this.runningList.remove(queueItem);
            
    		this.setQueue(queueItem.type, queueItem.callback, queueItem.param);
    		
			break;
		}
		
		KLog.funcOut(TAG, "cancelLogic");
	}

	/**
	 * Cancel and delete all.
	 */
	public void cancelAll()
	{
		KLog.funcIn(TAG, "cancelAll(size:" + runningList.size() + ")");
		
		for (LogicQueueItem queueItem : runningList) {
			KLog.i(TAG, "<CANCEL_ALL LOGIC_QUEUE=" + 
			             queueItem.toString() + 
                         ">");
			
			// Only items with no param or with isCancelMode true are cancelled and requeued; the
			// others are not cancelled or requeued and only leave runningList through the clear
			// below.
			if ((queueItem.param == null) || (queueItem.param.isCancelMode == true)) {
				if (queueItem.base != null) {
				    queueItem.base.cancel();
				}
				
				queueItem.base = null;
				
	    		this.setQueue(queueItem.type, queueItem.callback, queueItem.param);
			}
		}
		// Every running item leaves the list, whichever branch it took above, so the next
		// startQueue has the full maxParallel available.
		this.runningList.clear();
		
		KLog.i(TAG, "cancelAll: rist:" + this.runningList.size() + 
				" queue:" + this.logicQueue.size());
		KLog.funcOut(TAG, "cancelAll");
	}

	/**
	 * Set a new logic queue.
	 * 
	 * @param target
	 *            List where a new logic queue is added.
	 * @param item
	 *            New logic queue.
	 */
	private void offer(ArrayList<LogicQueueItem> target, LogicQueueItem item) {
		// Adds the item only if no waiting item is equal to it by the type, callback and param
		// rule of LogicQueueItem.equals.
		if (!target.contains(item) && !contains(target, item)) {
			target.add(item);
		}
	}
	
	private boolean contains(ArrayList<LogicQueueItem> target,LogicQueueItem item)
	{
		for (LogicQueueItem element : target) {
			if (item.equals(element)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get and delete the first item.
	 * @param target: Target queue.
	 * @return LogicQueueItem: The first item. If there is nothing, NULL is returned.
	 */
	private LogicQueueItem poll(ArrayList<LogicQueueItem> target)
	{
        // Takes from index 0, so items come out in the order offer added them; an empty list gives
        // null, which ends the caller loops.
        if (1 > target.size()) {
            return null;
        }
        
        final LogicQueueItem item = target.get(0);
        
        target.remove(0);
        
        return item;
    }
    
	/**
	 * The logic queue is cleared.
	 */
	public void clearQueue()
	{
		KLog.funcIn(TAG, "clearQueue");
		
		KLog.i(TAG, "logicQueue.size=" + logicQueue.size());
        // Empties logicQueue oldest first and reports each item with a non-null callback through
        // taskCancelCallback.
        while (true) {
        	LogicQueueItem queueItem = poll(this.logicQueue);
            
            if (null == queueItem) {
                break;
            }
            
            if (queueItem.callback != null) {
                queueItem.callback.taskCancelCallback(queueItem.type, queueItem.param);
            }
        }
        
        KLog.funcOut(TAG, "clearQueue");
    }
    public void clearRetryQueue()
    {
		KLog.funcIn(TAG, "clearRetryQueue");

		KLog.i(TAG, "retryQueue.size=" + retryQueue.size());
        while (true) {
        	LogicQueueItem queueItem = poll(this.retryQueue);
            
            if (null == queueItem) {
                break;
            }
            
            if (queueItem.callback != null) {
                queueItem.callback.taskCancelCallback(queueItem.type, queueItem.param);
            }
        }
        
        KLog.funcOut(TAG, "clearRetryQueue");
    }
    public void removeAllRetryQueue()
    {
		KLog.funcIn(TAG, "removeAllRetryQueue");
		
		KLog.i(TAG, "retryQueue.size=" + retryQueue.size());
        
        // Unlike clearRetryQueue, drops the items without calling any taskCancelCallback.
        retryQueue.clear();

		KLog.funcOut(TAG, "removeAllRetryQueue");
    }

	/**
	 * Cancel the running logics and clear the logic queue and the retry queue.
	 */
	public void removeAll() {
		KLog.funcIn(TAG, "removeAll");

		// This order matters: cancelAll moves running tasks in cancel mode into logicQueue, so
		// clearQueue then sends taskCancelCallback for those too.
		cancelAll();
		clearQueue();
		clearRetryQueue();

		KLog.funcOut(TAG, "removeAll");
	}
	
	/**
	 * It is notified when the logic processing was completed.
	 * @param targetBase: Logic base.
	 */
	public void finished(LogicBase targetBase)
	{
		KLog.funcIn(TAG, "finished", "LogicBase", targetBase);
		
		// Only removes the finished task's item; it does not start the next queued one, which
		// waits for another startQueue or retryQueue call.
		for (LogicQueueItem queueItem : runningList) {
			if (targetBase == queueItem.base) {
				KLog.i(TAG, "<FINISH LOGIC_QUEUE=" + 
                             queueItem.toString() + ">");
	        
                runningList.remove(queueItem);
	            break;
	 		}
		}
		
		KLog.funcOut(TAG, "finished");
	}
	/**
	 * True when any running item has this type; waiting items in the queues are not checked.
	 */
	public boolean isRunning(LogicType targetType)
	{
		for (LogicQueueItem queueItem : runningList) {
			if (targetType == queueItem.type ) {
				return true;
			}
		}
		return false;
	}
}
