/*
 * A minimal sprite with position, size and a visibility flag. draw puts the first image of its
 * FrameSet at (x, y), anchored top-left. loadSheet also keeps a Graphics for that image in
 * backBuffer, so other code can draw into it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Sprite {

    int x, y;
    int width;
    int height;
    boolean visible = true;

    DirectGraphics directGraphics;
    Graphics backBuffer;

    FrameSet sheet;

    static int drawOffsetX;
    static int drawOffsetY;

    Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void reset(){

    }

    final int getWidth(){
        return this.width;
    }

    final int getHeight(){
        return this.height;
    }

    final int getX(){
        return this.x;
    }

    final int getY(){
        return this.y;
    }

    final boolean isVisible(){
        return this.visible;
    }

    void move(int dX, int dY){
        this.x += dX;
        this.y += dY;
    }

    void draw(Graphics g){
        directGraphics = DirectUtils.getDirectGraphics(g);

        g.drawImage(sheet.frames[0], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * getGraphics throws for immutable images in MIDP; the exception is swallowed and backBuffer
     * keeps its old value.
     */
    void loadSheet(FrameSet sheet){
        this.sheet = sheet;
        try{

            backBuffer = this.sheet.frames[0].getGraphics();
        }catch(Exception e){

        }
    }

    void setPosition(int nX, int nY){
        this.x = nX;
        this.y = nY;
    }

    void setVisible(boolean visible){
        this.visible = visible;
    }

}
