/*
 * Provides the abstract base for the single global brokerage connection, together with static
 * helpers that choose, install and look up the active subclass. The static configure methods map a
 * brokerage name to a concrete subclass, with students always getting the simulator, and install
 * it in the environment after removing any registered service of a different class. Subclasses
 * implement connecting, order checks and order submission, and deliver results through callbacks.
 * They call setConnected to update the shared connected flag, which also fires onConnectChanged,
 * and setAccount to fill in the port name and position label. addMenu builds the Brokerage menu,
 * whose items connect, show the balance or clear positions.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.ExceptionUtil;
import eye.util.charactoristic.Callback;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

public abstract  class BrokerageService extends EyeService {
   public static final String BROKERAGE = "brokerage";
   public static final String TRADIER = "Tradier";
   public static final String IB = "Interactive Brokers";
   public static final String SIMULATOR = "Simulator";
   private boolean connected;
   private String portName;
   public Runnable onConnectChanged;
   private String positionLabel;

	/**
	 * Reuses the registered service when it is already an instance of clazz; otherwise any other
	 * registered brokerage is removed first so only one stays installed. For example, with a
	 * TradierService registered, configure(IBService.class) fails the assignability check, removes
	 * the Tradier service and requires an IBService.
	 */
	public static <X extends BrokerageService>X configure(Class<X> clazz) {
		BrokerageService service = ServiceEnv.get().getService(clazz);
		if (service != null && clazz.isAssignableFrom(service.getClass()))
			return (X) service;
		if (service != null) {
			Env.get().removeService(service);
		}
		return Env.get().requireService(clazz);
	}

   public static void configure(String brokerage) {
      // The student check runs before the name is examined, so a student always gets the simulator
      // whatever brokerage is passed, even null.
      if (EqClientAuthService.get().isStudent()) {
         configure(SimBrokerageService.class);
         return;
      }
      // A null name or "not selected" returns without changing the current service.
      if (brokerage == null || brokerage.equals("not selected"))
         return;
      switch (brokerage) {
         case "Tradier":
            configure(TradierService.class);
            break;
         case "Interactive Brokers":
            configure(IBService.class);
            break;
         case "Ally Invest":
            configure(TradeKingService.class);
            break;
         case "Simulator":
            configure(SimBrokerageService.class);
            break;
         default:
            // An unrecognised name is only reported, so any previously configured service stays in
            // place.
            ServiceEnv.adminReport("brokerage not supported:" + brokerage);
      }

   }

   public static boolean exists() {
      BrokerageService br = get();
      // Requires both a registered service and isUpdated() being true.
      return br != null && br.isUpdated();
   }

   public static BrokerageService get() {
      return Env.get().getService(BrokerageService.class);
   }

   public static boolean isLive() {
      BrokerageService service = get();
      return service != null && service.isConnected();
   }


   public BrokerageService() {
      useLazyInit = false;
      setGlobalService(true);
      catName = BROKERAGE;
   }

   /** adds the Brokerage menu to the menu bar */
   public final EyeMenu addMenu(EqMenuBar menuBar) {
      EyeMenu brokerage = new EyeMenu("Brokerage");
      menuBar.add(brokerage);
      addToMenu(brokerage);
      return brokerage;
   }

	/** should we show buy and sell buttons */
	public boolean canBuyOrSell() {
		return true;
	}

	/** result in callback */
   public abstract void checkBuy(TickerService.Ticker ticker, double dollars, 
         Callback<RequestOrder> callback);

   public void checkForAutoConnect() {
   }

   /** result in callback */
   public abstract void checkSell(EyePosition p, Callback<RequestOrder> callback);

   /** failure is thrown/reported */
   public abstract void connect();

   public abstract void disconnect();

   /**
    * Calls connect only when not already connected, so repeated calls do not reconnect a live
    * session.
    */
   public final void ensureConnect() {
      if (! isConnected()) {
         connect();
      }
   }

   public abstract String getBrokerageId();

	/**
	 * Reads the amount from the "buy" system key and falls back to 10000 when it is unset. setBuy
	 * stores the value as text, so 2500.0 is saved as "2500.0" and parsed back to 2500.0.
	 */
	public double getBuy() {
		String buy = getSystemKey("buy");
		if (buy == null)
			return 10000;
		return Double.parseDouble(buy);
	}

   public String getIcon() {
      return null;
   }

   public String getPortName() {
      return portName;
   }

   public final String getPosLabel() {
      return positionLabel;
   }

   public abstract String getShortName();

   public abstract String getSubtitle();

   public boolean isConnected() {
      return connected;
   }

   public boolean isSyncWatchlistSupported() {
      return false;
   }

	public void setBuy(double cash) {
		setSystemKey("buy", cash + "");
	}

	public abstract void showAccountDetails();

	// TRANSACTION -----------------------------------------

   /** failure is thrown/reported, */
   public abstract void submitEnterOrder(RequestOrder p, 
         Callback<RequestOrder> callback);

   /** failure is thrown/reported, */
   public abstract void submitSellOrder(EyePosition p, RequestOrder order, 
         Callback<RequestOrder> callback);

   /** the default not supported */
   public void syncWatchlist(EyeRef watchlist, TickerTable table) {
      // By default this throws. isSyncWatchlistSupported returns false at the same level, so
      // callers can check it before calling.
      throw ExceptionUtil.throwUnsupported();
   }

   /** give a current price for that ticker */
   public void updatePrice(EyePosition p, Runnable r) {

   }

	/** custom menu items */
   protected void addToMenu(EyeMenu brokerage) {
      // Each item is built with the brokerage menu as its parent, so nothing here adds it to the
      // menu explicitly.
      new EyeMenuItem("Connect", brokerage) {
         @Override
         public void actionPerformed(ActionEvent e) {
            connect();
         }
      };

      new EyeMenuItem("Check Balance", brokerage) {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Account details are only requested while connected; otherwise the user gets a
            // message instead.
            if (! isConnected())
               ServiceEnv.report("Must be connected to your brokerage " +
               		"to check your balance.");
            else
               showAccountDetails();
         }
      };

      brokerage.addMinorSeparator();
      new EyeMenuItem("Clear Positions", brokerage) {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Asks for confirmation because, as the prompt says, cleared positions only come back
            // by connecting to the brokerage again.
            boolean areYouSure = RenderingService.get().ask("Are you sure you "
                  + "want to clear all your positions? \n"
                  + " You will have to connect to your brokerage again to re-import them");

        	if (areYouSure) {
                ClientPositionService service = ClientPositionService.get();
                service.clearPositions();
        	}
         }
      };
   }

   protected void init() {
   }

   protected void setAccount(String account) {
      portName = account;
	  // Builds the label as id, dash, account and " positions", so brokerage id "IB" with account
	  // "U1" gives "IB-U1 positions". The label is interned so every call with the same id and
	  // account yields the same String instance.
	  positionLabel = getBrokerageId() + "-" + getPortName() + " positions";
	  positionLabel = positionLabel.intern();
   }

   protected void setAccount(String account, String label) {
      portName = account;
	  positionLabel = label;
	  // The assertion keeps caller-supplied labels in the same " positions" suffix form that the
	  // one-argument overload produces; null is allowed.
	  assert positionLabel == null || positionLabel.endsWith(" positions") : positionLabel + " does not end with positions";
   }

   protected void setConnected(boolean connected) {
      // The single listener runs on every call, even when the value has not changed.
      this.connected = connected;
      if (onConnectChanged != null)
         onConnectChanged.run();
   }
}
