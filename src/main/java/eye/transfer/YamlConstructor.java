/*
 * Builds EyeTable and EyeData objects from YAML mappings during SnakeYAML loading. A mapping whose
 * dataType starts with "Table" becomes an EyeTable: its fields and columns come from the mapping,
 * and its raw row text is looked up by table name in the owning EyeYaml's tableRefs. Other
 * mappings become EyeData, and non-mapping nodes use the default construction.
 */
package eye.transfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;

class YamlConstructor extends Constructor {
	
	private final EyeYaml eyeYaml;

	YamlConstructor(EyeYaml eyeYaml) {
		this.eyeYaml = eyeYaml;
	}

	@Override
	protected Object constructObject(Node node) {
		
		if (node.getTag() == Tag.MAP) {
		
			LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) super.constructObject(node);
			String dataType = (String) map.get("dataType");
			if (dataType != null && dataType.startsWith("Table")) {
				EyeTable d = new EyeTable();
				fillTable(d, map);
				String rawData = eyeYaml.tableRefs.get(d.getName());
				d.rawData = rawData;
				// Without eager loading, the table holds only rawData here; init is not called.
				if (EyeYaml.EAGER_TABLE_LOAD) {
					d.init();
				}
				return d;
			} else {
				return new EyeData(map);
			}
		}
		else return super.constructObject(node);
	
	}


	/**
	 * EyeYaml.fill sees the whole map first, and then columnNames and columnTypes are removed from
	 * it. useIndex is only read. A missing columnTypes entry means setColumnTypes is not called.
	 */
	private void fillTable(EyeTable d, LinkedHashMap<String, Object> map) {
		EyeYaml.fill(d,  map);
		
		@SuppressWarnings("unchecked")
		ArrayList<String> columnNames = (ArrayList<String>) map.remove("columnNames");
		assert columnNames != null : map + " does not include column names";
		d.setColumnNames(columnNames);
		@SuppressWarnings("unchecked")
		ArrayList<String> columnTypes = (ArrayList<String>)  map.remove("columnTypes");
		
		if (columnTypes != null)
			d.setColumnTypes(columnTypes);
		Boolean useIndex = (Boolean) map.get("useIndex");
		if (useIndex != null)
			d.useIndex = useIndex;
	}
	
}
