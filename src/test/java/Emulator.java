import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet from target/classes in MicroEmulator's headless emulator on the phone
 * stand-in, presses its keys and reaches its public and private members by reflection, since
 * the emulator loads the game's classes in a class loader of its own.
 */
public class Emulator
{
    /** A server URL where nothing answers. */
    static final String NO_SERVER = "http://127.0.0.1:9/mhi";

    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

    Class<?> game;
    Object screen;

    /**
     * Starts the game with the given language ("" for none) and server URL; fresh drops the
     * record stores first. With ownLoop the game's own thread keeps running its frames;
     * otherwise the test paints them with step.
     */
    static Emulator start(String language, String url, boolean fresh, boolean ownLoop) throws Exception
    {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (fresh)
            delete(home);
        Locale.setDefault(new Locale(language));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad))
        {
            out.write("MIDlet-1: Game,,Game\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n");
            out.write("MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\nUrl: " + url + "\n");
        }
        Headless.main(new String[] { "--quiet", "--device", "phone/device.xml", "--rms", "file", "--propertiesjad", jad.getPath(),
            "--appclasspath", "target/classes", "Game" });

        Emulator emulator = new Emulator();
        emulator.game = MIDletBridge.getCurrentMIDlet().getClass();
        long end = System.currentTimeMillis() + 10000;
        while (emulator.screen == null || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != emulator.screen)
        {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the game did not start");
            Thread.sleep(20);
            emulator.screen = emulator.game.getField("gameCanvas").get(null);
        }
        if (!ownLoop)
        {
            emulator.set("gameThread", Thread.currentThread());
            Thread.sleep(100);
        }
        return emulator;
    }

    static Emulator start(String language) throws Exception
    {
        return start(language, NO_SERVER, true, false);
    }

    /** Ends the game's loop, as its Exit does. */
    void stop() throws Exception
    {
        set("gameThread", null);
    }

    /** Paints n frames in this thread, as the game's own loop does with serviceRepaints. */
    void step(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
            ((javax.microedition.lcdui.Canvas) screen).serviceRepaints();
    }

    int state() throws Exception
    {
        return (Integer) get("state");
    }

    /** Steps until the state is reached, at most limit frames, then runs its first frame. */
    void stepTo(int state, int limit) throws Exception
    {
        for (int i = 0; i < limit && state() != state; i++)
        {
            step(1);
            Thread.sleep(1);
        }
        if (state() != state)
            throw new AssertionError("state " + state() + " instead of " + state + ", error log: " + get("errorLog"));
        step(1);
    }

    void press(int key) throws Exception
    {
        hold(key, 1);
    }

    /** Holds the key for the given number of frames, then lets it go. */
    void hold(int key, int frames) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        waitFor("keyCode", key);
        step(frames);
        display.keyReleased(key);
        waitFor("keyCode", Integer.MIN_VALUE);
        step(2);
    }

    private void waitFor(String field, int value) throws Exception
    {
        long end = System.currentTimeMillis() + 2000;
        while (!get(field).equals(value) && System.currentTimeMillis() < end)
            Thread.sleep(2);
    }

    String text(int index) throws Exception
    {
        return (String) call("getString", index);
    }

    Object get(String name) throws Exception
    {
        Field field = field(name);
        return field.get(field.getDeclaringClass() == game ? null : screen);
    }

    void set(String name, Object value) throws Exception
    {
        Field field = field(name);
        field.set(field.getDeclaringClass() == game ? null : screen, value);
    }

    /** Calls a method of Game or GameScreen by name and argument count. */
    Object call(String name, Object... args) throws Exception
    {
        for (Class<?> type : new Class<?>[] { game, screen.getClass() })
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                {
                    method.setAccessible(true);
                    try
                    {
                        return method.invoke(type == game ? null : screen, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        throw (Exception) e.getCause();
                    }
                }
        throw new NoSuchMethodException(name);
    }

    private Field field(String name) throws NoSuchFieldException
    {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields())
                if (field.getName().equals(name))
                {
                    field.setAccessible(true);
                    return field;
                }
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
