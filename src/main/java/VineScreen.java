import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VineScreen
{
    private Form panel;
    private Form hintPanel;
    private Image splashImage;
    private Image overlayImage;
    private BitmapFont textPanel;
    private StringBuffer playerName;
    private String defaultTitle;

    private int timer = 3000;
    private int hintTimer;
    private int keyIndex;
    private int[] keyHistory;
    private int lastState = -1;
    private int pendingKey = -1;
    private boolean hasContent;
    private boolean soundEnabled = false;
    private boolean resetPending;
    private boolean skipNextKey;
    private boolean loaded;

    private VineGame menu;
    private TrialController stage;
    private boolean useLargeLayout = false;
    private boolean paused;
    private boolean ignoreNextTick;

    // Key sequence that unlocks the debug hint
    private static final int[] cheatSequence = {56, 52, 54, 51, 56, 52, 54, 51};

    public VineScreen() {}

    public VineScreen(DCVine midlet)
    {
        this.menu = new VineGame();

        this.hasContent = GameView.getStringByIndex(5) != null;
        this.stage = GameView.getSettings();
        this.useLargeLayout = (this.stage.enabled ? 4 : 2) == 4;

        try
        {
            this.textPanel = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        }
        catch (IOException ignored) {}

        this.lastState = -1;
        byte[] data = GameView.loadRecord("vinesettings");
        if (data != null)
        {
            this.soundEnabled = data[0x3] == 0x1;
        }
    }

    /**
     * Forces the music to restart and marks a pending reset for the next tick.
     */
    public final void resetState()
    {
        this.resetPending = true;
        this.lastState = -1;
    }

    /**
     * Screen update, called every game tick.
     * Returns the next screen id, or -1 to stay.
     */
    public final int tick(int event, int delta)
    {
        if (event != 28 || VineGame.currentState != 0)
        {
            GameMidlet.skipTick = true;
        }
        if (this.ignoreNextTick)
        {
            this.ignoreNextTick = false;
            return 0x0;
        }

        if (this.resetPending)
        {
            this.resetPending = false;
            if (event == 0x1c && VineGame.currentState != 0x9)
            {
                return 0x8;
            }
        }

        Layout.remaining = Math.max(0x0, Layout.remaining - delta);
        Layout.elapsedTotal += delta;
        switch (event)
        {
            case 0x14:
            case 0x15:
                this.timer -= delta;
                if (this.timer < 0x0)
                {
                    return -2;
                }
                break;
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1d:
            case 0x20:
            {
                int dt = delta;
                GameMidlet.skipTick = true;
                int result = 0;
                MenuNav.elapsed += dt;
                int code;
                if (MenuNav.links.length == 0)
                {
                    code = 0x2;
                }
                else
                {
                    Form next = null;
                    if (MenuNav.linkIndex >= 0x0)
                    {
                        next = MenuNav.items[MenuNav.linkIndex];
                    }
                    else if (MenuNav.linkIndex == -1)
                    {
                        next = MenuNav.backPanel;
                    }
                    else if (MenuNav.linkIndex == -2)
                    {
                        next = MenuNav.nextPanel;
                    }
                    if (MenuNav.current != null && MenuNav.current == next)
                    {
                        int[] row;
                        if ((row = MenuNav.current.update(dt)) != null)
                        {
                            if (MenuNav.mode < 0x0)
                            {
                                if (MenuNav.mode == -2)
                                {
                                    MenuNav.linkIndex = MenuNav.savedIndex;
                                }
                                else
                                {
                                    result = 0x2;
                                }
                            }
                            else if (row[0x1] == MenuNav.expectedCode)
                            {
                                if ((MenuNav.linkText = MenuNav.links[MenuNav.mode]).equals("nolink"))
                                {
                                    MenuNav.savedIndex = MenuNav.mode;
                                    MenuNav.linkIndex = -2;
                                }
                                else
                                {
                                    boolean opened = GameMidlet.openUrl(MenuNav.linkText);
                                    int unused = 0;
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
                                result = 0x2;
                            }
                        }
                    }
                    else
                    {
                        MenuNav.mode = MenuNav.linkIndex;
                        MenuNav.current = next;
                        next.reset();
                    }
                    if (result != 0)
                    {
                        MenuNav.mode = 0;
                        MenuNav.linkIndex = 0;
                        GameView.resetDisplay();
                        MenuNav.current = null;
                        MenuNav.items = null;
                        MenuNav.backPanel = null;
                        MenuNav.nextPanel = null;
                        MenuNav.leftArrow = null;
                        MenuNav.arrowRight = null;
                    }
                    code = result;
                }
                int resultCode = code;
                if (code != 0)
                {
                    this.skipNextKey = resultCode == 0x1;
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
                if ((handled = this.stage.update(delta)) != 0)
                {
                    this.useLargeLayout = handled == 0x4;
                    if (event == 0x1b)
                    {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 0x1c:
            {
                int state;
                if ((state = this.menu.tick(delta)) == 0x1)
                {
                    return 0x8;
                }
                if (state == 0x2)
                {
                    return -2;
                }
                if (state == 0x3)
                {
                    return 0xa;
                }
                if (state == 0x5)
                {
                    return 0xb;
                }
                if (state == 0x7)
                {
                    return 0xc;
                }
                if (state == 0x8)
                {
                    return 0xd;
                }
                break;
            }
            case 0x21:
            {
                int dt = delta;
                if (TextScreen.pendingReset)
                {
                    GameView.resetDisplay();
                    GameView.showLabel(0x1, 0x0);
                    TextScreen.pendingReset = false;
                }
                TextScreen.cursorPos += dt;
                if (TextScreen.active)
                {
                    TextScreen.active = false;
                    if (TextScreen.scrollOffset == 0x0)
                    {
                        TextScreen.scrollOffset = 0x1;
                    }
                }
                if (TextScreen.scrollOffset > 0x0)
                {
                    if ((TextScreen.scrollOffset += dt) > 0x5dc)
                    {
                        TextScreen.frameCount = 0x12;
                    }
                }
                if (TextScreen.cursorPos > 0xe290 && !TextScreen.dirty)
                {
                    TextScreen.pendingReset = true;
                    TextScreen.dirty = true;
                }
                int idx = 0;
                while (TextScreen.lineLengths[idx] < TextScreen.cursorPos)
                {
                    idx++;
                    if (idx == TextScreen.lineLengths.length - 1)
                    {
                        break;
                    }
                }
                if (idx <= 0x2)
                {
                    int pos = TextScreen.cursorPos;
                    int len = TextScreen.lineLengths[0x2];
                    int wave;
                    TextScreen.selectedIndex = (wave = MathUtil.sin((pos << 0x8) / len)) * 0x2ee0 >> 0xc;
                    if (TextScreen.cursorPos > len)
                    {
                        TextScreen.selectedIndex = 0x2ee0;
                    }
                }
                else if (idx >= 0x9)
                {
                    TextScreen.selectedIndex = TextScreen.cursorPos;
                }
                int frame = TextScreen.frameCount;
                TextScreen.frameCount = 0;
                if (frame != 0)
                {
                    VineGame.currentLevel = 0;
                    VineGame.bonusUnlocked = true;
                    VineGame.saveProgress();
                    this.menu.resetSession();
                    return frame;
                }
                break;
            }
            case 0x22:
            {
                int st;
                if ((st = VineGame.updateMenu(delta)) == 0x1)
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
                int dt = delta;
                if (TextScreen.pendingReset)
                {
                    GameView.resetDisplay();
                    GameView.showLabel(0x1, 0x0);
                    TextScreen.pendingReset = false;
                }
                TextScreen.cursorPos += dt;
                TextScreen.elapsed += dt;
                if (TextScreen.mode == 0x1)
                {
                    VineGame.screen.update(dt);
                }
                if (TextScreen.active)
                {
                    if (TextScreen.mode != 0x1)
                    {
                        TextScreen.cursorPos = 0x3a98;
                        TextScreen.elapsed = 0x0;
                        TextScreen.mode++;
                        TextScreen.pendingReset = true;
                    }
                    else
                    {
                        TextScreen.frameCount = 0x15;
                    }
                    TextScreen.active = false;
                }
                int frame = TextScreen.frameCount;
                TextScreen.frameCount = 0;
                if (frame != 0)
                {
                    VineGame.extraUnlocked = true;
                    VineGame.saveProgress();
                    return frame;
                }
                break;
            }
            default:
                break;
        }
        if (this.hintTimer > 0)
        {
            this.hintTimer -= delta;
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

    public final void paint(int event, Graphics g)
    {
        switch (event)
        {
            case 0x14:
                g.setColor(0xffffff);
                g.fillRect(0x0, 0x0, 176, 204);
                g.drawImage(this.splashImage, 0x58, 0x66, 0x3);
                break;
            case 0x15:
                g.setColor(0xffffff);
                g.fillRect(0x0, 0x0, 176, 204);
                g.drawImage(this.overlayImage, 0x58, 0x66, 0x3);
                break;
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1d:
            case 0x20:
            {
                Layout.drawBackdrop(g, event, 0);
                if (MenuNav.mode < 0)
                {
                    if (MenuNav.mode == -1)
                    {
                        MenuNav.backPanel.paint(g, 0, 0);
                    }
                    if (MenuNav.mode == -2)
                    {
                        MenuNav.nextPanel.paint(g, 0, 0);
                    }
                    break;
                }
                if (MenuNav.current != null)
                {
                    int off = 0x0;
                    if (MenuNav.panelCount > 0x1)
                    {
                        off = MenuNav.arrowRight.getWidth() + 0x5;
                    }
                    MenuNav.current.paint(g, off, 0x0);
                    if (MenuNav.mode > -1 && MenuNav.panelCount > 0x1)
                    {
                        int phase = MenuNav.elapsed / 0x78 % 0x5;
                        g.drawImage(MenuNav.leftArrow, 0x5 - phase, 0x66, 0x6);
                        g.drawImage(MenuNav.arrowRight, '\u00ab' + phase, 0x66, 0xa);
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
                Layout.drawBackdrop(g, event, 0);
                TrialController tc = this.stage;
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
                int idx = 0;
                while (TextScreen.lineLengths[idx] < TextScreen.cursorPos)
                {
                    idx++;
                    if (idx == TextScreen.lineLengths.length - 1)
                    {
                        break;
                    }
                }
                int dt = TextScreen.cursorPos - (idx - 1 < 0 ? 0 : TextScreen.lineLengths[idx - 1]);
                int duration = TextScreen.lineLengths[idx] - (idx - 1 < 0 ? 0 : TextScreen.lineLengths[idx - 1]);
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
                        boolean isLight = idx >= 0x7;
                        int batch = 0x0;
                        int bushY = -0x46 - (sh >> 0x1) + (Layout.bushSprite.getHeight() >> 0x1);
                        int spawnY = sh;
                        int groundY = sh + 0x46;
                        int hillYOffset = 0x0;
                        int hazeYOffset = 0x0;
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
                        int scroll = TextScreen.selectedIndex;
                        TextScreen.menuState.selectFrame(0x0);
                        int cloudW = TextScreen.menuState.getWidth();
                        int cloudOffX = -(scroll << 0x2 >> 0x8) % cloudW;
                        if (hillYOffset < sh)
                        {
                            for (int x = cloudOffX; x < sw; x += cloudW)
                            {
                                TextScreen.menuState.paint(g, x, hillYOffset);
                            }
                        }
                        int col1 = 0x690e98;
                        int col2 = 0x8778cb;
                        int col3 = 0xa6e6ff;
                        int finalColor = col3;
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
                        g.fillRect(0x0, 0x0, sw, 0x0 + hillYOffset);
                        if (idx < 0x7)
                        {
                            Layout.drawBand(g, hillYOffset, hillYOffset, isLight ? Layout.hazeTiles : Layout.skyTiles, finalColor);
                        }
                        if (idx >= 0x6)
                        {
                            Layout.cloudSprite.selectFrame(0x0);
                            if (idx >= 0x7)
                            {
                                int tmp;
                                int fr = (tmp = TextScreen.cursorPos - TextScreen.lineLengths[0x6]) >= Layout.cloudSprite.getLength() ? Layout.cloudSprite.getLength() - 1 : tmp;
                                Layout.cloudSprite.setFrame(fr);
                            }
                            int cloudX = Layout.screenWidth * 0x3 >> 0x2;
                            int cloudY = 0x0 - (sh << 0x1) + hillYOffset;
                            MathUtil.setSeed(0x154);
                            int rem = TextScreen.cursorPos - TextScreen.lineLengths[0x6] - Layout.cloudSprite.getLength();
                            for (int k2 = 0x0; k2 < 0xf; k2++)
                            {
                                int px = MathUtil.nextRandom() % sw;
                                int py = cloudY - sh / 0x4 + MathUtil.nextRandom() % sh;
                                TextScreen.exitState.setAnimation(k2 % 0x3, 0x0, false);
                                TextScreen.exitState.selectFrame(0x0);
                                if (rem > 0x0)
                                {
                                    TextScreen.exitState.setFrame(rem >= TextScreen.exitState.getLength() ? TextScreen.exitState.getLength() - 1 : rem);
                                    TextScreen.exitState.paint(g, px, py);
                                }
                            }
                            Layout.cloudSprite.paint(g, cloudX, cloudY);
                        }
                        Layout.hillSprite.selectFrame(isLight ? 0x1 : 0x0);
                        int hillW = Layout.hillSprite.getWidth();
                        for (int x = -(TextScreen.cursorPos / 0x3e) % hillW; x < sw; x += hillW)
                        {
                            Layout.hillSprite.paint(g, x, hillYOffset);
                        }
                        MathUtil.setSeed(0xd5f);
                        int sunX = 0x465 + (sw >> 0x1) - (scroll * 0x18 >> 0x8);
                        TextScreen.frontState.selectFrame(0x0);
                        int frontW = TextScreen.frontState.getWidth();
                        for (int x = -(scroll * 0x15 >> 0x8) % frontW; x < sw; x += frontW)
                        {
                            if (x + (frontW << 0x1) < sunX)
                            {
                                TextScreen.frontState.paint(g, x, hillYOffset);
                            }
                        }
                        TextScreen.gameState.selectFrame(0x0);
                        int moveW = TextScreen.gameState.getWidth();
                        for (int x = -(scroll * 0x18 >> 0x8) % moveW; x < sw; x += moveW)
                        {
                            if (x + (moveW << 0x1) < sunX)
                            {
                                TextScreen.gameState.paint(g, x, hillYOffset);
                            }
                        }
                        int greenY = sh - TextScreen.treeLine.getHeight() / 0x2 + hillYOffset;
                        int maxCloudH = Layout.groundSprite.getHeight();
                        if (greenY - maxCloudH > 0x0)
                        {
                            int px = sunX;
                            int py = bushY + hillYOffset;
                            Layout.treeSprite.selectFrame(isLight ? 0x1 : 0x0);
                            int treeH = Layout.treeSprite.getHeight();
                            for (int y = py + treeH; y < Layout.screenHeight + treeH; y += treeH)
                            {
                                Layout.treeSprite.paint(g, px, y);
                            }
                        }
                        if (0x0 - maxCloudH < sh)
                        {
                            int clipY = hillYOffset;
                            g.setClip(0x0, clipY < 0x0 ? 0x0 : clipY, sw, sh);
                            Layout.groundSprite.paint(g, sunX, greenY);
                            g.setClip(0x0, 0x0, sw, sh);
                        }
                        if (bushY + hillYOffset > 0x0)
                        {
                            int px = sunX;
                            int py = bushY + hillYOffset;
                            Layout.bushSprite.selectFrame(isLight ? 0x1 : 0x0);
                            Layout.bushSprite.paint(g, px, py);
                            for (int k2 = 0x0; k2 < Layout.bushes.length; k2++)
                            {
                                int bx = px + MathUtil.frameValue(Layout.bushSprite, k2, 0x1);
                                int by = py + MathUtil.frameValue(Layout.bushSprite, k2, 0x2);
                                if (idx == 0x8 && k2 > 0x0)
                                {
                                    bx = bx + (MathUtil.sin((TextScreen.cursorPos >> 0x2) + k2 * 0x190) * (dt * 0x1e / duration) >> 0xc) + dt * (sw >> 0x1) / duration;
                                    by += (dt * dt >> 0x5) * sh / (duration * duration >> 0x5);
                                }
                                Layout.bushes[k2].paint(g, bx, by);
                            }
                        }
                        TextScreen.treeLine.selectFrame(0x0);
                        int treeW = TextScreen.treeLine.getWidth();
                        for (int x = -(TextScreen.selectedIndex * 0x1e >> 0x8) % treeW; x < sw; x += treeW)
                        {
                            TextScreen.treeLine.paint(g, x, sh + hillYOffset);
                        }
                        int helpW = TextScreen.helpState.getWidth();
                        for (int x = -(TextScreen.selectedIndex << 0x5 >> 0x8) % helpW; x < sw; x += helpW)
                        {
                            TextScreen.helpState.paint(g, x, sh + hillYOffset);
                        }
                        for (int k2 = 0x0; k2 < 0x2; k2++)
                        {
                            int hx = sw >> 0x1;
                            int hy = sh >> 0x1;
                            int ax = hx + (MathUtil.sin(TextScreen.cursorPos * ((0x1 - (k2 << 0x1)) * 0x3) / 0x4 * 0x3 >> 0x5) * 0xf >> 0xc);
                            int ay = hy + (MathUtil.sin(TextScreen.cursorPos * ((0x1 - (k2 << 0x1)) * 0x3) / 0x4 * 0x3 >> 0x5) * 0xf >> 0xc);
                            int bx = ax + k2 * 0x16;
                            int by = ay + k2 * 0x16;
                            int cx = bx + (MathUtil.sin(TextScreen.cursorPos * (k2 + 0x1 << 0x1) / 0xa << 0x2 >> 0x3) * 0x1e >> 0xc);
                            int cy = by + (MathUtil.sin(TextScreen.cursorPos * (k2 + 0x1 << 0x1) / 0xa << 0x2 >> 0x4) * 0x1e >> 0xc);
                            Layout.starSprite.setAnimation(0x1, -0x1, false);
                            Layout.starSprite.selectFrame(TextScreen.cursorPos / 0x32 % Layout.starSprite.getFrameCount());
                            Layout.starSprite.paint(g, cx, cy + hazeYOffset);
                        }
                        TextScreen.pauseState.selectFrame(isLight ? 0x1 : 0x0);
                        int pauseW = TextScreen.pauseState.getWidth();
                        for (int x = -(TextScreen.selectedIndex * 0x18 >> 0x8) % pauseW; x < sw; x += pauseW)
                        {
                            TextScreen.pauseState.paint(g, x, hillYOffset);
                        }
                        Layout.grassSprite.selectFrame(isLight ? 0x1 : 0x0);
                        int grassW = Layout.grassSprite.getWidth();
                        for (int x = -(TextScreen.selectedIndex * 0x18 >> 0x8) % grassW; x < sw; x += grassW)
                        {
                            Layout.grassSprite.paint(g, x, hillYOffset);
                        }
                        int fade;
                        if (idx == 0x0 && (fade = 0x10000 - (dt << 0x10) / duration) >= 0x0)
                        {
                            Layout.drawOverlay(g, fade, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.cursorPos >> 0x3);
                        }
                        if (idx == 0x5)
                        {
                            String s = TextScreen.messageLines[0x0].substring(0x0, TextScreen.messageLines[0x0].length() * Math.min(dt, duration >> 0x1) / (duration >> 0x1));
                            VineGame.optionFocus.drawString(g, s, sw - VineGame.optionFocus.stringWidth(TextScreen.messageLines[0x0]) >> 0x1, (sh << 0x2) / 0x5, 0x24);
                        }
                        break;
                    }
                    default:
                    {
                        int scroll = TextScreen.selectedIndex;
                        TextScreen.menuState.selectFrame(0x1);
                        int widthX = TextScreen.menuState.getWidth();
                        for (int x = -(scroll << 0x2 >> 0x8) % widthX; x < sw; x += widthX)
                        {
                            TextScreen.menuState.paint(g, x, 0x0);
                        }
                        MathUtil.setSeed(0x52c);
                        for (int k2 = 0x0; k2 < 0x64; k2++)
                        {
                            int rx = MathUtil.nextRandom() % sw;
                            int ry = -(MathUtil.nextRandom() % sh) + (TextScreen.cursorPos * (0x4 + ((k2 & 0x3) << 0x1)) >> 0x8);
                            int mx = rx % sw;
                            int my = ry % sh;
                            int px = mx + (MathUtil.sin(TextScreen.cursorPos / (0x2 + (k2 & 0x3))) * 0x3 >> 0xc);
                            int py = my + (MathUtil.sin(TextScreen.cursorPos / (0x3 + (k2 & 0x3))) << 0x2 >> 0xc);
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
                        TextScreen.frontState.selectFrame(0x1);
                        int frontW = TextScreen.frontState.getWidth();
                        for (int x = -(scroll * 0xb >> 0x8) % frontW; x < sw; x += frontW)
                        {
                            TextScreen.frontState.paint(g, x, 0x0);
                        }
                        TextScreen.gameState.selectFrame(0x1);
                        int gameW = TextScreen.gameState.getWidth();
                        for (int x = -(scroll * 0xe >> 0x8) % gameW; x < sw; x += gameW)
                        {
                            TextScreen.gameState.paint(g, x, 0x0);
                        }
                        MathUtil.setSeed(0x52c);
                        for (int k2 = 0x0; k2 < 0xf; k2++)
                        {
                            int rx = MathUtil.nextRandom() % sw;
                            int ry = -(MathUtil.nextRandom() % sh) + (TextScreen.cursorPos * (0x6 + ((k2 & 0x3) << 0x1)) >> 0x8);
                            int mx = rx - TextScreen.selectedIndex / (0x9 + (k2 & 0x1)) + (MathUtil.sin(TextScreen.cursorPos / (0x3 + (k2 & 0x1))) * 0x7 >> 0xc);
                            int my = ry + (MathUtil.sin(TextScreen.cursorPos / (0x4 + (k2 + 0x1 & 0x1))) * 0xd >> 0xc);
                            int maxX = sw + 0x14 + 0x14;
                            for (; mx < -0x14; mx += maxX)
                            {
                            }
                            int px = -0x14 + mx % maxX;
                            int maxY = sh + 0x14 + 0x14;
                            int py = -0x14 + my % maxY;
                            TextScreen.idleState.selectFrame(k2 & 0x1);
                            TextScreen.idleState.paint(g, px, py);
                        }
                        TextScreen.pauseState.selectFrame(0x1);
                        int pauseW = TextScreen.pauseState.getWidth();
                        for (int x = -(scroll * 0xe >> 0x8) % pauseW; x < sw; x += pauseW)
                        {
                            TextScreen.pauseState.paint(g, x, 0x0);
                        }
                        TextScreen.treeLine.selectFrame(0x1);
                        int treeW = TextScreen.treeLine.getWidth();
                        for (int x = -(scroll * 0x14 >> 0x8) % treeW; x < sw; x += treeW)
                        {
                            TextScreen.treeLine.paint(g, x, sh);
                        }
                        TextScreen.helpState.selectFrame(0x1);
                        int helpW = TextScreen.helpState.getWidth();
                        for (int x = -(TextScreen.selectedIndex * 0x16 >> 0x8) % helpW; x < sw; x += helpW)
                        {
                            TextScreen.helpState.paint(g, x, sh);
                        }
                        if (idx >= 0xc)
                        {
                            if (idx == 0xc)
                            {
                                int x0 = sw + 0xa;
                                int y0 = sh >> 0x3;
                                int y1 = sh * 0x3 >> 0x2;
                                int x1 = -0xa + (x0 + 0xa) * dt / duration;
                                int y2 = y0 + (y1 - y0) * dt / duration;
                                int px = x1 + (MathUtil.cos(TextScreen.cursorPos * 0x50 >> 0x8) * 0x5 >> 0xc);
                                int py = y2 + (MathUtil.sin(TextScreen.cursorPos * 0x50 >> 0x8) * 0x5 >> 0xc);
                                Layout.crownSprite.selectFrame(0x0);
                                Layout.crownSprite.setFrame(dt);
                                Layout.crownSprite.paint(g, px, py);
                            }
                            TextScreen.drawRevealedLines(g, idx > 0xc ? 100 : dt, idx > 0xc ? 100 : duration, TextScreen.buttonLabels, sh >> 0x1);
                        }
                        int fade;
                        if (idx == 0x9 && (fade = 0x10000 - (Math.min(dt, 0x9c4) << 0x10) / 0x9c4) >= 0x0)
                        {
                            Layout.drawOverlay(g, fade, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.cursorPos >> 0x3);
                        }
                        break;
                    }
                }
                if (TextScreen.scrollOffset > 0x0)
                {
                    Layout.drawOverlay(g, TextScreen.scrollOffset > 0x5dc ? 0x10000 : (TextScreen.scrollOffset << 0x10) / 0x5dc, Layout.screenWidth >> 0x1, Layout.screenHeight >> 0x1, TextScreen.cursorPos >> 0x3);
                }
                break;
            }
            case 0x22:
                Layout.paintMenu(g);
                break;
            case 0x23:
            {
                int w = Layout.screenWidth;
                int h = Layout.screenHeight;
                g.setColor(0xa6e6ff);
                g.fillRect(0x0, 0x0, w, h);
                Layout.drawBand(g, h, h, Layout.skyTiles, 0xa6e6ff);
                MathUtil.setSeed(0xd5f);
                Layout.cloudSprite.selectFrame(0x0);
                Layout.cloudSprite.paint(g, w / 0x4, h / 0x4);
                int hy = (h >> 0x1) + (Layout.hillSprite.getHeight() >> 0x1);
                Layout.hillSprite.selectFrame(0x0);
                int hw = Layout.hillSprite.getWidth();
                for (int x = -(TextScreen.cursorPos / 0x3e) % hw; x < w; x += hw)
                {
                    Layout.hillSprite.paint(g, x, hy);
                }
                int tp;
                if ((tp = TextScreen.cursorPos) > 0x5dc)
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
                    Layout.bushes[k2].paint(g, cx + MathUtil.frameValue(Layout.bushSprite, k2, 0x1), cy + MathUtil.frameValue(Layout.bushSprite, k2, 0x2));
                }
                int gw = Layout.grassSprite.getWidth();
                for (int k2 = 0x0; k2 < w; k2 += gw)
                {
                    Layout.grassSprite.paint(g, k2, h + Layout.grassSprite.getHeight() / 0x3);
                }
                int rem;
                if ((rem = TextScreen.cursorPos - 0x7d0) > 0x0)
                {
                    TextScreen.drawRevealedLines(g, rem, 0x1d4c, TextScreen.buttonLabels, h >> 0x1);
                    if (rem > 0x1d4c && !TextScreen.dirty)
                    {
                        TextScreen.pendingReset = true;
                        TextScreen.dirty = true;
                    }
                }
                if (TextScreen.mode == 0x1)
                {
                    int sc = (Math.min(TextScreen.elapsed, 0x200) << 0x10) / 0x200;
                    int pw = VineGame.panelX * sc >> 0x10;
                    int ph = VineGame.panelY * sc >> 0x10;
                    int ox = w - pw >> 0x1;
                    int oy = h - ph >> 0x1;
                    Layout.drawRect(g, ox, oy, pw, ph);
                    if (sc >= 0x10000)
                    {
                        VineGame.screen.paint(g, ox, oy);
                    }
                }
                break;
            }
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
    public final void enterPanel(int code, int state, Form panel)
    {
        if ((code == 0xb || code == 0x29) && state == 0)
        {
            VineGame.saveProgress();
        }
        if (code == 0xa)
        {
            this.saveSettings();
        }
        if (code == 0x18)
        {
            GameView.clearResourceData();
        }
        switch (state)
        {
            case 0x0:
                if (code == 0x4)
                {
                    this.saveSettings();
                }
                break;
            case 0xa:
                if (this.pendingKey == -1)
                {
                    this.pendingKey = code;
                }
                break;
            case 0x15:
                this.timer = 5000;
                break;
            case 0x21:
            case 0x23:
                TextScreen.resetGame();
                break;
            case 0x22:
                VineGame.resetStage();
                break;
            case 0x10001:
                VineGame.resetSession();
                break;
            default:
                break;
        }
        if (this.skipNextKey)
        {
            this.skipNextKey = false;
        }
        else
        {
            int mapped = -1;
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
                    mapped = 0xa0000;
                    break;
                case 0x1c:
                    mapped = 0x90004;
                    break;
                case 0x10001:
                case 0x10002:
                    mapped = 0x90004;
                    break;
                default:
                    break;
            }
            if (mapped == -1)
            {
                GameView.closeMusic();
            }
            else if (mapped != this.lastState)
            {
                GameView.playMusic(mapped, -1);
            }
            this.lastState = mapped;
        }
        this.panel = panel;
    }

    /**
     * Handles a key event on the current screen.
     * type: 0 = press, 3 = hold.
     */
    public final void handleKey(int code, int keyCode, int type)
    {
        int mapped = GameView.mapKey(keyCode);
        boolean resetFlag = type == 0x0 && mapped == 0x35 || type == 0x3 && GameView.getIntValue(keyCode) == 0x0;

        switch (code)
        {
            case 0x0:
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
                        int lineH = 0x99 - GameView.getLineHeight();
                        int top = 0xcc - lineH >> 0x1;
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
                if (resetFlag)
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
                    if (MenuNav.items != null)
                    {
                        int action = 0x0;
                        if (type == 0x0)
                        {
                            action = GameView.mapKey(keyCode);
                        }
                        if (MenuNav.mode >= 0x0)
                        {
                            if (action == 0x34)
                            {
                                if (--MenuNav.linkIndex < 0x0)
                                {
                                    MenuNav.linkIndex = MenuNav.items.length - 0x1;
                                }
                            }
                            else if (action == 0x36 && ++MenuNav.linkIndex > MenuNav.items.length - 0x1)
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
                VineGame.handleKey(keyCode, type);
                return;
            case 0x21:
            {
                int st = type;
                int k = keyCode;
                if (st == 0x0 && GameView.mapKey(k) == 0x35)
                {
                    TextScreen.active = true;
                }
                else if (st == 0x3 && (k == 0xe || k == 0x1))
                {
                    GameView.resetDisplay();
                    TextScreen.active = true;
                }
                if (st == 0x0 && GameView.mapKey(k) == 0x35)
                {
                    GameView.resetDisplay();
                    TextScreen.active = true;
                }
                return;
            }
            case 0x23:
            {
                int st = type;
                int k = keyCode;
                if (TextScreen.mode == 0x1)
                {
                    VineGame.screen.handleEvent(k, st);
                }
                if (st == 0x0 && GameView.mapKey(k) == 0x35)
                {
                    TextScreen.active = true;
                }
                else if (st == 0x3 && (k == 0xe || k == 0x1))
                {
                    GameView.resetDisplay();
                    TextScreen.active = true;
                }
                if (st == 0x0 && GameView.mapKey(k) == 0x35)
                {
                    GameView.resetDisplay();
                    TextScreen.active = true;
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
                return !VineGame.endlessMode && !VineGame.bonusUnlocked;
            case 0x2b:
            {
                boolean z = this.pendingKey == 33;
                this.pendingKey = -1;
                return z;
            }
            case 0x2c:
                if (VineGame.getLevelInWorld(VineGame.currentLevel) == 0 && VineGame.currentLevel < 42)
                {
                    int bit = 1 << VineGame.currentWorld + 1;
                    boolean ok = (VineGame.storedValue & bit) == 0;
                    VineGame.storedValue |= bit;
                    return ok;
                }
                return false;
            case 0x2d:
                if (VineGame.currentLevel >= 42 && !VineGame.extraUnlocked && !VineGame.endlessMode)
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
                if (!VineGame.inputLocked)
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
    public final void paintPanel(int type, Graphics g, Form panel)
    {
        int lineState = panel.titleHeight;
        Layout.drawBackdrop(g, type, lineState);
        panel.paint(g);
        if (type == 0x0 && this.hintPanel != null)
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
                VineGame.endlessMode = false;
                VineGame.resetSession();
                break;
            case 0x2:
                VineGame.endlessMode = true;
                VineGame.currentLevel = 42;
                menu.restartLevel();
                break;
            case 0x4:
                GameMidlet.instance.exiting = true;
                break;
            case 0x5:
                VineGame.currentWorld = this.panel.getSelected();
                break;
            case 0x6:
            case -0x102:
            {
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
                menu.restartLevel();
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
                int flag = this.panel.getOptionIndex(action == 0x16 ? 0x0 : 0x1);
                int unused = 0;
                setSoundMode(flag != 0);
                GameView.playMusic(0x90003, 0x1);
                break;
            }
            case 0x13:
                VineGame.clearFlags();
                menu.resetSession();
                break;
            case 0x3:
                break;
            case 0x19:
            case 0x1a:
            case 0x1d:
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
    public final String getText(int type, int id, int context)
    {
        if (type == 0x3)
        {
            if (context == 0x0 && this.useLargeLayout)
            {
                id = 0x18;
            }
        }
        else if (type == 0x0)
        {
            if (context == 0x0)
            {
                return this.stage.getUrl();
            }
            if (context == 0xc)
            {
                return null;
            }
            if (context == 0x6)
            {
                return null;
            }
        }
        return GameView.getString(id);
    }

    /**
     * Fills a panel of the given kind for the given initialization phase.
     */
    public final void fillPanel(int kind, Form panel, int phase)
    {
        if (phase == 0x0)
        {
            return;
        }
        if (phase == 0x1)
        {
            switch (kind)
            {
                case 0x7:
                case 0x8:
                    panel.setItemFonts(null, this.textPanel, this.textPanel);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0x2)
        {
            int soundIdx;
            if (GameView.getSoundState() == 0x0)
            {
                soundIdx = 0x0;
            }
            else
            {
                soundIdx = 0x1;
            }
            switch (kind)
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
                    Form p = panel;
                    panel.init(0x0, VineGame.worldSizes.length, 0x0);
                    for (int world = 0x0; world < VineGame.worldSizes.length; world++)
                    {
                        p.setItemText(world, 0x0, Layout.getLabel(world), (AnimatedSprite) null, 0x5);
                        if (world <= VineGame.getWorld(VineGame.maxLevel))
                        {
                            p.setItemState(world, 0x0);
                        }
                        else
                        {
                            p.setItemState(world, 0x1);
                        }
                        p.scrollToItem(VineGame.getWorld(VineGame.maxLevel));
                    }
                    p.setSoftKey(0x0, 0x0);
                    p.setSoftKey(0x5, 0x1);
                    p.layoutItems(0xb0, 0xcc);
                    break;
                }
                case 0x13:
                {
                    Form p = panel;
                    p.init(0x0, VineGame.worldSizes[VineGame.currentWorld], 0x0);
                    p.setTitleText(Layout.getLabel(VineGame.currentWorld), (AnimatedSprite) null, 0x1);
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
                        p.setItemText(w, 0x0, new StringBuffer().append(this.playerName.toString()).append(" ").append(w + 0x1).toString(), (AnimatedSprite) null, 0x6);
                        if (VineGame.currentWorld == 0x0)
                        {
                            if (w <= VineGame.maxLevel)
                            {
                                p.setItemState(w, 0x0);
                            }
                            else
                            {
                                p.setItemState(w, 0x1);
                            }
                            if (VineGame.maxLevel <= VineGame.worldSizes[VineGame.currentWorld] && VineGame.maxLevel != 0x5)
                            {
                                p.scrollToItem(VineGame.maxLevel);
                            }
                        }
                        else
                        {
                            if (w <= startIdx)
                            {
                                p.setItemState(w, 0x0);
                            }
                            else
                            {
                                p.setItemState(w, 0x1);
                            }
                            if (startIdx == 0x7)
                            {
                                startIdx = 0x6;
                            }
                            if (startIdx <= VineGame.worldSizes[VineGame.currentWorld] && startIdx != VineGame.worldSizes[VineGame.currentWorld])
                            {
                                p.scrollToItem(startIdx);
                            }
                        }
                    }
                    p.setSoftKey(0x0, 0x0);
                    p.setSoftKey(0x5, 0x1);
                    p.layoutItems(0xb0, 0xcc);
                    return;
                }
                case 0x10000:
                {
                    VineGame.inputLocked = true;
                    Form p = panel;
                    p.init(0x1, 0x2, 0x3);
                    p.setItem(0x0, 0x1, this.defaultTitle, (Image[]) null, -1);
                    p.setSoftKey(0x1, 0x0);
                    p.layoutItems(0xb0, 0xcc);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static boolean isGameKey(int keyCode)
    {
        if (keyCode != 0x8 && keyCode != 0x9)
        {
            return true;
        }
        return false;
    }

    public static boolean cmpScreen(int a, int b)
    {
        if (a == 0x0)
        {
            if (b == 0x1)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int mapKeyCode(int keyCode)
    {
        switch (keyCode)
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

    public final void handleSlot(int slot, int value)
    {
        switch (slot)
        {
            case 0x0:
                if (!this.loaded)
                {
                    this.loaded = true;
                }
                break;
            case 0x3:
                if (value == 0x0)
                {
                    this.paused = this.stage.handleInput(0x2);
                    return;
                }
                if (value == 0x1)
                {
                    if (this.paused)
                    {
                        this.stage.buildScreens();
                        return;
                    }
                    break;
                }
                if (value != 0x2 && value == 0x3)
                {
                    return;
                }
                break;
            case 0x5:
                if (value == 0x0)
                {
                    if (this.overlayImage == null)
                    {
                        int imgId = 0x30000;
                        String lang;
                        if ((lang = GameView.getFirstString()).compareTo("it") == 0)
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
                        this.overlayImage = GameView.loadImage(imgId);
                    }
                    return;
                }
                if (value == 0x1)
                {
                    this.splashImage = ImageCache.loadImage(0xa0004, 0, 0x10000);
                    return;
                }
                break;
            case 0x7:
                VineGame.setLevelPhase(value);
                return;
            default:
                break;
        }
    }

    public final void unload(int slot)
    {
        switch (slot)
        {
            case 0x0:
                this.loaded = false;
                return;
            case 0x2:
                this.playerName = null;
                break;
            case 0x5:
                this.splashImage = null;
                this.overlayImage = null;
                return;
            case 0x7:
                Layout.reset();
                return;
            default:
                break;
        }
    }

    public static int getPriority(int kind)
    {
        switch (kind)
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

    public final void setActive(boolean active)
    {
        if (active)
        {
            GameView.closeMusic();
            this.lastState = -1;
            return;
        }
        GameMidlet.instance.initFrameTimes();
    }

    public final void loadScreen(int type, int state)
    {
        switch (type)
        {
            case 0x12:
            case 0x13:
            case 0x10001:
                if (this.playerName == null)
                {
                    this.playerName = new StringBuffer();
                    this.playerName.append(GameView.getString(0x9b));
                }
                VineGame.setAudio(state);
                return;
            case 0x16:
            case 0x1b:
                if (state == 0x1)
                {
                    this.stage.handleInput(0x4);
                    this.stage.buildScreens();
                    return;
                }
                break;
            case 0x17:
            case 0x18:
                if (state == 0x1)
                {
                    this.soundEnabled = true;
                    this.saveSettings();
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
                        links = new String[]{"none"};
                    }
                    String[] parsedLinks = links;
                    MenuNav.init(MenuNav.linkTable[0x1], MenuNav.linkTable[0x3], MenuNav.linkTable[0x0], MenuNav.linkTable[0x2], parsedLinks, 0x22, 0x5);
                    return;
                }
                break;
            case 0x21:
                if (state == 0x0)
                {
                    if (TextScreen.lineLengths == null)
                    {
                        TextScreen.lineLengths = new int[]{2000, 7500, 9000, 12000, 14000, 18000, 23000, 28000, 38000, 44000, 48000, 51000, 55000, 63000};
                    }
                    TextScreen.scrollOffset = 0x0;
                    TextScreen.dirty = false;
                    TextScreen.active = false;
                    TextScreen.selectedIndex = 0x0;
                    TextScreen.cursorPos = 0x0;
                    TextScreen.gameState = Layout.loadSprite(0xf0001);
                    TextScreen.frontState = Layout.loadSprite(0xf0004);
                    TextScreen.menuState = Layout.loadSprite(0xf0005);
                    TextScreen.treeLine = Layout.loadSprite(0xf0006);
                    TextScreen.helpState = Layout.loadSprite(0x100004);
                    TextScreen.pauseState = Layout.loadSprite(0xf0008);
                    TextScreen.exitState = Layout.loadSprites(new int[]{0x100008, 0x100005, 0x100007});
                    TextScreen.idleState = Layout.loadSprite(-1);
                    Layout.initLayers();
                    if (TextScreen.messageLines == null)
                    {
                        TextScreen.messageLines = new String[0x4];
                    }
                    TextScreen.messageLines[0x0] = GameView.getString(0x4a);
                    TextScreen.messageLines[0x1] = GameView.getString(0x4b);
                    TextScreen.messageLines[0x2] = GameView.getString(0x4c);
                    TextScreen.messageLines[0x3] = GameView.getString(0x4d);
                    TextScreen.buttonLabels = Form.wrapText(new StringBuffer().append(TextScreen.messageLines[0x1]).append("\\n \\n").append(TextScreen.messageLines[0x2]).append("\\n \\n").append(TextScreen.messageLines[0x3]).toString(), VineGame.optionNormal, Layout.screenWidth * 0x50 / 0x64);
                }
                return;
            case 0x22:
                VineGame.setRunMode(state);
                break;
            case 0x23:
                if (state == 0x0)
                {
                    TextScreen.dirty = false;
                    TextScreen.active = false;
                    TextScreen.mode = 0x0;
                    TextScreen.selectedIndex = 0x0;
                    TextScreen.cursorPos = 0x0;
                    TextScreen.gameState = Layout.loadSprite(0xf0001);
                    TextScreen.frontState = Layout.loadSprite(0xf0004);
                    TextScreen.menuState = Layout.loadSprite(0xf0005);
                    TextScreen.treeLine = Layout.loadSprite(0xf0006);
                    TextScreen.helpState = Layout.loadSprite(0x100004);
                    TextScreen.pauseState = Layout.loadSprite(0xf0008);
                    Layout.initLayers();
                    TextScreen.messageLines = new String[0x4];
                    TextScreen.messageLines[0x0] = GameView.getString(0x4a);
                    TextScreen.messageLines[0x1] = GameView.getString(0x4e);
                    TextScreen.messageLines[0x2] = GameView.getString(0x4f);
                    TextScreen.messageLines[0x3] = GameView.getString(0x50);
                    TextScreen.buttonLabels = Form.wrapText(new StringBuffer().append(TextScreen.messageLines[0x1]).append("\\n       \\n").append(TextScreen.messageLines[0x2]).toString(), VineGame.optionNormal, Layout.screenWidth * 0x50 / 0x64);
                    VineGame.showDialog(GameView.getString(-2), TextScreen.messageLines[0x3], null, false, null);
                }
                return;
            case 0x10000:
                if (this.defaultTitle == null)
                {
                    this.defaultTitle = new StringBuffer().append(GameView.getString(0x4b)).append(" ").append(GameView.getString(0x4d)).toString();
                    return;
                }
                break;
            case 0x10002:
                return;
            default:
                break;
        }
    }

    public final void unloadScreen(int type)
    {
        switch (type)
        {
            case 0x12:
            case 0x13:
            case 0x10001:
                Layout.clearScene();
                return;
            case 0x21:
                TextScreen.lineLengths = null;
                TextScreen.scrollOffset = 0x0;
                TextScreen.selectedIndex = 0x0;
                TextScreen.cursorPos = 0x0;
                TextScreen.gameState = Layout.reloadSprite(TextScreen.gameState);
                TextScreen.frontState = Layout.reloadSprite(TextScreen.frontState);
                TextScreen.menuState = Layout.reloadSprite(TextScreen.menuState);
                TextScreen.treeLine = Layout.reloadSprite(TextScreen.treeLine);
                TextScreen.helpState = Layout.reloadSprite(TextScreen.helpState);
                TextScreen.pauseState = Layout.reloadSprite(TextScreen.pauseState);
                TextScreen.exitState = Layout.reloadSprite(TextScreen.exitState);
                TextScreen.idleState = Layout.reloadSprite(TextScreen.idleState);
                Layout.releaseLayers();
                TextScreen.messageLines = null;
                TextScreen.buttonLabels = null;
                return;
            case 0x22:
                Layout.disposeSplash();
                break;
            case 0x23:
                TextScreen.mode = 0x0;
                TextScreen.selectedIndex = 0x0;
                TextScreen.cursorPos = 0x0;
                TextScreen.gameState = Layout.reloadSprite(TextScreen.gameState);
                TextScreen.frontState = Layout.reloadSprite(TextScreen.frontState);
                TextScreen.menuState = Layout.reloadSprite(TextScreen.menuState);
                TextScreen.treeLine = Layout.reloadSprite(TextScreen.treeLine);
                TextScreen.helpState = Layout.reloadSprite(TextScreen.helpState);
                TextScreen.pauseState = Layout.reloadSprite(TextScreen.pauseState);
                Layout.releaseLayers();
                TextScreen.messageLines = null;
                TextScreen.buttonLabels = null;
                return;
            case 0x10000:
                this.defaultTitle = null;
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
        int mode = 0x0;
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
        byte[] bs;
        (bs = new byte[0x4])[0x3] = this.soundEnabled ? (byte) 0x1 : (byte) 0x0;
        GameView.saveRecord("vinesettings", bs, 0x1);
    }

    public final void skipFrame()
    {
        this.ignoreNextTick = true;
    }

    private boolean isAllowed(int type, int action)
    {
        switch (type)
        {
            case 0x0:
                if (action == 0x9)
                {
                    return false;
                }
                if (action == 0x8)
                {
                    if (this.hasContent && this.soundEnabled)
                    {
                        return true;
                    }
                    return false;
                }
                if (action == 0x1)
                {
                    if (this.hasContent && !this.soundEnabled)
                    {
                        return true;
                    }
                    return false;
                }
                if (action == 0x6)
                {
                    return false;
                }
                if (action == 0x0)
                {
                    if (this.stage.getUrl() != null)
                    {
                        return true;
                    }
                    return false;
                }
                if (action == 0xc)
                {
                    return false;
                }
                if (action == 0x5)
                {
                    return false;
                }
                if (action == 0x4)
                {
                    return false;
                }
                if (action == 0x3)
                {
                    return true;
                }
                break;
            case 0x2:
                if (action == 0x5)
                {
                    return false;
                }
                if (action == 0x2)
                {
                    return false;
                }
                if (action == 0x1)
                {
                    return true;
                }
                break;
            case 0x4:
                if (action == 0x0)
                {
                    return true;
                }
                if (action == 0x1)
                {
                    return false;
                }
                if (action == 0x2)
                {
                    return false;
                }
                if (action == 0x3)
                {
                    return false;
                }
                break;
            case 0xa:
                if (action == 0x4)
                {
                    return true;
                }
                if (action == 0x1)
                {
                    return true;
                }
                if (action == 0x2)
                {
                    return false;
                }
                if (action == 0x3)
                {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void addChoiceItem(int type, Form panel, int action, int ref, int id)
    {
        panel.init(action, ref, id);
        if (type == 0x0 && !this.soundEnabled)
        {
            panel.markActive();
        }
    }

    public static void addLabel(Form panel, String label, AnimatedSprite icon, int id)
    {
        panel.setTitleText(icon == null ? label : null, icon, id);
    }

    /**
     * Adds a line that shows the image if present, else the label.
     * Slot 0 always uses the language-specific title image.
     */
    public final void addImageItem(int slot, Form panel, String label, Image bitmap, int id)
    {
        if (slot == 0x0)
        {
            int imgId = 0x70000;
            String lang;
            if ((lang = GameView.getFirstString()).compareTo("it") == 0)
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
            bitmap = GameView.loadImage(imgId);
        }
        panel.setTitle(bitmap == null ? label : null, bitmap, id);
    }

    public static void addSized(Form panel, int value, int action)
    {
        panel.setSoftKey(value, action);
    }

    public final void addChoice(int action, Form panel, int ref, int value, String text, AnimatedSprite textCol, Image[] iconCol, int bTop)
    {
        if (action == 0x11 && VineGame.endlessMode)
        {
            text = GameView.getString(0x3c);
        }
        if (isAllowed(action, ref))
        {
            if (textCol != null)
            {
                panel.setItemText(ref, value, text, textCol, bTop);
                return;
            }
            panel.setItem(ref, value, text, iconCol, bTop);
        }
    }

    /**
     * Adds a link-type item to the panel if it is allowed for this panel.
     */
    public final void addMenuItem(int action, Form panel, int ref, String uniqueId, AnimatedSprite textCol, Image[] iconCol, String[] urls, AnimatedSprite textColSel, Image[] iconColSel, int bTop)
    {
        if (isAllowed(action, ref))
        {
            if (textCol != null || textColSel != null)
            {
                panel.setItemOptionsText(ref, uniqueId, textCol, urls, textColSel, bTop);
                return;
            }
            panel.setItemOptions(ref, uniqueId, iconCol, urls, iconColSel, bTop);
        }
    }

    public final void checkAllowed(int action, int ref)
    {
        isAllowed(action, ref);
    }

    public static void addItemOf(Form panel, int id)
    {
        panel.setStyle(id);
    }

    public final void layoutPanel(int kind, Form panel)
    {
        int unused = 0;
        if (Layout.isHeaderState(kind))
        {
            panel.setStyle(0x2);
            int h = (0xcc - GameView.getLineHeight()) * 0x5a / 0x64;
            panel.setPosition(0x9, 0xcc - h >> 0x1, 0x9e, h);
            return;
        }
        panel.setPosition(0x0, 0x0, 0xb0, 0xcc);
    }

    public static boolean isNotSpecial(int kind)
    {
        switch (kind)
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

    public final void paintFrame(Graphics g, int type)
    {
        this.resetPending = false;
        Layout.paintFrame(g, type);
    }
}
