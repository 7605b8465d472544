package eye.transfer;

import eye.EyeConstants;
import eye.NameInfo;
import eye.data.stock.StockData;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.FileUtil;
import eye.util.JSoupUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlRepresenter {
   public static boolean DEBUG;
   /**
    * Used by formatCell for every cell and can be swapped, for example for a TickerFormatter,
    * before tables are appended.
    */
   public EyeTableFormatter formatter = new EyeTableFormatter();
   /**
    * Holds the table most recently passed to a table-appending overload.
    */
   EyeTable source;
   private final Document doc;
   /**
    * Decides at serialization time whether createCss scales the font size.
    */
   private boolean addScale;
   /**
    * Receives raw appends, headings, inserts and new wrapper divs; it starts as the body and
    * setTarget changes it.
    */
   private Element target;
   /**
    * Placeholder text that toHtml replaces with the CSS in the serialized output.
    */
   private static final String CSS_TOKEN = "THIS_IS_REPLACED_BY_REAL_CSS";

   public HtmlRepresenter() {
      // Loads the template resource default.story.html.
      this("default", defaultAddScale());
   }

   public HtmlRepresenter(Document doc, boolean addScale) {
      this.doc = doc;
      this.addScale = addScale;
      Element style = elem("style");
      // Writes only the placeholder here so the CSS, with its scale, is produced when the page is
      // serialized.
      style.html(CSS_TOKEN);
      doc.head().appendChild(style);
      target = doc.body();
   }

   public HtmlRepresenter(String resource) {
      this(resource, defaultAddScale());
   }

   public HtmlRepresenter(String resource, boolean addScale) {
      // The suffix is appended to the name, so a resource of "summary" loads "summary.story.html".
      this(Jsoup.parse(StockData.getResource(resource + ".story.html")), addScale);
   }

   public static final void checkForMonte(EyeTable source) {
      // Needs more than four columns, "Returns" in the name of column 1 and "Monte of" in the name
      // of column 3; for example Ticker, Returns, X, Monte of Y, Z becomes Ticker, X, Monte of Y,
      // Z.
      boolean isMonte = source.getColumnCount() > 4 && source.getColumnName(1).contains("Returns") && source.getColumnName(3).contains("Monte of");
      if (isMonte) {
         String colNameStr = source.getColumnName(1);
         source.removeColumn(colNameStr);
      }
   }

   private static boolean defaultAddScale() {
      // Font scaling is on by default only while the UI is running.
      return ServiceEnv.get().isRunningUI();
   }

   public void append(CharSequence html) {
      // The text is parsed as HTML, not escaped.
      target.append(html.toString());
   }

   public void append(Element child, String id) {
      // A null id means the current target; otherwise the element must exist, because with
      // assertions off a missing id fails on appendChild.
      if (id == null) {
         target.appendChild(child);
      } else {
         Element e = doc.getElementById(id);
         assert e != null : id + " should be in " + doc;
         e.appendChild(child);
      }
   }

   public Element append(EyeTable source) {
      return append(source, (String) null);
   }

   public Element append(EyeTable source, Element wrapper) {
      this.source = source;
      // <table class="zebra eq-table">
      Element table = elem("table");
      table.addClass("zebra");
      table.addClass("eq-table");
      // Only a non-empty name yields an id, so a name of "perf" gives "table-perf".
      if ((source.getName() != null) && (false == source.getName().isEmpty())) {
         table.attr("id", "table-" + source.getName());
      }
      wrapper.addClass("data-table");
      wrapper.appendChild(table);
      Element body = table.appendElement("tbody");
      // header row: <tr><th>...</th>...</tr>
      Element headerRow = body.appendElement("tr");
      String name;
      for (int colIdx = 0; colIdx < source.getColumnCount(); colIdx++) {
         name = source.getColumnNames().get(colIdx);
         String handle = getHtmlHandle(source, colIdx);
         // Each header cell gets a tooltip span only when the column has a description.
         String elemText = "<th class=tooltip>" + handle;
         String tooltipText = source.getColumnDescription(name);
         if (StringUtil.hasContent(tooltipText)) {
            elemText += "<span class=tooltiptext>" + tooltipText + "</span>";
         }
         elemText += "</th>";
         headerRow.append(elemText);
      }
      for (int rowIndex = 0; rowIndex < source.getRowCount(); rowIndex++) {
         Element row = body.appendElement("tr");
         Object maybeTitle = source.getValueAt(rowIndex, 0);
         // Copies a title='...' from a string in the first column onto the row, so "<a
         // title='Apple'>AAPL</a>" gives the row the title Apple; without a closing quote no title
         // is set.
         if (maybeTitle instanceof String && ((String) maybeTitle).contains("title")) {
            String title = (String) maybeTitle;
            int titleStart = title.indexOf("title='");
            if (titleStart >= 0) {
               int start = titleStart + "title='".length();
               int end = title.indexOf("'", start);
               if (end >= 0) {
                  row.attr("title", title.substring(start, end));
               }
            }
         }
         for (int colIndex = 0; colIndex < source.getColumnCount(); colIndex++) {
            String value = formatCell(source, rowIndex, colIndex);
            row.append(value);
         }
      }
      return table;
   }

   public Element append(EyeTable source, String id) {
      this.source = source;
      // This can remove a column from the caller's table before it is rendered.
      checkForMonte(source);
      // <table class="zebra">
      Element table = elem("table");
      table.addClass("zebra");
      Element wrapper;
      // A known id reuses that element as the wrapper; an unknown id trips the assertion, or falls
      // back to a new div under the target when assertions are off.
      if (id != null) {
         wrapper = doc.getElementById(id);
         if (wrapper == null) {
            assert false : id + " should be a known id";
            wrapper = doc.createElement("div");
            target.appendChild(wrapper);
         }
      } else {
         wrapper = doc.createElement("div");
         target.appendChild(wrapper);
      }
      // Overwrites the table's name with the id, so a null id leaves the table element with no id
      // attribute.
      source.setName(id);
      return append(source, wrapper);
   }

   public void append(String html, String id) {
      // The id must exist, since the element is used without a check, and the HTML is inserted
      // unescaped.
      Element tag = doc.getElementById(id);
      tag.append(html);
   }

   public void appendAsKeyValueSet(String id, EyeTable... sources) {
      // The header shows a non-breaking space over the keys and nothing over the values.
      appendAsKeyValueSet(id, "&nbsp;", "", sources);
   }

   /**
    * Appends the columns of all given tables as rows of a single key/value table.
    * @param id
    * @param headerLabel
    * @param valueLabel
    * @param sources
    */
   public void appendAsKeyValueSet(String id, String headerLabel, String valueLabel, EyeTable... sources) {
      // Appending follows append(Element, String), so a null id means the current target.
      Element formatted = formatAsKeyValueMap(headerLabel, valueLabel, sources);
      append(formatted, id);
   }

   /**
    * Appends the columns of the table as key/value rows split over two side-by-side tables.
    * @param id
    * @param source
    */
   public void appendAsTwoColumnKeyValueSet(String id, EyeTable source) {
      Element formatted = formatAsTwoColumnKeyValueMap(source);
      append(formatted, id);
   }

   public String createCss(boolean addScale) {
      // The CSS is the text of the table.css resource followed by a body rule.
      String loc = StockData.getResource("table.css");
      int fontSize = 14;
      if (addScale) {
         // The base size is 14px before scaling, and the !important rule overrides body font sizes
         // coming from table.css.
         fontSize = Sizes.scale(fontSize);
      }
      String extra = "body{font-size: " + fontSize + "px!important;overflow:visible;}";
      return loc + extra;
   }

   public Element elem(String tagName) {
      return doc.createElement(tagName);
   }

   public Element elem(String tagName, String className) {
      Element elem = elem(tagName);
      // Sets the whole class attribute, replacing any earlier classes.
      elem.attr("class", className);
      return elem;
   }

   public Document getDoc() {
      return doc;
   }

   public String getHtmlHandle(EyeTable table, int colIdx) {
      // An explicit column label wins; otherwise the name is reduced to text and mapped through
      // NameInfo.getLabel.
      String label = table.getLabel(colIdx);
      if (label != null) {
         return label;
      }
      String name = table.getName(colIdx);
      String result = JSoupUtil.toText(name);
      result = NameInfo.getLabel(result);
      // Labels under ten characters are kept on one line, so "P/E" becomes "<nobr>P/E </nobr>".
      if (result.length() < 10) {
         result = "<nobr>" + result + " </nobr>";
      }
      return result;
   }

   public void h1(String text) {
      // rendered as h2, same as h2()
      target.append("<h2>" + text + "</h2>");
   }

   public void h2(String text) {
      target.append("<h2>" + text + "</h2>");
   }

   public Element insert(EyeTable source, int index, String style) {
      // The styled wrapper div is placed at position index among the target's children; unlike
      // append by id, this path neither drops the Monte column nor renames the table.
      Element e = doc.createElement("div");
      e.attr("style", style);
      target.insertChildren(index, ListUtil.create(e));
      return append(source, e);
   }

   public void insert(String prefix) {
      Element e = doc.createElement("div");
      e.html(prefix);
      // The prefix HTML becomes the first child of the target.
      target.insertChildren(0, e);
   }

   public void setTarget(Element target) {
      this.target = target;
   }

   public Document toDoc() {
      // Each call adds another style element with the real CSS, and the placeholder style stays in
      // the head.
      Element style = elem("style");
      style.html(createCss(addScale));
      doc.head().appendChild(style);
      if (DEBUG) {
         // The path is the eq directory string joined directly to "./temp.html".
         File file = new File(EyeConstants.getEqDir() + "./temp.html");
         FileUtil.save(file, doc.html());
         Log.warning("Saved temporary html in " + file.getAbsolutePath());
      }
      return doc;
   }

   public String toHtml() {
      // The replacement happens only in the string, so the document keeps its placeholder and
      // repeated calls give the same output.
      String output = doc.toString();
      output = output.replace(CSS_TOKEN, createCss(addScale));
      if (DEBUG) {
         File file = new File(EyeConstants.getEqDir() + "./temp.html");
         FileUtil.save(file, output);
         Log.warning("Saved temporary html in " + file.getAbsolutePath());
      }
      return output;
   }

   /**
    * Builds one bold key cell, with an optional tooltip, and its value taken from row 0.
    */
   private void addKeyValue(EyeTable keyValueTable, int colIdx, Element row) {
      String handle = getHtmlHandle(keyValueTable, colIdx);
      String elemText = "<td class=tooltip> <b>" + handle;
      String tooltipText = keyValueTable.getColumnDescription(colIdx);
      if (StringUtil.hasContent(tooltipText)) {
         elemText += "<span class=tooltiptext>" + tooltipText + "</span>";
      }
      elemText += "</b></td>";
      row.append(elemText);
      String value = formatCell(keyValueTable, 0, colIdx);
      row.append(value);
   }

   /**
    * Each column of each table becomes a row whose value comes from row 0, so tables with 3 and 2
    * columns give one header row plus 5 rows.
    */
   private Element formatAsKeyValueMap(String headerLabel, String valueLabel, EyeTable... keyValueTables) {
      // <table class="zebra">
      Element tableElem = elem("table");
      tableElem.addClass("zebra");
      //<tbody>
      Element tBody = tableElem.appendElement("tbody");
      // <tr><th>label</th><th>value</th></tr>
      Element trRow = tBody.appendElement("tr");
      trRow.append("<th>" + headerLabel + "</th><th>" + valueLabel + "</th>");
      for (EyeTable keyValueTable: keyValueTables) {
         for (int colIdx = 0; colIdx < keyValueTable.getColumnCount(); colIdx++) {
            String handle = getHtmlHandle(keyValueTable, colIdx);
            Element row = tBody.appendElement("tr");
            String elemText = "<td class=tooltip> <b>" + handle;
            String tooltipText = keyValueTable.getColumnDescription(colIdx);
            if (StringUtil.hasContent(tooltipText)) {
               elemText += "<span class=tooltiptext>" + tooltipText + "</span>";
            }
            elemText += "</b></td>";
            row.append(elemText);
            String value = formatCell(keyValueTable, 0, colIdx);
            row.append(value);
         }
      }
      return tableElem;
   }

   /**
    * Even column indices go to the first table and odd ones to the second, so 5 columns put 0, 2
    * and 4 on the left and 1 and 3 on the right.
    */
   private Element formatAsTwoColumnKeyValueMap(EyeTable keyValueTable) {
      // <table class="zebra">
      Element tableElem1 = elem("table");
      tableElem1.addClass("zebra");
      //<tbody>
      Element tBody1 = tableElem1.appendElement("tbody");
      // <tr><th colspan=2></th></tr>
      Element trRow1 = tBody1.appendElement("tr");
      trRow1.append("<th colspan=2>&nbsp;</th>");
      Element tableElem2 = elem("table");
      tableElem2.addClass("zebra");
      //<tbody>
      Element tBody2 = tableElem2.appendElement("tbody");
      // <tr><th colspan=2></th></tr>
      Element trRow2 = tBody2.appendElement("tr");
      trRow2.append("<th colspan=2>&nbsp;</th>");

      // alternate columns between the first and the second table
      for (int colIdx = 0; colIdx < keyValueTable.getColumnCount(); colIdx++) {
         Element row = tBody1.appendElement("tr");
         addKeyValue(keyValueTable, colIdx, row);
         // This guard skips the second table when the last column has an odd count and no partner.
         if (colIdx < keyValueTable.getColumnCount() - 1) {
            colIdx++;
            Element row2 = tBody2.appendElement("tr");
            addKeyValue(keyValueTable, colIdx, row2);
         }
      }
      // <div class="eq-split-col">
      Element wrapper = elem("div", "eq-split-col");
      wrapper.appendChild(tableElem1);
      wrapper.appendChild(tableElem2);
      return wrapper;
   }

   private String formatCell(EyeTable source, int rowIndex, int colIndex) {
      // The formatter's output goes into the cell without escaping.
      String value = "<td>" + formatter.format(source, rowIndex, colIndex) + "</td>";
      return value;
   }

   public static class EyeTableFormatter {
      public final String format(EyeTable source, int rowIndex, int colIndex) {
         Object obj = source.getValueAt(rowIndex, colIndex);
         // A null value renders as an empty cell.
         if (obj == null) {
            return "";
         }
         return formatObject(source, obj, rowIndex, colIndex);
      }

      protected String formatObject(EyeTable source, Object obj, int rowIndex, int colIndex) {
         try {
            // Without column types the generic ObjectUtil formatting is used; otherwise the
            // EyeType at colIndex formats the value.
            if (source.getColumnTypes() == null) {
               return ObjectUtil.format(obj);
            }
            EyeType type = source.getColumnTypes().get(colIndex);
            return type.format(obj);
         } catch (Throwable e) {
            ServiceEnv.adminReport(e);
            return "error:" + e.getMessage();
         }
      }
   }

   public static class TickerFormatter extends EyeTableFormatter {
      /**
       * Created once per formatter with the ticker service available at construction.
       */
      TickerFormatterData data = new TickerFormatterData(TickerService.get());

      @Override
      public String formatObject(EyeTable source, Object obj, int rowIndex, int colIndex) {
         if (colIndex == 0) {
            // Values in the first column are cast to String and treated as ticker ids.
            TickerService.Ticker ticker = data.tickerService.getTickerById((String) obj);
            if (ticker == null) {
               // An unknown id renders as "Missing ticker" followed directly by the id, with no
               // space.
               return "Missing ticker" + obj;
            }
            // Shows the symbol followed by the company name styled in #333333.
            return ticker.getSymbol() + Styles.Fonts.s1(ticker.getCompany(), "#333333");
         }
         return super.formatObject(source, obj, rowIndex, colIndex);
      }
   }
}
