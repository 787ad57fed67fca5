package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Base for each game screen; GameLoader creates a subclass by reflection and passes it the shared
 * data through attach.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener
{
    public abstract void onServerMessage(int status, QueryString response);
    
    public abstract void setMode(int mode);

    public abstract void attach(GameData game, Main baseMidlet);

    public abstract void showError(String msg);

    public abstract void reset();

    public abstract void pause();

    public abstract void resume();

    public abstract void onStop();

    public abstract boolean isBusy();

    public abstract void onStart();

    public abstract void refresh();

    public abstract void release();

    public abstract void onHide();

    public abstract void showMessage(String msg, boolean blocking);

    public abstract void onFocus();

    public abstract void onTick();

    /**
     * The width argument is the horizontal centre of the label and posY its bottom edge; text
     * width is summed per character.
     */
    public static void drawLabel(Graphics g, String text, int width, int posY)
    {
        Font font = g.getFont();
        int textWidth = 0;
        for(int i = 0; i < text.length(); i++)
        {
            textWidth += font.charWidth(text.charAt(i));
        }
        int textHeight = font.getHeight();
        int halfWidth = textWidth / 2;
        int halfHeight = textHeight / 2;
        g.setColor(150, 150, 150);
        // Grey shadow is drawn first, 2 pixels right and down, so the white box covers all of it
        // but the lower-right edges.
        g.fillRect(width - halfWidth - 5, posY - textHeight - 3, textWidth + 10, textHeight + 6);
        g.setColor(255, 255, 255);
        g.fillRect(width - halfWidth - 7, posY - textHeight - 5, textWidth + 10, textHeight + 6);
        g.setColor(0, 0, 0);
        g.drawRect(width - halfWidth - 7, posY - textHeight - 5, textWidth + 10, textHeight + 6);
        g.setColor(0, 0, 0);
        g.drawString(text, width, posY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * posX and posY are the full width and height: a 176x208 screen gives a 146x171 panel 13
     * pixels in from the top-left.
     */
    public static void drawPanel(Graphics g, int posX, int posY)
    {
        g.setColor(150, 150, 150);
        g.fillRoundRect(15, 15, posX - 30, posY - 37, 9, 9);
        g.setColor(255, 255, 255);
        g.fillRoundRect(13, 13, posX - 30, posY - 37, 9, 9);
        g.setColor(0, 0, 0);
        g.drawRoundRect(13, 13, posX - 30, posY - 37, 9, 9);
    }
    
    public abstract boolean isReady();

    public abstract void commandAction(Command cmd, Displayable disp);
    
}
