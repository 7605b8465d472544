/*
 * Embeds a JavaFX WebView that loads url once display runs. stopVideo reloads the url with an
 * autoplay query on the JavaFX thread and relies on display having set engine.
 */
package eye.swing;

import eye.swing.fx.EyeFxPanel;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public final class WebVideo extends EyeFxPanel {
  WebEngine engine;

  public String url;

  public WebVideo(String url) {
    this.url = url;
  }

  public void stopVideo() {
    Platform.runLater(() -> engine.load(url + "?autoplay = false"));
  }

  @Override
  protected void display() {
    final WebView webView = new WebView();
    engine = webView.getEngine();
    engine.setJavaScriptEnabled(true);

    engine.load(this.url);
    add(webView);
    engine.setJavaScriptEnabled(true);
  }

}
