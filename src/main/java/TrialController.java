/*
 * Runs a launch-limited trial gate: the constructor reads the link, timeout and launch limit from
 * indexed strings, counts launches in the "pc" record and picks the starting state. handleInput
 * changes the state, buildScreens lazily creates one Form per state, and update drives the Form
 * for the current state, mapping the soft key chosen on it to returning, quitting or opening the
 * link. state indexes screens, so it must stay 0, 1 or 2.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {

    Form screen;
    boolean enabled;
    int state;
    int pending;
    int timeoutMs;
    private String linkUrl;
    private int launchCount;
    private int launchLimit;
    private boolean linkAvailable;
    private Form[] screens;
    boolean finished;
    boolean returnRequested;

    public TrialController()
    {
        state = 0;
        // A missing string disables the whole controller, while "nolink" keeps it enabled but
        // hides the link soft key.
        linkUrl = GameView.getStringByIndex( 10 );
        enabled = linkUrl != null;
        linkAvailable = !"nolink".equals( linkUrl );
        String timeout = GameView.getStringByIndex( 11 );
        if( timeout != null )
            timeoutMs = Integer.parseInt( timeout ) * 1000;
        String limit = GameView.getStringByIndex( 12 );
        if( limit != null )
        {
            launchLimit = Integer.parseInt( limit );
            // A limit of zero turns counting off, so launchCount stays 0 and state stays 0.
            if( launchLimit != 0 )
            {
                byte[] record;
                if( (record = GameView.loadRecord("pc")) != null )
                    launchCount = record[0];
                else
                    record = new byte[1];

                if( launchCount < 127 ) // the count is kept in one byte: it must not wrap round and start the trial over
                    launchCount++;
                record[0] = (byte) launchCount;
                GameView.saveRecord("pc", record, 1);
                // With a limit of 3, the fourth launch makes launchCount 4, and the controller
                // starts on the expired screen.
                if( launchCount > launchLimit )
                    state = 1;
            }
        }
    }

    public final boolean handleInput( int key )
    {
        if( !enabled )
            return false;
        if( key == 2 )
        {
            GameView.lockSaves();
            // Applies the constructor's rule again to the stored count.
            if( launchCount > launchLimit )
                state = 1;
            else
                state = 0;
            return true;
        }
        if( key == 4 )
        {
            returnRequested = false;
            // State 2 shows the third screen, whose return key depends on whether the limit has
            // been passed.
            state = 2;
            return true;
        }
        return false;
    }

    public final int update(int update_budget)
    {
        if( !enabled )
            return 2;
        if( finished )
            return 0;
        int return_value = 0;
        if( screens == null )
            buildScreens();
        // The first call after a state change only switches to the new Form and resets it;
        // updating that Form begins on the next call.
        if( screen != null && screen == screens[state] )
        {
            int aint[];
            if( (aint = screen.update(update_budget)) != null )
                if( aint[1] == 1 )
                {
                    returnRequested = true;
                    return_value = 4;
                } else
                if( aint[1] == 24 )
                {
                    GameMidlet.openUrl( linkUrl );
                    finished = true;
                } else
                if( aint[1] == 5 )
                {
                    returnRequested = true;
                    return_value = 4;
                } else
                if( aint[1] == 6 )
                    finished = true;
        } else
        {
            screen = screens[state];
            screen.reset();
        }
        if( return_value != 0 )
        {
            state = 0;
            GameView.resetDisplay();
            screen = null;
            // Dropping the Forms makes the next update rebuild them, so their text follows the
            // current count.
            screens = null;
        }
        if( finished )
            try
            {
                // Errors from shutting down are ignored; finished stays set, so later calls return
                // 0 at once.
                GameMidlet.instance.destroyApp(false);
            }
            catch(Exception _ex) { }
        return return_value;
    }

    public final void run()
    {
    }

    public final void buildScreens()
    {
        String s_content = GameView.getString( 166 );
        String s_title;
        if( launchLimit > 0 )
        {
            // Shows the launches left, counting the current one: a limit of 5 and a count of 3
            // give 3, and once the limit is passed the number is zero or negative.
            s_content = s_content + "\\n" + GameView.formatString(GameView.getString(167), new String[] {"" + (launchLimit - launchCount + 1)});
            if( launchCount > launchLimit )
                s_title = GameView.getString( 168 );
            else
                s_title = GameView.getString( 169 );
        } else
        {
            s_title = GameView.getString( 169 );
        }
        String s_p2;
        String s_p3;
        if( linkAvailable )
        {
            GameView.putEntry(24, 170, null, 0);
            s_p2 = s_title + "\\n" + GameView.getString(171);
            s_p3 = GameView.getString(172);
        } else
        {
            s_p3 = GameView.getString(173);
            s_p2 = s_title + "\\n" + s_p3;
        }
        screens = new Form[3];
        String name = GameView.getString(174);
        screens[0] = new Form();
        screens[0].init(1, 2, 0);
        screens[0].setTitle(name, (Image) null, 1);
        screens[0].setItem(1, 1, s_content, (Image[]) null, 0);
        screens[0].setSoftKey(1, 0);
        screens[0].layoutItems(176, 204);

        screens[1] = new Form();
        screens[1].init(1, 2, 0);
        screens[1].setTitle(name, (Image) null, 1);
        screens[1].setItem(1, 1, s_p2, (Image[]) null, 0);
        // This screen never gets a return key, only the optional link and quit.
        if( linkAvailable )
            screens[1].setSoftKey(24, 0);
        screens[1].setSoftKey(6, 1);
        screens[1].layoutItems(176, 204);

        screens[2] = new Form();
        screens[2].init(1, 2, 0);
        screens[2].setTitle(name, (Image) null, 1);
        screens[2].setItem(1, 1, s_p3, (Image[]) null, 0);
        if( linkAvailable )
            screens[2].setSoftKey(24, 0);
        // Before the limit is passed the key returns with code 5; after it, code 6 quits.
        if( launchCount > launchLimit )
            screens[2].setSoftKey(6, 1);
        else
            screens[2].setSoftKey(5, 1);
        screens[2].layoutItems(176, 204);
    }

    public final String getUrl()
    {
        // The URL comes from string 45, not from the link read in the constructor.
        if( !enabled )
            return null;
        else
            return GameView.getString( 45 );
    }

}
