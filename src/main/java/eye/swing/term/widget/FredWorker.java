/*
 * Fetches the metadata of one property from the server, formats a two-line HTML label and a
 * description onto the Prop, and copies both to the JLabel in done. If the returned record has an
 * error entry, or the fetch throws, replacedWith is set to "#" followed by a message and the error
 * is shown in red.
 */
package eye.swing.term.widget;

import eye.client.connection.ClientConnectionService;
import eye.prop.FredProp;
import eye.prop.Prop;
import eye.swing.PageWorker;
import eye.swing.Styles;
import eye.transfer.EyeRecord;
import eye.util.StringUtil;
import eye.vodel.service.RenderingService;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Fetch the meta data of a single FRED property and show it on its label.
 */
public final class FredWorker extends PageWorker
{
	private final Prop prop;
	private final JLabel label;

	public FredWorker(Prop prop, JLabel label) {
		this.prop = prop;
		this.label = label;
	}
	
	@Override
	public void doInBackground() {
		EyeRecord r = ClientConnectionService.get().get("CustomPropControl/getMeta", "name", prop.getName());
		String prefix;
		
		// Names starting with "Fred_Retro" get the "Fred Retro" prefix; all others get "Fred".
		if (prop.getName().startsWith("Fred_Retro")) {
			prefix = "Fred Retro";
		}
		else {
			prefix = "Fred";
		}
		
		String label = r.getLabel();
		label =StringUtil.getPrefix(label, ",Quoted", ", Quoted", ", Due", ",Due") ;
		
		// Text before the last colon joins the prefix, and the rest, trimmed, becomes the main
		// line. A label "Prices: Oil" gives prefix "Fred: Prices" and main "Oil". With no colon,
		// or one at position 0, the whole label is the main line.
		int cat = label.lastIndexOf(":");
		String main;
		if (cat > 0) {
			prefix = prefix +": " + label.substring(0, cat);
			main = label.substring(cat+1).trim();
		}
		else {
			main = label;
		}
		
		String error = (String) r.get("FRED_ERROR");
		// An error entry is reported, both label lines turn red, and the error text becomes the
		// description.
		if (error != null) {
			RenderingService.get().report(error);
			
			String fullLabel = "<HTML>" + Styles.Fonts.emitHtml(7, prefix + "<br/>", "red") +
					Styles.Fonts.emitHtml(7, main, "red");			
			prop.setLabel(fullLabel);
			prop.replacedWith = "#" + error;
			
			String description = Styles.Fonts.emitHtml(error, "red");
			prop.setDescription(description);						
		}
		else {
			//populate label...
			String fullLabel = "<HTML>" + Styles.Fonts.emitHtml(7, prefix + "<br/>", "#666666")+
					Styles.Fonts.emitHtml(7, main, "#122E2B");		
			prop.setLabel(fullLabel);				
			String description = "<HTML><h4>" + r.getName() + "</h4>" + r.getDescription() + FredProp.FRED_EXPLANATION;
			prop.setDescription(description);
		}					
	}
	
	@Override
	public void done() {				
		// Copies the description into the tooltip and the formatted label into the label's text.
		label.setToolTipText(prop.getDescription());		
		label.setText(prop.getLabel());
	}
	
	@Override 
	public void handleThrowable(Throwable e) {
		// On failure the label text is left as it was and only turned red, while the prop gets an
		// error description and "#not found".
		prop.setDescription("<HTML> <h3>Uh oh...</h3>" + e.getMessage());			
		prop.replacedWith = "#not found";
		label.setForeground(Color.red);
	}
	
	@Override
	public String toString() {
		return "UpdateMeta worker";
	}
}
