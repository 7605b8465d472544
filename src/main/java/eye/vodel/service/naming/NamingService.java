/*
 * Passes vodel naming to namers held in a TypedMap, which init fills with a general VodelNamer and
 * a TermNamer. It also keeps a set of reserved words that generated names must avoid.
 */
package eye.vodel.service.naming;

import eye.service.ServiceUtil;
import eye.util.TypedMap;
import eye.vodel.Vodel;
import eye.vodel.service.PageService;

import java.util.HashSet;

/**
 * this chooses names for vodels
 * 
 * term names are handled by TermNamer
 * 
 */
public class NamingService extends PageService {

	/**
	 * Static, so every instance shares the reserved words, and each init adds them again;
	 * duplicates leave the set unchanged.
	 */
	private static final HashSet<String> forbiddenNames = new HashSet<>();

	public static NamingService get() {
		return ServiceUtil.requireService(NamingService.class);
	}

	TypedMap<VodelNamer> namers;

	public void createName(Vodel vodel) {
		VodelNamer namer = namers.require(vodel);
		namer.createName(vodel);
	}

	public boolean isForbidden(String name) {
		return forbiddenNames.contains(name);
	}

	@Override
	protected void init() {
		namers = new TypedMap<>();
		namers.put(new VodelNamer());
		namers.put(new TermNamer());
		
		// TermNamer.normalize checks this list, so a generated name never equals one of these
		// words.
		addForbidden("plus",    "divide",    "multiply",    "minus",
		"pickwithin",    "logicaland",    "logicalor",
		"greater",    "less",    "greater_equals",    "less_equals",
		"not_equals",    "equals",    "natural_log",
		"pickone",    "monteone",    "montewithin",    "past",
		"ifthen",    "logicalnot",    "absolute_value",    "absolute_ratio",     "abs"
);
	}
	
	private void addForbidden(String ... names) {
		for (String name :names) {
			forbiddenNames.add(name);
		}
	}

}
