/*
 * Runs an idle timer thread that wakes every five seconds. Once the time since the last recorded
 * interaction exceeds the timeout, it asks the application to launch the lock and flags it to show
 * the lock on resume. lockPending blocks repeat launches until resetTimer clears it.
 */
package com.quanovo.btchub.screenlock;

import android.content.Context;

class LockWaiter extends Thread
{
	private final static String TAG = LockWaiter.class.getSimpleName();
	
	/**
	 * Volatile because other threads record interactions and set these flags while this thread
	 * reads them.
	 */
	private volatile long lastInteractionTime;
	private long timeoutMillis;
	private volatile boolean stopped;
	private volatile boolean lockPending;
	private volatile boolean paused;

	private Context context;
	
	LockWaiter(Context context, long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
		this.stopped = false;
		this.lockPending = false;
		this.context = context;
   		setName("Waiter Thread");
	}
			
	@Override
	public void run()
	{
		recordInteraction();

		while (true)
		{
			try
			{
				// check every five seconds
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}

			if (System.currentTimeMillis() - lastInteractionTime > timeoutMillis)
			{
				// In the background the lock is not launched; the next resume shows it.
				if (!lockPending && !stopped && !paused)
				{
					setLockPending();
					launchLock();
				}

                ((ControlApplication) context.getApplicationContext()).showLockOnResume = true;
			}

			// stopTimer's interrupt cuts the sleep short, so the loop reaches this check and exits
			// promptly.
			if (stopped)
			{
				break;
			}
		}
	}

	public void launchLock()
	{
	    ((ControlApplication) context.getApplicationContext()).launchLockActivity();
	}

	void recordInteraction()
	{
		lastInteractionTime = System.currentTimeMillis();
	}
				
	void setLockPending()
	{
		lockPending = true;
	}

	void clearLockPending()
	{
		lockPending = false;
	}

	void requestStop()
	{
		stopped = true;
	}

	void stopTimer()
	{
		requestStop();
		interrupt();
	}

	void resetTimer()
	{
		recordInteraction();
		clearLockPending();
	}

	void pauseTimer()
	{
		paused = true;
	}

	void resumeTimer()
	{
		paused = false;
	}
}
