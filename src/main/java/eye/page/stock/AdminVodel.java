/*
 * Admin panel with a read-only user table and a way to create an account from pasted text.
 */
package eye.page.stock;

import eye.util.DataEntryException;
import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;

public class AdminVodel extends Vodel {

  public TableVodel users;

  public AdminVodel(){
    setName("Admin");
    users = add(new TableVodel("users"));
    users.setReadOnly(true);
  }

  /**
   * The text must split into exactly four lines: name, label, description and password, each
   * trimmed. For example, "a\nb\nc" gives 3 lines and throws DataEntryException.
   */
  public void addAccount(String text) {
    String[] userRecord = text.split("\n");
    if( userRecord.length != 4) {
      throw new DataEntryException("<HTML>User records must have exactly 4 lines you have " +
              userRecord.length + ": <br/>JaneSample<br/>Jane Sample <br/> Jane Sample's Account <br/>My Password</HTML>");
    }
    String name = userRecord[0].trim();
    String label = userRecord[1].trim();
    String description = userRecord[2].trim();
    String password = userRecord[3].trim();
    AccountDataService.get().addAccount(name, label, description, password);
  }
}
