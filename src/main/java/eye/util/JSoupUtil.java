/*
 * Jsoup helpers that parse HTML strings into plain, compact or pretty text, count ancestors, and
 * read an HTML table into an EyeTable. TextNodeIterator walks text nodes in document order using
 * an explicit stack instead of recursion.
 */
package eye.util;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class JSoupUtil
{
	public static String cleanAndCompress(String result)
	{
		Document d = Jsoup.parse(result);
		// Indentation and pretty printing are turned off, so the output gets no added whitespace.
		d.outputSettings().indentAmount(0).prettyPrint(false);
		return d.html();
	}

	/**
	 * The walk starts at item itself and counts every element named tagBetween up to and including
	 * the first tagEnd. For a td inside a tr inside a table, ("tr", "table") gives 1. If no tagEnd
	 * is found, the count runs up to the root.
	 */
	public static int getAncestorCount(Element item, String tagBetween, String tagEnd)
	{
		int count = 0;
		while (item != null)
		{

			if (item.tagName().contentEquals(tagBetween)) count++;
			if (item.tagName().contentEquals(tagEnd)) return count;

			item = item.parent();

		}
		return count;
	}


	public static EyeTable getTable(String tableId, Document doc)
	{
		EyeTable accum = new EyeTable();
		Element table = doc.getElementById(tableId);
		if (table == null) throw new UserException(tableId + " not found\n\n" + doc, false);

		Elements rows = table.select("tr");

		for (Element rowElem : rows)
		{
			ArrayList<String> row = new ArrayList();
			Elements tds = rowElem.select("td");
			for (Element td : tds)
			{
				String content = td.text().trim();
				// Blank or whitespace-only cells are stored as null.
				if (StringUtil.hasContent(content)) row.add(content);
				else
					row.add(null);
			}

			// the first row supplies the column names
			if (accum.getColumnNames().size() == 0)
			{
				// Header cells must all have text; a row without td cells leaves the columns
				// empty, so the next row becomes the header.
				for (String label : row)
				{
					assert (label != null);
					accum.addColumn(label, EyeType.String);
				}
			}
			else
				accum.addRow(row.toArray());
		}

		return accum;

	}

	public static String getText(Document doc, String tag)
	{
		Element el = doc.selectFirst(tag);
		if (el == null) return null;
		String val = el.text().trim();
		// An element whose text is empty after trimming is reported as null, the same as a missing
		// element.
		return val.isEmpty() ? null : val;
	}

	public static String toPrettyString(String source)
	{
		return Jsoup.parse(source).toString();
	}

	public static String toText(String html)
	{
		return Jsoup.parse(html).text();
	}

	/**
	 * an iterator that iterates JSOUP nodes in the order they occur in XML.
	 */
	public static class TextNodeIterator implements Iterator<TextNode>, Iterable<TextNode>
	{
		/**
		 * Nodes still to visit; children are pushed in reverse, so the first child pops first and
		 * the walk is pre-order.
		 */
		private final Deque<Node> stack = new ArrayDeque<Node>();
		/**
		 * Lookahead slot, where null means the walk is exhausted.
		 */
		private TextNode next;

		/** constructor for root (omit <body> tag) */
		public TextNodeIterator(final Document root)
		{
			this(root.body());
		}

		public TextNodeIterator(final Element root)
		{
			this.pushChildrenReversed(root);
			// Primes the lookahead, so hasNext is correct before the first next call.
			this.advance();
		}

		@Override
		/** hasNext */
		public boolean hasNext()
		{
			return null != this.next;
		}

		@Override
		/** iterator */
		public Iterator<TextNode> iterator()
		{
			// Returns itself, so it can be looped over only once.
			return this;
		}

		@Override
		/** next */
		public TextNode next()
		{
			if (null == this.next)
			{
				throw new NoSuchElementException();
			}
			final TextNode result = this.next;
			this.advance();
			return result;
		}

		/**
		 * advance through tree
		 */
		private void advance()
		{
			this.next = null;
			while (!this.stack.isEmpty())
			{
				// Text nodes are yielded; any other node is replaced on the stack by its children,
				// and nodes without children simply drop out.
				final Node n = this.stack.pop();
				if (n instanceof TextNode)
				{
					this.next = (TextNode) n;
					return;
				}
				this.pushChildrenReversed(n);
			}
		}

		/** adds nodes to stack */
		private void pushChildrenReversed(final Node parent)
		{
			for (int i = parent.childNodeSize() - 1; 0 <= i; i--)
			{
				this.stack.push(parent.childNode(i));
			}
		}
	}


}
