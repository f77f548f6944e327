/*
 * Starts the game as a MIDlet: the first startApp fetches the Display, creates the shared
 * GameState screen, shows it and runs it on a new thread; later startApp calls, such as resumes,
 * find both statics set and change nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet主封装基类
public class GameMIDlet extends MIDlet
{
    public static GameState gameScreen;
    // 唯一实例
    public static GameMIDlet instance;
    // 屏幕
    public static Display display;

    public GameMIDlet()
    {
        instance = this;
    }
    
    protected final void startApp()
    {
        if(display == null)
        {
            display = Display.getDisplay(this);
        }
        if(gameScreen == null) {
        	gameScreen = new GameState();
        	display.setCurrent(gameScreen);
        	Thread thread = new Thread(gameScreen);
        	thread.start();
        }
    }
    
    protected final void pauseApp(){}

    /**
     * 销毁MIDlet
     * 
     * @param unconditional
     *            boolean
     */
    protected final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
