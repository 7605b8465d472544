/*
 * Serves the stock module's bundled text resources as whole strings through static accessors,
 * covering code tables, HTML templates, CSS, dictionaries, terms and a disclaimer. Most accessors
 * load directly through InputStreamUtil.loadResource anchored at StockData. The rest go through
 * getResource, which the DATA_DEBUG flag can redirect to files under ./shared/eye/data/stock/
 * relative to the working directory. getResourceUrl returns a URL string for a resource rather
 * than its contents. The instance side is a service looked up through ServiceEnv, and its init
 * resets the flag.
 */
package eye.data.stock;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class StockData extends EyeService {
    /**
     * Shared by getResource and getResourceUrl: while false they read from the classpath, while
     * true from the working-directory copy. Accessors that call InputStreamUtil directly ignore
     * it.
     */
    private static boolean DATA_DEBUG = false;

    public static String adrCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "adr.tsv");
        return value;
    }

    public static String countryCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "country.tsv");
        return value;
    }

    public static String dowCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "dow.tsv");
        return value;
    }

    public static String exchangeCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "exchange.tsv");
        return value;
    }

    /**
     * Returns the StockData instance registered in the current ServiceEnv.
     */
    public static StockData get() {
        return ServiceEnv.get().requireService(StockData.class);
    }

    public static String getDisclaimer() {
        return InputStreamUtil.loadResource(StockData.class, "disclaimer.txt");
    }

    public static String getMProps() {
        return InputStreamUtil.loadResource(StockData.class, "mprops.tsv");
    }

    public static String getOperatorDescriptions() {
        return getResource("op-desc.html");
    }

    public static String getProps() {
        return InputStreamUtil.loadResource(StockData.class, "props.tsv");
    }

    /**
     * The key is a file name relative to this package, e.g. "terms.txt"; in debug mode that
     * becomes ./shared/eye/data/stock/terms.txt, read with FileUtil.load.
     */
    public static String getResource(final String key) {
        if (DATA_DEBUG) {
            return FileUtil.load("./shared/eye/data/stock/" + key);
        }
        return InputStreamUtil.loadResource(StockData.class, key);
    }

    /**
     * Debug mode resolves the working-directory file to a canonical file: URL; otherwise
     * Class.getResource resolves the key against this class's package.
     */
    public static String getResourceUrl(final String key) {
        if (DATA_DEBUG) {
            File file = new File("./shared/eye/data/stock/" + key);
            // Checked only when assertions are enabled; without them a missing file still yields a
            // URL.
            assert file.exists();
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                // An I/O failure while resolving the canonical path is rethrown wrapped by
                // ExceptionUtil.wrap.
                throw ExceptionUtil.wrap(e);
            }
            try {
                return file.toURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                // A malformed URL is reported through ServiceEnv.adminReport, and the caller gets
                // null instead of an exception.
                ServiceEnv.adminReport(e);
                return null;
            }
        }

        // Class.getResource returns null for a missing key, so an absent resource throws
        // NullPointerException here.
        return StockData.class.getResource(key).toExternalForm();
    }

    public static String getSpecialVars() {
        return getResource("special-vars.tsv");
    }

    public static String getSymbolMapping() {
        return getResource("symbol-mapping.tsv");

    }

    public static String getTerms() {
        String value = getResource("terms.txt");
        return value;
    }

    public static String getUserDict() {
        return getResource("UserDictionary_en.txt");
    }

    public static String optionableCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "optionable.tsv");
        return value;
    }

    public static String sandpCodes() {
        String value = InputStreamUtil.loadResource(StockData.class, "s_and_p.tsv");
        return value;
    }

    public static String sicCodes1() {
        String value = InputStreamUtil.loadResource(StockData.class, "sic_1_dig.tsv");
        return value;
    }

    public static String sicCodes2() {
        String value = InputStreamUtil.loadResource(StockData.class, "sic_2_dig.tsv");
        return value;
    }

    public static String sicCodes3() {
        String value = InputStreamUtil.loadResource(StockData.class, "sic_3_dig.tsv");
        return value;
    }

    public static String sicCodes4() {
        String value = InputStreamUtil.loadResource(StockData.class, "sic_4_dig.tsv");
        return value;
    }

    public static String starIndexIndustry() {
        return InputStreamUtil.loadResource(StockData.class, "index-industry.tsv");
    }

    public static String starIndustry() {
        return InputStreamUtil.loadResource(StockData.class, "star-industry.tsv");
    }

    public static String starSector() {
        return InputStreamUtil.loadResource(StockData.class, "star-sector.tsv");
    }

    public static String tickerTemplate() {
        String value = InputStreamUtil.loadResource(StockData.class, "ticker-template.html");
        return value;
    }

    public static String tickerTemplateCss() {
        String loc = getResource("ticker-template.css");
        return loc;
    }

    public static String wizardScript() {
        return InputStreamUtil.loadResource(StockData.class, "wizard.html");
    }

    @Override
    protected void init() {
        // Forces classpath loading whenever the service is initialised, whatever the field held
        // before.
        DATA_DEBUG = false;
    }
}
