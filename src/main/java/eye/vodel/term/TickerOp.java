/*
 * Classification operator for "ticker is one of" conditions, with ticker symbols as values.
 * Suggestions, lookups and parsing all go through TickerService. Each ticker becomes a
 * ClassifyCode labelled with its symbol, described by its company name and named by its id.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.service.stock.TickerService;
import eye.util.NamedList;
import eye.util.UserException;

import java.util.List;

public class TickerOp extends ClassifyOp {


	
	public TickerOp() 
	{
		this("ticker-is", OpType.boolOp, OpType.stringOp, "symbol", "ticker is one of");
		setSignature("ticker is");
	}

	public TickerOp(String name, OpType returnType, OpType argType,
			String syn, String verticalLabel) {
		super(name, returnType, argType, syn,verticalLabel);
		
	}

	@Override
	public boolean addSuggestions(TermSuggestor termSuggestor, String text)
	{
		// Text containing "@" produces a single guessed ticker, and a failed guess adds nothing;
		// both branches return true.
		if (text.contains("@"))
		{
			try
			{
				TickerService.Ticker t = TickerService.get().guessTicker(text);
				termSuggestor.add(t);
			}
			catch (Throwable e)
			{
			}
		}
		else
		{
			// Otherwise symbol keys with this prefix are added, with a limit of 20.
			TickerService.get().fillPrefixKeys(text, 
					termSuggestor, 20);
		}
		return true;
	}

	@Override
	public ClassifyCode get(Object key) {
		// An unknown symbol raises a UserException instead of returning null.
		TickerService.Ticker t = TickerService.get().getTickerBySymbol((String) key);
		if (t == null)
		{
			throw new UserException(key + " is an unknown symbol.", true);
		}
		ClassifyCode obj = tickerToNamedObject(t);
		return obj;
	}




	protected ClassifyCode tickerToNamedObject(TickerService.Ticker t) {
		// Editing shows the symbol label rather than the id stored as the name.
		ClassifyCode obj = new ClassifyCode(){

			@Override
			public String getTextToEdit() {
				return getLabel();
			}};
		obj.setLabel(t.getSymbol());
		obj.setDescription(t.getCompany());
		obj.setName(t.getId());
		return obj;
	}

	@Override
	public String getSep() {
		return "is";
	}

	@Override
	public List<ClassifyCode> parseValues(String key) {
		List<TickerService.Ticker> tickers = TickerService.get().parse(key);
		// Each parsed ticker is converted the same way as in get, so parsed and looked-up codes
		// look alike.
		List<ClassifyCode> accum = new NamedList<ClassifyCode>(new ClassifyCode[0]);
		for (TickerService.Ticker ticker : tickers) {
			accum.add(tickerToNamedObject(ticker));
		}
		return accum;
	}
	
	
}
