/*
 * Keeps cut terms on a stack so the most recently cut term is pasted first. addClip detaches a
 * term from its parent and pushes it. peek returns the newest live term and drops dead ones off
 * the top. popClip removes the newest term and repairs it against the current strategy before
 * returning it. Only detached, live terms are expected to sit in the stack.
 */
package eye.vodel.term;

import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;

import java.util.HashSet;
import java.util.LinkedList;

public class TermClipboardVodel extends Vodel {

	

	/**
	 * Newest clip is at the head, because push adds there and both peek and poll read from there.
	 */
	private final LinkedList<TermVodel> clips = new LinkedList<TermVodel>();

	

	public TermClipboardVodel() {
	}


	public void addClip(TermVodel child) {
		child.checkDead();
		// Detaching here keeps the rule asserted in peek that a clipped term has no parent.
		child.removeFromParent();
		clips.push(child);
	}

	public void clearAll() {
		clips.clear();
	}

	public boolean isClipped(Vodel o) {
		return clips.contains(o);
	}



	public TermVodel peek() {
		if (clips.size() == 0) {
			return null;
		}
		TermVodel answer = clips.peek();
		// Dead terms on top are popped and the search recurses, so several stale clips are skipped
		// in one call; an empty stack ends with null.
		if (! answer.isLive())
		{
			clips.pop();
			return peek();
		}
		assert !isAChildDead(answer) : answer + " should not have dead children";
		answer.checkDead();
		assert answer.getParent() == null :
			answer + " is already attached to " + answer.getParent() + " so why is it in the cut buffer?";
		return answer;

	}


	public TermVodel popClip() {
		TermVodel termToPaste = clips.poll();
		if (termToPaste == null) {
			return null;
		}
		assert termToPaste.isLive() : termToPaste.toPrettyString() + " is dead and should not be";

		// repair the pasted term and relabel references to the variables it collected
		HashSet<TermVodel> vars = new HashSet<TermVodel>();
		// repairAfterPaste fills vars with the variable terms it collected; the visit below
		// relabels value terms that point at one of them with that variable's simple name.
		termToPaste.repairAfterPaste(StrategyVodel.get(), vars);
		if (vars.size() > 0) {
			termToPaste.getChildren().visit(new VodelVisitor<ValueTermVodel>(ValueTermVodel.class) {
				@Override
				public boolean beginVisit(ValueTermVodel value) {
					if (value.getValue() instanceof TermVodel && vars.contains(value.getValue() )) {
						TermVodel v = (TermVodel) value.getValue();
						value.setRawValue(v, v.getSimpleName());
					}
					return true;
				}
			});
		}
		return termToPaste;
	}


	public boolean removeClip(TermVodel clip) {
		return clips.remove(clip);

	}


	/**
	 * Visits every descendant and reports true if at least one is not live; the visitor keeps
	 * looking after the first hit.
	 */
	private boolean isAChildDead(TermVodel answer) {
		CheckForDeadChild visitor = new CheckForDeadChild();
		answer.getChildren().visit(visitor);
		return visitor.deadChild;
	}



	public final class CheckForDeadChild extends VodelVisitor<Vodel> {
		boolean deadChild;


		@Override
		public boolean beginVisit(Vodel vodel) {
			if (! vodel.isLive()) {
				deadChild = true;
			}
			return true;
		}
	}



}
