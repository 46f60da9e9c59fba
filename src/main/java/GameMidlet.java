/*
 * Runs a game loop in which run queues itself again through Display.callSerially after each tick,
 * so ticks run one after another with the display's events. Each tick does one-time setup,
 * finishes a pending resume, adds the last frame time to an eight-slot rolling average, advances
 * the settings object's timeout, then calls the subclass update and paints. startApp, pauseApp and
 * destroyApp only set flags that the next run acts on. callPending, changed under the instance
 * lock, stops startApp from queuing a second chain while one is still scheduled. onStateChange
 * receives 2 after setup, 1 on resume, 0 on pause, 5 on timeout and 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
   private long lastTickTime;
   private int frameIndex;
   /**
    * Raw durations of the last eight frames in ms; frameIndex is the next slot to overwrite, and
    * elapsedSum is the sum of the same eight values, each capped at 500.
    */
   private int[] frameTimes;
   private int elapsedSum;
   private boolean started;
   private boolean initialized;
   protected boolean exiting;
   private boolean destroyed;
   private boolean paused;
   private boolean resumePending;
   private boolean callPending;
   static GameMidlet instance;
   static boolean skipTick;

   protected GameMidlet() {
      instance = this;
      GameView.setMidlet(this);
   }

   public void run() {
      try {
         if (!this.initialized) {
            this.frameTimes = new int[8];
            this.initFrameTimes();
            GameView.init();
            this.onStateChange(2);
            this.initialized = true;
         }

         if (this.resumePending) {
            this.onStateChange(1);
            GameView.releaseHeldKeys(1);
            this.paused = false;
            this.resumePending = false;
            GameView.paintFrame();
         }

         if (!this.paused && !this.exiting) {
            long now = System.currentTimeMillis();
            int frameTime = (int)(now - this.lastTickTime);
            this.lastTickTime = now;
            // Rolling sum over the last 8 frame times, each capped at 500 ms
            this.elapsedSum = this.elapsedSum - Math.min(this.frameTimes[this.frameIndex], 500) + Math.min(frameTime, 500);
            this.frameTimes[this.frameIndex] = frameTime;
            this.frameIndex = this.frameIndex + 1 & 7;
            // Dividing by eight: after initFrameTimes the sum is 320, giving 40; a single 2000 ms
            // stall counts as 500, so the sum becomes 320 - 40 + 500 = 780 and the average 97.
            int averageFrameTime = this.elapsedSum >> 3;
            if (!skipTick) {
               TrialController settings = GameView.getSettings();
               int lastIndex;
               if ((lastIndex = this.frameIndex - 1) < 0) {
                  lastIndex = 7;
               }

               int lastFrameTime = this.frameTimes[lastIndex];
               // A timeoutMs of 0 turns the countdown off; otherwise the uncapped frame time
               // builds up in pending, and once it passes timeoutMs the return request ends with
               // state 1 and onStateChange(5).
               if (settings.returnRequested && settings.timeoutMs != 0) {
                  settings.pending += lastFrameTime;
                  if (settings.pending > settings.timeoutMs) {
                     settings.state = 1;
                     settings.returnRequested = false;
                     instance.onStateChange(5);
                  }
               }
            }

            skipTick = false;
            this.update(averageFrameTime);
            GameView.releaseHeldKeys(2);
            GameView.paintFrame();
         }

         Thread.yield();
      } catch (Exception e) {
      } finally {
         // Any exception from the tick is dropped, and this block still decides the next step:
         // while active, the loop queues itself again; otherwise callPending is cleared under the
         // lock so a later startApp can start a new chain.
         if (!this.exiting && !this.paused) {
            Display.getDisplay(this).callSerially(this);
         } else {
            synchronized(this) {
               this.callPending = false;
            }
         }
      }

      // Exit cleanup runs once the chain has stopped; destroyed is only true after
      // destroyApp(true), which has already reported state 3.
      if (this.exiting && !this.destroyed) {
         GameView.clearPlayer();
         GameView.closeMusic();
         this.onStateChange(3);
         this.notifyDestroyed();
      }
   }

   protected void destroyApp(boolean unconditional) {
      GameView.clearPlayer();
      GameView.closeMusic();
      this.destroyed = unconditional;
      this.exiting = true;
      if (unconditional) {
         this.onStateChange(3);
      }
   }

   protected void pauseApp() {
      if (!this.paused) {
         GameView.stopMusic();
         GameView.clearPlayer();
         this.onStateChange(0);
         GameView.releaseHeldKeys(0);
         this.paused = true;
      }
   }

   protected void startApp() {
      if (this.started && this.paused) {
         this.lastTickTime = System.currentTimeMillis();
         this.resumePending = true;
         synchronized(this) {
            if (this.paused && !this.callPending) {
               this.callPending = true;
               Display.getDisplay(this).callSerially(this);
            }

         }
      } else {
         if (!this.started) {
            // set first: showing the canvas calls startApp again (showNotify), which must not show it a second time
            this.started = true;
            GameView.setFullScreen(true);
            synchronized(this) {
               if (!this.callPending) {
                  this.callPending = true;
                  Display.getDisplay(this).callSerially(this);
               }
            }
         }
      }
   }

   public abstract void render(Graphics g);

   public abstract void update(int elapsed);

   public abstract void onKey(int key, int type);

   public abstract void onStateChange(int state);

   protected final void initFrameTimes() {
      this.lastTickTime = System.currentTimeMillis();
      this.frameIndex = 0;

      for (int index = 0; index < 8; index++) {
         this.frameTimes[index] = 40;
      }

      this.elapsedSum = 320;
   }

   public static void setScreen(Displayable displayable) {
      Display.getDisplay(instance).setCurrent(displayable);
   }

   /**
    * Leaves full screen and clears the current displayable before platformRequest; when that call
    * returns true, a conditional destroyApp lets the loop shut down. Full screen is restored
    * either way, and false is returned only when an exception was thrown.
    */
   public static boolean openUrl(String url) {
      boolean success = true;

      try {
         GameView.setFullScreen(false);
         setScreen(null);
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception e) {
         success = false;
      }

      GameView.setFullScreen(true);
      return success;
   }
}
