package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache
{
    /**
     * Images are keyed by the code as a decimal string. Size entries are {frameCount, frameWidth,
     * frameHeight}, or {-1} for images drawn only whole.
     */
    public static final Hashtable images = new Hashtable();
    public static final Hashtable frameSizes = new Hashtable();

    /**
     * For example "229" is a strip of 33 frames, each 15x15, with frame i starting at x = 15 * (i
     * - 1).
     */
    public static void loadFrameSizes()
    {
        frameSizes.put("1", new int[]
                {
                    11, 16, 25
                });
        frameSizes.put("10", new int[]
                {
                    5, 35, 35
                });
        frameSizes.put("11", new int[]
                {
                    6, 16, 16
                });
        frameSizes.put("229", new int[]
                {
                    33, 15, 15
                });
        frameSizes.put("150", new int[]
                {
                    -1
                });
        frameSizes.put("151", new int[]
                {
                    -1
                });
        frameSizes.put("192", new int[]
                {
                    2, 11, 12
                });
        frameSizes.put("210", new int[]
                {
                    -1
                });
        frameSizes.put("800", new int[]
                {
                    -1
                });
        frameSizes.put("801", new int[]
                {
                    -1
                });
        frameSizes.put("809", new int[]
                {
                    7, 5, 5
                });
        frameSizes.put("819", new int[]
                {
                    10, 5, 10
                });
        frameSizes.put("909", new int[]
                {
                    8, 11, 11
                });
        frameSizes.put("919", new int[]
                {
                    5, 33, 22
                });
        frameSizes.put("929", new int[]
                {
                    6, 22, 22
                });
        frameSizes.put("900", new int[]
                {
                    -1
                });
        frameSizes.put("901", new int[]
                {
                    -1
                });
        frameSizes.put("902", new int[]
                {
                    -1
                });
        frameSizes.put("903", new int[]
                {
                    -1
                });
        frameSizes.put("1000", new int[]
                {
                    -1
                });
        frameSizes.put("1001", new int[]
                {
                    -1
                });
        frameSizes.put("1002", new int[]
                {
                    -1
                });
        frameSizes.put("701", new int[]
                {
                    -1
                });
        frameSizes.put("702", new int[]
                {
                    8, 15, 15
                });
        frameSizes.put("703", new int[]
                {
                    31, 15, 15
                });

    }

    /**
     * 删除缓存图片
     * @param s 图片编码代号
     */
    public static final void removeImage(String s)
    {
        images.remove(s);
        // Garbage collection is requested right after removal so the image memory can be reclaimed
        // soon.
        System.gc();
    }

    /**
     * 加载图片
     * @param s 图片编码代号
     * @return 是否加载成功
     */
    public static final boolean loadImage(String s)
    {
        // Cached images return at once; otherwise the bundled "/code.png" resource is tried before
        // the "i_" record store.
        if(images.get(s) != null)
        {
            return true;
        }
        try
        {
            Image image = Image.createImage("/" + s + ".png");
            if(image != null)
            {
                images.put(s, image);
                return true;
            }
        }
        catch(Exception exception)
        {
        }
        // Reached when the resource is absent or fails to decode.
        byte abyte0[] = RecordStorage.loadImage(s);
        if(abyte0 != null)
        {
            try
            {
                Image image1 = Image.createImage(abyte0, 0, abyte0.length);
                if(image1 == null)
                {
                    return false;
                }
                images.put(s, image1);
            }
            catch(Exception exception1)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 绘制图片
     * @param g 绘图对象
     * @param s 图片编码代号
     * @param i 帧序号，-1 表示整张图片
     * @param j 绘制图片起始横坐标
     * @param k 绘制图片起始纵坐标
     * @param l 锚点
     */
    public static final void drawSprite(Graphics g, int s, int i, int j, int k, int l)
    {
        // Frame numbers start at 1; -1 draws the whole image and 0 or below -1 draws nothing.
        Image image = (Image)images.get("" + s);
        if(image == null)
        {
            return;
        }
        if(i == -1)
        {
            g.drawImage(image, j, k, l);
        }
        else if(i > 0)
        {
            int ai[] = (int[])frameSizes.get("" + s);
            if(ai != null && ai[0] != -1)
            {
                // With BOTTOM and LEFT anchoring, the clip is moved up by one frame height so it
                // still covers the drawn frame.
                if((l & Graphics.BOTTOM) != 0 && (l & Graphics.LEFT) != 0)
                {
                    g.setClip(j, k - ai[2], ai[1], ai[2]);
                }
                else
                {
                    g.setClip(j, k, ai[1], ai[2]);
                }
                // A frame number above the count draws nothing, but the clip is still reset.
                if(ai[0] >= i)
                {
                    // The whole strip is shifted left so frame i falls in the clip: frame 3 of
                    // width 15 is drawn at j - 30.
                    g.drawImage(image, j - ai[1] * (i - 1), k, l);
                }
                // The clip is reset to a fixed 300x300 area from the origin, not to the previous
                // clip.
                g.setClip(0, 0, 300, 300);
            }
        }
    }

    /**
     * Returns null when the image is not cached or has no size entry; frame numbers are 1-based as
     * in drawSprite.
     */
    public static final Image makeFrame(String s, int i)
    {
        if(i == -1)
        {
            Image image = (Image)images.get(s);
            if(image != null)
            {
                return image;
            }
        }
        else
        {
            int ai[] = (int[])frameSizes.get(s);
            if(ai != null)
            {
                Image image1 = Image.createImage(ai[1], ai[2]);
                Graphics g = image1.getGraphics();
                Image image2 = (Image)images.get(s);
                if(image2 != null)
                {
                    g.drawImage(image2, ai[1] * (1 - i), 0, Graphics.TOP | Graphics.LEFT);
                    // The frame is drawn into a mutable buffer and returned as an immutable copy.
                    return Image.createImage(image1);
                }
            }
        }
        return null;
    }
}
