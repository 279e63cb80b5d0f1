import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayer {
    public Image []   frames = null;
    public int        posX = 0;
    public int        posY = 0;
    public int        anchor = 0;
    public boolean    visible = true;


    /**
     * The arg_visible value is stored as the anchor. arg_delay sets the frame count.
     */
    public ImageLayer(int arg_type, int arg_part, int arg_type_part, int arg_offX, int arg_offY, int arg_delay, int arg_visible){
                /*Создание одиночной анимации из массива фреймов*/

        this.posX = arg_offX;
        this.posY = arg_offY;
        this.anchor = arg_visible;


        // The array length is arg_delay - 1. For example, a delay of 3 gives two slots, and only
        // the first is filled.
        frames = new Image[arg_delay-1];

        if (arg_delay == 2) {
            frames[0] = MainCanvas.loadBankImage(arg_type, arg_part, arg_type_part);
        } else if (arg_delay == 3) {
            frames[0] = MainCanvas.loadBankImage(arg_type, arg_part, arg_type_part);
        }
    }



    public final void        draw(Graphics g){
                // The clip is reset to a fixed 176x204 area on every draw.
                g.setClip(0, 0, 176,  204);
                if (frames[0] !=null)
                g.drawImage(frames[0], posX, posY, Graphics.TOP| Graphics.HCENTER);
    }

}
