/*
 * Declares the hooks every game screen must implement and two shared drawing helpers.
 * GameLoader.selectGame creates subclasses by class name, calls attach on the new one and calls
 * release on the one it replaces. Both helpers draw a grey drop shadow offset two pixels right and
 * down, then a white face with a black border, and finish with black as the current colour.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public abstract class BaseCanvas extends Canvas implements CommandListener
{
    public abstract void onServerMessage(int status, QueryString response);
    
    public abstract void setMode(int mode);

    public abstract void attach(GameData game, Main baseMidlet);

    public abstract void applyServerState(String state);

    public abstract void reset();

    public abstract void requestRedraw();

    public abstract void startObserving();

    public abstract void onStop();

    public abstract boolean canStart();

    public abstract void onStart();

    public abstract void startRound();

    public abstract void release();

    public abstract void startLoop();

    public abstract void onReply(String code, boolean yes);

    public abstract void updateCommands();

    public abstract void stopLoop();

    /**
     * centerX is the horizontal centre of the label and bottomY its bottom edge; text width is
     * summed per character.
     */
    public static void drawLabel(Graphics g, String text, int centerX, int bottomY)
    {
        Font font = g.getFont();
        // Width is the sum of each character's width rather than one string measurement.
        int textWidth = 0;
        for(int i = 0; i < text.length(); i++)
        {
            textWidth += font.charWidth(text.charAt(i));
        }
        int textHeight = font.getHeight();
        int halfWidth = textWidth / 2;
        int halfHeight = textHeight / 2;
        g.setColor(150, 150, 150);
        // The box is 10 pixels wider and 6 taller than the text. With text width 40 and centerX
        // 88, the white box starts at x 61 and its shadow at x 63, both 50 wide.
        g.fillRect(centerX - halfWidth - 5, bottomY - textHeight - 3, textWidth + 10, textHeight + 6);
        g.setColor(255, 255, 255);
        g.fillRect(centerX - halfWidth - 7, bottomY - textHeight - 5, textWidth + 10, textHeight + 6);
        g.setColor(0, 0, 0);
        g.drawRect(centerX - halfWidth - 7, bottomY - textHeight - 5, textWidth + 10, textHeight + 6);
        g.setColor(0, 0, 0);
        // The text's bottom sits at bottomY, one pixel above the box's bottom edge at bottomY + 1.
        g.drawString(text, centerX, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * width and height are the screen's: a 176x208 screen gives a 146x171 panel 13 pixels in from
     * the top-left.
     */
    public static void drawPanel(Graphics g, int width, int height)
    {
        g.setColor(150, 150, 150);
        // The shadow is drawn first so the white panel drawn two pixels up and left covers all but
        // its right and bottom edges.
        g.fillRoundRect(15, 15, width - 30, height - 37, 9, 9);
        g.setColor(255, 255, 255);
        g.fillRoundRect(13, 13, width - 30, height - 37, 9, 9);
        g.setColor(0, 0, 0);
        g.drawRoundRect(13, 13, width - 30, height - 37, 9, 9);
    }
    
    public abstract boolean isInactive();

    /**
     * commandAction is redeclared abstract, so each game handles its own commands.
     */
    public abstract void commandAction(Command cmd, Displayable disp);
    
}
