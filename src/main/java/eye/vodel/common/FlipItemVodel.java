package eye.vodel.common;

import eye.vodel.Vodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A flip item has a question that you format as you like the answer at the foot of the card.
 * So for example "What is %color% in French? can have an input of %color% and an answer -- "blue"
 */
public class FlipItemVodel extends StringVodel {

	List<String> quotes;

	List<Vodel> reviewElements;

	List<String[]> reviewStrings;
	/**
	 * The template you use to display the prompt, made of filler strings and vodels.
	 */
	public final List                   template  = new ArrayList();

	public FlipItemVodel(final String name) {
		quotes = new ArrayList<String>();
		reviewElements = new ArrayList<Vodel>();
		reviewStrings = new ArrayList<String[]>();
		setName(name);
	}

	public FlipItemVodel(final String name, final String...quote) {
		this(name);
		for (final String element : quote) {
			quotes.add(element);
		}
	}

	/**
	 * Review elements are also children; review strings are not.
	 */
	public void addReviewElement(final Vodel vodel) {
		reviewElements.add(vodel);
		add(vodel);
	}

	public void addReviewString(final String label, final String value) {
		final String[] field = { label, value };
		reviewStrings.add(field);
	}

	/**
	 * @param filler
	 * @return this item
	 */
	public FlipItemVodel append(final String filler) {
		template.add(filler);
		return this;
	}
 
	
	/**
	 * @param model
	 * @return this item
	 */
	public FlipItemVodel append(final Vodel model) {
		template.add(model);
		add(model);
		return this;
	}

	/**
	 * The getters return the live lists.
	 */
	public List<String> getQuotes() {
		return quotes;
	}

	public List<Vodel> getReviewElements() {
		return reviewElements;
	}

	public List<String[]> getReviewStrings() {
		return reviewStrings;
	}

	public void setQuotes(final List<String> quotes) {
		this.quotes = quotes;
	}

	/**
	 * Replacing the list does not add the new elements as children.
	 */
	public void setReviewElements(final List<Vodel> reviewElements) {
		this.reviewElements = reviewElements;
	}

	public void setReviewStrings(final List<String[]> reviewStrings) {
		this.reviewStrings = reviewStrings;
	}

	@Override
	protected boolean isAllowed(final Vodel child) {
		return true;
	}
}
