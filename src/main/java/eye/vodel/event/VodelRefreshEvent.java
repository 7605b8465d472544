/*
 * Refresh event naming the changed property in propName, with its new value in propValue. isData
 * and isLabel compare propName with the DATA and LABEL names. As a Runnable, it can be queued and
 * fired later on the vodel it already holds.
 */
package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;
import eye.vodel.Vodel;

import java.util.EventListener;

/**
 * Fired when a named property of a vodel (data, label, ...) changes and should be refreshed.
 */
public class VodelRefreshEvent
extends AbstractVodelEvent<VodelRefreshEvent.VodelRefreshHandler> 
implements Runnable {
	/**
	 * These names are compared with equals, so any string with the same text matches.
	 */
	public static String UI_STATUS = "ui-status";
	public static String UI_STATUS_DISPLAY = "display";
	public static String RENDER = "render";
	public static String DATA = "data";
	public static final Class<VodelRefreshHandler> TYPE = VodelRefreshHandler.class;
	public static final String LABEL = "label";
	public static final String OUT_OF_DATE = "out_of_date";
	public String propName;
	public Object propValue;

	
	/**
	 * Leaves vodel unset, so this event must go through fireOn rather than run.
	 */
	public VodelRefreshEvent(String uiStatus, Object data) {
		propName = uiStatus;
		propValue = data;
	}


	public VodelRefreshEvent(String prop, Object value, Vodel vodel) {
		this.propName = prop;
		this.propValue = value;
		this.vodel = vodel;
	}


	@Override
	public void dispatch(VodelRefreshHandler handler) {
		handler.onRefresh(this);
	}


	@Override
	public Class<VodelRefreshHandler> getAssociatedType() {
		return TYPE;
	}


	public boolean isData() {
		return DATA.equals(propName);
	}


	public boolean isLabel() {
		return LABEL.equals(propName);
	}


	/**
	 * The assertion needs the three-argument constructor or an earlier fireOn to have set vodel.
	 */
	@Override
	public void run() {
		assert vodel!=null;
		fireOn(vodel);		
	}


	public static interface HasVodelRefreshHandlers extends HasHandlers {
		HandlerRegistration addVodelRefreshHandler(VodelRefreshHandler handler);		
	}


	public static interface VodelRefreshHandler extends EventListener {
		public void onRefresh(VodelRefreshEvent event);
	}

}
