package eye.vodel;

/** Walks a vodel tree, visiting each vodel.
 * Not thread-safe.
 * @see FieldVodelVisitor
 * 
 */
public abstract class VodelVisitor<W extends Vodel> {
   public boolean stopped;

   public Object result;

   public Class clazz;
   
   public VodelVisitor() {
   }

   public VodelVisitor(Class clazz) {
      this.clazz = clazz;
   }

   public abstract boolean beginVisit(W vodel);

   /** Called after a vodel has been visited; does nothing by default.
    */
   public void endVisit(W vodel) {
   }

   public void stop() {
      stopped = true;
   }

   public void stop(Object result) {
      // The result is stored before stopped is set, so a stopped visitor already carries its
      // result.
      this.result = result;
      stop();
   }
}
