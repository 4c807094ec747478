/*
 * Runs the game's state machine on its own thread, ticking about every 66 ms and asking the
 * MenuScreen to redraw after each tick. requestState only records a state change. The next tick's
 * consumeTransition makes it current, fills the screen's fields through applyState, calls the
 * screen's onEnter and skips input for that tick. Otherwise each tick handles keys for the current
 * state, then per-state work such as scrolling or the state 1 countdown. This class writes the
 * screen's scroll, selection, text and table fields directly, and the screen reads state back.
 */
import javax.microedition.lcdui.Display;

public class GameLoop implements Runnable {
   public MenuScreen screen;
   /**
    * Plays sounds at a level taken from GameData.mode; see playSound.
    */
   private SoundManager soundManager = new SoundManager();
   /**
    * The thread that run serves; replacing it makes any older loop thread leave its loop.
    */
   private Thread loopThread = null;
   private boolean running = false;
   private boolean transitionPending = false;
   private boolean paused = false;
   /**
    * Target of the next transition, meaningful only while transitionPending is set.
    */
   private int pendingState;
   /**
    * Ticks since the last requestState; state 1 counts them toward exit.
    */
   private int stateTicks = 0;
   /**
    * Total ticks, used to space out held-key scrolling.
    */
   private int tickCounter = 0;
   /**
    * Stays -1 until the first transition is consumed.
    */
   public int state = -1;
   /**
    * Non-null while a delayed sound after a mode change is waiting, which blocks starting another.
    */
   private Thread transitionThread = null;
   /**
    * Total milliseconds by which ticks have overrun their 66 ms budget.
    */
   public long frameDebt = 0L;
   /**
    * tickCounter value at the last held-key scroll step.
    */
   private int lastScrollTick;

   public GameLoop(MenuScreen screen) {
      this.screen = screen;
   }

   public final void pause() {
      this.paused = true;
   }

   /**
    * Queues state 4 before the thread starts, so the first tick applies it and loads GameData.
    */
   public final void begin() {
      this.requestState(4);
      this.startLoop();
   }

   /**
    * Waits in 100 ms steps until the screen is the current display, so no tick runs before it is
    * visible. Each pass then ticks, redraws and sleeps for the rest of 66 ms: a pass taking 40 ms
    * sleeps 26, and one taking 80 ms adds 14 to frameDebt instead. While paused it only sleeps one
    * second at a time.
    */
   public final void run() {
      Thread thread = Thread.currentThread();

      while(Display.getDisplay(GameMidlet.midlet).getCurrent() != this.screen) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // Ends when running is cleared or when startLoop has made a newer thread the loop thread.
      while(this.running && this.loopThread == thread) {
         if (this.paused) {
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
         } else {
            long elapsed = System.currentTimeMillis();
            this.tick();
            this.updateScreen();
            long remaining;
            if ((remaining = 66L - (System.currentTimeMillis() - elapsed)) > 0L) {
               try {
                  Thread.sleep(remaining);
               } catch (InterruptedException e) {
               }
            } else {
               this.frameDebt += -remaining;
            }
         }
      }

   }

   /**
    * state is set before applyState and onEnter because both read it. Returning true makes tick do
    * nothing else in the frame where the switch happens.
    */
   public final boolean consumeTransition() {
      if (this.transitionPending) {
         this.transitionPending = false;
         this.state = this.pendingState;
         this.applyState();
         this.screen.onEnter();
         return true;
      } else {
         return false;
      }
   }

   private void applyState() {
      switch(this.state) {
         case 2:
            // The menu is built only once, so returning to it keeps the previous selection. The
            // ids double as label indices and as the codes handleMenuInput switches on.
            if (this.screen.menuIds.length == 0) {
               this.screen.menuIds = new int[]{3, 4, 5, 6, 23, 7};
               this.screen.measureMenuWidth();
               return;
            }
            break;
         case 4:
            GameData.syncScores(false);
            return;
         case 5:
            this.screen.setText(GameData.lines[2], "", false);
            return;
         case 6:
         case 7:
            this.screen.setText(GameData.lines[8], GameData.lines[3], true);
            return;
         case 8:
            this.screen.setText("", GameData.lines[5], false);
            return;
         case 9:
            this.screen.setFooter(GameData.lines[10]);
            return;
         case 10:
            this.screen.setFooter(GameData.lines[11]);
            return;
         case 11:
            return;
         case 12: {
            // Labels come from a comma-separated list, and rows without one are numbered from 1.
            // valueColumnX becomes the widest score string plus 10, which is where drawTable puts
            // the suffix.
            String[] lines = StringUtils.split(GameData.lines[24], ",");
            this.screen.valueColumnX = 0;
            for (int i = 0; i < 5; i++) {
               if (i < lines.length) {
                  this.screen.tableLabels[i] = lines[i];
               } else {
                  this.screen.tableLabels[i] = Integer.toString(i + 1);
               }
               this.screen.tableValues[i] = Integer.toString(GameData.scores[i]);
               this.screen.valueColumnX = Math.max(this.screen.valueColumnX, GameCanvas.stringWidth(this.screen.tableValues[i], MenuScreen.titleFont));
            }
            this.screen.valueColumnX += 10;
            this.screen.tableScroll = 0;
            this.screen.footerText = GameData.formatScoreCode(GameData.scores[0]);
            break;
         }
         default:
            break;
      }
   }

   private void stopSound() {
      SoundManager.stopAll();
   }

   private void playTheme() {
      this.playSound(0, 200);
   }

   /**
    * Plays the given sound only when mode is above 0, at a level of mode * 100 / 5, so mode 5
    * gives 100 and mode 2 gives 40.
    */
   private void playSound(int sound, int loopCount) {
      if (GameData.mode > 0) {
         this.soundManager.play(sound, loopCount, GameData.mode * 100 / 5);
      }
   }

   /**
    * Nothing else runs while the screen still shows its intro. If handleInput requests a
    * transition, the tick ends so the old state's work does not run once more.
    */
   private void tick() {
      ++this.tickCounter;
      if (this.consumeTransition()) {
         return;
      }

      if (this.screen.loading) {
         return;
      }

      this.handleInput();
      if (this.transitionPending) {
         return;
      }

      switch(this.state) {
         case 1:
            // At 66 ms per tick, 75 ticks are about 5 seconds before the application exits.
            ++this.stateTicks;
            if (this.stateTicks >= 75) {
               exitGame();
               return;
            }
            break;
         case 4:
            return;
         case 6:
         case 7:
         case 8:
            this.handleScrolling();
            return;
         case 11:
            this.onGameTick();
      }

   }

   /**
    * Works from held keys rather than key events and acts at most every fifth tick, so a held key
    * repeats about every 330 ms. Up or down moves one line; left or right moves a page of
    * getAvailableHeight / lineHeight lines, clamped to 0..getMaxScroll. With 13 rows per page and
    * a maximum of 7, left from 5 gives 0 and right from 5 gives 7.
    */
   private void handleScrolling() {
      if (this.screen.upTriggered || this.screen.downTriggered || this.screen.leftTriggered || this.screen.rightTriggered) {
         if (this.tickCounter - this.lastScrollTick <= 4) {
            return;
         }

         this.lastScrollTick = this.tickCounter;
         int scrollAmount = this.screen.scrollOffset;

         int newScroll;
         if (!this.screen.leftTriggered && !this.screen.rightTriggered) {
            scrollAmount += this.screen.upTriggered ? -1 : 1;
            newScroll = scrollAmount;
         } else {
            scrollAmount = this.screen.getAvailableHeight() / this.screen.lineHeight;
            newScroll = this.screen.scrollOffset + (this.screen.leftTriggered ? -scrollAmount : scrollAmount);
         }

         if (newScroll < 0) {
            newScroll = 0;
         } else if (newScroll > this.screen.getMaxScroll()) {
            newScroll = this.screen.getMaxScroll();
         }

         this.screen.scrollOffset = newScroll;
      }

   }

   private void handleInput() {
      switch(this.state) {
         case 2:
            this.handleMenuInput();
            return;
         case 4:
            this.handleCheck();
            return;
         case 5:
            if (this.screen.consumeKeyEvent() && this.screen.rightSoftPressed) {
               exitGame();
            }
         default:
            break;
         case 6:
         case 7:
         case 8:
            this.handleTextInput();
            return;
         case 9:
            if (this.screen.consumeKeyEvent()) {
               if (this.screen.rightSoftPressed) {
                  this.requestState(2);
                  return;
               }

               if (!this.screen.leftSoftPressed && !this.screen.firePressed) {
                  break;
               }

               this.requestState(1);
               return;
            }
            break;
         case 10:
            // Left and right step GameData.mode by one within 0 to 5 and nudge the matching slider
            // arrow by 2 pixels; the right soft key returns to the menu.
            if (this.screen.consumeKeyEvent()) {
               if (!this.screen.leftPressed && !this.screen.rightPressed) {
                  if (this.screen.rightSoftPressed) {
                     this.requestState(2);
                     return;
                  }
                  break;
               }

               int newMode = GameData.mode + (this.screen.leftPressed ? -1 : 1);
               this.screen.sliderOffset = this.screen.leftPressed ? -2 : 2;
               if (newMode < 0) {
                  newMode = 0;
               } else if (newMode > 5) {
                  newMode = 5;
               }

               boolean modeChanged = true;
               if (GameData.mode == newMode) {
                  modeChanged = false;
               }

               GameData.mode = newMode;
               // On a real change, this stops current sound and starts a thread that plays a
               // sample after 500 ms. No other thread starts while one is waiting, so a quick run
               // of presses plays a single sample. That sample uses the mode reached by then,
               // because playSound reads mode when it plays.
               if (modeChanged && this.transitionThread == null) {
                  try {
                     this.stopSound();
                  } catch (Exception e) {
                     // ignore
                  }

                  this.transitionThread = new Thread() {
                      public final void run() {
                         try {
                            Thread.sleep(500L);
                         } catch (InterruptedException e) {
                             // ignore
                         }

                        // Plays only if this thread is still the registered one, then clears the
                        // field either way so the next change can start a new thread.
                        if (GameLoop.this.transitionThread == Thread.currentThread()) {
                          GameLoop.this.playTheme();
                        }

                      GameLoop.this.transitionThread = null;
                     }
                  };
                  this.transitionThread.start();
                  return;
               }
            }
            break;
         case 11:
            this.onGameInput();
            return;
         case 12:
            this.scrollTable();
      }

   }

   /**
    * Table counterpart of handleScrolling, driven by key events. Up or down moves one row; left or
    * right moves a page of getPanelHeight / lineHeight rows, clamped to 0..getMaxRowScroll. The
    * right soft key goes back to the menu.
    */
   private void scrollTable() {
      if (this.screen.consumeKeyEvent()) {
         if (this.screen.rightSoftPressed) {
            this.requestState(2);
            return;
         }

         if (this.screen.upPressed || this.screen.downPressed || this.screen.leftPressed || this.screen.rightPressed) {
            int scrollAmount = this.screen.tableScroll;
            int newScroll;
            if (!this.screen.leftPressed && !this.screen.rightPressed) {
               scrollAmount += this.screen.upPressed ? -1 : 1;
               newScroll = scrollAmount;
            } else {
               scrollAmount = this.screen.getPanelHeight() / this.screen.lineHeight;
               newScroll = this.screen.tableScroll + (this.screen.leftPressed ? -scrollAmount : scrollAmount);
            }

            if (newScroll < 0) {
               newScroll = 0;
            } else if (newScroll > this.screen.getMaxRowScroll()) {
               newScroll = this.screen.getMaxRowScroll();
            }

            this.screen.tableScroll = newScroll;
         }
      }

   }

   /**
    * The left soft key or fire acts on the highlighted item; left and right move the highlight
    * with wrap-around.
    */
   private void handleMenuInput() {
      if (!this.screen.consumeKeyEvent()) {
         return;
      }

      if (!this.screen.leftSoftPressed && !this.screen.firePressed) {
          if (this.screen.rightSoftPressed) {
            return;
         }

          if ((this.screen.leftPressed || this.screen.rightPressed) && this.screen.menuIds.length > 0) {
            int newSelection = this.screen.selectedIndex + (this.screen.leftPressed ? -1 : 1);
            // Adding the length before the modulo keeps the result non-negative: from index 0 with
            // 6 items, left gives (-1 + 6) % 6 = 5, the last item.
            this.screen.selectedIndex = (newSelection + this.screen.menuIds.length) % this.screen.menuIds.length;
         }
          return;
      } else {
         int index;
         if ((index = this.screen.selectedIndex) >= 0 && index < this.screen.menuIds.length) {
            switch (this.screen.menuIds[index]) {
               case 3:
                  this.requestState(7);
                  break;
               case 4:
                  this.onChoose();
                  break;
               case 5:
                  this.requestState(8);
                  break;
               case 6:
                  this.requestState(10);
                  break;
               case 7:
                  this.requestState(9);
                  break;
               case 23:
                  this.requestState(12);
            }

         }

      }
   }

   /**
    * The right soft key leaves states 6, 7 and 8 for the menu; from state 6 it plays sound 0
    * first.
    */
   private void handleTextInput() {
      if (!this.screen.consumeKeyEvent()) {
         return;
      }

      if (this.screen.rightSoftPressed) {
         if (this.state == 6) {
            this.playTheme();
            this.requestState(2);
         } else {
            this.requestState(2);
         }
      }

   }

   private static void exitGame() {
      GameMidlet.midlet.notifyDestroyed();
   }

   /**
    * After loading, any key event chooses the next state: 5 when GameData has no uid, otherwise 6
    * on first run, or on later runs the menu with sound 0.
    */
   private void handleCheck() {
      if (this.screen.consumeKeyEvent()) {
         if (GameData.hasUid()) {
            if (GameData.firstRun) {
               this.requestState(6);
            } else {
               this.playTheme();
               this.requestState(2);
            }
         } else {
            this.requestState(5);
         }
      }

   }

   /**
    * Does nothing here; menu id 4 calls it.
    */
   public void onChoose() {
   }

   /**
    * Does nothing here; handleInput calls it every tick in state 11.
    */
   public void onGameInput() {
   }

   /**
    * Does nothing here; tick calls it in state 11 after input.
    */
   public void onGameTick() {
   }

   /**
    * Only records the request, and a later request before the next tick replaces it. stateTicks
    * restarts so that state 1's countdown runs in full.
    */
   public final void requestState(int nextState) {
      this.stateTicks = 0;
      this.pendingState = nextState;
      this.transitionPending = true;
   }

   /**
    * Skips the redraw while a switch is pending, so the old state is not drawn after a request.
    */
   public final void updateScreen() {
      if (!this.transitionPending) {
         this.screen.requestRedraw();
      }

   }

   /**
    * Clears pause and shows the screen again; the loop thread resumes ticking after its current
    * one-second sleep.
    */
   public final void showScreen() {
      this.paused = false;
       Display.getDisplay(GameMidlet.midlet).setCurrent(this.screen);
   }

   /**
    * Each call starts a new thread and makes it the loop thread, which sends any older loop thread
    * out of its loop.
    */
   public final void startLoop() {
      this.running = true;
      Display.getDisplay(GameMidlet.midlet).setCurrent(this.screen);
      this.loopThread = new Thread(this);
      this.loopThread.start();
   }
}
