/*
 * Runs a game's screens as a state machine keyed by integer screen ids. The host calls tick once
 * per frame to advance timers and get the next screen id, paint to draw, handleKey for input, and
 * the enterPanel, fillPanel and addItem family to build and fill menu panels. Assets are loaded in
 * numbered steps by group (getGroupSteps, loadGroup, unloadGroup) and by screen (getLoadSteps,
 * loadScreen, unloadScreen), and tick and paint read what those steps stored. Most of the shared
 * state sits in static fields of MenuNav, TextScreen, Layout and VineGame. An intro sequence and
 * an ending sequence are timed by TextScreen.sequenceTime.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VineScreen
{
    /**
     * Panel most recently handed to enterPanel; handleAction reads its selected item and option
     * index for world, level and sound choices, so it must belong to the screen that issued the
     * action.
     */
    private Form panel;
    /**
     * Exists only while the key-sequence hint is on show: handleKey creates it, paintPanel draws
     * it on screen 0, and tick releases it and sets it back to null once hintTimer runs out.
     */
    private Form hintPanel;
    /**
     * Drawn centred on screen 0x14; loaded by loadGroup group 5 step 1 and cleared by unloadGroup
     * group 5.
     */
    private Image splashImage;
    /**
     * Language-dependent title image drawn on screen 0x15; loaded once by loadGroup group 5 step
     * 0, which skips the load while it is non-null.
     */
    private Image titleImage;
    /**
     * Built from the platform font in the constructor and stays null if that throws IOException;
     * fillPanel applies it as the item font of panels 7 and 8.
     */
    private BitmapFont systemFont;
    /**
     * Localized word put in front of each level number in the level list (for example "<word> 3"
     * for the third level); built lazily by loadScreen and dropped by unloadGroup group 2.
     */
    private StringBuffer levelWord;
    /**
     * Text for panel 0x10000, built once by loadScreen from two strings joined by a space and
     * cleared by unloadScreen.
     */
    private String oneTimeText;

    /**
     * Milliseconds left on the splash or title screen. It starts at 3000 for the first screen
     * shown, is reset to 5000 on entering 0x15, and is set to 0 by a confirm key.
     */
    private int timer = 3000;
    /**
     * Milliseconds until the hint panel is released; set to 2000 when the key sequence matches and
     * counted down at the end of each tick.
     */
    private int hintTimer;
    /**
     * Number of key presses recorded on screen 0; taken modulo the sequence length, it gives the
     * ring-buffer slot for the next press.
     */
    private int keyIndex;
    /**
     * Ring buffer of the most recent mapped key presses on screen 0, allocated on first use with
     * the same length as the sequence.
     */
    private int[] keyHistory;
    /**
     * Track id last requested by enterPanel, or -1. Setting it to -1 makes the next enterPanel
     * call playMusic even when the new screen wants the same track.
     */
    private int currentMusic = -1;
    /**
     * Screen that led into screen 0xa the first time it was entered. Later entries keep the first
     * value until condition 0x2b reads it and resets it to -1.
     */
    private int pausedFrom = -1;
    /**
     * True when string index 5 (the link list) exists; with moreGamesVisited it decides which of
     * items 1 and 8 of panel 0 is shown.
     */
    private boolean hasLinks;
    /**
     * Persisted in byte 3 of the settings record. It is set when one of screens 0x17 and 0x18
     * loads, and from then on panel 0 is no longer marked active.
     */
    private boolean moreGamesVisited = false;
    /**
     * Set by resetState and cleared by the next tick or paintFrame; on the game screen it makes
     * tick return 8 unless the game state is 9.
     */
    private boolean resetPending;
    /**
     * Set when a link page closes after opening a URL. It makes the following enterPanel leave the
     * music untouched once, and is then cleared.
     */
    private boolean skipNextKey;
    /**
     * Whether group 0 has been loaded; getGroupSteps reports zero steps for group 0 while this is
     * true.
     */
    private boolean loaded;

    /**
     * Game instance whose tick drives screen 0x1c, and which restarts levels and resets sessions
     * for handleAction and the intro.
     */
    private VineGame game;
    /**
     * Settings controller from GameView.getSettings. It backs the trial screens 0x19 to 0x1f,
     * conditions 0x28 and 0x29, and the URL item of panel 0.
     */
    private TrialController stage;
    /**
     * True when the settings controller last reported 4. getText then swaps item 0 of panel 3 for
     * string 0x18.
     */
    private boolean useLargeLayout = false;
    /**
     * Result of stage.handleInput(2), taken at loadGroup group 3 step 0. It answers condition 0x25
     * and decides whether step 1 builds the stage screens.
     */
    private boolean paused;
    /**
     * One-shot flag from skipFrame; the next tick returns 0 right away without advancing any
     * timer.
     */
    private boolean ignoreNextTick;

    // Key sequence that unlocks the debug hint
    private static final int[] cheatSequence = {56, 52, 54, 51, 56, 52, 54, 51};

    /**
     * Leaves every field at its declared value, with no game instance and no settings controller.
     */
    public VineScreen() {}

    public VineScreen(DCVine midlet)
    {
        // The game instance is created first, because tick, handleAction and the intro path call
        // into it.
        this.game = new VineGame();

        // Only whether the link string exists is kept here; loadScreen reads the string itself
        // again when a link screen loads.
        this.hasLinks = GameView.getStringByIndex(5) != null;
        this.stage = GameView.getSettings();
        // Picks 4 when the controller is enabled and 2 otherwise, then compares with 4, so the
        // flag equals stage.enabled at start; tick later replaces it with each value the
        // controller returns.
        this.useLargeLayout = (this.stage.enabled ? 4 : 2) == 4;

        try
        {
            // BitmapFont may throw IOException; it is swallowed, so systemFont can stay null and
            // panels 7 and 8 then receive null fonts.
            this.systemFont = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        }
        catch (IOException ignored) {}

        this.currentMusic = -1;
        // The record is the four-byte array written by saveSettings, and only byte 3 is read. When
        // no record exists the visited flag keeps its default of false.
        byte[] data = GameView.loadRecord("vinesettings");
        if (data != null)
        {
            this.moreGamesVisited = data[0x3] == 0x1;
        }
    }

    /**
     * Forces the music to restart and marks a pending reset for the next tick.
     */
    public final void resetState()
    {
        // Besides asking tick to divert the game screen, this clears currentMusic so the next
        // enterPanel restarts music even if the track id is the same.
        this.resetPending = true;
        this.currentMusic = -1;
    }

    /**
     * Screen update, called every game tick.
     * Returns the next screen id, or -1 to stay.
     */
    public final int tick(int state, int dt)
    {
        // Any screen other than the game screen (28), or a game state other than 0, asks the host
        // to skip its own tick work for this frame.
        if (state != 28 || VineGame.currentState != 0)
        {
            GameMidlet.skipTick = true;
        }
        // A frame flagged by skipFrame is swallowed whole: timers, animations and the hint
        // countdown get none of this dt, and 0 is returned rather than -1.
        if (this.ignoreNextTick)
        {
            this.ignoreNextTick = false;
            return 0x0;
        }

        // The reset request is used up on the first tick whatever the screen. Only on the game
        // screen, with a game state other than 9, does it send the player to screen 8.
        if (this.resetPending)
        {
            this.resetPending = false;
            if (state == 0x1c && VineGame.currentState != 0x9)
            {
                return 0x8;
            }
        }

        // The highlight bounce counts down and never goes below 0, while elapsedTotal grows on
        // every tick that gets this far.
        Layout.highlightBounce = Math.max(0x0, Layout.highlightBounce - dt);
        Layout.elapsedTotal += dt;
        switch (state)
        {
            // Splash and title countdown. With the starting 3000 ms and dt of 50, the timer
            // reaches exactly 0 after 60 ticks and goes negative on the 61st, which returns -2. A
            // confirm key sets it to 0, so the next tick with any positive dt leaves.
            case 0x14:
            case 0x15:
                this.timer -= dt;
                if (this.timer < 0x0)
                {
                    return -2;
                }
                break;
            // Link-page screens. MenuNav.linkIndex names the wanted panel: 0 or more is a page, -1
            // is the failed-open panel and -2 is the no-link panel. When the wanted panel differs
            // from the current one the switch is made here and update starts on the next tick.
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1d:
            case 0x20:
            {
                GameMidlet.skipTick = true;
                int result = 0;
                MenuNav.elapsed += dt;
                int code;
                // With no links at all the screen leaves at once with code 2, which returns -3 and
                // leaves skipNextKey false.
                if (MenuNav.links.length == 0)
                {
                    code = 0x2;
                }
                else
                {
                    Form next = null;
                    if (MenuNav.linkIndex >= 0x0)
                    {
                        next = MenuNav.pages[MenuNav.linkIndex];
                    }
                    else if (MenuNav.linkIndex == -1)
                    {
                        next = MenuNav.failedPanel;
                    }
                    else if (MenuNav.linkIndex == -2)
                    {
                        next = MenuNav.noLinkPanel;
                    }
                    // The current form is updated only when it is still the wanted one; update
                    // returns a non-null row when an item or soft key was activated.
                    if (MenuNav.current != null && MenuNav.current == next)
                    {
                        int[] row;
                        if ((row = MenuNav.current.update(dt)) != null)
                        {
                            // A negative shownIndex means an error panel is showing. Closing the
                            // no-link panel (-2) goes back to the page saved in savedIndex, and
                            // closing the failed panel (-1) leaves the screen with result 2.
                            if (MenuNav.shownIndex < 0x0)
                            {
                                if (MenuNav.shownIndex == -2)
                                {
                                    MenuNav.linkIndex = MenuNav.savedIndex;
                                }
                                else
                                {
                                    result = 0x2;
                                }
                            }
                            else if (row[0x1] == MenuNav.goLabel)
                            {
                                // The go key on a page takes that page's link. "nolink" shows the
                                // no-link panel and remembers the page. Any other link is handed
                                // to openUrl: success leaves with result 1, failure switches to
                                // the failed panel.
                                if ((MenuNav.linkText = MenuNav.links[MenuNav.shownIndex]).equals("nolink"))
                                {
                                    MenuNav.savedIndex = MenuNav.shownIndex;
                                    MenuNav.linkIndex = -2;
                                }
                                else
                                {
                                    boolean opened = GameMidlet.openUrl(MenuNav.linkText);
                                    if (opened)
                                    {
                                        result = 0x1;
                                    }
                                    else
                                    {
                                        MenuNav.linkIndex = -1;
                                    }
                                }
                            }
                            else
                            {
                                // Any other activation on a page, such as a back key, leaves with
                                // result 2.
                                result = 0x2;
                            }
                        }
                    }
                    else
                    {
                        // shownIndex follows the switch, and the new form is reset before its
                        // first update on the next tick.
                        MenuNav.shownIndex = MenuNav.linkIndex;
                        MenuNav.current = next;
                        next.reset();
                    }
                    // Leaving clears every MenuNav panel reference and resets the display, so
                    // loadScreen must rebuild MenuNav before a link screen is entered again.
                    if (result != 0)
                    {
                        MenuNav.shownIndex = 0;
                        MenuNav.linkIndex = 0;
                        GameView.resetDisplay();
                        MenuNav.current = null;
                        MenuNav.pages = null;
                        MenuNav.failedPanel = null;
                        MenuNav.noLinkPanel = null;
                        MenuNav.leftArrow = null;
                        MenuNav.rightArrow = null;
                    }
                    code = result;
                }
                if (code != 0)
                {
                    // Both codes return -3. Only code 1 (a URL was opened) sets skipNextKey, so
                    // the next screen keeps whatever music is playing.
                    this.skipNextKey = code == 0x1;
                    return -3;
                }
                break;
            }
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1e:
            case 0x1f:
            {
                int handled;
                // Stage screens leave as soon as the controller reports a nonzero value; 4 selects
                // the large layout. Screen 0x1b returns -3 and the others return -2.
                if ((handled = this.stage.update(dt)) != 0)
                {
                    this.useLargeLayout = handled == 0x4;
                    if (state == 0x1b)
                    {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 0x1c:
            {
                int outcome;
                // Maps game outcomes to screens: 1 to 8, 2 to -2, 3 to 10, 5 to 11, 7 to 12 and 8
                // to 13. Any other outcome, 0 included, keeps the game screen.
                if ((outcome = this.game.tick(dt)) == 0x1)
                {
                    return 0x8;
                }
                if (outcome == 0x2)
                {
                    return -2;
                }
                if (outcome == 0x3)
                {
                    return 0xa;
                }
                if (outcome == 0x5)
                {
                    return 0xb;
                }
                if (outcome == 0x7)
                {
                    return 0xc;
                }
                if (outcome == 0x8)
                {
                    return 0xd;
                }
                break;
            }
            case 0x21:
            {
                // The OK label is flagged by a later check of this method, or by paint on the
                // ending screen, and shown here on the following tick, which keeps display changes
                // inside tick.
                if (TextScreen.okLabelPending)
                {
                    GameView.resetDisplay();
                    GameView.showLabel(0x1, 0x0);
                    TextScreen.okLabelPending = false;
                }
                TextScreen.sequenceTime += dt;
                // A skip starts the fade at 1 ms only if no fade is running, so pressing skip
                // again does not restart it.
                if (TextScreen.skipPressed)
                {
                    TextScreen.skipPressed = false;
                    if (TextScreen.fadeTime == 0x0)
                    {
                        TextScreen.fadeTime = 0x1;
                    }
                }
                if (TextScreen.fadeTime > 0x0)
                {
                    // The fade grows by dt; once it passes 1500 ms the sequence asks for screen
                    // 0x12 as its exit.
                    if ((TextScreen.fadeTime += dt) > 0x5dc)
                    {
                        TextScreen.nextEvent = 0x12;
                    }
                }
                // Shows the OK label once, after 58000 ms of the sequence.
                if (TextScreen.sequenceTime > 0xe290 && !TextScreen.okLabelShown)
                {
                    TextScreen.okLabelPending = true;
                    TextScreen.okLabelShown = true;
                }
                int idx = 0;
                // Finds the scene whose end time is the first one not below sequenceTime, and
                // stops at the last index. For example, at 8000 ms the first two end times (2000
                // and 7500) are lower, so idx is 2. sceneEnds must have been filled by loadScreen
                // step 0.
                while (TextScreen.sceneEnds[idx] < TextScreen.sequenceTime)
                {
                    idx++;
                    if (idx == TextScreen.sceneEnds.length - 1)
                    {
                        break;
                    }
                }
                // In scenes 0 to 2 the scroll eases in along a sine: the angle argument goes from
                // 0 to 256 as time goes from 0 to sceneEnds[2] (9000), and the result is scaled to
                // 12000 and shifted right by 12. Past 9000 ms it is pinned at 12000.
                if (idx <= 0x2)
                {
                    int pos = TextScreen.sequenceTime;
                    int len = TextScreen.sceneEnds[0x2];
                    TextScreen.scrollPos = MathUtil.sin((pos << 0x8) / len) * 0x2ee0 >> 0xc;
                    if (TextScreen.sequenceTime > len)
                    {
                        TextScreen.scrollPos = 0x2ee0;
                    }
                }
                else if (idx >= 0x9)
                {
                    // Scenes 3 to 8 keep the last scroll value; from scene 9 on the scroll simply
                    // follows sequenceTime.
                    TextScreen.scrollPos = TextScreen.sequenceTime;
                }
                // The pending event is read and cleared so that it fires once. On exit the game
                // restarts from level 0, the intro is recorded as seen and saved, and the event
                // becomes the next screen id.
                int frame = TextScreen.nextEvent;
                TextScreen.nextEvent = 0;
                if (frame != 0)
                {
                    VineGame.currentLevel = 0;
                    VineGame.introSeen = true;
                    VineGame.saveProgress();
                    this.game.resetSession();
                    return frame;
                }
                break;
            }
            case 0x22:
            {
                int st;
                // World intro: result 1 returns to screen 8 and result 6 goes to screen 0x14;
                // anything else stays.
                if ((st = VineGame.updateWorldIntro(dt)) == 0x1)
                {
                    return 0x8;
                }
                if (st == 0x6)
                {
                    return 0x14;
                }
                break;
            }
            case 0x23:
            {
                if (TextScreen.okLabelPending)
                {
                    GameView.resetDisplay();
                    GameView.showLabel(0x1, 0x0);
                    TextScreen.okLabelPending = false;
                }
                TextScreen.sequenceTime += dt;
                TextScreen.elapsed += dt;
                // In mode 0 only text is revealed; in mode 1 the dialog box also gets the tick.
                if (TextScreen.mode == 0x1)
                {
                    VineGame.dialog.update(dt);
                }
                if (TextScreen.skipPressed)
                {
                    // The first skip jumps the clock to 15000 ms. Paint reveals text from 2000 ms
                    // over 7500 ms, so by then it is fully shown; the skip also restarts the
                    // dialog grow timer, moves to mode 1 and flags the OK label. A skip in mode 1
                    // requests screen 0x15.
                    if (TextScreen.mode != 0x1)
                    {
                        TextScreen.sequenceTime = 0x3a98;
                        TextScreen.elapsed = 0x0;
                        TextScreen.mode++;
                        TextScreen.okLabelPending = true;
                    }
                    else
                    {
                        TextScreen.nextEvent = 0x15;
                    }
                    TextScreen.skipPressed = false;
                }
                int frame = TextScreen.nextEvent;
                TextScreen.nextEvent = 0;
                if (frame != 0)
                {
                    // Leaving the ending records it as seen and saves progress before returning
                    // the requested screen.
                    VineGame.endingSeen = true;
                    VineGame.saveProgress();
                    return frame;
                }
                break;
            }
            default:
                break;
        }
        // The hint countdown runs last, so it is not advanced on ticks that returned earlier, such
        // as a skipped frame or a screen change.
        if (this.hintTimer > 0)
        {
            this.hintTimer -= dt;
            if (this.hintTimer <= 0)
            {
                if (hintPanel != null)
                {
                    this.hintPanel.release();
                    hintPanel = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the screen named by state, reading the same shared fields that tick advances.
     */
    public final void paint(int state, Graphics g)
    {
        switch (state)
        {
            case 0x14:
                g.setColor(0xffffff);
                // Splash and title fill a fixed 176 by 204 area and draw the image with anchor 3
                // (HCENTER|VCENTER) at 88,102, the centre of that area.
                g.fillRect(0x0, 0x0, 176, 204);
                g.drawImage(this.splashImage, 0x58, 0x66, 0x3);
                break;
            case 0x15:
                g.setColor(0xffffff);
                g.fillRect(0x0, 0x0, 176, 204);
                g.drawImage(this.titleImage, 0x58, 0x66, 0x3);
                break;
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1d:
            case 0x20:
            {
                Layout.drawBackdrop(g, state, 0);
                // While an error panel is showing, only that panel is drawn over the backdrop.
                if (MenuNav.shownIndex < 0)
                {
                    if (MenuNav.shownIndex == -1)
                    {
                        MenuNav.failedPanel.paint(g, 0, 0);
                    }
                    if (MenuNav.shownIndex == -2)
                    {
                        MenuNav.noLinkPanel.paint(g, 0, 0);
                    }
                    break;
                }
                if (MenuNav.current != null)
                {
                    int off = 0x0;
                    // When there is more than one page, the page is shifted right by the arrow
                    // width plus 5 pixels to leave room for the left arrow.
                    if (MenuNav.pageCount > 0x1)
                    {
                        off = MenuNav.rightArrow.getWidth() + 0x5;
                    }
                    MenuNav.current.paint(g, off, 0x0);
                    if (MenuNav.shownIndex > -1 && MenuNav.pageCount > 0x1)
                    {
                        // phase steps 0 to 4, one step every 120 ms. The left arrow's left edge
                        // sits at 5 - phase and the right arrow's right edge at 171 + phase, so
                        // the two arrows move apart and snap back. Both are vertically centred at
                        // y 102.
                        int phase = MenuNav.elapsed / 0x78 % 0x5;
                        g.drawImage(MenuNav.leftArrow, 0x5 - phase, 0x66, 0x6);
                        g.drawImage(MenuNav.rightArrow, '\u00ab' + phase, 0x66, 0xa);
                    }
                }
                break;
            }
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1e:
            case 0x1f:
            {
                Layout.drawBackdrop(g, state, 0);
                TrialController tc = this.stage;
                // The stage screen is drawn only while the controller is enabled, not finished,
                // and has a screen.
                if (tc.enabled && !tc.finished)
                {
                    if (tc.screen != null)
                    {
                        tc.screen.paint(g, 0, 0);
                    }
                }
                break;
            }
            case 0x1c:
                VineGame.paint(g);
                break;
            case 0x21:
            {
                // Same scene lookup as in tick; it has to be done again here because paint is
                // separate from tick.
                int idx = 0;
                while (TextScreen.sceneEnds[idx] < TextScreen.sequenceTime)
                {
                    idx++;
                    if (idx == TextScreen.sceneEnds.length - 1)
                    {
                        break;
                    }
                }
                // dt is the time into the current scene and duration is the scene's length. At
                // 8000 ms in scene 2, dt is 8000 - 7500 = 500 and duration is 9000 - 7500 = 1500.
                int dt = TextScreen.sequenceTime - (idx - 1 < 0 ? 0 : TextScreen.sceneEnds[idx - 1]);
                int duration = TextScreen.sceneEnds[idx] - (idx - 1 < 0 ? 0 : TextScreen.sceneEnds[idx - 1]);
                int sw = Layout.screenWidth;
                int sh = Layout.screenHeight;
                switch (idx)
                {
                    case 0x0:
                    case 0x1:
                    case 0x2:
                    case 0x3:
                    case 0x4:
                    case 0x5:
                    case 0x6:
                    case 0x7:
                    case 0x8:
                    {
                        // Scenes 0 to 8 form the outdoor sequence; scenes 7 and 8 pick the night
                        // frames of the shared sprites.
                        boolean isNight = idx >= 0x7;
                        int batch = 0x0;
                        // Vertical offset of the central bush, which depends on its sprite height.
                        // It is negative for any bush shorter than sh + 140.
                        int bushY = -0x46 - (sh >> 0x1) + (Layout.bushSprite.getHeight() >> 0x1);
                        int spawnY = sh;
                        int groundY = sh + 0x46;
                        int hillYOffset = 0x0;
                        int hazeYOffset = 0x0;
                        // From scene 4, hillYOffset pushes the layers down by groundY times the
                        // sine of an angle that goes from 0 to 256 over scene 4. Later scenes hold
                        // the angle at its end value with p1 = p2 = 1. hazeYOffset uses double the
                        // angle, squared after shifting right by 6.
                        if (idx >= 0x4)
                        {
                            int p1 = dt;
                            int p2 = duration;
                            if (idx > 0x4)
                            {
                                p1 = 1;
                                p2 = 1;
                            }
                            hillYOffset = 0x0 + (groundY * MathUtil.sin((p1 << 0x8) / p2) >> 0xc);
                            int wave = MathUtil.sin((p1 << 0x9) / p2);
                            hazeYOffset = sh / 0x3 * ((wave >> 0x6) * (wave >> 0x6)) >> 0xc;
                        }
                        // Scenes 6 to 8 add an offset of up to sh. It ramps in over the first 2500
                        // ms of scene 6, holds at full in scene 7, and ramps back out over the
                        // first 2500 ms of scene 8.
                        if (idx >= 0x6 && idx <= 0x8)
                        {
                            int p4 = 0x9c4;
                            if (idx == 0x6 && dt < 0x9c4)
                            {
                                p4 = dt;
                            }
                            else if (idx == 0x8)
                            {
                                p4 = 0x9c4 - Math.min(dt, 0x9c4);
                            }
                            hillYOffset += sh * MathUtil.sin((p4 << 0x8) / 0x9c4) >> 0xc;
                        }
                        int scroll = TextScreen.scrollPos;
                        TextScreen.skyLayer.selectFrame(0x0);
                        int cloudW = TextScreen.skyLayer.getWidth();
                        // The negated remainder puts the first tile between -cloudW and 0, so the
                        // loop always starts at or left of the screen edge. The layer scrolls at
                        // 4/256 of scrollPos.
                        int cloudOffX = -(scroll << 0x2 >> 0x8) % cloudW;
                        // The sky layer is skipped once the offset has pushed it below the screen.
                        if (hillYOffset < sh)
                        {
                            for (int x = cloudOffX; x < sw; x += cloudW)
                            {
                                TextScreen.skyLayer.paint(g, x, hillYOffset);
                            }
                        }
                        int col1 = 0x690e98;
                        int col2 = 0x8778cb;
                        int col3 = 0xa6e6ff;
                        int finalColor = col3;
                        // Scene 7 blends the colour in two legs. For the first quarter of the
                        // scene it goes from col3 to col2, and after that it goes from col2 toward
                        // col1 measured from the quarter mark. Scene 7 lasts 5000 ms, so span is
                        // 1250, and at dt 625 the blend value is 625 * 255 / 1250 = 127, halfway
                        // to col2.
                        if (idx == 0x7)
                        {
                            int t1 = 0x0;
                            int t2 = 0x0;
                            int t3 = 0x0;
                            int span;
                            int half = span = duration >> 0x2;
                            int fromC;
                            int toC;
                            int frac;
                            if (dt < half)
                            {
                                fromC = col3;
                                toC = col2;
                                frac = dt;
                            }
                            else
                            {
                                fromC = col2;
                                toC = col1;
                                frac = dt - half;
                            }
                            // Guards the division when a scene lasts less than 4 ms and the
                            // quarter comes out as 0.
                            if (span == 0)
                            {
                                span = 1;
                            }
                            finalColor = MathUtil.lerpColor(fromC, toC, frac * 255 / span);
                        }
                        if (idx > 0x7)
                        {
                            finalColor = col1;
                        }
                        g.setColor(finalColor);
                        // The sky colour fills everything above the point the layers have been
                        // pushed down to.
                        g.fillRect(0x0, 0x0, sw, 0x0 + hillYOffset);
                        if (idx < 0x7)
                        {
                            Layout.drawBand(g, hillYOffset, hillYOffset, isNight ? Layout.hazeTiles : Layout.skyTiles, finalColor);
                        }
                        if (idx >= 0x6)
                        {
                            Layout.cloudSprite.selectFrame(0x0);
                            if (idx >= 0x7)
                            {
                                int tmp;
                                // From scene 7, the cloud frame is the time since scene 6 ended,
                                // capped at the sprite's last index.
                                int fr = (tmp = TextScreen.sequenceTime - TextScreen.sceneEnds[0x6]) >= Layout.cloudSprite.getLength() ? Layout.cloudSprite.getLength() - 1 : tmp;
                                Layout.cloudSprite.setFrame(fr);
                            }
                            int cloudX = Layout.screenWidth * 0x3 >> 0x2;
                            int cloudY = 0x0 - (sh << 0x1) + hillYOffset;
                            // The seed is reset to the same constant before each of these 15 draws
                            // runs. The sparkles are drawn only after the cloud animation has had
                            // its full length, counted from the end of scene 6.
                            MathUtil.setSeed(0x154);
                            int rem = TextScreen.sequenceTime - TextScreen.sceneEnds[0x6] - Layout.cloudSprite.getLength();
                            for (int k2 = 0x0; k2 < 0xf; k2++)
                            {
                                int px = MathUtil.nextRandom() % sw;
                                int py = cloudY - sh / 0x4 + MathUtil.nextRandom() % sh;
                                TextScreen.sparkles.setAnimation(k2 % 0x3, 0x0, false);
                                TextScreen.sparkles.selectFrame(0x0);
                                if (rem > 0x0)
                                {
                                    TextScreen.sparkles.setFrame(rem >= TextScreen.sparkles.getLength() ? TextScreen.sparkles.getLength() - 1 : rem);
                                    TextScreen.sparkles.paint(g, px, py);
                                }
                            }
                            Layout.cloudSprite.paint(g, cloudX, cloudY);
                        }
                        Layout.hillSprite.selectFrame(isNight ? 0x1 : 0x0);
                        int hillW = Layout.hillSprite.getWidth();
                        // Hills scroll with raw time, one pixel every 62 ms, and do not use
                        // scrollPos.
                        for (int x = -(TextScreen.sequenceTime / 0x3e) % hillW; x < sw; x += hillW)
                        {
                            Layout.hillSprite.paint(g, x, hillYOffset);
                        }
                        MathUtil.setSeed(0xd5f);
                        // sunX is the x used by the central tree, ground and bush. When scrollPos
                        // reaches 12000, scroll * 24 >> 8 is 1125, which cancels the 1125 added
                        // here, so sunX lands at sw / 2.
                        int sunX = 0x465 + (sw >> 0x1) - (scroll * 0x18 >> 0x8);
                        TextScreen.hillLayer.selectFrame(0x0);
                        int frontW = TextScreen.hillLayer.getWidth();
                        for (int x = -(scroll * 0x15 >> 0x8) % frontW; x < sw; x += frontW)
                        {
                            // Hill and mountain tiles are drawn only when they end well left of
                            // sunX, at least one extra tile width before it.
                            if (x + (frontW << 0x1) < sunX)
                            {
                                TextScreen.hillLayer.paint(g, x, hillYOffset);
                            }
                        }
                        TextScreen.mountainLayer.selectFrame(0x0);
                        int moveW = TextScreen.mountainLayer.getWidth();
                        for (int x = -(scroll * 0x18 >> 0x8) % moveW; x < sw; x += moveW)
                        {
                            if (x + (moveW << 0x1) < sunX)
                            {
                                TextScreen.mountainLayer.paint(g, x, hillYOffset);
                            }
                        }
                        int greenY = sh - TextScreen.treeLayer.getHeight() / 0x2 + hillYOffset;
                        int maxCloudH = Layout.groundSprite.getHeight();
                        if (greenY - maxCloudH > 0x0)
                        {
                            int px = sunX;
                            int py = bushY + hillYOffset;
                            Layout.treeSprite.selectFrame(isNight ? 0x1 : 0x0);
                            int treeH = Layout.treeSprite.getHeight();
                            // Trunk tiles are stacked from just below the bush down past the
                            // bottom of the screen by one tile height.
                            for (int y = py + treeH; y < Layout.screenHeight + treeH; y += treeH)
                            {
                                Layout.treeSprite.paint(g, px, y);
                            }
                        }
                        if (0x0 - maxCloudH < sh)
                        {
                            int clipY = hillYOffset;
                            // The clip starts at hillYOffset (and never above 0), so the ground
                            // sprite cannot draw above the pushed-down layers; the full clip is
                            // restored right after.
                            g.setClip(0x0, clipY < 0x0 ? 0x0 : clipY, sw, sh);
                            Layout.groundSprite.paint(g, sunX, greenY);
                            g.setClip(0x0, 0x0, sw, sh);
                        }
                        if (bushY + hillYOffset > 0x0)
                        {
                            int px = sunX;
                            int py = bushY + hillYOffset;
                            Layout.bushSprite.selectFrame(isNight ? 0x1 : 0x0);
                            Layout.bushSprite.paint(g, px, py);
                            for (int k2 = 0x0; k2 < Layout.bushes.length; k2++)
                            {
                                // Each attached bush is placed at an offset from the central bush,
                                // read from the bush sprite's frame rectangle values at index k2,
                                // fields 1 and 2.
                                int bx = px + MathUtil.frameRectValue(Layout.bushSprite, k2, 0x1);
                                int by = py + MathUtil.frameRectValue(Layout.bushSprite, k2, 0x2);
                                // In scene 8 every attached bush except the first drifts right by
                                // up to sw/2, wobbles by up to 30 px, and falls by up to sh along
                                // a square-of-time curve. At the end of the 10000 ms scene the
                                // fall term equals sh.
                                if (idx == 0x8 && k2 > 0x0)
                                {
                                    bx = bx + (MathUtil.sin((TextScreen.sequenceTime >> 0x2) + k2 * 0x190) * (dt * 0x1e / duration) >> 0xc) + dt * (sw >> 0x1) / duration;
                                    by += (dt * dt >> 0x5) * sh / (duration * duration >> 0x5);
                                }
                                Layout.bushes[k2].paint(g, bx, by);
                            }
                        }
                        TextScreen.treeLayer.selectFrame(0x0);
                        int treeW = TextScreen.treeLayer.getWidth();
                        // The two front ground layers move faster than the back layers (30/256 and
                        // 32/256 of scrollPos) and sit at the screen bottom plus the push-down.
                        for (int x = -(TextScreen.scrollPos * 0x1e >> 0x8) % treeW; x < sw; x += treeW)
                        {
                            TextScreen.treeLayer.paint(g, x, sh + hillYOffset);
                        }
                        int helpW = TextScreen.bushLayer.getWidth();
                        for (int x = -(TextScreen.scrollPos << 0x5 >> 0x8) % helpW; x < sw; x += helpW)
                        {
                            TextScreen.bushLayer.paint(g, x, sh + hillYOffset);
                        }
                        for (int k2 = 0x0; k2 < 0x2; k2++)
                        {
                            int hx = sw >> 0x1;
                            int hy = sh >> 0x1;
                            // Two stars circle near the centre of the screen. The factor 1 - 2*k2
                            // is 1 for the first and -1 for the second, so they move in opposite
                            // phase, and the second is placed 22 px further right and down. The
                            // frame advances every 50 ms.
                            int ax = hx + (MathUtil.sin(TextScreen.sequenceTime * ((0x1 - (k2 << 0x1)) * 0x3) / 0x4 * 0x3 >> 0x5) * 0xf >> 0xc);
                            int ay = hy + (MathUtil.sin(TextScreen.sequenceTime * ((0x1 - (k2 << 0x1)) * 0x3) / 0x4 * 0x3 >> 0x5) * 0xf >> 0xc);
                            int bx = ax + k2 * 0x16;
                            int by = ay + k2 * 0x16;
                            int cx = bx + (MathUtil.sin(TextScreen.sequenceTime * (k2 + 0x1 << 0x1) / 0xa << 0x2 >> 0x3) * 0x1e >> 0xc);
                            int cy = by + (MathUtil.sin(TextScreen.sequenceTime * (k2 + 0x1 << 0x1) / 0xa << 0x2 >> 0x4) * 0x1e >> 0xc);
                            Layout.starSprite.setAnimation(0x1, -0x1, false);
                            Layout.starSprite.selectFrame(TextScreen.sequenceTime / 0x32 % Layout.starSprite.getFrameCount());
                            Layout.starSprite.paint(g, cx, cy + hazeYOffset);
                        }
                        TextScreen.horizonLayer.selectFrame(isNight ? 0x1 : 0x0);
                        int pauseW = TextScreen.horizonLayer.getWidth();
                        for (int x = -(TextScreen.scrollPos * 0x18 >> 0x8) % pauseW; x < sw; x += pauseW)
                        {
                            TextScreen.horizonLayer.paint(g, x, hillYOffset);
                        }
                        Layout.grassSprite.selectFrame(isNight ? 0x1 : 0x0);
                        int grassW = Layout.grassSprite.getWidth();
                        for (int x = -(TextScreen.scrollPos * 0x18 >> 0x8) % grassW; x < sw; x += grassW)
                        {
                            Layout.grassSprite.paint(g, x, hillYOffset);
                        }
                        int fade;
                        // Scene 0 fades from full overlay (65536) down to 0 over the scene. At dt
                        // 500 of the 2000 ms scene the value is 65536 - 16384 = 49152.
                        if (idx == 0x0 && (fade = 0x10000 - (dt << 0x10) / duration) >= 0x0)
                        {
                            Layout.drawOverlay(g, fade, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.sequenceTime >> 0x3);
                        }
                        if (idx == 0x5)
                        {
                            String s = TextScreen.messageLines[0x0].substring(0x0, TextScreen.messageLines[0x0].length() * Math.min(dt, duration >> 0x1) / (duration >> 0x1));
                            VineGame.labelFont.drawString(g, s, sw - VineGame.labelFont.stringWidth(TextScreen.messageLines[0x0]) >> 0x1, (sh << 0x2) / 0x5, 0x24);
                        }
                        break;
                    }
                    default:
                    {
                        // Scenes 9 to 13 use the night frame (1) of each layer and draw none of
                        // the push-down offsets.
                        int scroll = TextScreen.scrollPos;
                        TextScreen.skyLayer.selectFrame(0x1);
                        int widthX = TextScreen.skyLayer.getWidth();
                        for (int x = -(scroll << 0x2 >> 0x8) % widthX; x < sw; x += widthX)
                        {
                            TextScreen.skyLayer.paint(g, x, 0x0);
                        }
                        MathUtil.setSeed(0x52c);
                        // 100 dots, reseeded with the same constant before each draw. Each falls
                        // at (4 + 2*(k2&3))/256 px per ms and is wrapped by the screen height.
                        // Indices up to 30 use one colour and the rest another; even indices are 2
                        // px and odd ones 3 px.
                        for (int k2 = 0x0; k2 < 0x64; k2++)
                        {
                            int rx = MathUtil.nextRandom() % sw;
                            int ry = -(MathUtil.nextRandom() % sh) + (TextScreen.sequenceTime * (0x4 + ((k2 & 0x3) << 0x1)) >> 0x8);
                            int mx = rx % sw;
                            int my = ry % sh;
                            int px = mx + (MathUtil.sin(TextScreen.sequenceTime / (0x2 + (k2 & 0x3))) * 0x3 >> 0xc);
                            int py = my + (MathUtil.sin(TextScreen.sequenceTime / (0x3 + (k2 & 0x3))) << 0x2 >> 0xc);
                            if (k2 > 0x1e)
                            {
                                g.setColor(0x520656);
                            }
                            else
                            {
                                g.setColor(0x470c7d);
                            }
                            if ((k2 & 0x1) == 0x0)
                            {
                                g.fillRect(px, py, 0x2, 0x2);
                            }
                            else
                            {
                                g.fillRect(px, py, 0x3, 0x3);
                            }
                        }
                        TextScreen.hillLayer.selectFrame(0x1);
                        int frontW = TextScreen.hillLayer.getWidth();
                        for (int x = -(scroll * 0xb >> 0x8) % frontW; x < sw; x += frontW)
                        {
                            TextScreen.hillLayer.paint(g, x, 0x0);
                        }
                        TextScreen.mountainLayer.selectFrame(0x1);
                        int gameW = TextScreen.mountainLayer.getWidth();
                        for (int x = -(scroll * 0xe >> 0x8) % gameW; x < sw; x += gameW)
                        {
                            TextScreen.mountainLayer.paint(g, x, 0x0);
                        }
                        MathUtil.setSeed(0x52c);
                        for (int k2 = 0x0; k2 < 0xf; k2++)
                        {
                            int rx = MathUtil.nextRandom() % sw;
                            int ry = -(MathUtil.nextRandom() % sh) + (TextScreen.sequenceTime * (0x6 + ((k2 & 0x3) << 0x1)) >> 0x8);
                            // Motes drift left with scrollPos and wobble. The empty loop raises mx
                            // above -20 by adding maxX, and the remainder wraps it into a band 20
                            // px wider than the screen on each side. With sw 176, maxX is 216, and
                            // mx -50 becomes 166, so px is 146.
                            int mx = rx - TextScreen.scrollPos / (0x9 + (k2 & 0x1)) + (MathUtil.sin(TextScreen.sequenceTime / (0x3 + (k2 & 0x1))) * 0x7 >> 0xc);
                            int my = ry + (MathUtil.sin(TextScreen.sequenceTime / (0x4 + (k2 + 0x1 & 0x1))) * 0xd >> 0xc);
                            int maxX = sw + 0x14 + 0x14;
                            for (; mx < -0x14; mx += maxX)
                            {
                            }
                            int px = -0x14 + mx % maxX;
                            int maxY = sh + 0x14 + 0x14;
                            int py = -0x14 + my % maxY;
                            TextScreen.motes.selectFrame(k2 & 0x1);
                            TextScreen.motes.paint(g, px, py);
                        }
                        TextScreen.horizonLayer.selectFrame(0x1);
                        int pauseW = TextScreen.horizonLayer.getWidth();
                        for (int x = -(scroll * 0xe >> 0x8) % pauseW; x < sw; x += pauseW)
                        {
                            TextScreen.horizonLayer.paint(g, x, 0x0);
                        }
                        TextScreen.treeLayer.selectFrame(0x1);
                        int treeW = TextScreen.treeLayer.getWidth();
                        for (int x = -(scroll * 0x14 >> 0x8) % treeW; x < sw; x += treeW)
                        {
                            TextScreen.treeLayer.paint(g, x, sh);
                        }
                        TextScreen.bushLayer.selectFrame(0x1);
                        int helpW = TextScreen.bushLayer.getWidth();
                        for (int x = -(TextScreen.scrollPos * 0x16 >> 0x8) % helpW; x < sw; x += helpW)
                        {
                            TextScreen.bushLayer.paint(g, x, sh);
                        }
                        if (idx >= 0xc)
                        {
                            // During scene 12 the crown crosses from x -10 to sw + 10 and from y
                            // sh/8 to 3sh/4, moving around a 5 px circle; the scene lasts 4000 ms.
                            if (idx == 0xc)
                            {
                                int x0 = sw + 0xa;
                                int y0 = sh >> 0x3;
                                int y1 = sh * 0x3 >> 0x2;
                                int x1 = -0xa + (x0 + 0xa) * dt / duration;
                                int y2 = y0 + (y1 - y0) * dt / duration;
                                int px = x1 + (MathUtil.cos(TextScreen.sequenceTime * 0x50 >> 0x8) * 0x5 >> 0xc);
                                int py = y2 + (MathUtil.sin(TextScreen.sequenceTime * 0x50 >> 0x8) * 0x5 >> 0xc);
                                Layout.crownSprite.selectFrame(0x0);
                                Layout.crownSprite.setFrame(dt);
                                Layout.crownSprite.paint(g, px, py);
                            }
                            // From scene 12 the story text is revealed; scene 12 reveals it with
                            // the scene's progress, and later scenes pass 100 of 100, which shows
                            // it in full.
                            TextScreen.drawRevealedLines(g, idx > 0xc ? 100 : dt, idx > 0xc ? 100 : duration, TextScreen.storyLines, sh >> 0x1);
                        }
                        int fade;
                        // Scene 9 fades in over its first 2500 ms, starting from full overlay.
                        if (idx == 0x9 && (fade = 0x10000 - (Math.min(dt, 0x9c4) << 0x10) / 0x9c4) >= 0x0)
                        {
                            Layout.drawOverlay(g, fade, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.sequenceTime >> 0x3);
                        }
                        break;
                    }
                }
                // The skip fade covers every scene and goes from 0 to 65536 over 1500 ms, which is
                // the same threshold at which tick leaves the screen.
                if (TextScreen.fadeTime > 0x0)
                {
                    Layout.drawOverlay(g, TextScreen.fadeTime > 0x5dc ? 0x10000 : (TextScreen.fadeTime << 0x10) / 0x5dc, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.sequenceTime >> 0x3);
                }
                break;
            }
            case 0x22:
                Layout.paintWorldIntro(g);
                break;
            case 0x23:
            {
                int w = Layout.screenWidth;
                int h = Layout.screenHeight;
                // The ending background does not scroll, apart from the hill band, which moves one
                // pixel every 62 ms.
                g.setColor(0xa6e6ff);
                g.fillRect(0x0, 0x0, w, h);
                Layout.drawBand(g, h, h, Layout.skyTiles, 0xa6e6ff);
                MathUtil.setSeed(0xd5f);
                Layout.cloudSprite.selectFrame(0x0);
                Layout.cloudSprite.paint(g, w / 0x4, h / 0x4);
                int hy = (h >> 0x1) + (Layout.hillSprite.getHeight() >> 0x1);
                Layout.hillSprite.selectFrame(0x0);
                int hw = Layout.hillSprite.getWidth();
                for (int x = -(TextScreen.sequenceTime / 0x3e) % hw; x < w; x += hw)
                {
                    Layout.hillSprite.paint(g, x, hy);
                }
                int tp;
                // The central bush rises over the first 1500 ms: the angle goes from 0 to 256, and
                // cy starts a full screen height lower than where it rests.
                if ((tp = TextScreen.sequenceTime) > 0x5dc)
                {
                    tp = 0x5dc;
                }
                int wave = MathUtil.sin((tp << 0x8) / 0x5dc);
                int cx = w >> 0x1;
                int cy = (h >> 0x1) + Layout.bushSprite.getHeight() / 0x2 + h - (h * wave >> 0xc);
                int th = Layout.treeSprite.getHeight();
                int y = cy + th;
                Layout.treeSprite.selectFrame(0x0);
                for (; y < Layout.screenHeight + th; y += th)
                {
                    Layout.treeSprite.paint(g, cx, y);
                }
                Layout.bushSprite.paint(g, cx, cy);
                for (int k2 = 0x0; k2 < Layout.bushes.length; k2++)
                {
                    Layout.bushes[k2].paint(g, cx + MathUtil.frameRectValue(Layout.bushSprite, k2, 0x1), cy + MathUtil.frameRectValue(Layout.bushSprite, k2, 0x2));
                }
                int gw = Layout.grassSprite.getWidth();
                for (int k2 = 0x0; k2 < w; k2 += gw)
                {
                    Layout.grassSprite.paint(g, k2, h + Layout.grassSprite.getHeight() / 0x3);
                }
                int rem;
                // Text reveal starts at 2000 ms and runs for 7500 ms. After that the OK label is
                // flagged once, and tick shows it on its next call.
                if ((rem = TextScreen.sequenceTime - 0x7d0) > 0x0)
                {
                    TextScreen.drawRevealedLines(g, rem, 0x1d4c, TextScreen.storyLines, h >> 0x1);
                    if (rem > 0x1d4c && !TextScreen.okLabelShown)
                    {
                        TextScreen.okLabelPending = true;
                        TextScreen.okLabelShown = true;
                    }
                }
                if (TextScreen.mode == 0x1)
                {
                    // The dialog box grows from nothing to full size over 512 ms, with a scale
                    // factor in 16.16 fixed point; at 256 ms the factor is 32768, which gives half
                    // the width and height. Its contents are drawn only at full scale.
                    int sc = (Math.min(TextScreen.elapsed, 0x200) << 0x10) / 0x200;
                    int pw = VineGame.dialogWidth * sc >> 0x10;
                    int ph = VineGame.dialogHeight * sc >> 0x10;
                    int ox = w - pw >> 0x1;
                    int oy = h - ph >> 0x1;
                    Layout.drawDialogBox(g, ox, oy, pw, ph);
                    if (sc >= 0x10000)
                    {
                        VineGame.dialog.paint(g, ox, oy);
                    }
                }
                break;
            }
            // These ids draw nothing here.
            case 0x10001:
                break;
            case 0x10002:
                break;
            case 0x10003:
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a newly entered panel and switches the background music.
     */
    public final void enterPanel(int previous, int state, Form panel)
    {
        // Progress is saved when screen 0 is entered from 11 or 41, settings are saved when
        // leaving 10, and resource data is cleared when leaving 24.
        if ((previous == 0xb || previous == 0x29) && state == 0)
        {
            VineGame.saveProgress();
        }
        if (previous == 0xa)
        {
            this.saveSettings();
        }
        if (previous == 0x18)
        {
            GameView.clearResourceData();
        }
        switch (state)
        {
            case 0x0:
                if (previous == 0x4)
                {
                    this.saveSettings();
                }
                break;
            case 0xa:
                // Only the first way into screen 0xa is kept, because pausedFrom is cleared solely
                // by condition 0x2b.
                if (this.pausedFrom == -1)
                {
                    this.pausedFrom = previous;
                }
                break;
            case 0x15:
                this.timer = 5000;
                break;
            case 0x21:
            case 0x23:
                // Both story screens restart their shared sequence on entry.
                TextScreen.startSequence();
                break;
            case 0x22:
                VineGame.resetWorldIntro();
                break;
            case 0x10001:
                VineGame.resetSession();
                break;
            default:
                break;
        }
        // After a link opened a URL, this one entry leaves the music as it is and clears the flag.
        if (this.skipNextKey)
        {
            this.skipNextKey = false;
        }
        else
        {
            int music = -1;
            switch (state)
            {
                case 0x0:
                case 0x1:
                case 0x2:
                case 0x3:
                case 0x5:
                case 0xd:
                case 0xe:
                case 0xf:
                case 0x10:
                case 0x12:
                case 0x13:
                case 0x10003:
                    music = 0xa0000;
                    break;
                case 0x1c:
                    music = 0x90004;
                    break;
                case 0x10001:
                case 0x10002:
                    music = 0x90004;
                    break;
                default:
                    break;
            }
            // Screens with no track close the music. A screen whose track is already playing does
            // not restart it. currentMusic is updated in both cases, so a closed track is played
            // again on the next screen that asks for it.
            if (music == -1)
            {
                GameView.closeMusic();
            }
            else if (music != this.currentMusic)
            {
                GameView.playMusic(music, -1);
            }
            this.currentMusic = music;
        }
        // The panel is stored only after the side effects above, which still see the previous
        // screen.
        this.panel = panel;
    }

    /**
     * Handles a key event on the current screen.
     * type: 0 = press, 3 = hold.
     */
    public final void handleKey(int state, int keyCode, int type)
    {
        int mapped = GameView.mapKey(keyCode);
        // Confirm is either a press that maps to code 0x35 or a hold of a key whose label order is
        // 0.
        boolean confirmPressed = type == 0x0 && mapped == 0x35 || type == 0x3 && GameView.getLabelOrder(keyCode) == 0x0;

        switch (state)
        {
            case 0x0:
                // Every press on screen 0 is recorded once string index 0x10 exists. After writing
                // slot keyIndex mod 8, the check reads the slots from keyIndex+1 onward, oldest
                // first. At keyIndex 7 it writes slot 7 and compares slots 0 to 7 with the
                // sequence. Unwritten slots hold 0, which is not in the sequence, so at least
                // eight presses are needed.
                if (type == 0x0 && GameView.getStringByIndex(0x10) != null)
                {
                    if (this.keyHistory == null)
                    {
                        this.keyHistory = new int[cheatSequence.length];
                    }
                    this.keyHistory[this.keyIndex % cheatSequence.length] = mapped;
                    int mismatch = 0x0;
                    for (int k2 = 0x0; k2 < cheatSequence.length && mismatch == 0x0; k2++)
                    {
                        if (this.keyHistory[(this.keyIndex + k2 + 0x1) % cheatSequence.length] != cheatSequence[k2])
                        {
                            mismatch = 0x1;
                        }
                    }
                    if (mismatch == 0x0)
                    {
                        VineGame.enableDebug();
                        // The hint panel is 153 minus the line height tall and is centred in the
                        // 204 px height. It is 132 px wide at x 22, which centres it in 176.
                        int lineH = 0x99 - GameView.getLineHeight();
                        int top = 0xcc - lineH >> 0x1;
                        // The panel stays up for 2000 ms, counted down at the end of tick.
                        this.hintTimer = 0x7d0;
                        this.hintPanel = new Form();
                        this.hintPanel.init(0x1, 0x2, 0x3);
                        this.hintPanel.setStyle(0x4);
                        this.hintPanel.setItem(0x0, 0x1, GameView.getString(0x19), (Image[]) null, -1);
                        this.hintPanel.setPosition(0x16, top, 0x84, lineH);
                    }
                    this.keyIndex++;
                }
                break;
            case 0x8:
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1e:
            case 0x1f:
            {
                // Screen 8 and the stage screens hand every key to the controller's screen, but
                // only while it is enabled, unfinished and has a screen.
                TrialController tc = this.stage;
                int st = type;
                int k = keyCode;
                TrialController lc = tc;
                if (tc.enabled && !lc.finished)
                {
                    if (lc.screen != null)
                    {
                        lc.screen.handleEvent(k, st);
                    }
                }
                return;
            }
            case 0x14:
            case 0x15:
                if (confirmPressed)
                {
                    this.timer = 0x0;
                    return;
                }
                break;
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1d:
            case 0x20:
            {
                if (MenuNav.current != null)
                {
                    if (MenuNav.pages != null)
                    {
                        int action = 0x0;
                        if (type == 0x0)
                        {
                            action = GameView.mapKey(keyCode);
                        }
                        if (MenuNav.shownIndex >= 0x0)
                        {
                            // On a page, key 0x34 moves to the previous page and key 0x36 to the
                            // next, wrapping at either end. tick switches the panel on the
                            // following frame. Keys still reach the current form afterwards.
                            if (action == 0x34)
                            {
                                if (--MenuNav.linkIndex < 0x0)
                                {
                                    MenuNav.linkIndex = MenuNav.pages.length - 0x1;
                                }
                            }
                            else if (action == 0x36 && ++MenuNav.linkIndex > MenuNav.pages.length - 0x1)
                            {
                                MenuNav.linkIndex = 0x0;
                            }
                        }
                    }
                    MenuNav.current.handleEvent(keyCode, type);
                }
                return;
            }
            case 0x1c:
            case 0x22:
            case 0x10001:
            case 0x10002:
            case 0x10003:
                // Gameplay and world-intro keys go to the game.
                VineGame.handleKey(keyCode, type);
                return;
            case 0x21:
            {
                // A confirm press, or a hold of key 14 or 1, requests a skip, which tick turns
                // into the fade-out.
                if (type == 0x0 && GameView.mapKey(keyCode) == 0x35)
                {
                    TextScreen.skipPressed = true;
                }
                else if (type == 0x3 && (keyCode == 0xe || keyCode == 0x1))
                {
                    GameView.resetDisplay();
                    TextScreen.skipPressed = true;
                }
                if (type == 0x0 && GameView.mapKey(keyCode) == 0x35)
                {
                    GameView.resetDisplay();
                    TextScreen.skipPressed = true;
                }
                return;
            }
            case 0x23:
            {
                // In mode 1 the ending dialog gets every key before the skip handling.
                if (TextScreen.mode == 0x1)
                {
                    VineGame.dialog.handleEvent(keyCode, type);
                }
                if (type == 0x0 && GameView.mapKey(keyCode) == 0x35)
                {
                    TextScreen.skipPressed = true;
                }
                else if (type == 0x3 && (keyCode == 0xe || keyCode == 0x1))
                {
                    GameView.resetDisplay();
                    TextScreen.skipPressed = true;
                }
                if (type == 0x0 && GameView.mapKey(keyCode) == 0x35)
                {
                    GameView.resetDisplay();
                    TextScreen.skipPressed = true;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Evaluates a display condition for the given condition id.
     */
    public final boolean checkCondition(int condition)
    {
        // Ids 0x24, 0x27, 0x2f and 0x30 are always false, and 0x26 is always true.
        switch (condition)
        {
            case 0x24:
                return false;
            case 0x25:
                return this.paused;
            case 0x26:
                return true;
            case 0x27:
                return false;
            case 0x28:
                return this.stage.handleInput(0x3);
            case 0x29:
                return this.stage.handleInput(0x5);
            case 0x2a:
                // True only in normal play before the intro has been seen.
                return !VineGame.endlessMode && !VineGame.introSeen;
            case 0x2b:
            {
                // Reports whether the pause came from the intro screen (33) and clears the value,
                // so this condition reads true at most once per pause.
                boolean z = this.pausedFrom == 33;
                this.pausedFrom = -1;
                return z;
            }
            case 0x2c:
                // On the first level of a world, checked only below level 42, the bit for world +
                // 1 is tested and then set. The condition is therefore true only the first time
                // that world starts; world 2 uses bit 8.
                if (VineGame.getLevelInWorld(VineGame.currentLevel) == 0 && VineGame.currentLevel < 42)
                {
                    int bit = 1 << VineGame.currentWorld + 1;
                    boolean ok = (VineGame.worldIntrosSeen & bit) == 0;
                    VineGame.worldIntrosSeen |= bit;
                    return ok;
                }
                return false;
            case 0x2d:
                // True once level 42 has been reached in normal play and the ending has not been
                // seen.
                if (VineGame.currentLevel >= 42 && !VineGame.endingSeen && !VineGame.endlessMode)
                {
                    return true;
                }
                return false;
            case 0x2e:
                return VineGame.endlessMode;
            case 0x2f:
                return false;
            case 0x30:
                return false;
            case 0x1000b:
                // True until the one-time panel has been filled, since fillPanel sets the flag.
                if (!VineGame.oneTimeTextShown)
                {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Paints the backdrop, then the given panel and the hint panel on top.
     */
    public final void paintPanel(int state, Graphics g, Form panel)
    {
        // The backdrop gets the panel's title height; the hint panel is drawn on screen 0 only,
        // above the panel.
        Layout.drawBackdrop(g, state, panel.titleHeight);
        panel.paint(g);
        if (state == 0x0 && this.hintPanel != null)
        {
            this.hintPanel.paint(g);
        }
    }

    /**
     * Handles a command issued from a panel.
     */
    public final void handleAction(int action)
    {
        int offset;
        switch (action)
        {
            case 0x1:
                // Action 1 starts normal play with a reset session; action 2 switches to endless
                // mode and starts at level 42.
                VineGame.endlessMode = false;
                VineGame.resetSession();
                break;
            case 0x2:
                VineGame.endlessMode = true;
                VineGame.currentLevel = 42;
                game.restartLevel();
                break;
            case 0x4:
                GameMidlet.instance.exiting = true;
                break;
            case 0x5:
                // The selected row of the world list becomes the current world.
                VineGame.currentWorld = this.panel.getSelected();
                break;
            case 0x6:
            case -0x102:
            {
                // The level index is the number of levels in earlier worlds plus the selected row.
                // If worlds 0 and 1 held 6 and 7 levels, row 2 of world 2 would give level 15.
                offset = 0;
                int target;
                if (VineGame.currentWorld == 0)
                {
                    target = this.panel.getSelected();
                }
                else
                {
                    for (int w = 0; w < VineGame.currentWorld; w++)
                    {
                        offset += VineGame.worldSizes[w];
                    }
                    target = offset + this.panel.getSelected();
                }
                VineGame.currentLevel = target;
                game.restartLevel();
                break;
            }
            case 0xe:
            case 0x10:
            case 0x11:
            case 0x17:
            case 0x18:
                VineGame.resumeGame();
                break;
            case 0xf:
            case 0x16:
            {
                // Action 0x16 reads option row 0 and action 0xf reads option row 1. A nonzero
                // index turns sound on, then track 0x90003 is played with a second argument of 1
                // rather than the -1 used by enterPanel.
                int flag = this.panel.getOptionIndex(action == 0x16 ? 0x0 : 0x1);
                setSoundMode(flag != 0);
                GameView.playMusic(0x90003, 0x1);
                break;
            }
            case 0x13:
                VineGame.clearFlags();
                game.resetSession();
                break;
            case 0x3:
                break;
            case 0x19:
            case 0x1a:
            case 0x1d:
                // These actions wipe progress and save the wiped state at once.
                VineGame.resetProgress();
                VineGame.saveProgress();
                break;
            case 0x1b:
                setSoundMode(true);
                break;
            case 0x1c:
                setSoundMode(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the display text for a panel item.
     */
    public final String getText(int state, int id, int ref)
    {
        // Text lookups may be redirected. On panel 3 item 0 becomes string 0x18 in the large
        // layout. On panel 0 item 0 is the controller's URL, and items 12 and 6 have no text.
        if (state == 0x3)
        {
            if (ref == 0x0 && this.useLargeLayout)
            {
                id = 0x18;
            }
        }
        else if (state == 0x0)
        {
            if (ref == 0x0)
            {
                return this.stage.getUrl();
            }
            if (ref == 0xc)
            {
                return null;
            }
            if (ref == 0x6)
            {
                return null;
            }
        }
        return GameView.getString(id);
    }

    /**
     * Fills a panel of the given kind for the given initialization phase.
     */
    public final void fillPanel(int state, Form panel, int phase)
    {
        // Phase 0 does nothing, phase 1 sets fonts, and phase 2 fills content.
        if (phase == 0x0)
        {
            return;
        }
        if (phase == 0x1)
        {
            switch (state)
            {
                case 0x7:
                case 0x8:
                    panel.setItemFonts(null, this.systemFont, this.systemFont);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0x2)
        {
            int soundIdx;
            // Sound option index is 0 when sound state is 0 and 1 for any other state, matching
            // setSoundMode's 0 and 3.
            if (GameView.getSoundState() == 0x0)
            {
                soundIdx = 0x0;
            }
            else
            {
                soundIdx = 0x1;
            }
            switch (state)
            {
                case 0x0:
                    return;
                case 0x4:
                    panel.setOptionIndex(0x0, soundIdx);
                    break;
                case 0xa:
                    panel.setOptionIndex(0x1, soundIdx);
                    break;
                case 0x12:
                {
                    // Worlds up to the one holding maxLevel get state 0 and later ones state 1,
                    // and the list scrolls to the world of maxLevel.
                    panel.init(0x0, VineGame.worldSizes.length, 0x0);
                    for (int world = 0x0; world < VineGame.worldSizes.length; world++)
                    {
                        panel.setItemSprite(world, 0x0, Layout.getWorldName(world), (AnimatedSprite) null, 0x5);
                        if (world <= VineGame.getWorld(VineGame.maxLevel))
                        {
                            panel.setItemState(world, 0x0);
                        }
                        else
                        {
                            panel.setItemState(world, 0x1);
                        }
                        panel.scrollToItem(VineGame.getWorld(VineGame.maxLevel));
                    }
                    panel.setSoftKey(0x0, 0x0);
                    panel.setSoftKey(0x5, 0x1);
                    panel.layoutItems(0xb0, 0xcc);
                    break;
                }
                case 0x13:
                {
                    // Level list of the current world. For world 0 every level up to maxLevel gets
                    // state 0. Elsewhere startIdx is maxLevel minus the levels of earlier worlds,
                    // so 15 with 12 earlier levels unlocks items 0 to 3. A maxLevel in an earlier
                    // world gives a negative startIdx, and then every item gets state 1.
                    panel.init(0x0, VineGame.worldSizes[VineGame.currentWorld], 0x0);
                    panel.setTitleSprite(Layout.getWorldName(VineGame.currentWorld), (AnimatedSprite) null, 0x1);
                    int startIdx = 0x0;
                    int before = 0x0;
                    if (VineGame.currentWorld != 0x0)
                    {
                        for (int w = 0x0; w < VineGame.currentWorld; w++)
                        {
                            before += VineGame.worldSizes[w];
                        }
                        startIdx = VineGame.maxLevel - before;
                    }
                    for (int w = 0x0; w < VineGame.worldSizes[VineGame.currentWorld]; w++)
                    {
                        // The label needs levelWord, which loadScreen builds for this screen
                        // before the panel is filled.
                        panel.setItemSprite(w, 0x0, new StringBuffer().append(this.levelWord.toString()).append(" ").append(w + 0x1).toString(), (AnimatedSprite) null, 0x6);
                        if (VineGame.currentWorld == 0x0)
                        {
                            if (w <= VineGame.maxLevel)
                            {
                                panel.setItemState(w, 0x0);
                            }
                            else
                            {
                                panel.setItemState(w, 0x1);
                            }
                            if (VineGame.maxLevel <= VineGame.worldSizes[VineGame.currentWorld] && VineGame.maxLevel != 0x5)
                            {
                                panel.scrollToItem(VineGame.maxLevel);
                            }
                        }
                        else
                        {
                            if (w <= startIdx)
                            {
                                panel.setItemState(w, 0x0);
                            }
                            else
                            {
                                panel.setItemState(w, 0x1);
                            }
                            // A startIdx of 7 is scrolled to as 6; scrolling happens only when
                            // startIdx is below the world's size.
                            if (startIdx == 0x7)
                            {
                                startIdx = 0x6;
                            }
                            if (startIdx <= VineGame.worldSizes[VineGame.currentWorld] && startIdx != VineGame.worldSizes[VineGame.currentWorld])
                            {
                                panel.scrollToItem(startIdx);
                            }
                        }
                    }
                    panel.setSoftKey(0x0, 0x0);
                    panel.setSoftKey(0x5, 0x1);
                    panel.layoutItems(0xb0, 0xcc);
                    return;
                }
                case 0x10000:
                {
                    // Setting the flag here makes condition 0x1000b false from now on, so the
                    // panel is offered once.
                    VineGame.oneTimeTextShown = true;
                    panel.init(0x1, 0x2, 0x3);
                    panel.setItem(0x0, 0x1, this.oneTimeText, (Image[]) null, -1);
                    panel.setSoftKey(0x1, 0x0);
                    panel.layoutItems(0xb0, 0xcc);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Every screen except 8 and 9 has a menu.
     */
    public static boolean hasMenu(int state)
    {
        if (state != 0x8 && state != 0x9)
        {
            return true;
        }
        return false;
    }

    /**
     * Only group 0 is kept loaded, and only when the next group is 1.
     */
    public static boolean keepsGroupLoaded(int group, int next)
    {
        if (group == 0x0)
        {
            if (next == 0x1)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Number of loadGroup steps per group: group 0 needs 1 step until it is loaded, group 3 needs
     * 4, group 5 needs 2 and group 7 needs 100.
     */
    public final int getGroupSteps(int group)
    {
        switch (group)
        {
            case 0x0:
                if (this.loaded)
                {
                    return 0x0;
                }
                return 0x1;
            case 0x3:
                return 0x4;
            case 0x5:
                return 0x2;
            case 0x7:
                return 0x64;
            default:
                return 0x0;
        }
    }

    public final void loadGroup(int group, int step)
    {
        switch (group)
        {
            case 0x0:
                if (!this.loaded)
                {
                    this.loaded = true;
                }
                break;
            case 0x3:
                if (step == 0x0)
                {
                    // Step 0 records the controller's answer; step 1 builds the stage screens only
                    // if that answer was true.
                    this.paused = this.stage.handleInput(0x2);
                    return;
                }
                if (step == 0x1)
                {
                    if (this.paused)
                    {
                        this.stage.buildScreens();
                        return;
                    }
                    break;
                }
                if (step != 0x2 && step == 0x3)
                {
                    return;
                }
                break;
            case 0x5:
                if (step == 0x0)
                {
                    if (this.titleImage == null)
                    {
                        // The title image id follows the language code, with a default for any
                        // language other than it, fr or de; compareTo returning 0 means the
                        // strings are equal.
                        int imgId = 0x30000;
                        String lang;
                        if ((lang = GameView.getLanguage()).compareTo("it") == 0)
                        {
                            imgId = 0x60000;
                        }
                        else if (lang.compareTo("fr") == 0)
                        {
                            imgId = 0x50000;
                        }
                        else if (lang.compareTo("de") == 0)
                        {
                            imgId = 0x40000;
                        }
                        this.titleImage = GameView.loadImage(imgId);
                    }
                    return;
                }
                if (step == 0x1)
                {
                    this.splashImage = ImageCache.loadImage(0xa0004, 0, 0x10000);
                    return;
                }
                break;
            case 0x7:
                // Group 7 hands each of its 100 steps to the game loader.
                VineGame.loadGameStep(step);
                return;
            default:
                break;
        }
    }

    public final void unloadGroup(int group)
    {
        switch (group)
        {
            case 0x0:
                // Only the flag is reset here, which makes getGroupSteps ask for one step again.
                this.loaded = false;
                return;
            case 0x2:
                this.levelWord = null;
                break;
            case 0x5:
                this.splashImage = null;
                this.titleImage = null;
                return;
            case 0x7:
                Layout.reset();
                return;
            default:
                break;
        }
    }

    /**
     * Screens listed here load in 100 steps through loadScreen; any other screen has no load
     * steps.
     */
    public static int getLoadSteps(int state)
    {
        switch (state)
        {
            case 0x12:
            case 0x13:
            case 0x10001:
            case 0x10002:
                return 100;
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1b:
            case 0x21:
            case 0x23:
            case 0x10000:
                return 100;
            case 0x22:
                return 100;
            default:
                return 0x0;
        }
    }

    /**
     * Starting a load closes music and forgets the track, so the screen that follows restarts its
     * music. Ending a load resets the frame timing, so the time spent loading is not fed to tick.
     */
    public final void setLoading(boolean loading)
    {
        if (loading)
        {
            GameView.closeMusic();
            this.currentMusic = -1;
            return;
        }
        GameMidlet.instance.initFrameTimes();
    }

    public final void loadScreen(int state, int step)
    {
        switch (state)
        {
            case 0x12:
            case 0x13:
            case 0x10001:
                // Level-select screens build the level word once and pass each step to the game.
                if (this.levelWord == null)
                {
                    this.levelWord = new StringBuffer();
                    this.levelWord.append(GameView.getString(0x9b));
                }
                VineGame.loadSelectStep(step);
                return;
            case 0x16:
            case 0x1b:
                // At step 1 the controller is given input 4 before its screens are built.
                if (step == 0x1)
                {
                    this.stage.handleInput(0x4);
                    this.stage.buildScreens();
                    return;
                }
                break;
            case 0x17:
            case 0x18:
                if (step == 0x1)
                {
                    // The visited flag is saved before anything else. From then on panel 0 shows
                    // item 8 in place of item 1 and is no longer marked active.
                    this.moreGamesVisited = true;
                    this.saveSettings();
                    // The link table starts with a count byte, followed by count columns of four
                    // ints stored column by column. With a count of 2, eight ints fill [0][0],
                    // [1][0], [2][0], [3][0] and then [0][1]. An IOException is swallowed, leaving
                    // the rest of the table at 0.
                    byte[] bs = GameView.readResource(0xa0001);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                    DataInputStream stream1 = new DataInputStream(stream);
                    try
                    {
                        byte count = stream1.readByte();
                        MenuNav.linkTable = new int[0x4][count];
                        for (int col = 0x0; col < count; col++)
                        {
                            for (int row = 0x0; row < 0x4; row++)
                            {
                                MenuNav.linkTable[row][col] = stream1.readInt();
                            }
                        }
                        stream1.close();
                        stream.close();
                    }
                    catch (IOException ignored) {}
                    GameView.putEntry(0x22, 0xa2, null, 0x0);
                    String s;
                    String[] links;
                    // Links are separated by "!.!"; missing query parameters are appended
                    if ((s = GameView.getStringByIndex(0x5)) != null)
                    {
                        // Counts the pieces between separators. "a!.!b" gives 2, while "a!.!"
                        // gives 1 because a trailing separator ends the loop.
                        int count = 0;
                        int indexOf;
                        for (int pos = 0x0; pos < s.length(); pos = indexOf + "!.!".length())
                        {
                            count++;
                            if ((indexOf = s.indexOf("!.!", pos)) == -1)
                            {
                                break;
                            }
                        }
                        String[] parsed = new String[count];
                        int start = 0x0;
                        String lng = GameView.getString(0xa3);
                        for (int n = 0x0; n < count; n++)
                        {
                            int end;
                            if ((end = s.indexOf("!.!", start)) == -1)
                            {
                                end = s.length();
                            }
                            // An empty piece or "nolink" is stored as "nolink" and "none" as null.
                            // Other links get aid, clk, car and lng parameters appended when
                            // absent; the lng check looks for "lng" without the equals sign.
                            if (start < end)
                            {
                                String link = s.substring(start, end);
                                if ("none".equals(link))
                                {
                                    parsed[n] = null;
                                }
                                else if (!"nolink".equals(link))
                                {
                                    if (link.indexOf("aid=") == -1)
                                    {
                                        link = new StringBuffer().append(link).append("&aid=").append("APP_ID").toString();
                                    }
                                    if (link.indexOf("clk=") == -1)
                                    {
                                        link = new StringBuffer().append(link).append("&clk=0").toString();
                                    }
                                    if (link.indexOf("car=") == -1)
                                    {
                                        link = new StringBuffer().append(link).append("&car=").append(GameView.getStringByIndex(0x2)).toString();
                                    }
                                    if (link.indexOf("lng") == -1)
                                    {
                                        link = new StringBuffer().append(link).append("&lng=").append(lng).toString();
                                    }
                                    parsed[n] = link;
                                }
                                else
                                {
                                    parsed[n] = "nolink";
                                }
                            }
                            else
                            {
                                parsed[n] = "nolink";
                            }
                            start = end + "!.!".length();
                        }
                        links = parsed;
                    }
                    else
                    {
                        // Without a link string the list holds the single entry "none".
                        links = new String[]{"none"};
                    }
                    // The table rows are passed in the order 1, 3, 0, 2.
                    MenuNav.init(MenuNav.linkTable[0x1], MenuNav.linkTable[0x3], MenuNav.linkTable[0x0], MenuNav.linkTable[0x2], links, 0x22, 0x5);
                    return;
                }
                break;
            case 0x21:
                if (step == 0x0)
                {
                    if (TextScreen.sceneEnds == null)
                    {
                        // Scene end times in milliseconds, 14 scenes ending at 63000. They are
                        // kept across loads until unloadScreen clears them.
                        TextScreen.sceneEnds = new int[]{2000, 7500, 9000, 12000, 14000, 18000, 23000, 28000, 38000, 44000, 48000, 51000, 55000, 63000};
                    }
                    // Every load resets the fade, label, skip, scroll and clock state, so a
                    // re-entered intro starts from the beginning.
                    TextScreen.fadeTime = 0x0;
                    TextScreen.okLabelShown = false;
                    TextScreen.skipPressed = false;
                    TextScreen.scrollPos = 0x0;
                    TextScreen.sequenceTime = 0x0;
                    TextScreen.mountainLayer = Layout.loadSprite(0xf0001);
                    TextScreen.hillLayer = Layout.loadSprite(0xf0004);
                    TextScreen.skyLayer = Layout.loadSprite(0xf0005);
                    TextScreen.treeLayer = Layout.loadSprite(0xf0006);
                    TextScreen.bushLayer = Layout.loadSprite(0x100004);
                    TextScreen.horizonLayer = Layout.loadSprite(0xf0008);
                    TextScreen.sparkles = Layout.loadSprites(new int[]{0x100008, 0x100005, 0x100007});
                    TextScreen.motes = Layout.loadSprite(-1);
                    Layout.initLayers();
                    if (TextScreen.messageLines == null)
                    {
                        TextScreen.messageLines = new String[0x4];
                    }
                    TextScreen.messageLines[0x0] = GameView.getString(0x4a);
                    TextScreen.messageLines[0x1] = GameView.getString(0x4b);
                    TextScreen.messageLines[0x2] = GameView.getString(0x4c);
                    TextScreen.messageLines[0x3] = GameView.getString(0x4d);
                    TextScreen.storyLines = Form.wrapText(new StringBuffer().append(TextScreen.messageLines[0x1]).append("\\n \\n").append(TextScreen.messageLines[0x2]).append("\\n \\n").append(TextScreen.messageLines[0x3]).toString(), VineGame.bodyFont, Layout.screenWidth * 0x50 / 0x64);
                }
                return;
            case 0x22:
                VineGame.loadWorldIntroStep(step);
                break;
            case 0x23:
                if (step == 0x0)
                {
                    TextScreen.okLabelShown = false;
                    TextScreen.skipPressed = false;
                    TextScreen.mode = 0x0;
                    TextScreen.scrollPos = 0x0;
                    TextScreen.sequenceTime = 0x0;
                    TextScreen.mountainLayer = Layout.loadSprite(0xf0001);
                    TextScreen.hillLayer = Layout.loadSprite(0xf0004);
                    TextScreen.skyLayer = Layout.loadSprite(0xf0005);
                    TextScreen.treeLayer = Layout.loadSprite(0xf0006);
                    TextScreen.bushLayer = Layout.loadSprite(0x100004);
                    TextScreen.horizonLayer = Layout.loadSprite(0xf0008);
                    Layout.initLayers();
                    TextScreen.messageLines = new String[0x4];
                    TextScreen.messageLines[0x0] = GameView.getString(0x4a);
                    TextScreen.messageLines[0x1] = GameView.getString(0x4e);
                    TextScreen.messageLines[0x2] = GameView.getString(0x4f);
                    TextScreen.messageLines[0x3] = GameView.getString(0x50);
                    TextScreen.storyLines = Form.wrapText(new StringBuffer().append(TextScreen.messageLines[0x1]).append("\\n       \\n").append(TextScreen.messageLines[0x2]).toString(), VineGame.bodyFont, Layout.screenWidth * 0x50 / 0x64);
                    VineGame.showDialog(GameView.getString(-2), TextScreen.messageLines[0x3], null, false, null);
                }
                return;
            case 0x10000:
                if (this.oneTimeText == null)
                {
                    // Built once; later loads keep the existing text until unloadScreen clears it.
                    this.oneTimeText = new StringBuffer().append(GameView.getString(0x4b)).append(" ").append(GameView.getString(0x4d)).toString();
                    return;
                }
                break;
            case 0x10002:
                return;
            default:
                break;
        }
    }

    public final void unloadScreen(int state)
    {
        switch (state)
        {
            case 0x12:
            case 0x13:
            case 0x10001:
                Layout.unloadSelect();
                return;
            case 0x21:
                // Clearing sceneEnds makes the next load rebuild them. Every intro sprite and text
                // field is released, so tick and paint of screen 0x21 need a fresh load before
                // running again.
                TextScreen.sceneEnds = null;
                TextScreen.fadeTime = 0x0;
                TextScreen.scrollPos = 0x0;
                TextScreen.sequenceTime = 0x0;
                TextScreen.mountainLayer = Layout.releaseSprite(TextScreen.mountainLayer);
                TextScreen.hillLayer = Layout.releaseSprite(TextScreen.hillLayer);
                TextScreen.skyLayer = Layout.releaseSprite(TextScreen.skyLayer);
                TextScreen.treeLayer = Layout.releaseSprite(TextScreen.treeLayer);
                TextScreen.bushLayer = Layout.releaseSprite(TextScreen.bushLayer);
                TextScreen.horizonLayer = Layout.releaseSprite(TextScreen.horizonLayer);
                TextScreen.sparkles = Layout.releaseSprite(TextScreen.sparkles);
                TextScreen.motes = Layout.releaseSprite(TextScreen.motes);
                Layout.releaseLayers();
                TextScreen.messageLines = null;
                TextScreen.storyLines = null;
                return;
            case 0x22:
                Layout.unloadWorldIntro();
                break;
            case 0x23:
                // Releases the ending's sprites and texts and resets its mode, so the next load
                // starts at mode 0.
                TextScreen.mode = 0x0;
                TextScreen.scrollPos = 0x0;
                TextScreen.sequenceTime = 0x0;
                TextScreen.mountainLayer = Layout.releaseSprite(TextScreen.mountainLayer);
                TextScreen.hillLayer = Layout.releaseSprite(TextScreen.hillLayer);
                TextScreen.skyLayer = Layout.releaseSprite(TextScreen.skyLayer);
                TextScreen.treeLayer = Layout.releaseSprite(TextScreen.treeLayer);
                TextScreen.bushLayer = Layout.releaseSprite(TextScreen.bushLayer);
                TextScreen.horizonLayer = Layout.releaseSprite(TextScreen.horizonLayer);
                Layout.releaseLayers();
                TextScreen.messageLines = null;
                TextScreen.storyLines = null;
                return;
            case 0x10000:
                this.oneTimeText = null;
                return;
            case 0x10002:
                Layout.flush();
                return;
            default:
                break;
        }
    }

    private static void setSoundMode(boolean enabled)
    {
        // On maps to sound state 3 and off to 0; fillPanel treats any nonzero state as on.
        int soundState;
        if (enabled)
        {
            soundState = 0x3;
        }
        else
        {
            soundState = 0x0;
        }
        GameView.setSoundState(soundState);
    }

    private void saveSettings()
    {
        // Writes a four-byte record with only byte 3 set, 1 when visited and 0 otherwise, matching
        // what the constructor reads back.
        byte[] bs;
        (bs = new byte[0x4])[0x3] = this.moreGamesVisited ? (byte) 0x1 : (byte) 0x0;
        GameView.saveRecord("vinesettings", bs, 0x1);
    }

    public final void skipFrame()
    {
        // Makes the next tick return at once, dropping that frame's time.
        this.ignoreNextTick = true;
    }

    /**
     * Decides whether an item may be added to a panel; any panel or item not listed is allowed. On
     * panel 0, items 8 and 1 depend on the visited flag in opposite ways, so at most one of them
     * appears, and item 0 appears only when the controller has a URL.
     */
    private boolean isAllowed(int state, int ref)
    {
        switch (state)
        {
            case 0x0:
                if (ref == 0x9)
                {
                    return false;
                }
                if (ref == 0x8)
                {
                    if (this.hasLinks && this.moreGamesVisited)
                    {
                        return true;
                    }
                    return false;
                }
                if (ref == 0x1)
                {
                    if (this.hasLinks && !this.moreGamesVisited)
                    {
                        return true;
                    }
                    return false;
                }
                if (ref == 0x6)
                {
                    return false;
                }
                if (ref == 0x0)
                {
                    if (this.stage.getUrl() != null)
                    {
                        return true;
                    }
                    return false;
                }
                if (ref == 0xc)
                {
                    return false;
                }
                if (ref == 0x5)
                {
                    return false;
                }
                if (ref == 0x4)
                {
                    return false;
                }
                if (ref == 0x3)
                {
                    return true;
                }
                break;
            case 0x2:
                if (ref == 0x5)
                {
                    return false;
                }
                if (ref == 0x2)
                {
                    return false;
                }
                if (ref == 0x1)
                {
                    return true;
                }
                break;
            case 0x4:
                if (ref == 0x0)
                {
                    return true;
                }
                if (ref == 0x1)
                {
                    return false;
                }
                if (ref == 0x2)
                {
                    return false;
                }
                if (ref == 0x3)
                {
                    return false;
                }
                break;
            case 0xa:
                if (ref == 0x4)
                {
                    return true;
                }
                if (ref == 0x1)
                {
                    return true;
                }
                if (ref == 0x2)
                {
                    return false;
                }
                if (ref == 0x3)
                {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void initPanel(int state, Form panel, int layoutMode, int itemCount, int layoutFlags)
    {
        // Panel 0 is marked active after init until the more-games screen has been visited.
        panel.init(layoutMode, itemCount, layoutFlags);
        if (state == 0x0 && !this.moreGamesVisited)
        {
            panel.markActive();
        }
    }

    public static void addTitle(Form panel, String label, AnimatedSprite icon, int flags)
    {
        // An icon takes priority: the label is passed only when there is no icon.
        panel.setTitleSprite(icon == null ? label : null, icon, flags);
    }

    /**
     * Adds a line that shows the image if present, else the label.
     * Slot 0 always uses the language-specific title image.
     */
    public final void addTitleImage(int slot, Form panel, String label, Image image, int flags)
    {
        // Slot 0 ignores the image passed in and loads the language-specific title image. The
        // label is used only when the resulting image is null.
        if (slot == 0x0)
        {
            int imgId = 0x70000;
            String lang;
            if ((lang = GameView.getLanguage()).compareTo("it") == 0)
            {
                imgId = 0x70003;
            }
            else if (lang.compareTo("fr") == 0)
            {
                imgId = 0x70002;
            }
            else if (lang.compareTo("de") == 0)
            {
                imgId = 0x70001;
            }
            image = GameView.loadImage(imgId);
        }
        panel.setTitle(image == null ? label : null, image, flags);
    }

    public static void addSoftKey(Form panel, int label, int side)
    {
        panel.setSoftKey(label, side);
    }

    public final void addItem(int state, Form panel, int ref, int type, String text, AnimatedSprite label, Image[] icons, int event)
    {
        // In endless mode, items on panel 0x11 all show string 0x3c in place of their own text.
        if (state == 0x11 && VineGame.endlessMode)
        {
            text = GameView.getString(0x3c);
        }
        if (isAllowed(state, ref))
        {
            if (label != null)
            {
                panel.setItemSprite(ref, type, text, label, event);
                return;
            }
            panel.setItem(ref, type, text, icons, event);
        }
    }

    /**
     * Adds a link-type item to the panel if it is allowed for this panel.
     */
    public final void addOptionItem(int state, Form panel, int ref, String text, AnimatedSprite label, Image[] icons, String[] options, AnimatedSprite optionLabel, Image[] optionIcons, int event)
    {
        if (isAllowed(state, ref))
        {
            // The sprite variant is used when either label sprite is present; otherwise the
            // image-array variant is used.
            if (label != null || optionLabel != null)
            {
                panel.setItemOptionsSprite(ref, text, label, options, optionLabel, event);
                return;
            }
            panel.setItemOptions(ref, text, icons, options, optionIcons, event);
        }
    }

    public final void checkAllowed(int action, int ref)
    {
        isAllowed(action, ref);
    }

    public static void setPanelStyle(Form panel, int style)
    {
        panel.setStyle(style);
    }

    public final void layoutPanel(int state, Form panel)
    {
        // Dialog screens get style 2 and a box 90% of (204 minus the line height) tall, centred
        // vertically, 158 px wide at x 9. Every other panel fills 176 by 204.
        if (Layout.isDialogScreen(state))
        {
            panel.setStyle(0x2);
            int h = (0xcc - GameView.getLineHeight()) * 0x5a / 0x64;
            panel.setPosition(0x9, 0xcc - h >> 0x1, 0x9e, h);
            return;
        }
        panel.setPosition(0x0, 0x0, 0xb0, 0xcc);
    }

    public static boolean isKeptInHistory(int state)
    {
        // These screens are left out of the screen history; every other id is kept.
        switch (state)
        {
            case 0x7:
            case 0x8:
            case 0x14:
            case 0x15:
            case 0x10000:
            case 0x10003:
                return false;
            default:
                return true;
        }
    }

    public final void paintFrame(Graphics g, int percent)
    {
        // Clears a pending reset, so a reset requested just before a loading frame does not divert
        // the game screen afterwards.
        this.resetPending = false;
        Layout.paintFrame(g, percent);
    }
}
