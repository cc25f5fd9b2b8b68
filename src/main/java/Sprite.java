/*
 * Draws one frame of a horizontal strip image cut into equal-width frames, by clipping to the
 * frame rectangle and shifting the whole image so the chosen frame lands inside the clip. Anchor
 * bits can centre the frame and subtract PlayScene's camera offsets. draw and drawTiled skip
 * frames outside the screen and record that in onScreen. Setting tiled makes draw use the mirrored
 * column-by-column form.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Sprite(Image image, int frames)
    {
        onScreen = true;
        tiled = false;
        setImage(image, frames);
        // The visibility test uses the screen size read here, at construction.
        clipWidth = GameCanvas.screenWidth;
        clipHeight = GameCanvas.screenHeight;
    }
    public void setImage(Image image, int frames)
    {
        this.image = image;
        frame = 0;
        frameCount = frames;
        tiled = false;
        if(image != null)
        {
            enabled = true;
            // Integer division: a 96-px image with 4 frames gives 24-px frames. A frames value of
            // zero throws.
            frameWidth = this.image.getWidth() / frames;
            frameHeight = this.image.getHeight();
        } else
        {
            enabled = false;
        }
    }
    public void draw(Graphics g)
    {
        if(tiled)
        {
            drawTiled(g);
            return;
        }
        if(!enabled)
        {
            onScreen = false;
            return;
        }
        int xp = posX;
        int yp = posY;
        // Anchor bit 1 centres the frame on the position; bit 2 below turns world coordinates into
        // screen coordinates by subtracting the camera offsets.
        if((anchor & 1) == 1)
        {
            xp -= frameWidth >> 1;
            yp -= frameHeight >> 1;
        }
        if((anchor & 2) == 2)
        {
            xp -= PlayScene.playerOffsetX1;
            yp -= PlayScene.heightCamera;
        }
        if(xp > clipWidth || xp + frameWidth < 0 || yp > clipHeight || yp + frameHeight < 0)
        {
            onScreen = false;
            return;
        }
        onScreen = true;
        g.setClip(xp, yp, frameWidth, frameHeight);
        // Shifting the image left by frame * frameWidth puts that frame under the clip; frame 2 of
        // 24-px frames draws the image 48 px left. 20 is TOP | LEFT.
        g.drawImage(image, xp - frame * frameWidth, yp, 20);
    }

    public void drawOffset(Graphics g, int offset)
    {
        int xp = posX;
        int yp = posY;
        // Ignores anchor and enabled, and cuts offset pixels from the frame's left edge;
        // drawTrimmed cuts them from the right edge instead.
        g.setClip(xp + offset, yp, frameWidth - offset, frameHeight);
        g.drawImage(image, xp - frame * frameWidth, yp, 20);
    }

    public void drawTrimmed(Graphics g, int offset)
    {
        int xp = posX;
        int yp = posY;
        g.setClip(xp, yp, frameWidth - offset, frameHeight);
        g.drawImage(image, xp - frame * frameWidth, yp, 20);
    }

    public void drawTiled(Graphics g)
    {
        if(!enabled)
        {
            onScreen = false;
            return;
        }
        int xp = posX;
        int yp = posY;
        if((anchor & 1) == 1)
        {
            xp -= frameWidth >> 1;
            yp -= frameHeight >> 1;
        }
        if((anchor & 2) == 2)
        {
            xp -= PlayScene.playerOffsetX1;
            yp -= PlayScene.heightCamera;
        }
        if(xp > clipWidth || xp + frameWidth < 0 || yp > clipHeight || yp + frameHeight < 0)
        {
            onScreen = false;
            return;
        }
        onScreen = true;
        // Draws the frame one column at a time, mirrored horizontally
        for(int i = 0; i < frameWidth; i++)
        {
            // Screen column xp + frameWidth - i shows frame column i, so column 0 lands at xp +
            // frameWidth and the last column at xp + 1.
            g.setClip(xp + (frameWidth - i), yp, 1, frameHeight);
            g.drawImage(image, xp - frame * frameWidth + (frameWidth - (i * 2)), yp, 20);
        }

    }

    public void enable()
    {
        enabled = true;
    }
    public void disable()
    {
        enabled = false;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
    public int getPosX()
    {
        return posX;
    }
    public void setPosX(int x)
    {
        posX = x;
    }
    public int getPosY()
    {
        return posY;
    }
    public void setPosY(int y)
    {
        posY = y;
    }
    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }
    public void setFrame(int frame)
    {
        this.frame = frame;
    }
    public int getFrame()
    {
        return frame;
    }
    public void setAnchor(int a)
    {
        anchor = a;
    }
    private Image image;
    private int posX;
    private int posY;
    private boolean enabled;
    private int frame;
    private int frameCount;
    public int frameWidth;
    public int frameHeight;
    int anchor;
    private int clipWidth;
    private int clipHeight;
    public boolean onScreen;
    public boolean tiled;
}
