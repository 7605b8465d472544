package eye.service;

import com.google.common.base.Stopwatch;

import eye.transfer.EyeRecord;
import eye.util.logging.Log;

import java.util.concurrent.TimeUnit;

/**
 * Base status class that can be used as parent for any service
 * 
 * This just checks if another server is being used too much currently and puts any process on pause if needed
 * 
 */
@SuppressWarnings("unchecked")

abstract public class StatusService extends EyeService {

	/** Set once a status check finds the server busy */
	private boolean isSlow;
	
	/**
	 * Null until the first check, stopped while a check is in flight, otherwise timing since the
	 * last check finished.
	 */
	private Stopwatch checkWatch;


	public StatusService() {
		setGlobalService(true);
	}

	public boolean checkForSlowServer(){
		// doCheckForSlowServer decides itself whether a check is due
		doCheckForSlowServer();
		// The check runs asynchronously, so this is the previous result; the first call returns
		// false.
		return isSlow;
	}

	/**
	 * Check the server to make sure we can use it fully
	 * 
	 * Should only be checked when there's data to process
	 * 
	 */
	public synchronized void doCheckForSlowServer(){

		if (!isCheckNeeded()){
			return;
		}
		
		// The watch stays stopped until this task finishes, so checks never overlap; any failure
		// counts as slow.
		ServiceEnv.submit(()->{
			try{
				// set cpu/mem etc
				EyeRecord serverStatus = getServiceStatus();
				processServerStatus(serverStatus);
			}catch(Throwable e){
				// by default just assume slow
				Log.warning(e);		
				isSlow = true;
			}finally{
				// Restarting here makes the 60 second gap count from when the check completed.
				checkWatch.reset().start();
			}
		});
		
	}

	/**
	 * Keeps this thread suspended till we drop below the cpu max threshold
	 * 
	 * Frequently the empty implementation of this method is not valid
	 * 
	 * Pass anonymous Runnable to check for stuff, at least isStopTriggered(). If you don't
	 * want to check for stuff it can be null
	 * 
	 * @param checkForInterupt run before and after each wait, may be null
	 */
	public void suspendThreadIfSlow(Runnable checkForInterupt){

		// call this now in case there's a thread pause going on
		ServiceUtil.checkWait();
		// check for slow thread
		boolean slow = checkForSlowServer();
		if (slow){

			Log.info("Suspending due to slow server");
			
			while(slow){
				try {
					if (checkForInterupt!=null){
						checkForInterupt.run();
					}
					// Polls every 30 seconds against a 60 second check interval, so a new result
					// needs at least two sleeps.
					Thread.sleep(30000);
					if (checkForInterupt!=null){
						checkForInterupt.run();
					}

					slow = checkForSlowServer();
				} catch (Throwable e) {
					Log.warning(e);
					return;
				}
			}
			Log.info("Resuming now");
		}
	}
	/**
	 * Fetches the current status record of the server
	 * @return
	 */
	protected abstract EyeRecord getServiceStatus();

	@Override
	protected void init() {
		
	}
	protected void processServerStatus(EyeRecord serverStatus){
		double cpu = serverStatus.requireDouble("cpu_usage");
		
		boolean slow = false;
		// Exactly 75 is not slow; a missing is_slow flag is ignored.
		if (cpu>75){
			slow = true;
		}

		Boolean check = serverStatus.getBoolean("is_slow");
		if (Boolean.TRUE.equals(check)){
			slow = true;
		}
		isSlow = slow;
	}
	/**
	 * If it is time to check
	 * 
	 * Initializes key variables
	 * 
	 * @return
	 */
	private boolean isCheckNeeded() {
		if (checkWatch==null){
			checkWatch = Stopwatch.createUnstarted();
		}else if (!checkWatch.isRunning()){
			return false;
		}else {
			// For example, a check finished at 0 s allows the next one on a call at 61 s.
			long seconds = checkWatch.elapsed(TimeUnit.SECONDS);

			
			if (seconds<=60){				
				return false;
			}else{
				checkWatch.stop();
			}
		}
		return true;
	}
}
