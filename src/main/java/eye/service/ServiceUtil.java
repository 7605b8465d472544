package eye.service;

import eye.EyeConstants;
import eye.transfer.EyeData;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class ServiceUtil {

	public static boolean checkForErrorOnInit(Class<? extends EyeService> serviceClass){
		if (ServiceEnv.get()==null){
			return false;
		}
		EyeService service = ServiceEnv.get().getService(serviceClass);
		return service!=null && service.isErrorOnInit();
	}

	/**
	 * If we have an ServiceEnv it sees if we're paused and if so waits
	 * 
	 * Always returns true
	 * 
	 * @return
	 */
	public static boolean checkWait(){
		ServiceEnv env = ServiceEnv.get();
		if (env==null){
			return true;
		}
		// While the flag is set the wait check is skipped, and nothing in this method clears the
		// flag.
		if (!env.suppressNextWaitCheck){
			env.doNextWaitCheck();
		}
		return true;
	}
	public static void clearEnv(){
		// means we clear the current service
		clearEnv(null);
	}
	/**
	 * Clears out target service if we're still clearing
	 * 
	 * @param target
	 */
	public static void clearEnv(ServiceEnv target){
		ServiceEnv env = ServiceEnv.get();

		// A target that is not the current env is closed on its own and the current env stays in
		// place.
		if (target!=null){
			if (env==null){
				target.close();
				return;
			}
			if (target!=env){
				Log.severe("Instead of " + target+" we currently have "  + env + ", so manually closing target");
				target.close();
				return;
			}
		}

		if (env!=null){
			// A failing close is only logged, so the env is still unset below.
			try{
				env.close();
			}catch(Throwable e){
				Log.severe(e);
			}
			ServiceEnv.setEnv(null);
		}
	}

	/**
	 * Clears out any services that are no longer used
	 */
	public static void clearGlobalServices(){
		
		try{
			for (EyeService service : ServiceEnv.globalServices.toValues()){
				try{
					service.close();
				}catch(Throwable e){
					ServiceEnv.report(e);
				}
			}
		}catch(Throwable e){
			Log.severe(e);
		}
		// The map is replaced even when the iteration above failed, so later lookups never see the
		// old instances.
		ServiceEnv.globalServices = new TypedMap<>();
		HttpRequestRegistry.clear();
		EyeData.clear();
		Log.clear();
	}


	/**
	 * Clears out any services that are no longer used
	 */
	public static void clearLocalServices(){
		// Needs a current env; a close that throws stops the loop before the map is cleared.
		TypedMap<EyeService> services = ServiceEnv.get().services;
		for (EyeService s:services){
			s.close();
		}
		services.clear();
	}

	public static void close(ServiceEnv env) {
		if (env!=null && ! env.isClosed()){
			env.close();
		}
	}

	public static boolean closeService(String name) {
		EyeService service = findServiceByName(name);
		if (service==null){
			return false;
		}
		service.close();
		return true;
	}

	public static void ensureClosed() {
		ServiceEnv env = ServiceEnv.get();

		if (env!=null && ! env.isClosed()){
			// Relies on close() unsetting the current env; the assert fails otherwise.
			env.close();
			assert (ServiceEnv.get()==null) : env + " should have no longer been available after being closed. Client based is " + ServiceEnv.USES_CLIENT_ENV;
		}else{
			// always null in case it was the base env
			ServiceEnv old = env;
			env = null;
			// Reached when there is no env or it is already closed; a closed env that is still
			// current fails the assert.
			assert(old==null):"We should not have an env " + old + " that is closed and still exists";
		}
	}
	public static void ensureClosed(Class<? extends EyeService> clazz) {

		// Needs a current env; only a started, unclosed service is closed.
		EyeService service = ServiceEnv.get().getService(clazz);
		if (service!=null && ! service.isClosed() && service.isStarting()){
			service.close();
		}
	}
	public static void ensureStarted(EyeService service) {
		// An already starting service is only made ready; otherwise it is started in the current
		// env and registered there.
		if (service.isStarting()){
			service.ready();
		}else{
			ServiceEnv env = ServiceEnv.get();
			service.start(env);
			env.putService(service);
		}
	}

	/**
	 * Log category for the given service class
	 * 
	 * @param target
	 * @return
	 */
	public static String getCat(Class<? extends EyeService> target){
		// For example, a FooService whose parent is BarService, a direct child of EyeService,
		// gives "services.BarService".
		return "services." + getDefaultTypeName(target);
	}

	/**
	 * Figure out what general type of service target is
	 * 
	 * technically this could be done with ServiceEnv.getService(target).getType() but this method is to help in the case of 
	 * trying to find the service even before it exists
	 * 
	 * @param target
	 * @return
	 */
	public static String getDefaultTypeName(Class<? extends EyeService> target) {
		
		assert target != null;
		// A class whose name does not end in "Service" is returned as is.
		Class cand = target;
		// is it ever the case that the class name is not a path of the single Service rule?
		if (cand.getName().endsWith("Service")){
			assert cand!=null;
			// Climbs while the parent still ends in "Service" and is not EyeService or a
			// PageService, so subclasses share their topmost service type name.
			while(true){
				Class parentCand = cand.getSuperclass();
				// note that cand will be checked as a service if possible
				
				// generally filter out stuff
				if (parentCand.equals(EyeService.class) ||
					// don't go into the page stuff
					parentCand.getName().endsWith("PageService") ||
					// probably a mock service or something
					parentCand.getName().startsWith("Abstract") ||
					// must be at the top now
					!parentCand.getName().endsWith("Service")){
					break;
				}
				cand = parentCand;

			}
		}
		return cand.getSimpleName();
	}

	public static ServiceEnv getGlobalEnv(){
		return ServiceEnv.clientEnv;
	}
	public static <Z extends EyeService> Z getService(Class<? extends Z> clazz){
		if (ServiceEnv.get()==null){
			return null;
		}
		Z service = ServiceEnv.get().getService(clazz);
		return service;
	}
	/**
	 * Permits access to a specific service by its name if you don't have the class
	 * 
	 * @param serviceType
	 * @return
	 */
	public static EyeService getService(String serviceType){
		// Needs a current env.
		return ServiceEnv.get().getService(serviceType);
	}
	
	public static <Z extends EyeService> Z getServiceIfStarted(Class<? extends Z> clazz) {
		if (ServiceEnv.get()==null){
			return null;
		}
		
		Z service = ServiceEnv.get().getService(clazz);
		if (service!=null && service.isStarting()){
			return service;
		}
		return null;
	}
	public static Date getSystemDate(EyeService service, String key){
		String date = service.getSystemKey(key);
		if (date!=null){
			// Stored as epoch milliseconds in decimal; a non-numeric value throws
			// NumberFormatException.
			long time = Long.parseLong(date);
			return new Date(time);
		}else{
			return null;
		}
	}
	public static boolean hasEnv(){
		return ServiceEnv.get()!=null;
	}
	public static boolean isReady(Class<? extends EyeService> clazz){
		if (ServiceEnv.get()==null){
			return false;
		}
		EyeService service = ServiceEnv.get().getService(clazz);
		if (service==null){
			return false;
		}

		return service.isReady();
	}

	/** Could have been called service.isReady() except that theoretically one should have been created first            
	 * @return */
	public static boolean isReady(EyeService service) {
		return service!=null && service.isReady();
	}
	/**
	 * The bad situation is when the versions haven't been written yet for whatever reason, and we could accidentally mislabel stuff
	 * 
	 * If a key has no version added, a version is written for it and it is treated as current
	 * 
	 * @param service
	 * @param key
	 * @return
	 */
	public static boolean isSameVersion(EyeService service, String key){
		
		// only keys containing this are version checked
		if (!key.contains("equitieslab")){
			// Only keys containing this substring are versioned; all others count as current.
			return true;
		}
			
		// Keyed by hash code, so keys with equal hashes share one version entry, and a negative
		// hash gives a name like "v--42".
		String versionKey = "v-" + key.hashCode();
		
		String savedVersion = service.getSystemKey(versionKey);
		if (ObjectUtil.equals(savedVersion, EyeConstants.VERSION)){
			return true;
		}
		
		Log.info(service.getName() + " is invalidating key " + key + " due to incompatable versions. \n written in:" +savedVersion + " current:" + EyeConstants.VERSION);
		
		// A missing version is written now and accepted; only a different non-empty version
		// invalidates the key.
		if (StringUtil.isEmpty(savedVersion)){
			// ideally the saved version would be there, but if it's not at least update it
			Log.warning(key +" should have been updated with a version" );
			
			// for now be a little safer
			// so add a dummy version
			updateVersion(service, key);
			return true;
		}
		return false;
	}

	/**
	 * Mothballing is done when you replace a service with some other behavior, and the old one should be locked away
	 * and when you replace a temporary service that should not actually be closed since it's the only one stored to be reactivated 
	 * when the original service is mothballed.
	 * 
	 * @param srv
	 */
	public static void mothballService(EyeService srv){
		
		// require is used since it won't make a new default, in this case we must have an instance
		EyeService active = ServiceEnv.get().services.require(srv.getType());
		// Identity check: an equal but different instance is rejected.
		if (srv!=active){
			throw new IllegalStateException("Why is " + srv + " not currently active but being requested for mothballing?");
		}
		// Removed from the local map only and not closed, so it can be put back later.
		ServiceEnv.get().services.remove(srv);
	}

	/**
	 * This will remove the service completely from use
	 * 
	 * 
	 * @param clazz
	 */
	public static void removeGlobalService(Class<? extends EyeService> clazz) {
	
		// Needs a current env for the lookup, but removal is from the global map.
		EyeService srv = ServiceEnv.get().getService(clazz);
		// 'hard' wipe for servers
		if (srv!=null){
			if (srv.isStarting()){
				srv.close();
			}
			ServiceEnv.globalServices.remove(srv);
		}
		
	}


	/**
	 * When you are done with this, you should remove it from the envirionment, after you have mothballed it.
	 * 
	 * Basically this process is fairly tricky
	 * 
	 * @param service
	 * @return
	 */
	public static <T extends EyeService> T replaceService(T service, boolean startService){
		// this avoids any environments taking care of closing or anything
		EyeService current = getServiceIfStarted(service.getClass());
		if (current!=null){
			// Removed instead of closed, so the old instance stays usable for reactivation.
			ServiceEnv.get().removeService(current);
		}

		ServiceEnv.get().putService(service);
		if (startService){
			// Lazy init is turned off before start so the service initialises now.
			service.useLazyInit = false;
			service.start(ServiceEnv.get());
		}
		return service;
	}



	/**
	 * Same as require service, but a much shorter name
	 * 
	 * To be honest, not sure I like this name - too generic/short
	 * 
	 * @param serviceClass
	 * @return
	 */
	public static <S extends EyeService> S reqService(Class<S> serviceClass){
		return ServiceEnv.get().requireService(serviceClass);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends EyeService> T requireService(Class<T> serviceType){
	
	
		ServiceEnv env = ServiceEnv.get();
		// go to global environments to support singletons (mainly through push functions)

		if (env==null){

			// Without an env, globals are looked up by default type name; one whose close was
			// triggered counts as missing.
			String key = getDefaultTypeName(serviceType);
			T service = (T) ServiceEnv.globalServices.get(key);

			if (service!=null && !service.isCloseTriggered()){
				return service;
			}else{
				throw new IllegalStateException("Sorry, you don't have a current environment and no current global service, so cannot access " + serviceType.getSimpleName());
			}
		}

		T instance = env.requireService(serviceType);
		
		// not so hard to override with some stuff here
		// **** is this enough?
		
		if (!serviceType.isAssignableFrom(instance.getClass())){
			// then ignore what was there before and re-init
			Log.info("Required class  for " + serviceType + " has changed, need a new instance");
			ServiceEnv.get().removeService(instance);
			instance = ServiceEnv.get().requireService(serviceType);
		}
		
		assert(!instance.isClosed());
		
		// anywhere we end up, make sure it's good?
		
		return instance;
	}
	public static void resetExecutor() {
		
		try{
			System.out.println("start shutdown of running executor tasks: ");
			// shutdownNow interrupts running tasks and returns only the queued ones that never
			// started, so those are what is counted below.
			List<Runnable> running = ServiceEnv.executor.shutdownNow();
			
			// A fresh pool is installed so later submissions still run.
			ServiceEnv.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			System.out.println(running.size()+ " tasked stopped");
			for (Runnable r:running){
				System.out.println("Stopped " + r);
			}
		}catch(Exception e){
			// this is for testing anyway
			throw ExceptionUtil.wrap(e);
		}
	}
	public static void setClientEnv(ServiceEnv env) {
		assert(ServiceEnv.USES_CLIENT_ENV);
		ServiceEnv.clientEnv = env;
	}
	
	public static void setConfig(Class<? extends EyeService> target) {
		Log.setLevel(target, Level.CONFIG );
	}
	public static void setSystemDate(EyeService service, String key, Date value) {
		// Stored as epoch milliseconds text, the form getSystemDate parses; a null value throws.
		service.setSystemKey(key, value.getTime() + "");
		
	}

	/**
	 * This is a big deal, but it is the method used to switch environments, essentially.
	 * 
	 * Basically this is used to set up to use the client or server side services
	 * 
	 * @param useGlobalEnv
	 */
	public static void setUseClientEnv(boolean useGlobalEnv) {

		// The current env is closed even when the mode does not change.
		ensureClosed();
		// clear out any environments that might be stored

		if (ServiceEnv.USES_CLIENT_ENV==useGlobalEnv){
			// don't need to clear anything, nothing changed
			return;
		}
		Log.config(()->"Setting use client env to " + useGlobalEnv, "serviceEnv");
		// this also clears out existing global services
		// otherwise confusion is easy
		clearGlobalServices();

		ServiceEnv.USES_CLIENT_ENV = useGlobalEnv;

	}
	
	/**
	 * Can be called before the wait check to suppress one check
	 */
	public static void suppressNextWaitCheck() {
		// Needs a current env.
		ServiceEnv.get().suppressNextWaitCheck  = true;
		
	}


	/**
	 * Swaps in a new instance of the service in the current environment and returns it
	 * 
	 * All services like this should have a general way to replace them and also to stop them and also release them from the current environment
	 * 
	 * @param clazz
	 */
	public static <T extends EyeService> T swap(Class<? extends T> clazz) {

		// Needs a current env.
		ServiceEnv env = ServiceEnv.get();

		return env.swapService(clazz);
	}



	public static void updateVersion(EyeService service, String key){
		// Must match the key scheme in isSameVersion.
		String versionKey = "v-" + key.hashCode();
		service.setSystemKey(versionKey, EyeConstants.VERSION);
	}


	private static EyeService findServiceByName(String name) {
		// The local env wins over a global of the same name; globals are still searched with no
		// env.
		ServiceEnv env = ServiceEnv.get();
		if (env!=null){
			EyeService service = env.services.get(name);
			if (service!=null){
				return service;
			}
		}
		return ServiceEnv.globalServices.get(name);
	}
}
