/*
 * Sets up MicroEmulator's default device headlessly, using an in-memory record store, then runs
 * the game's loading screen to the end. The static loaded flag makes every later call return at
 * once, so all tests share one loaded game.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default device without a window, as its Headless start does, and loads the game once. */
public class Host
{
    private static boolean loaded;

    public static void start() throws Exception
    {
        if (loaded)
            return;
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, which is read through reflection to pass
        // the parameters.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        ((Common) field.get(headless)).initParams(params,
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        GameCanvas.canvasWidth = 176;
        GameCanvas.canvasHeight = 208;
        // The texts are loaded before buildLabel, since the label is built from them.
        Trigger.loadTexts("/lang.dat");
        Sprite.buildLabel();
        GameScreen screen = new GameScreen(GameScreen.LOADING);
        // The loading screen is stepped for up to 100 frames, or until it leaves LOADING.
        for (int i = 0; i < 100 && screen.state == GameScreen.LOADING; i++)
            screen.updateFrame();
        Sprite.soundEnabled = false;
        loaded = true;
    }
}
