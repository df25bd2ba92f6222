/*
 * Builds an RGB image of one colour whose alpha starts opaque at each row's left edge and fades
 * toward the right.
 */
import javax.microedition.lcdui.Image;

public final class ImageFactory
{
    private ImageFactory()
    {
    }

    public static Image createGradientImage(int baseColor, int width, int height)
    {
        int[] rgb = new int[width * height];

        int alpha = 255;
        // Wide rows drop alpha every second pixel, so width 200 ends each row at alpha 155.
        int step = width > 180 ? 2 : 1;

        // create an image of gradually increasing transparency
        for(int i = 0; i < rgb.length; i++)
        {
            if (i % width == 0)
                alpha = 255;

            rgb[i] = baseColor | (alpha << 24);

            if (i % step == 0)
                alpha--;
        }

        return Image.createRGBImage(rgb, width, height, true);
    }
}
