package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;

import java.util.Map;

/**
 * Connection to the eye server. Records go out and come back as yaml (see EyeYaml).
 */
public abstract class ConnectionService extends EyeService {

	private String address;

	public static ConnectionService get() {
		return ServiceUtil.requireService(ConnectionService.class);
	}

	public static String dumpYaml(EyeRecord r) {
		return getYaml().dumpRecord(r);
	}

	/** EyeYaml keeps the table refs of the current dump or load, so every use gets its own */
	public static EyeYaml getYaml() {
		return new EyeYaml();
	}

	public static EyeRecord loadYaml(String yaml) {
		return getYaml().loadRecord(yaml);
	}

	public abstract String computeAddress();

	public abstract EyeRecord get(String path, Map<String, String> args);

	public String getAddress() {
		if (address == null) {
			address = computeAddress();
		}
		return address;
	}

	public AuthService getAuthService() {
		return AuthService.get();
	}

	/** which server we talk to, or null if the address is not a known one */
	public Flavor getFlavor() {
		return getFlavor(getAddress());
	}

	/** which server the address is, or null if not a known one */
	public static Flavor getFlavor(String address) {
		if (address == null) {
			return null;
		}
		if (address.contains("localhost") || address.contains("127.0.0.1")) {
			return Flavor.localhost;
		}
		if (address.contains("/testing/")) {
			return Flavor.testing;
		}
		if (address.contains("/prod/")) {
			return Flavor.prod;
		}
		return null;
	}

	public String getPassword() {
		return getAuthService().getPassword();
	}

	public String getUserName() {
		return getAuthService().getUserName();
	}

	public boolean isLocalHost() {
		return getFlavor() == Flavor.localhost;
	}

	public boolean isProd() {
		return getFlavor() == Flavor.prod;
	}

	public EyeRecord put(String path, EyeRecord record, Map<String, String> args) {
		return put(path, record.toYaml(), args);
	}

	public abstract EyeRecord put(String path, String content, Map<String, String> args);

	@Override
	protected void init() {
	}

	public enum Flavor {
		localhost, testing, prod
	}
}
