package eye.client.batch;

import eye.util.DataEntryException;
import eye.util.DateUtil;

import java.util.Date;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/** lets Date options be given on the command line in any form the user may type, e.g. -start 2000 */
public class DateOptionHandler extends OneArgumentOptionHandler<Date> {

	public DateOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Date> setter) {
		super(parser, option, setter);
	}

	@Override
	public String getDefaultMetaVariable() {
		return "DATE";
	}

	@Override
	protected Date parse(String argument) throws CmdLineException {
		try {
			return DateUtil.parseUserDate(argument);
		} catch (DataEntryException e) {
			throw new CmdLineException(owner, e.getMessage(), e);
		}
	}
}
