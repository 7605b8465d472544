/*
 * Runs the subclass's doInBackground through an EyeWorker when the button is clicked. It keeps the
 * result in answer, then passes that value to done(V) once the worker finishes.
 */
package eye.swing;

import java.awt.event.ActionEvent;

public abstract class EyeServerButton<V> extends EyeButton {

	public V answer;

	public EyeServerButton() {
	}

	public EyeServerButton(String string) {
		super(string);
	}

	@SuppressWarnings("boxing")
	@Override
	public void actionPerformed(ActionEvent event) {
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				answer = EyeServerButton.this.doInBackground();
			}

			@Override
			protected void done() {
				EyeServerButton.this.done(answer);
			}
		}.execute();
	};

	protected abstract V doInBackground();

	protected abstract void done(V v);
}
