/*
 * Account settings panel holding the email-alert checkbox, admin tools, the default tear sheet
 * choice, the brokerage choice and course joining. Tear sheet changes are pushed to the auth
 * service and the home page.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.PageSummaryVodel;

public class AccountSummaryVodel extends PageSummaryVodel {
  public CheckBoxVodel sendEmail = add(new CheckBoxVodel("sendEmail", "Email me buy/sell alerts?"));
  public AdminVodel admin;
  public RefVodel tearSheet;
  public ComboBoxVodel<String> brokerage;
  public JoinCourseVodel joinCourse;

  public AccountSummaryVodel(String newDefaultDescription) {
    super(newDefaultDescription);
    sendEmail.setValue(true,false);
    admin = add(new AdminVodel());
    createBrokerage();
    tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
    tearSheet.setDefaultContent("Use Default Tear Sheet");
    tearSheet.setLabel("Default tear sheet");
    // Only user edits act. An empty choice falls back to the synopsis ref, and the home page is
    // flagged to refresh on reload and given the new tear sheet value.
    tearSheet.addValueChangeHandler(e -> {
      EyeRef ref = tearSheet.getValue();

      if( e.userInput) {
         if( ref == null || ref.isEmpty()) {
           ref = NavService.get().ensureSynopsisRef();
         }
         EqClientAuthService.get().setTearSheet(ref);

        HoldingPage home = NavService.get().getHome();
        home.updateOnReload = true;
         home.tearSheet.setRawValue(tearSheet.getValue());
       }
    });
    joinCourse = add(new JoinCourseVodel());
    joinCourse.showPublic = true;

  }

  protected void createBrokerage() {
    brokerage = add(new ComboBoxVodel());
    brokerage.setName("brokerage");
    brokerage.setSource(
            new String[] {"not selected", "Interactive Brokers", "Ally Invest", "Tradier", "Simulator"} );
    brokerage.setLabel("Connect to brokerage");
    brokerage.labelPos = FieldVodel.LabelPos.Section;

    // Students can only pick Simulator, and the box is disabled. Other users picking the Ally
    // Invest entry get a contact message, and the box goes back to Simulator without firing
    // another change.
    if (EqClientAuthService.get().isStudent()) {
      brokerage.setSource(new String[] {"Simulator"});
      brokerage.setEnabled(false);
    } else {
      brokerage.addValueChangeHandler(e -> {
        if( e.userInput && brokerage.getValue() == "Ally Invest") {
          RenderingService.get().report("Please contact support@app.example to set up  Ally Integration");
          brokerage.setValue("Simulator", false);
        }
      });
    }
  }
}
