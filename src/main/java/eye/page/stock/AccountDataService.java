/*
 * Account-level data service that sends account tasks, such as add, delete, import, category
 * rename and database reset, to the server under named locks. It also fetches lists of available
 * records.
 */
package eye.page.stock;

import eye.client.connection.ClientResponse;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.AuthService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.Map;

public class AccountDataService extends HasAccountDataService<AccountPage> {

   /**
    * Each task name is both the key the action is submitted under and a lock that addLocks
    * registers.
    */
   private static final String TASK_RECORD = "record";
   private static final String TASK_RESET_DB = "resetDB";
   private static final String TASK_REPLACE_CAT = "replaceCat";
   private static final String TASK_IMPORT_OBJECT = "importObject";
   private static final String TASK_DELETE_ACCOUNT = "deleteAccount";
   private static final String TASK_ADD_ACCOUNT = "addAccount";

   public static AccountDataService get() {
      return (AccountDataService) Env.getDataService();
   }

   /**
    * The new account's name, label, description and password travel in one record with local
    * arguments.
    */
   public void addAccount(String name, String label, String description, String password) {
      EyeRecord r = new EyeRecord();
      r.setName(name);
      r.setLabel(label);
      r.setDescription(description);
      r.set("password", password);

      Map<String, String> args = createLocalArgs();

      submitAction(TASK_ADD_ACCOUNT, r, args);
   }

   public String buy(String name) {
      return null;
   }

   public String clearAlert() {
      return null;
   }

   /**
    * Every update record is named after the logged-in user.
    */
   @Override
   public EyeRecord createUpdateRecord() {
      EyeRecord record = super.createUpdateRecord();
      record.setName(AuthService.get().getUserName());
      return record;
   }

   @Override
   public void delete() {
      // Account deletion through this method only shows a message to the user.
      RenderingService.get().report("Currently, you must email support at support@app.example to delete an account");
   }

   /**
    * Sends the id as a string argument and no record.
    */
   public void deleteAccount(long accountId) {
      Map<String, String> args = createLocalArgs();
      args.put("accountId", accountId + "");

      submitAction(TASK_DELETE_ACCOUNT, null, args);
   }

   /**
    * The saved record is also passed to the auth service, so its user data matches the server
    * copy.
    */
   @Override
   public EyeRecord doSave(EyeRecord local) {
      EyeRecord saved = super.doSave(local);
      EqClientAuthService.get().updateFromFetch(saved);
      return saved;
   }

   public final void getAvailableRecords(final EyeType recordType, final ClientResponse r) {
      getAvailableRecords(recordType.name(), r);
   }

   /**
    * Runs lazily under the record lock. The response is stored on r, then delivered either on the
    * rendering thread or straight to onComplete, as r chooses.
    */
   public void getAvailableRecords(final String recordType, final ClientResponse r) {
      assert recordType != null;
      Runnable task = () -> {
         Map<String, String> args = createParams();
         args.put("dataType", recordType);
         EyeRecord response = get(root + "getAvailableRecords", args);
         r.response = response;
         if (r.useDispatchThread()) {
            RenderingService.get().runOnRenderingThread(r, true);
         } else {
            r.onComplete(response);
         }
      };
      runLazy(TASK_RECORD, task);
   }

   /**
    * The content text is parsed into a record, and the record type goes in the "dataType"
    * argument.
    */
   public void importObject(EyeType type, String content) {
      Map args = createLocalArgs();

      args.put("dataType", type.name());
      EyeRecord contentRecord = EyeRecord.load(content);
      submitAction(TASK_IMPORT_OBJECT, contentRecord, args);
   }

   /**
    * Sends the current and new category names together in one record.
    */
   public void renameCat(String current, String replacement) {
      EyeRecord r = new EyeRecord();
      r.set("current", current);
      r.set("rename", replacement);
      submitAction(TASK_REPLACE_CAT, r, createLocalArgs());
   }

   public void resetDB() {
      submitAction(TASK_RESET_DB, null, createLocalArgs());
   }

   @Override
   protected void addLocks() {
      super.addLocks();
      addLock(TASK_RESET_DB);
      addLock(TASK_REPLACE_CAT);
      addLock(TASK_IMPORT_OBJECT);
      addLock(TASK_DELETE_ACCOUNT);
      addLock(TASK_ADD_ACCOUNT);
      addLock(TASK_RECORD);
   }
}
