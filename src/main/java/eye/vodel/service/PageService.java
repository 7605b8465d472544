/*
 * Ties a service to the page that was current when it started. start records the environment's
 * page hash, and isCurrent compares it with the live hash. checkStatus cancels a task and throws
 * an Interupt when the page changed, is gone, or was killed. The constructor throws outside a
 * client environment.
 */
package eye.vodel.service;

import eye.service.EyeService;
import eye.service.IsLocalService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.util.Interupt;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * 
 * some services should only exist as long as we are on a page we are used to;
 * PageServices are so marked
 * 
 */
public abstract class PageService extends EyeService implements IsLocalService {

	/**
	 * Set in start; before that it is 0, so isCurrent depends on the live hash being 0.
	 */
	private int pageHash;

	public PageService() {
        if (!ServiceEnv.USES_CLIENT_ENV)
            throw new IllegalStateException("A page service such as " + this
                    + " cannot be created on the server unless testing, in which "
                    + "case, make legal true");
    }

	@Override
	public boolean isCurrent() {
		return Env.get() != null && Env.getPage() != null
				&& Env.getPageHash()==pageHash;
	}

	public boolean isCurrent(ServiceTask task) {
		// A null task counts as not cancelling.
		return isCurrent()
				&& (task == null ||!task.isCancelling());
	}
	
	@Override
	public void start(final ServiceEnv serviceEnv) {
		Env env = (Env) serviceEnv;
		assert env == Env.get() : this + " should be pased on the current env";
		pageHash = Env.getPageHash();
		super.start(env);
		

	}

	@Override
	protected void checkStatus(ServiceTask serviceTask) {
		
		PageVodel page = Env.getPage();
		// Compares against the hash stored in the task, not this service's own pageHash.
		if (Env.getPageHash()!=serviceTask.getCurrentHash()
				|| page==null 
				|| page.killed) {
			serviceTask.ensureCanceled();
			throw new Interupt(serviceTask + " is on wrong page");
		}
		super.checkStatus(serviceTask);
	}

	
}
