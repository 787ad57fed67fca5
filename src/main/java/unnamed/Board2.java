package unnamed;

import java.util.Random;

/**
 * Bubble rules for the own board, all static: 6 columns by 10 rows, cells[col + row * 6]. 0 is
 * empty, 1..6 a colour, and 0x10 added marks a bubble that pops or falls on the next frame. A -1
 * in column 5 marks a row shifted right by half a bubble, which holds only five; rows alternate.
 */
public class Board2
{
    public static int cells[] = new int[60];
    /**
     * Aim step 0..42: 0 points left, 21 up and 42 right. Start is the tip of the aim line drawn
     * from the launcher at (39, 108), end its tail.
     */
    public static int aimAngle = 21;
    public static final int aimStartX[] = new int[43];
    public static final int aimStartY[] = new int[43];
    public static final int aimEndX[] = new int[43];
    public static final int aimEndY[] = new int[43];
    public static int shotColor;
    public static int nextColor;
    public static int shotX;
    public static int shotY;
    public static int remaining;
    public static int levelIndicator;
    /**
     * One shot step along each aim, 2 pixels, in 1/256 pixel.
     */
    private static final int stepX[] = new int[43];
    private static final int stepY[] = new int[43];
    private static int posX;
    private static int posY;
    private static int direction;
    private static int stuckIndex = -1;
    private static int colours = 4;
    private static Random random = new Random();

    static
    {
        for(int i = 0; i < 43; i++)
        {
            // Kept a few degrees off the horizontal so every shot climbs.
            double angle = Math.PI * (i + 2) / 46;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            aimStartX[i] = 39 - (int)Math.floor(cos * 20 + 0.5);
            aimStartY[i] = 108 - (int)Math.floor(sin * 20 + 0.5);
            aimEndX[i] = 39 - (int)Math.floor(cos * 8 + 0.5);
            aimEndY[i] = 108 - (int)Math.floor(sin * 8 + 0.5);
            stepX[i] = -(int)(cos * 512);
            stepY[i] = -(int)(sin * 512);
        }
    }

    private static boolean isShifted(int row)
    {
        return cells[5 + row * 6] == -1;
    }

    private static int centreX(int index)
    {
        return 11 + index % 6 * 11 + (isShifted(index / 6) ? 5 : 0);
    }

    private static int centreY(int index)
    {
        return 8 + index / 6 * 11;
    }

    private static boolean isLive(int index)
    {
        return cells[index] > 0 && (cells[index] & 0x10) == 0;
    }

    /**
     * Cells touch when their centres are at most one bubble and a half-step apart, which on the
     * shifted grid gives two in the row and two above and below.
     */
    private static boolean touches(int a, int b)
    {
        int dx = centreX(a) - centreX(b);
        int dy = centreY(a) - centreY(b);
        return a != b && dx * dx + dy * dy <= 160;
    }

    public static synchronized void reset()
    {
        for(int i = 0; i < 60; i++)
        {
            cells[i] = i % 12 == 11 ? -1 : 0;
        }
        colours = 4;
        nextColor = 0;
        for(int i = 0; i < 4; i++)
        {
            pushRow(0);
        }
    }

    /**
     * The next colour becomes the shot, back at the launcher, and a new next colour is drawn.
     */
    public static synchronized void prepareNext()
    {
        shotColor = nextColor != 0 ? nextColor : 1 + Math.abs(random.nextInt()) % colours;
        nextColor = 1 + Math.abs(random.nextInt()) % colours;
        posX = 39 << 8;
        posY = 108 << 8;
        shotX = 39;
        shotY = 108;
        direction = 1;
    }

    /**
     * One step of the shot along aimAngle: 2 while it flies, 1 when it bounced off a side wall,
     * 0 when it hit the top or a bubble and was set into the nearest free cell.
     */
    public static synchronized int moveShot()
    {
        int result = 2;
        posX += direction * stepX[aimAngle];
        posY += stepY[aimAngle];
        if(posX < 11 << 8 || posX > 66 << 8)
        {
            posX = posX < 11 << 8 ? (22 << 8) - posX : (132 << 8) - posX;
            direction = -direction;
            result = 1;
        }
        shotX = posX >> 8;
        shotY = posY >> 8;
        boolean hit = shotY <= 8;
        for(int i = 0; i < 60 && !hit; i++)
        {
            int dx = centreX(i) - shotX;
            int dy = centreY(i) - shotY;
            hit = cells[i] > 0 && dx * dx + dy * dy < 100;
        }
        if(!hit)
        {
            return result;
        }
        int best = -1;
        int bestDistance = 0;
        for(int i = 0; i < 60; i++)
        {
            int dx = centreX(i) - shotX;
            int dy = centreY(i) - shotY;
            if(cells[i] == 0 && (best == -1 || dx * dx + dy * dy < bestDistance))
            {
                best = i;
                bestDistance = dx * dx + dy * dy;
            }
        }
        stuckIndex = best;
        if(best != -1)
        {
            cells[best] = shotColor;
        }
        count();
        return 0;
    }

    /**
     * Marks the stuck bubble's group of one colour when it holds three or more; returns its size,
     * or 0.
     */
    public static synchronized int removeMatches()
    {
        if(stuckIndex == -1)
        {
            return 0;
        }
        boolean group[] = new boolean[60];
        int size = mark(group, stuckIndex, cells[stuckIndex]);
        stuckIndex = -1;
        if(size < 3)
        {
            return 0;
        }
        for(int i = 0; i < 60; i++)
        {
            if(group[i])
            {
                cells[i] |= 0x10;
            }
        }
        count();
        return size;
    }

    /**
     * Marks every live cell joined to index, of one colour or, with colour 0, of any; returns
     * how many were newly marked.
     */
    private static int mark(boolean marked[], int index, int colour)
    {
        marked[index] = true;
        int size = 1;
        for(int i = 0; i < 60; i++)
        {
            if(!marked[i] && isLive(i) && (colour == 0 || cells[i] == colour) && touches(index, i))
            {
                size += mark(marked, i, colour);
            }
        }
        return size;
    }

    /**
     * Marks the bubbles no longer joined to the top row to fall; returns how many.
     */
    public static synchronized int dropFloating()
    {
        boolean held[] = new boolean[60];
        for(int i = 0; i < 6; i++)
        {
            if(isLive(i) && !held[i])
            {
                mark(held, i, 0);
            }
        }
        int dropped = 0;
        for(int i = 6; i < 60; i++)
        {
            if(isLive(i) && !held[i])
            {
                cells[i] |= 0x10;
                dropped++;
            }
        }
        count();
        return dropped;
    }

    /**
     * Moves every row down one and fills a new top row, shifted opposite to the one below it;
     * higher levels bring more colours.
     */
    public static synchronized void pushRow(int level)
    {
        colours = Math.min(6, 4 + level / 2);
        boolean shifted = !isShifted(0);
        for(int i = 59; i >= 6; i--)
        {
            cells[i] = cells[i - 6];
        }
        for(int i = 0; i < 6; i++)
        {
            cells[i] = shifted && i == 5 ? -1 : 1 + Math.abs(random.nextInt()) % colours;
        }
        if(stuckIndex != -1)
        {
            stuckIndex = stuckIndex < 54 ? stuckIndex + 6 : -1;
        }
        count();
    }

    public static synchronized void clearCell(int index)
    {
        cells[index] = 0;
    }

    /**
     * remaining counts the live bubbles and levelIndicator is the lowest row holding one.
     */
    private static void count()
    {
        remaining = 0;
        levelIndicator = 0;
        for(int i = 0; i < 60; i++)
        {
            if(isLive(i))
            {
                remaining++;
                levelIndicator = i / 6;
            }
        }
    }
}
