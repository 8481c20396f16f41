import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's large device (240x320) the way its headless launcher does
 * (org.microemu.app.Headless: a no-UI context, Common.initParams with a DeviceEntry), so that
 * Image, Font, Graphics and RecordStore work in JUnit; a blank MIDlet is made current so resources
 * load. Idempotent. Start it before any game class loads (ArrayUtil reads the font when it loads).
 * Also the new-game set-ups the tests share.
 */
public final class Emulator {
    private static Common common;

    private Emulator() {
    }

    public static synchronized void start() {
        if (common != null && DeviceFactory.getDevice() != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common c = new Common(context);
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        DeviceEntry entry = new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false);
        c.initParams(args, entry, J2SEDevice.class);
        common = c;
        // as when the emulator starts a MIDlet: it becomes the current one, whose class finds the
        // jar's resources for Image.createImage(String)
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** A new game (Actions.reset) on the device, with the canvas made once. */
    static void newGame() {
        start();
        if (GameMain.instance == null) {
            new GameMain();
        }
        Actions.reset();
    }

    /** Hero 1 made from the team table, as a new game's leader. */
    static BattleUnit hero() {
        String team = ArrayUtil.readText("/data/team.txt");
        BattleUnit hero = Actions.createUnit(1, team);
        Actions.applyStats(hero, ArrayUtil.extractSection(team, "role1:", "role1end"));
        return hero;
    }

    /** A new game past the title on a new MIDlet and canvas, hero 1 joined through the scene. */
    static GameMain play() {
        start();
        new Main(); // the current MIDlet: images, music and the title go through it
        GameMain game = new GameMain();
        game.onTitle = false;
        Actions.reset();
        game.scene.addHero((short) 1);
        return game;
    }

    /** Starts an event (auto-start, repeatable, available) of these script lines on the scene. */
    static void runScript(String[][] lines) {
        RecordData e = new RecordData();
        e.autoStart = e.repeatable = e.available = true;
        e.lines = lines;
        GameMain.instance.scene.script.start(e);
    }
}
