/*
 * Controls how EyeTable, EyeData and model references are written as YAML. Modelable objects are
 * written as their id and Prop objects as their name. EyeData is written as its contents map. An
 * EyeTable becomes a mapping of its default fields, dataType, column names and type names, while
 * its row text is stored in the owning EyeYaml's tableRefs under the table name, where
 * YamlConstructor looks it up on load.
 */
package eye.transfer;

import eye.prop.Prop;
import eye.util.Modelable;
import eye.util.Namable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

class YamlRepresenter extends Representer {
	private final EyeYaml	eyeYaml;

	public YamlRepresenter(EyeYaml eyeYaml) {
		this.eyeYaml = eyeYaml;
		@SuppressWarnings("unchecked")
		Represent represent = new Represent() {
			@SuppressWarnings("unchecked")
			@Override
			public Node representData(Object o) {
				// Any Modelable is replaced by its id, so references are written as ids, not as
				// nested objects.
				return YamlRepresenter.this.representData(((Modelable) o).getId());
			}

		};
		multiRepresenters.put(Modelable.class, represent);
		@SuppressWarnings("unchecked")
		Represent propFiller = new Represent() {
			@SuppressWarnings("unchecked")
			@Override
			public Node representData(Object o) {
				return YamlRepresenter.this.representData(((Namable) o).getName());
			}
		};
		multiRepresenters.put(Prop.class, propFiller);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
		if (javaBean instanceof EyeTable) {
			LinkedHashMap<String, Object> mapping = representTable((EyeTable) javaBean);
			return (MappingNode) super.representData(mapping);
		}
		else if (javaBean instanceof EyeData) {
			return (MappingNode) super.representData(((EyeData) javaBean).contents);
		}
		else return super.representJavaBean(properties, javaBean);

	}

	@Override
	protected Node representScalar(Tag tag, String value, DumperOptions.ScalarStyle style) {
		// long scalars are written in literal block style
		if (style == null && value.length() > 40) {
			style = DumperOptions.ScalarStyle.LITERAL;
		}
		return super.representScalar(tag, value, style);
	}

	@SuppressWarnings("unchecked")
	private void addTableRef(EyeTable table) {
		// The table must have a name, since the row text is stored in tableRefs under it and found
		// again by that name when loading.
		String rawData = table.ensureRawData();
		String name = table.getName();
		if (name == null) {
			throw new IllegalStateException("How come our table " + table.getColumnNames() + " does not have a name?");
		}
		eyeYaml.tableRefs.put(name, rawData);
	}

	private LinkedHashMap<String, Object> representTable(EyeTable table) {
		LinkedHashMap<String, Object> mapping = EyeYaml.createDefaultMapping(table);

		mapping.put("dataType", table.getDataType());

		mapping.put(EyeTable.COLUMN_NAMES, table.getColumnNames());
		ArrayList<String> columnTypes = new ArrayList<String>();
		
		// When the table has no column types, every column is typed String, and this list is
		// stored back on the table itself before the names are written.
		if (table.getColumnTypes() == null) {
			ArrayList<EyeType> types = new ArrayList<EyeType>();
			for (int i = 0; i < table.getColumnNames().size(); i++)
				types.add(EyeType.String);
			
			
			table.columnTypes = types;
		}
		for (EyeType type : table.getColumnTypes()) {
			columnTypes.add(type.name());
		}
		mapping.put(EyeTable.COLUMN_TYPES, columnTypes);
		addTableRef(table);
		return mapping;
	}
}
