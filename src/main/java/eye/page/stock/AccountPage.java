/*
 * Account-settings page that puts an AccountDataService in place of the data service during
 * configuration, so AccountDataService.get() can cast it. It loads the account with no record id.
 */
package eye.page.stock;

import eye.service.AuthService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

public class AccountPage extends HasAccountPage<AccountSummaryVodel> {

  public AccountPage() {
    setName("Account");

    setType("Account");
    dataPath = "Account";
    setInitialDocks("Account");
  }

  @Override
  public void doRestore() {
    super.doRestore();
    // A reload refreshes data only when updateOnReload has been set.
    if (updateOnReload) {
      Env.getDataService().update();
    }
  }

  @Override
  public EyeType getRecordType() {
    return EyeType.account;
  }

  @Override
  public String getTitle() {
    return "Account settings";
  }

  @Override
  public boolean isHomeFor(PageVodel page) {
    // Never acts as home for another page and never edits a new record.
    return false;
  }

  @Override
  public boolean isNewRecord() {
    return false;
  }

  @Override
  protected void conf(Env env, PageVodel.Mode mode) {
    super.conf(env, mode);
    ServiceUtil.replaceService(new AccountDataService(), false);
  }

  @Override
  protected AccountSummaryVodel createSummary() {
    // The page label is taken from the current user before the summary is built, and it becomes
    // the summary's default description.
    setLabel(AuthService.get().getUserLabel());
    return new AccountSummaryVodel(getLabel());
  }

  @Override
  protected void loadData() {
    Env.getDataService().load(null);
  }

}
