/*
 * Abstract base for a screen that the canvas drives through input, update, tick and paint calls.
 * restart reloads the screen with busy cleared, then sets busy and starts the game's fade-in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
    public final GameCanvas game;
    
    public Scene(GameCanvas game)
    {
        loaded = false;
        busy = false;
        stage = 0;
        this.game = game;
    }
    
    public abstract void handleInput(int keys, int softAction);
    
    public abstract void update();
    
    public abstract void load();

    public abstract void unload();
    
    public abstract void paint(Graphics graphics);
    
    public abstract void tick(int elapsed);
    
    public final void restart()
    {
        this.busy = false;
        // busy stays false while load runs and becomes true only after it returns, before the
        // fade-in starts.
        this.load();
        this.busy = true;
        this.game.fadeIn();
    }

    public boolean loaded;
    
    public boolean busy;
    
    public int stage;
}
