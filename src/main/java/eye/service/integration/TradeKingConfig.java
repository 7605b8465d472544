/*
 * Picks the brokerage login-callback URL for the current deployment by matching substrings of the
 * client's PLAY_URL, and exposes it through getUrl.
 */
package eye.service.integration;

import eye.client.connection.ClientConnectionService;

public enum TradeKingConfig {
	testing ("https://server.example/play/testing/TradeKingControl/loginCallback"),
	sashi  ("https://server.example/play/dev/TradeKingControl/loginCallback"),
	prod    ("https://server.example/play/prod/TradeKingControl/loginCallback"),
	alpha ("https://server.example/play/prod/TradeKingControl/loginCallback"),
	beta   ("https://server.example/play/prod/TradeKingControl/loginCallback")
	
	;
	public String url;

	private TradeKingConfig(String url) {
		this.url = url;
	}
	
	
	/**
	 * Checks run in order and the first match wins, so a URL containing both "localhost" and
	 * "alpha" gives sashi. A null PLAY_URL, or one with none of the substrings, falls back to
	 * prod.
	 */
	public static TradeKingConfig getConfig() {
		String PLAY_URL = ClientConnectionService.PLAY_URL;
		if (PLAY_URL==null)
			return TradeKingConfig.prod;
		if (PLAY_URL.contains("test"))
			return TradeKingConfig.testing;
		if (PLAY_URL.contains("localhost"))
			return TradeKingConfig.sashi;
		if (PLAY_URL.contains("alpha"))
			return TradeKingConfig.alpha;
		if (PLAY_URL.contains("beta"))
			return beta;
		return TradeKingConfig.prod;	
	}
	public static String getUrl(){
		return getConfig().url;
	}
}
