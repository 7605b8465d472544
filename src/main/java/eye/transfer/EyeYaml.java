package eye.transfer;

import eye.util.StringUtil;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Encodes EyeData records as yaml. Table data collected in tableRefs is written after the yaml,
 * each entry introduced by REF_SEP, its key and REF_SEP again.
 */
public class EyeYaml {

	public static final String REF_SEP = "##########";

	public LinkedHashMap<java.lang.String, java.lang.String> tableRefs;

	private final Yaml yaml;

	public static boolean EAGER_TABLE_LOAD = false;

	private final YamlRepresenter rep = new YamlRepresenter(this);

	private final YamlConstructor constructor = new YamlConstructor(this);

	/** this registers custom types */
	public EyeYaml() {
		yaml = new Yaml(constructor, rep, createDumper());
	}

	/** returns a shallow copy of the record's contents for dumping */
	static LinkedHashMap createDefaultMapping(EyeData r) {
		// The clone is shallow: the map is new, but keys and values are shared with the record.
		LinkedHashMap map = (LinkedHashMap) r.contents.clone();
		return map;
	}

	/** uses the map as the data's contents */
	static void fill(EyeData data, LinkedHashMap<String, Object> mappings) {
		// No copy is made; the record and the caller share one map.
		data.contents = mappings;
	}

	private static DumperOptions createDumper() {
		DumperOptions options = new DumperOptions();
		// Scalars are written unquoted wherever YAML allows.
		options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
		return options;
	}

	/** converts a java object to Yaml. In our case this is always a stock type, but we
	 * could theoretically dump anything */
	public java.lang.String dumpData(EyeData r) {
		// Must be a fresh map before dumping, since everything in it afterwards is appended to
		// this output.
		tableRefs = new LinkedHashMap();
		StringWriter writer = new StringWriter();
		LinkedHashMap map = createDefaultMapping(r);
		yaml.dump(map, writer);
		for (Map.Entry<String, String> tableDatum : tableRefs.entrySet()) {
			writer.append(REF_SEP);
			writer.append(tableDatum.getKey());
			writer.append(REF_SEP);
			writer.append("\n"); //so we start a newline and have a little space, then all data
			writer.append(tableDatum.getValue());
			writer.append("\n"); //end with a newline hopefully
		}
		String result = writer.toString();
		return result;
	}

	/** same as above */
	public java.lang.String dumpRecord(EyeRecord r) {
		return dumpData(r);
	}

	/** loads yaml produced by dumpData */
	public EyeData loadData(java.lang.String value) {
		assert value != null : "Should not load null value";
		assert yaml != null;

		EyeData r = (EyeData) yaml.load(value);
		return r;
	}

	/** splits off the appended table data into tableRefs, then loads the yaml into a new record
	 * and takes its id from the "id" entry */
	public EyeRecord loadRecord(java.lang.String contents) {
		if (StringUtil.isEmpty(contents)) { //blank or missing yaml
			throw new IllegalStateException("Why are we loading a record with no contents?");
		}
		EyeRecord r = new EyeRecord();
		r.source = contents;
		// Splitting yields the yaml first, then alternating key and value tokens; values keep the
		// newlines written around them. The yaml part must not itself contain REF_SEP.
		java.lang.String[] recordData = StringUtils.splitByWholeSeparator(contents, REF_SEP);
		if (recordData.length > 0) {
			// Replaced on every load, so refs from an earlier record do not carry over.
			tableRefs = new LinkedHashMap<java.lang.String, java.lang.String>();
			for (int i = 1; i < recordData.length; i += 2) {
				java.lang.String key = recordData[i];
				java.lang.String value = recordData[i + 1];
				tableRefs.put(key, value);
			}
		}
		Object loaded;
		try {
			loaded = yaml.load(recordData[0]);
		}
		catch (Exception e) {
			throw new RuntimeException("\n******************failed to parse*****************\n" + recordData[0], e);
		}
		if (loaded instanceof EyeData) {
			EyeData loadedData = (EyeData) loaded;
			LinkedHashMap<String, Object> obj = loadedData.contents;
			fill(r, obj);
			// The id is moved out of contents onto the record; a non-numeric id throws
			// ClassCastException.
			Number val = (Number) obj.remove("id");
			r.setId(val);
			return r;
		} else {
			java.lang.String handle = loaded == null ? "null" : loaded.getClass().getSimpleName();
			throw new IllegalStateException("Should have been a linked hash map instead of " + handle + ": \n"
					+ StringUtil.cutOff(loaded + "", 200));
		}
	}

}
