package eye.vodel;

/** Visits the vodels that are also fields.
 */
public abstract class FieldVodelVisitor extends VodelVisitor {
   private boolean includeOnlyDataBoundFields;

   /**
    * Makes an unbound visitor (that iterates over all fields)
    */
   public FieldVodelVisitor() {
   }

   public FieldVodelVisitor(boolean includeOnlyDataBoundFields) {
      setIncludeOnlyDataBoundFields(includeOnlyDataBoundFields);
   }

   @Override
   public final boolean beginVisit(Vodel vodel) {
      if (vodel instanceof FieldVodel) {
         FieldVodel<?> field = (FieldVodel<?>) vodel;
         boolean include = !isIncludeOnlyDataBoundFields() || field.isTiedToRecord();
         if (include) {
            visit(field);
         }
      }
      return true;
   }

   /** Does nothing; fields are visited in beginVisit.
    */
   @Override
   public final void endVisit(Vodel field) {
   }

   public boolean isIncludeOnlyDataBoundFields() {
      return includeOnlyDataBoundFields;
   }

   public void setIncludeOnlyDataBoundFields(boolean includeOnlyDataBoundFields) {
      this.includeOnlyDataBoundFields = includeOnlyDataBoundFields;
   }

   public abstract void visit(FieldVodel<?> field);

}
