import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayer {
    public Image []   frames = null;
    public int        posX = 0;
    public int        posY = 0;
    public int        status = 0;
    public boolean    visible = true;


    public ImageLayer(int offset, int length, int bank, int x, int y, int frameCount, int status){
                /*Создание одиночной анимации из массива фреймов*/

        this.posX = x;
        this.posY = y;
        this.status = status;


        // The array length is frameCount - 1. For example, a count of 3 gives two slots, and only
        // the first is filled.
        frames = new Image[frameCount-1];

        if (frameCount == 2) {
            frames[0] = MainCanvas.loadBankImage(offset, length, bank);
        } else if (frameCount == 3) {
            frames[0] = MainCanvas.loadBankImage(offset, length, bank);
        }
    }



    public final void        draw(Graphics g){
                // The clip is reset to a fixed 176x204 area on every draw.
                g.setClip(0, 0, 176,  204);
                if (frames[0] !=null)
                g.drawImage(frames[0], posX, posY, Graphics.TOP| Graphics.HCENTER);
    }

}
