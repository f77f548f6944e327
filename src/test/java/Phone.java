import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless runner, loaded through its MIDlet class loader from
 * target/classes, and presses the phone's keys. The game's static fields are read by name.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    private static Class game;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "GameMIDlet"});
        for (int i = 0; i < 200 && canvas() == null; i++) {
            Thread.sleep(50);
        }
        game = canvas().getClass();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable canvas() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static Object get(String className, String name) throws Exception {
        Field f = field(className, name);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get("GameState", name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** A class of the game, from its MIDlet class loader. */
    static Class cls(String className) throws Exception {
        return Class.forName(className, true, game.getClassLoader());
    }

    private static Field field(String className, String name) throws Exception {
        Field f = cls(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of the game's class by name and argument count (on the canvas if not static). */
    static Object call(String className, String name, Object... args) throws Exception {
        return invoke(cls(className), null, name, args);
    }

    /** Calls a method of the given object of the game's classes by name and argument count. */
    static Object invoke(Class c, Object target, String name, Object... args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // A method handle, not Method.invoke: after 15 reflective calls the JDK defines an
                    // accessor class in the game's loader, which MicroEmulator's loader cannot link.
                    try {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (target == null && !Modifier.isStatic(m.getModifiers())) {
                            target = canvas();
                        }
                        return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new InvocationTargetException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(120);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * Plays a script of space-separated steps: U D L R F (keys 2 8 4 6 5), S and T (left and right
     * soft keys), * and #, wN (wait N ms), untilS=N (wait up to 30 s for screenState N).
     */
    static void play(String script) throws Exception {
        String[] steps = script.trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            String k = steps[i];
            if (k.startsWith("w")) {
                Thread.sleep(Integer.parseInt(k.substring(1)));
            } else if (k.startsWith("untilS=")) {
                waitFor("screenState", Integer.parseInt(k.substring(7)), 30);
            } else {
                press(KEYS[" UDLRFST*#".indexOf(k.charAt(0))]);
            }
        }
    }

    private static final int[] KEYS = {0, UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, STAR, POUND};

    /** Presses FIRE, as a player pages dialogue, until the field of the class shows the value. */
    static boolean fireUntil(String className, String name, Object value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!String.valueOf(get(className, name)).equals(String.valueOf(value)) && System.currentTimeMillis() < end) {
            press(FIRE);
            Thread.sleep(560);
        }
        return String.valueOf(get(className, name)).equals(String.valueOf(value));
    }

    /** Gives the shown form the game's command stored under the name (okCommand or backCommand). */
    static void command(String name) throws Exception {
        Thread.sleep(300); // showing a form hides the canvas, whose hideNotify clears the keys
        Object game = get("GameMIDlet", "gameScreen");
        Command c = (Command) get("GameState", name);
        invoke(game.getClass(), game, "commandAction", c, ((Display) get("GameMIDlet", "display")).getCurrent());
    }

    /** From the title: turns the tutorial tips off in the options, so no tip takes a key press away. */
    static void tipsOff() throws Exception {
        play("w1000 R w200 R w200 R w200 R w200 F w500 D w200 D w200 R w300 T w1000");
    }

    /** Presses FIRE, at most 40 times, until the Scheduler's command queue is empty. */
    static void fireThroughCommands() throws Exception {
        for (int i = 0; i < 40 && ((Vector) get("Scheduler", "commands")).size() > 0; i++) {
            play("F w500");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** From the title: a new game, the camp, then the first battle's map with its opening talk done. */
    static void toFirstBattle() throws Exception {
        waitFor("screenState", 4, 30);
        play("w1000 R w300 F w3000 F untilS=7 w1000 R w300 F w2000 F untilS=11 w3000");
        fireUntil("Unit", "spawnSlot", 0, 60);
        fireUntil("Unit", "inBattle", false, 30);
        Thread.sleep(500);
    }

    /** Waits up to the given seconds for a GameState int field to reach the value. */
    static boolean waitFor(String name, int value, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            if (num(name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
