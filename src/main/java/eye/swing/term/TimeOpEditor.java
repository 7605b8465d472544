/*
 * Edits which time op a term uses. Empty text, or text still equal to the current label, offers
 * every time op. Otherwise the prefix matches are offered, sorted by ascending rank.
 */
package eye.swing.term;

import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.OpEditor;
import eye.util.StringUtil;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.TimeOp;

import java.util.Comparator;
import java.util.List;

public class TimeOpEditor extends OpEditor {

	@Override
	protected List createSuggestions(String newText) {
		if (newText.equals(((TermVodel) vodel).op.getLabel())
			|| StringUtil.isEmpty(newText)) {
			List<TimeOp> list = TimeOp.OPS.getListCopy();
			return list;
		} else {
			List<TimeOp> l = TimeOp.OPS.getPrefixMatches(newText);
			l.sort(Comparator.comparing(a -> a.rank));
			return l;
		}
	}

	@Override
	protected void doBegin() {
		super.doBegin();
		showHints();
	}

	@Override
	protected void doFinish() {
		Operator maybeOp = TimeOp.OPS.getGoodMatch(input.getText());
		// Unmatched text falls back to DAYS. The button is told to change op only when the result
		// differs from the current one.
		if (maybeOp == null)
			maybeOp = TimeOp.DAYS;
		if (maybeOp != ((TermVodel) vodel).op) {
			OpButton button = (OpButton) display;
			button.callSetOp(maybeOp);
		}
	}

	@Override
	protected String getEditText() {
		Operator op = ((TermVodel) vodel).op;
		return op.getLabel();
	}
}
