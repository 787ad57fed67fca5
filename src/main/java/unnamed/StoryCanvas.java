/*
 * Shows text typewriter-style. A background thread reveals one more character every delayMs and
 * repaints, and paint draws only the characters revealed since its last call, wrapping lines and
 * pausing when the page is full. All state is static, so every instance shares one story. A '+'
 * followed by a two-character code found in mainApp.symbolTable is drawn as a frame of image 229
 * instead of as text. While paused, blinkFrame flips every 500 ms, and DOWN starts a fresh page at
 * savedPos. The thread stops once the text is finished or GameData.running is false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class StoryCanvas extends Canvas implements Runnable
{
    /**
     * Set by the thread and by resumeFromSaved; the run loop clears it and repaints.
     */
    public static boolean repaintNeeded = false;
    public static String text = "";
    public static boolean finished = false;
    public static boolean paused = false;
    /**
     * Count of characters already drawn on this page, measured from resumeOffset. Zero makes paint
     * clear the screen and draw the header first.
     */
    public static int lineStart;
    /**
     * Index in text where the current page begins.
     */
    public static int resumeOffset;
    /**
     * Index where the next page will begin, saved when a page fills.
     */
    public static int savedPos;
    /**
     * The draw position carries over between paints, because each paint continues where the
     * previous one stopped.
     */
    public static int cursorX;
    public static int cursorY;
    public static int iconFrame = -1;
    public static int blinkFrame = -1;
    /**
     * Characters revealed on this page; paint draws up to resumeOffset + tickCount.
     */
    public static int tickCount = 0;
    public static int delayMs = 200;
    public static long lastTickTime = 0L;
    public static long lastBlinkTime = 0L;
    public static Main mainApp;
    public static Thread thread;

    public void paint(Graphics g)
    {
        if(finished)
        {
            return;
        }
        if(!paused)
        {
            if(lineStart == 0)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 255);
                g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
                g.setColor(0, 0, 0);
                // With iconFrame at -1 this asks for frame 0, which drawSprite skips.
                ImageCache.drawSprite(g, 10, iconFrame + 1, 1, 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(mainApp.gameData.title, 40, 5, Graphics.LEFT | Graphics.TOP);
                cursorX = 4;
                cursorY = 40;
            }
            Font font = g.getFont();
            int start = lineStart + resumeOffset;
            int pos;
            // Drawing stops at the reveal limit or once the cursor is within 23 pixels of the
            // bottom.
            for(pos = start; (cursorY <= Main.screenHeight - 17 - 6) && pos < resumeOffset + tickCount; pos++)
            {
                char c = text.charAt(pos);
                // Needs two characters after '+'. A symbol is drawn as soon as its '+' is
                // revealed.
                if(c == '+' && pos < text.length() - 2)
                {
                    int symbol = mainApp.symbolTable.indexOf(text.substring(pos + 1, pos + 3));
                    if(symbol != -1)
                    {
                        // The row is 17 pixels high, so the sprite is raised by the difference
                        // between 17 and the font height.
                        ImageCache.drawSprite(g, 229, symbol, cursorX, cursorY - (17 - font.getHeight()), Graphics.TOP | Graphics.LEFT);
                        cursorX += 17;
                        if(cursorX >= Main.screenWidth - 17)
                        {
                            cursorX = 4;
                            cursorY += 17;
                        }
                        // skip '+' and its two-character code; the loop step adds the last one
                        pos += 2;
                        continue;
                    }
                }
                g.drawString("" + c, cursorX, cursorY, Graphics.LEFT | Graphics.TOP);
                cursorX += font.charWidth(c);
                if(cursorX >= Main.screenWidth - 17)
                {
                    cursorX = 4;
                    cursorY += 17;
                }
            }

            // Remembers how far this page has been drawn, so the next paint starts after it.
            lineStart = pos - resumeOffset;
            if(pos >= text.length())
            {
                finished = true;
            }
            else if(cursorY > Main.screenHeight - 17 - 6)
            {
                // The page is full: pos becomes the start of the next page, and the blink prompt
                // is shown.
                savedPos = pos;
                paused = true;
            }
        }
        else
        {
            g.setColor(128, 128, 128);
            // Clears a 6-pixel strip along the bottom, where the prompt is drawn.
            g.fillRect(0, Main.screenHeight - 6, Main.screenWidth, Main.screenHeight);
            g.setColor(0, 0, 0);
            // blinkFrame is used as the image code, switching between image 2 and the key "-1".
            ImageCache.drawSprite(g, blinkFrame, 1, Main.screenWidth / 2 - 8, Main.screenHeight - 6,
                                  Graphics.TOP | Graphics.LEFT);
        }
    }

    public StoryCanvas(Main mainMidlet)
    {
        tickCount = 0;
        mainApp = mainMidlet;
    }

    public void startText(String t)
    {
        text = t;
        resumeOffset = 0;
        tickCount = 0;
        lineStart = 0;
        paused = false;
        finished = false;
        // Each call starts another thread running run.
        this.thread = new Thread(this);
        thread.start();
    }

    public void resumeFromSaved()
    {
        resumeOffset = savedPos;
        tickCount = 0;
        lineStart = 0;
        paused = false;
        // lineStart 0 makes the next paint clear the screen, and repaintNeeded makes the thread
        // repaint.
        repaintNeeded = true;
    }

    protected void keyPressed(int keyCode)
    {
        // Holding DOWN or FIRE reveals a character every 30 ms;
        // DOWN on a full page turns it at the normal speed.
        switch(getGameAction(keyCode))
        {
            case DOWN:
                if(!finished)
                {
                    delayMs = 30;
                    if(paused)
                    {
                        resumeFromSaved();
                        // Turning a page keeps the normal speed instead of the fast one set above.
                        delayMs = 200;
                    }
                }
                break;
            case FIRE:
                if(!finished)
                {
                    delayMs = 30;
                }
                break;
        }
        repaint();
        serviceRepaints();
    }

    protected void keyReleased(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
            case DOWN:
            case FIRE:
                // Releasing either key restores one character per 200 ms.
                delayMs = 200;
                break;
        }
    }

    /**
     * 线程逻辑执行函数
     */
    public void run()
    {
        while(GameData.running && !finished)
        {
            // startText does not reset lastTickTime, so this runs only while it is still 0.
            if(lastTickTime == 0L)
            {
                lastTickTime = System.currentTimeMillis();
                lastBlinkTime = lastTickTime;
                repaintNeeded = true;
            }
            // At 200 ms this reveals about five characters a second; at 30 ms, about 33.
            if(System.currentTimeMillis() - lastTickTime > delayMs && !paused)
            {
                tickCount++;
                lastTickTime = System.currentTimeMillis();
                repaintNeeded = true;
            }
            if(System.currentTimeMillis() - lastBlinkTime > 500L && paused)
            {
                blinkFrame = blinkFrame != 2 ? 2 : -1;
                lastBlinkTime = System.currentTimeMillis();
                repaintNeeded = true;
            }
            if(repaintNeeded)
            {
                repaintNeeded = false;
                repaint();
                serviceRepaints();
            }
            else
            {
                // The loop never sleeps; it only yields when there is nothing to repaint.
                Thread.yield();
            }
        }
    }
}
