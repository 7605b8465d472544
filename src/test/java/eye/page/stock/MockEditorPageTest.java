/*
 * Checks that a MockEditorPage loads a strategy record and edits its terms. Before each test the
 * page gets an empty StrategyDatum, a mock connection holding a one-row ticker table and a record
 * whose strategy field nests the BREAKOUT YAML. Only then is it run. One test reads the record
 * back through Env and the strategy YAML. The other types formulas into a blank term as the editor
 * would. Teardown closes the services, clears Env and resets the testing flag, so each test begins
 * with a new page.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import eye.EyeInfo;
import eye.client.service.stock.MockEqClientAuthService;
import eye.client.yaml.StrategyDatum;
import eye.prop.OpType;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.TsvLoader;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;
import eye.vodel.term.userparser.TermParserService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The offline editor harness: a trading model page run in Mode.mock, without views or server. */
class MockEditorPageTest {

   /** a strategy as the server keeps it (StrategyDatum's format) */
   static final String BREAKOUT = "var-breakout:\n"
         + "  op: var-root\n"
         + "  args:\n"
         + "  - name: breakout\n"
         + "    op: greater-than\n"
         + "    args:\n"
         + "    - {type: numOp, prop: Close, local: true}\n"
         + "    - op: times\n"
         + "      args:\n"
         + "      - {type: numOp, prop: Open, local: true}\n"
         + "      - {type: numOp, value: 2.0, local: true}\n"
         + "      local: true\n"
         + "    local: false\n"
         + "  local: true\n";

   MockEditorPage page;

   @BeforeEach
   void runPage() {
      // Set before the page is built and reset in closePage, so the static flag does not stay on
      // for other test classes.
      EyeInfo.TESTING = true;
      page = new MockEditorPage();
      page.datum = new StrategyDatum();
      // the mock server answers the one request made while the services start: the ticker universe
      MockConnectionService server = new MockConnectionService();
      // One ticker row, SPY, with an empty EndDate; this table is all the ticker universe the page
      // will see.
      EyeRecord tickers = new EyeRecord();
      tickers.setName(TickerService.PATH);
      tickers.set("tickers", TsvLoader.load("TickerId\tCompany\tBeginDate\tEndDate\tSymbol\tExchange\tDescription\n"
            + "s-SPY-20060203\tSPDR S&P 500\t2006-02-03\t\tSPY\tNYSE\tindex fund\n", true));
      server.mockData.put(tickers);
      // Added before run, since the services start during run and the ticker request is made then.
      page.extraServices.add(server);
      // The (?m)^ pattern indents every line by two spaces, nesting the strategy under
      // "strategy:": "var-breakout:" becomes "  var-breakout:" and "  op: var-root" becomes "
      // op: var-root". In Java's MULTILINE mode ^ does not match at the very end of input, so the
      // final newline gets no trailing spaces.
      page.setRecord(EyeRecord.load("id: 7\nrecordAccount: " + MockEqClientAuthService.DEFAULT_ACCOUNT
            + "\nstrategy:\n" + BREAKOUT.replaceAll("(?m)^", "  ")));
      // Must come after datum, services and record are set, since run loads the record into the
      // strategy.
      page.run();
   }

   @AfterEach
   void closePage() {
      ServiceUtil.ensureClosed();
      Env.clear();
      EyeInfo.TESTING = false;
   }

   @Test
   void runLoadsTheRecordIntoTheStrategy() {
      assertSame(page, Env.getPage());
      assertEquals(Long.valueOf(7), page.getRecordId());
      assertFalse(page.errorOnLoad);
      // The record's recordAccount is the mock auth service's default account, which is the
      // account signed in.
      assertFalse(page.browsing, "the record is of the signed-in account");
      TermVodel breakout = Env.get("breakout");
      // The printed form prefixes the var's name and brackets the times operand.
      assertEquals("breakout:Close > (Open * 2)", breakout.toPrettyString());
      // the unnamed scratch root of the harness comes first, then the loaded var as it was
      String yaml = page.getStrategyYaml();
      // Cutting at the var's key skips the scratch root. Equality with BREAKOUT means the var, its
      // local flags included, comes back unchanged and at its own two-space indent, not the four
      // it had inside the record.
      assertEquals(BREAKOUT, yaml.substring(yaml.indexOf("var-breakout:")));
   }

   @Test
   void typedFormulaIsParsedIntoTermsAndPrintedBack() {
      RootTermVodel root = new RootTermVodel();
      page.strategy.add(root);
      ValueTermVodel blank = new ValueTermVodel(OpType.boolOp);
      blank.setName("signal");
      // Like "local: false" on the named var in BREAKOUT.
      blank.setLocal(false);
      root.add(blank);

      // what the editor's TermView does with typed text
      TermVodel signal = blank.callSetValue("Close > Open * 2");
      // The parsed term replaces the blank and takes over its name, so Env resolves "signal" to
      // it.
      assertSame(signal, Env.get("signal"));
      assertSame(Ops.GREATER_THAN, signal.op);
      // Multiplication binds tighter: "Close > Open * 2" parses as Close > (Open * 2), so child 1
      // of the comparison is the times term.
      assertSame(Ops.MULT, signal.getChild(1).op);
      assertEquals("signal:Close > (Open * 2)", signal.toPrettyString());

      // a plain value goes through the ValueParserService
      ValueTermVodel two = (ValueTermVodel) signal.getChild(1).getChild(1);
      // A plain number keeps the same term object and stores it as the double 3.0, where a formula
      // returned a new term.
      assertSame(two, two.callSetValue("3"));
      assertEquals(3.0, two.getValue());

      TermVodel reparsed = TermParserService.parse("Close > (Open * 3)");
      assertEquals("Close > (Open * 3)", reparsed.toPrettyString());
      // The whole formula now prints with 3, so editing the constant changed the tree that signal
      // holds.
      assertEquals("signal:" + reparsed.toPrettyString(), signal.toPrettyString());
   }
}
