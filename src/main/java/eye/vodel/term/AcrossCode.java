/*
 * A coded value standing for the whole market, plus a formatter that turns every value it accepts
 * into the single shared ALL instance. Empty text suggests a fixed list of names; other text gets
 * prefix matches.
 */
package eye.vodel.term;

import eye.util.LabeledObject;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.List;

public class AcrossCode extends LabeledObject implements CodedValueFormatter.CodedValue {


    /**
     * Value sent to the server; ALL uses Boolean.TRUE.
     */
    private Object real;

    public AcrossCode(Object real, String label, String description) {
        this.real = real;
        setName("All");
        setLabel(label);
        setDescription(description);
    }

    public String getDescription() {
        // The description passed to the constructor is not returned here: TRUE gives fixed text,
        // and anything else gives its toString.
        if (real == Boolean.TRUE) return "Include all stocks";
        return real.toString();
    }

    @Override
    public Object getServerValue() {
        return real;
    }

    public static AcrossCode ALL = new AcrossCode(Boolean.TRUE, "All", "across all stocks in the market");

    public static class AcrossFormatter implements CodedValueFormatter<AcrossCode>{

        private List<String> DEFAULTS = ListUtil.create("All", "Sector", "Industry", "NCIS", "SIC", "CompanyType");
        private NamedMap<LabeledObject> DEFAULT_MAP = new NamedMap<>();

        public AcrossFormatter() {
            // The map only ever holds ALL, so prefix lookups can match nothing else.
            DEFAULT_MAP.put(ALL);
        }

        @Override
        public boolean addSuggestions(TermSuggestor termSuggestor, String text) {
            // Blank text adds the defaults and returns true; otherwise prefix matches are added
            // with a limit of 20 and false is returned.
            if (StringUtil.isEmpty(text.trim())) {
                termSuggestor.addAll(DEFAULTS);
                return true;
            }
            DEFAULT_MAP.fillPrefixKeys(text, termSuggestor, 20);
            return false;
        }


        @Override
        public AcrossCode get(Object serverValue) {
            assert handles(serverValue);
            return ALL;
        }

        @Override
        public String getLabel() {
            return "target set";
        }


        public boolean handles(Object obj) {
            // Accepts AcrossCode, Boolean.TRUE, or a string containing any of the listed words.
            return obj instanceof AcrossCode || obj instanceof String && StringUtil.containsAny((String) obj , new String[]{"all", "All", "true", "True"})
                    || obj instanceof  Boolean && obj.equals(Boolean.TRUE);
        }

        @Override
        public TermVodel setValue(ValueTermVodel v, Object key) {
            v.setRawValue(ALL, ALL.getLabel());
            return v;
        }

    }
}
