package eye.page.museum.vis;

import eye.page.SwingPage;
import eye.transfer.EyeType;
import eye.vodel.page.PageVodel;

public abstract class VisualsPage extends SwingPage {

	public static PageVodel page = new VisualsForTextBoxPage();

	public static void main(String... args) {
		page.run();
	}

	public VisualsPage() {
		setName(getClass().getSimpleName());
		setLabel(getClass().getSimpleName().replace("VisualsFor", ""));
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.visuals;
	}

	@Override
	protected void doConfigure() {
		page = new VisualsForTextBoxPage();
	}
}
