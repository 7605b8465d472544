/*
 * A global service that builds every classification code from StockData tables during init and
 * answers lookups, parsing and prefix suggestions against them. init loads one two-column table
 * from the sector, index industry, four SIC and country sources, and only rows from the first
 * source become default suggestions. It then loads a separate industry table whose third column
 * can name a replacement. Codes are keyed by name, and a repeated name stops loading. codes and
 * defaultCodes stay null until init has run, so lookups depend on it.
 */
package eye.vodel.term;

import eye.data.stock.StockData;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.TsvLoader;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ClassifyService extends EyeService {

    public NamedMap<ClassifyCode> codes;
    public List<ClassifyCode> defaultCodes;

    public ClassifyService() {
        setGlobalService(true);
    }

    /** lookup the instance for this engine */
    public static ClassifyService get() {
        return Env.get().requireService(ClassifyService.class);
    }

    public void addSuggestions(List termSuggestor, String prefix) {
        if (StringUtil.isEmpty(prefix)) {
            // An empty prefix gives the default codes; otherwise prefix matches are added with a
            // limit of 50.
            termSuggestor.addAll(defaultCodes);
        } else {
            codes.fillPrefixKeys(prefix, termSuggestor, 50);
        }
    }

    public List<ClassifyCode> autoSuggest(String prefix) {
        if (StringUtil.isEmpty(prefix)) {
            return defaultCodes;
        } else {
            List<ClassifyCode> accum = new ArrayList<ClassifyCode>();
            codes.fillPrefixKeys(prefix, accum, 50);
            return accum;
        }

    }

    /** find the code object */
    public ClassifyCode get(Object key) {
        // The key is cast, so callers must pass a String.
        ClassifyCode obj = codes.getAnyMatch((String) key);
        return obj;
    }

    public List<ClassifyCode> parse(String suggestions, boolean throwErrorOnMissing) {
        return codes.parseList(suggestions, throwErrorOnMissing);
    }

    protected ClassifyCode createCodedObject(EyeTable codeTable, boolean defaultCode, int i) {
        String name = (String) codeTable.getValueAt(i, 0);
        String description = (String) codeTable.getValueAt(i, 1);
        ClassifyCode code = new ClassifyCode();
        code.setName(name);
        code.setLabel(createLabel(description));
        code.setDescription(description);
        // Names must be unique across every loaded table; a repeat throws instead of overwriting
        // the earlier code.
        if (codes.get(name) != null) {
            throw new IllegalStateException("Wait, we already have " + name + " code:" + codes.get(name).toPrettyString() + " shouldn't also add " + code.toPrettyString());
        }
        codes.put(code);
        if (defaultCode) {
            defaultCodes.add(code);
        }
        return code;
    }

    @Override
    protected void init() {
        EyeTable codeTable = new EyeTable();
        codeTable.addColumn("id", EyeType.String);
        codeTable.addColumn("name", EyeType.String);
        codes = new NamedMap<ClassifyCode>() {
            public void addToAutoSuggest(TreeMap tree, int index, ClassifyCode item) {
                // let's not suggest the zombies
                if (!item.isHidden()) {
                    String desc = item.getDescription().toLowerCase();

                    if (item.getName().startsWith("sic_")) {
                        desc = "sic " + desc;
                    }
                    tree.put(desc, item);
                }
            }
        };
        TsvLoader.load(codeTable, StockData.starSector());
        // Rows below this count come from the first source and are the only ones marked as default
        // codes.
        int topLevel = codeTable.getRowCount();
        TsvLoader.load(codeTable, StockData.starIndexIndustry());
        TsvLoader.load(codeTable, StockData.sicCodes1());
        TsvLoader.load(codeTable, StockData.sicCodes2());
        TsvLoader.load(codeTable, StockData.sicCodes3());
        TsvLoader.load(codeTable, StockData.sicCodes4());
        TsvLoader.load(codeTable, StockData.countryCodes());
        defaultCodes = new ArrayList<>();
        int limit = codeTable.getRowCount();
        for (int i = 0; i < limit; i++) {
            createCodedObject(codeTable, i < topLevel, i);
        }

        codeTable = new EyeTable();
        codeTable.addColumnNames("Code Label Replacement".split(" "));
        TsvLoader.load(codeTable, StockData.starIndustry());
        limit = codeTable.getRowCount();
        for (int i = 0; i < limit; i++) {
            // Industry codes are never defaults; a non-empty Replacement column hides them through
            // setReplaceWith.
            ClassifyCode obj = createCodedObject(codeTable, false, i);
            String replacedBy = (String) codeTable.getValueAt(i, 2);
            if (StringUtil.hasContent(replacedBy)) {
                obj.setReplaceWith(replacedBy);
            }
        }
    }


    private String createLabel(String description) {
        // Labels are the description passed through cutOff with a limit of 40.
        return StringUtil.cutOff(description, 40);
    }
}
