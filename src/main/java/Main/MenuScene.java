package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Constants;
import unnamed.DrawUtil;
import unnamed.ResourceLoader;

public final class MenuScene extends Scene {

    private Image[] menuImages = null;
    private int selectedIndex = 0;
    private int growStep = 0;
    private String[] options = {"继续游戏","返回菜单"};

    public MenuScene(GameCanvas c) {
        this.canvas = c;
    }

    public final void render(Graphics g) {
        
        g.setColor(0xffffff);
        // The rectangle grows each frame: at growStep n it is (n+1)*10 px wide and placed
        // (n+1)*25 px above the bottom.
        g.drawRect(growStep*10,Constants.SCREEN_HEIGHT - (growStep+1)*25, (growStep+1)*10, (growStep+1)*10);
        
        // Options appear only after the 10-frame grow-in, when growStep has reached 10.
        if( growStep == 10){
            for (int i = 0; i < 2; i++) {
                if (i == selectedIndex) {
                    DrawUtil.drawText(options[i], 150, 100 + i * 20, 0xffff00, 0, Graphics.BOTTOM | Graphics.HCENTER, g);
                } else {
                    g.drawString(options[i], 150, 100 + i * 20, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            
            
        }

    }

    public final void update() {
        // growStep stops at 10. This is the only branch that can change it.
        if( growStep < 10){
            growStep++;
        }else if( growStep == 5){
            load();
            
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Raw key codes are compared here without KeyMapper: -1 picks the first option and -2 the
        // second.
        if (keyCode == -1) {
            selectedIndex = 0;
        } else if (keyCode == -3 || keyCode == -4) {
            
        } else if (keyCode == -2) {
            selectedIndex = 1;
        }
    }

    public final void onKeyReleased(int keyCode) {
        
    }

    public final void unload() {
        if( menuImages != null){
            for( int i = 0;i < menuImages.length;i++){
                menuImages[i] = null; 
            }
            menuImages = null;
        }
    }

    public final void load() {
        menuImages  = new Image[1];
        menuImages[0] = ResourceLoader.loadImage("/menu/menu.png");
    }
}
