/*
 * Gallery page that shows two text boxes, "hello" and "goodbye", each with its own starting text.
 */
package eye.page.museum.vis;

import eye.vodel.common.TextBoxVodel;

public class VisualsForTextBoxPage extends VisualsPage{

   @Override
   public void createVodel() {
      TextBoxVodel hello = new TextBoxVodel("hello", "hello world");
      add(hello);
      TextBoxVodel goodbye = new TextBoxVodel("goodbye", "goodbye world");
      add(goodbye);
   }
}
