package eye.swing;

import eye.vodel.page.Env;

/**
 * Runs a background task unless we change out pages
 * 
 *
 */
public class RunningWorker extends ServerWorker {
		private final Runnable background;
		int pageHash;
		
		public RunningWorker(Runnable background){
			this.background=background;			
			// The page hash is captured at construction. If the page changes before doInBackground
			// runs, the task is skipped without notice.
			this.pageHash=Env.getPageHash();
		}

		protected void doInBackground()  {
				if (pageHash==Env.getPageHash()) background.run();		
		}

		protected void done()  {}
	}
