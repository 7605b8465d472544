/*
 * During cleanup, clears root's preparing-update flag if it is set; otherwise resets root's cursor
 * and waiting flag.
 */
package eye.swing;

public abstract class ServerWorker extends EyeWorker {
	public void doCleanup(){
		if (S.root!=null){
			if (S.root.isPreparingUpdate()) S.root.setPreparingUpdate(false);
			else {
				S.root.setCursor(null);
				S.root.waiting=false;
			}			
		}
	}

	protected void done() {}
	
}
