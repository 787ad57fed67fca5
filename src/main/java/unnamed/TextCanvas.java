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

    /**
     * Text and title are static, so every instance shows the same content.
     */
    public static String text = "";
    public static String title = "";

    public void setCaption(String s)
    {
        title = s;
    }

    public void setText(String s)
    {
        text = s;
        repaint();
        // Blocks until the new text has been painted.
        serviceRepaints();
    }

    /**
     * Makes this the current screen, showing s.
     */
    public void show(String s)
    {
        Main.display.setCurrent(this);
        setText(s);
    }

    public void keyPressed(int i)
    {
    }

    /**
     * Characters wrap one at a time inside a 6-pixel margin; text beyond the last line that fits
     * is not shown.
     */
    public void paint(Graphics g)
    {
        if(text.equals("") && title.equals(""))
        {
            return;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        Font font = g.getFont();
        int i = 6;
        int j = i;
        int k = 0;
        g.drawString(title, j, k, Graphics.LEFT | Graphics.TOP);
        k += font.getHeight();
        for(int l = 0; l < text.length() && k <= Main.screenHeight - font.getHeight() - i; l++)
        {
            char c = text.charAt(l);
            g.drawString("" + c, j, k, Graphics.LEFT | Graphics.TOP);
            j += font.charWidth(c);
            if(j >= Main.screenWidth - i)
            {
                j = i;
                k += font.getHeight();
            }
        }

    }
}
