// Stand-in for JIDE's commercial com.jidesoft.alert.Alert: a small popup message that goes away by itself after a
// few seconds (or on a click elsewhere).
package com.jidesoft.alert;

import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {
	public Alert() {
		setMovable(false);
		setTimeout(4000);
	}
}
