/*
 * Shows a title line and character-wrapped text on a white screen. text and title are static, so
 * all instances share them. show makes this screen current and repaints at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * 文本显示画布
 */
public class TextCanvas extends Canvas
{

    public static String text = "";
    public static String title = "";

    public void setCaption(String caption)
    {
        title = caption;
    }

    public void setText(String value)
    {
        text = value;
        repaint();
        serviceRepaints();
    }

    /**
     * Makes this the current screen, showing value.
     */
    public void show(String value)
    {
        Main.display.setCurrent(this);
        setText(value);
    }

    /**
     * Key presses are ignored.
     */
    public void keyPressed(int keyCode)
    {
    }

    public void paint(Graphics g)
    {
        // With both empty, paint returns without clearing, so the previous screen contents stay.
        if(text.equals("") && title.equals(""))
        {
            return;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        Font font = g.getFont();
        int margin = 6;
        int x = margin;
        int y = 0;
        g.drawString(title, x, y, Graphics.LEFT | Graphics.TOP);
        y += font.getHeight();
        // Text past the bottom margin is not drawn; nothing scrolls.
        for(int pos = 0; pos < text.length() && y <= Main.screenHeight - font.getHeight() - margin; pos++)
        {
            char c = text.charAt(pos);
            g.drawString("" + c, x, y, Graphics.LEFT | Graphics.TOP);
            x += font.charWidth(c);
            // On a 176-pixel-wide screen a line wraps once x reaches 170.
            if(x >= Main.screenWidth - margin)
            {
                x = margin;
                y += font.getHeight();
            }
        }

    }
}
