/*
 * Keeps a static cache of decoded images keyed by numeric code strings. Images come from a PNG
 * resource or, failing that, from bytes kept by RecordStorage. frameSizes maps codes to {frame
 * count, frame width, frame height} for images laid out as horizontal strips of frames numbered
 * from 1; a lone -1 marks an image used only whole. loadImage must fill the cache and
 * loadFrameSizes must run before frames can be cut; otherwise drawSprite draws nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache
{
    public static final Hashtable images = new Hashtable();
    public static final Hashtable frameSizes = new Hashtable();

    public static void loadFrameSizes()
    {
        // Code "1" is a strip of 11 frames, each 16 wide and 25 high.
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
        // drawSprite draws codes entered as {-1} only with frame -1; for a positive frame it draws
        // nothing.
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
     * @param code 图片编码代号
     */
    public static final void removeImage(String code)
    {
        // Dropping the cache entry lets the image be collected; System.gc only requests a
        // collection.
        images.remove(code);
        System.gc();
    }

    /**
     * 加载图片
     * @param code 图片编码代号
     * @return 是否加载成功
     */
    public static final boolean loadImage(String code)
    {
        // A cache hit returns true without touching resources or storage.
        if(images.get(code) != null)
        {
            return true;
        }
        try
        {
            // Code "229" loads the resource "/229.png".
            Image image = Image.createImage("/" + code + ".png");
            if(image != null)
            {
                images.put(code, image);
                return true;
            }
        }
        catch(Exception e)
        {
        }
        // Falls back to the record store "i_" + code, written by RecordStorage.saveImage.
        byte data[] = RecordStorage.loadImage(code);
        if(data != null)
        {
            try
            {
                Image stored = Image.createImage(data, 0, data.length);
                if(stored == null)
                {
                    return false;
                }
                images.put(code, stored);
            }
            catch(Exception e)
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
     * @param code 图片编码代号
     * @param frame 帧序号，-1 表示整张图片
     * @param x 绘制图片起始横坐标
     * @param y 绘制图片起始纵坐标
     * @param anchor 锚点
     */
    public static final void drawSprite(Graphics g, int code, int frame, int x, int y, int anchor)
    {
        // The int code is turned into the cache key, so 229 looks up "229".
        Image image = (Image)images.get("" + code);
        if(image == null)
        {
            return;
        }
        // Frame 0 and negative frames other than -1 draw nothing.
        if(frame == -1)
        {
            g.drawImage(image, x, y, anchor);
        }
        else if(frame > 0)
        {
            int size[] = (int[])frameSizes.get("" + code);
            if(size != null && size[0] != -1)
            {
                if((anchor & Graphics.BOTTOM) != 0 && (anchor & Graphics.LEFT) != 0)
                {
                    // With a bottom-left anchor the image extends upward from y, so the clip is
                    // placed above y.
                    g.setClip(x, y - size[2], size[1], size[2]);
                }
                else
                {
                    g.setClip(x, y, size[1], size[2]);
                }
                // A frame beyond the count leaves the clip set but draws nothing.
                if(size[0] >= frame)
                {
                    // The whole strip is shifted left so the frame falls in the clip: frame 3 of
                    // width 15 is drawn at x - 30.
                    g.drawImage(image, x - size[1] * (frame - 1), y, anchor);
                }
                // The clip is reset to a fixed 300x300 area from the origin, not to whatever clip
                // the caller had set.
                g.setClip(0, 0, 300, 300);
            }
        }
    }

    public static final Image makeFrame(String code, int frame)
    {
        if(frame == -1)
        {
            // Frame -1 returns the cached image itself, or null if it is not loaded.
            Image image = (Image)images.get(code);
            if(image != null)
            {
                return image;
            }
        }
        else
        {
            int size[] = (int[])frameSizes.get(code);
            if(size != null)
            {
                // A mutable buffer the size of one frame.
                Image buffer = Image.createImage(size[1], size[2]);
                Graphics g = buffer.getGraphics();
                Image strip = (Image)images.get(code);
                if(strip != null)
                {
                    // Unlike drawSprite, the frame number is not checked against the count. Frame
                    // 3 of width 15 puts the strip at x -30, leaving frame 3 in the buffer.
                    g.drawImage(strip, size[1] * (1 - frame), 0, Graphics.TOP | Graphics.LEFT);
                    // Returns an immutable copy of the buffer.
                    return Image.createImage(buffer);
                }
            }
        }
        return null;
    }
}
