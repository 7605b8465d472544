package eye.transfer;

import eye.service.ConnectionService;
import eye.util.FileUtil;

import java.io.File;

/**
 * A record sent to or returned by the server. The id lives in the contents under "id" and
 * is kept as a Long; tables are added under their names.
 */
public class EyeRecord extends EyeData {

	/** the yaml this record was loaded from, if any */
	public String source;

	public EyeRecord() {
	}

	/**
	 * Stored under the table's name; adding another table with the same name replaces it.
	 */
	public EyeRecord(EyeTable table) {
		add(table);
	}

	public static EyeRecord load(File file) {
		return load(FileUtil.load(file));
	}

	/** parses yaml as written by toYaml() or sent by the server */
	public static EyeRecord load(String yaml) {
		return ConnectionService.getYaml().loadRecord(yaml);
	}

	public void add(EyeTable table) {
		set(table.getName(), table);
	}

	public Long getId() {
		return getLong("id");
	}

	/**
	 * Any Number is kept as a long, so a fraction is dropped (7.9 becomes 7). Null removes the id.
	 */
	public void setId(Number id) {
		if (id == null)
			remove("id");
		else
			set("id", id.longValue());
	}
}
