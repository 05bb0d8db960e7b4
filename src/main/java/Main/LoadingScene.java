/*
 * Transition screen shown while switchScene's target is prepared: it draws a random tip, a label
 * and an animation, and runs a timed sequence over its own updates. On its 5th update it unloads
 * GameCanvas.previousScene, on its 10th it loads GameCanvas.nextScene, and on its 20th it makes
 * that scene current, clears nextScene and drops its animation. load must run before the scene is
 * shown, because it resets the timer and creates the animation that render and update use.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.Constants;
import unnamed.ResourceLoader;
import unnamed.TextRenderer;

public final class LoadingScene extends Scene{

    private boolean finished = false;
    private Animation animation = null;
    private String tip;
    private int timer = 0;

    public LoadingScene(GameCanvas c) {
        canvas = c;
    }
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT );
        g.setColor(0xffffff);
        
        // 绘制提示文本（带自动换行）
        TextRenderer.drawText(g, tip, Constants.CENTER_X, 10, Constants.SCREEN_WIDTH - 20, Graphics.TOP|Graphics.HCENTER, 0xffffff, TextRenderer.font);
        
        g.drawString("读取中", Constants.CENTER_X, Constants.SCREEN_HEIGHT - 20, Graphics.BOTTOM|Graphics.HCENTER);
        animation.render(g);
    }

    public final void update() {
        timer++;
        animation.update();
        // 前两段动作播完最后一帧后切换到下一段
        if( animation.currentAction < 2 && animation.getFrameIndex() == animation.getFrameCount( animation.currentAction )-1){
            animation.setAction(animation.currentAction+1);
            animation.setFrame(0);
        }
        // finished makes the unload happen once, and the swap on the 20th update requires it to be
        // set.
        if(timer == 5 && !finished){
            finished = true;
            if( GameCanvas.previousScene != null){
                GameCanvas.previousScene.unload();
                GameCanvas.previousScene = null;
            }
            
        }else if(timer == 10){
            // The next scene loads on the game thread during this frame, so the loading screen
            // stays up while its resources are read.
            GameCanvas.nextScene.load();
        }else if(finished && GameCanvas.nextScene != null && timer == 20){
            // From the next loop pass on, render, update and keys all go to the new scene.
            GameCanvas.currentScene = GameCanvas.nextScene;
            GameCanvas.nextScene = null;
            finished = false;
            unload();
        }
    }
    public final void onKeyPressed(int keyCode) {

    }
    public final void onKeyReleased(int keyCode) {

    }

    public final void unload() {
        if( animation != null){
            animation = null;
        }
    }

    public final void load() {
        timer = 0;
        finished = false;
        animation = ResourceLoader.loadAnimation(true, "/load/ups.ani", "/load/", (byte)0, 0, Constants.CENTER_X, Constants.CENTER_Y+20);
        
        String tipsText = ResourceLoader.readText("/load/tip.txt");
        String[] tips = ResourceLoader.parseStrings(tipsText, "tip", "end", "=");
        int index = ResourceLoader.randomIndex(tips.length - 1);
        tip = tips[index];
        
    }
}
