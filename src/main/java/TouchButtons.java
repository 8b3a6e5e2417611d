/*
 * Keeps a static list of 26-pixel touch buttons in the bottom screen corners, at most one per
 * type. setButtonMode adds a button of type 1, 2 or 3, or clears them all with mode 0. drawButtons
 * paints each button's icon, and findButtonAt maps a touch point back to a button. Buttons added
 * by successive calls accumulate until mode 0 is requested. On a device without a touch screen
 * every public method returns straight away and nothing is stored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchButtons {
  private static java.util.Vector buttons;
  /**
   * Type of the button being drawn, written by drawButtons on each loop pass.
   */
  private static byte currentType;
  /**
   * Icons are loaded lazily by drawButtons and released by mode 0.
   */
  private static Image tickImage;
  private static Image returnImage;
  private static Image closeImage;

  public static void setButtonMode(int mode) {
    if(!GameMIDlet.self.touchScreen) return;
    ClickArea tickButton;
    // Mode 0 drops the buttons and the cached icons, so the icons are reloaded when buttons come
    // back.
    if(mode == 0) {
      if(GameMIDlet.self.touchScreen) {
        buttons = null;
        tickImage = null;
        returnImage = null;
        closeImage = null;
      }
      return;
    }

    if(mode == 1) {
      (tickButton = new ClickArea()).type = 1;
      // On the listed phone models the tick button takes the bottom-right corner and the other
      // buttons the bottom-left; elsewhere the sides swap, so tick always sits opposite return and
      // close.
      if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
        tickButton.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
      } else {
        tickButton.area = new Rect(0, GameData.screenHeight - 26, 26, 26);
      }
      addButton(tickButton);
    }

    if(mode == 3) {
      (tickButton = new ClickArea()).type = 3;
      if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
        tickButton.area = new Rect(0, GameData.screenHeight - 26, 26, 26);
      } else {
        tickButton.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
      }
      addButton(tickButton);
    }

    // Types 2 and 3 share a corner; if both are added, findButtonAt yields the one added later.
    if(mode == 2) {
      (tickButton = new ClickArea()).type = 2;
      if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
        tickButton.area = new Rect(0, GameData.screenHeight - 26, 26, 26);
      } else {
        tickButton.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
      }
      addButton(tickButton);
    }

  }

  public static void drawButtons(Graphics g) {
    if(!GameMIDlet.self.touchScreen) return;
    for(int i = 0; buttons != null && i < buttons.size(); ++i) {
      ClickArea area;
      // The icon is loaded instead of drawn on the first pass, so a button shows from the
      // following frame.
      if((currentType = (area = (ClickArea)buttons.elementAt(i)).type) == 1) {
        if(tickImage != null) {
          if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, keeping each icon one pixel in from
            // the corner.
            g.drawImage(tickImage, GameData.screenWidth - 1, GameData.screenHeight - 1, 40);
          } else {
            g.drawImage(tickImage, 1, GameData.screenHeight - 1, 36);
          }
        } else {
          tickImage = TextUtil.loadImage("/sys/tick.ps");
        }
      }

      if(currentType == 2) {
        if(returnImage != null) {
          if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
            g.drawImage(returnImage, 1, GameData.screenHeight - 1, 36);
          } else {
            g.drawImage(returnImage, GameData.screenWidth - 1, GameData.screenHeight - 1, 40);
          }
        } else {
          returnImage = TextUtil.loadImage("/sys/return.ps");
        }
      }

      if(currentType == 3) {
        if(closeImage != null) {
          if(GameMIDlet.self.phonemodel.equals("E2") || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("V8")) {
            g.drawImage(closeImage, 1, GameData.screenHeight - 1, 36);
          } else {
            g.drawImage(closeImage, GameData.screenWidth - 1, GameData.screenHeight - 1, 40);
          }
        } else {
          closeImage = TextUtil.loadImage("/sys/close.ps");
        }
      }
    }

  }

  /**
   * Ignores a button whose type is already listed, so repeated setButtonMode calls add no
   * duplicates.
   */
  private static void addButton(ClickArea button) {
    if(!GameMIDlet.self.touchScreen) return;
    if(buttons == null) {
      buttons = new java.util.Vector(1, 1);
    }

    for(int i = 0; buttons != null && i < buttons.size(); ++i) {
      ClickArea area;
      if((area = (ClickArea)buttons.elementAt(i)).type == button.type) {
        return;
      }
    }

    buttons.addElement(button);
  }

  public static ClickArea findButtonAt(int x, int y) {
    if(!GameMIDlet.self.touchScreen) return null;
    ClickArea foundButton = null;

    // Tests each area against a zero-size rect at the point and keeps the last match, or null when
    // none matches.
    for(int i = 0; buttons != null && i < buttons.size(); ++i) {
      Rect buttonArea;
      if(TextUtil.intersects(buttonArea = ((ClickArea)buttons.elementAt(i)).area, new Rect(x, y, 0, 0))) {
        foundButton = (ClickArea)buttons.elementAt(i);
      }
    }

    return foundButton;
  }
}
