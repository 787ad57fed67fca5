/*
 * Runs one player's side of a networked two-player bubble-shooting match on a 6-column, 10-row
 * board kept in Board2's static arrays. startLoop starts a game thread running run(). That loop
 * takes each shot through numbered states (aim, fly, match, drop, push rows, prepare next) and
 * repaints; key handlers move the static aim index and set state 2 to fire. Cleared counts go out
 * through scheduleCommand, whose per-command threads call back into onResult, and the opponent's
 * counts come in through onServerMessage, where they fill a gauge that pushes rows onto this
 * board. The status field gates input, overlays and which server updates apply, while paintLock,
 * keyLock and resultLock serialize painting, keys and scheduled commands. attach must run first,
 * because nearly every method reads gameData or main.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class GameScreen extends BaseCanvas
  implements Runnable, IndexCallback, ResultListener
{
  private GameData gameData;
  /**
   * Set by startObserving and cleared by onStop; while true, canStart refuses and canLeave allows
   * leaving at any status.
   */
  public boolean observing = false;
  public boolean suspended = false;
  /**
   * False forces the next paint to redraw the whole screen, including every board row through
   * dropRow 0; paint sets it back to true only after it finishes without an exception.
   */
  public boolean fullyPainted = false;
  /**
   * Set whenever gauges or win counts change; paint redraws the gauge and win areas and then
   * clears it, but not while a gauge flash is running.
   */
  public boolean scoreDirty = false;
  /**
   * Counted down by one on each paint; -1 and 0 both mean no flash. It is set to 5 when the own
   * gauge passes 12, and opponentFlashTicks is set the same way when the opponent gauge passes 12.
   */
  public int ownFlashTicks = -1;
  public int opponentFlashTicks = -1;
  private KeyRepeater ticker = new KeyRepeater(this);
  /**
   * Per-seat tallies indexed by seat 0 or 1; mySeat and otherSeat choose which entry belongs to
   * this player. clearTimes counts scoring events, and clearedTotal counts the bubbles in them.
   */
  public boolean[] winners = { false, false };
  public int[] wins = { 0, 0 };
  public int[] draws = { 0, 0 };
  public int[] clears = { 0, 0 };
  public int[] clearTimes = { 0, 0 };
  public int[] clearedTotal = { 0, 0 };

  /**
   * Base point for the two short side lines of the aim marker; drawAimLine adds the per-aim offset
   * and subtracts 8.
   */
  public static int aimOriginX = 39;

  public static int aimOriginY = 108;
  /**
   * Shot cycle driven by run: 0 until the first full paint moves it to 1, 1 waits for fire, 2
   * moves the shot, 3 removes matches, 4 drops floating bubbles, 5 pushes rows and levels up, and
   * 6 checks the bottom row and loads the next shot. -1 is the loss animation and -2 follows it.
   */
  private int state;
  /**
   * Index into the 43-entry aim tables, kept within 0..42. It is static and shared by all
   * instances because drawAimLine is static.
   */
  private static int aim;
  /**
   * Shots fired since the last pushed row; state 5 resets it to 0 when it pushes one.
   */
  private int shotCount;
  // two bits per level: a new row is pushed after (value + 3) shots
  private int rowPattern;
  /**
   * Counts level-ups with no upper bound; level stays in 0..9 and selects the two bits in
   * rowPattern.
   */
  private int stage;
  private int level;
  /**
   * Cleared and dropped bubbles collected toward the next level-up at 47; any surplus carries
   * over.
   */
  private int clearedSinceLevel;
  /**
   * Phase counter for the board shake in draw; it wraps to 0 after reaching 240.
   */
  private int blinkCounter;
  private int faceFrame;
  private int faceTicks;
  private int score;
  private boolean playing;
  private boolean cleared;
  /**
   * Recomputed by each board draw: true when any settled bubble lies below row 5, which makes run
   * show face frame 3.
   */
  private boolean danger;
  private Board2 board;
  /**
   * 0-based seat index derived from gameData.seat in resetRound.
   */
  public int mySeat;
  public int otherSeat;

  /**
   * Matches found in state 3, held until state 4 adds the dropped bubbles to them.
   */
  public int pendingMatched = 0;

  /**
   * Bubbles cleared by the last shot. run picks it up at the top of its next pass and schedules it
   * as a command number, and onResult sends values below 100 as a score.
   */
  public int pendingScore = 0;

  /**
   * Own gauge; each time it reaches 12 it loses 12 and flashes.
   */
  public int ownGauge = 0;

  /**
   * Opponent gauge fed by 2002 messages; each time it reaches 12 a row is pushed onto this board.
   */
  public int opponentGauge = 0;

  /**
   * Counts passes of run's inner loop while status is 1; when it reaches timerLimit a row is
   * pushed whatever the shot count.
   */
  public int timerTicks = 0;

  public int timerLimit = 200;

  /**
   * Sets the height of the opponent marker, 3 + level * 11 pixels, and is updated from the l
   * parameter of message 2002.
   */
  public int opponentLevel = 3;
  /**
   * One x/y pair per aim index, 43 in all, added to the aim origin minus 8 to end the left side
   * line; aimRightOffsets does the same for the right one.
   */
  private static final byte[][] aimLeftOffsets = { { -6, 5 }, { -6, 4 }, { -6, 3 }, { -5, 2 }, { -4, 2 }, { -4, 0 }, { -3, 0 }, { -3, -2 }, { -2, -2 }, { -1, -2 }, { -1, -3 }, { 0, -4 }, { 1, -4 }, { 2, -5 }, { 3, -6 }, { 4, -6 }, { 5, -7 }, { 6, -7 }, { 7, -7 }, { 8, -6 }, { 9, -6 }, { 10, -7 }, { 11, -6 }, { 12, -6 }, { 13, -6 }, { 14, -5 }, { 14, -5 }, { 15, -4 }, { 16, -4 }, { 17, -3 }, { 18, -2 }, { 19, -2 }, { 19, -1 }, { 19, 0 }, { 20, 1 }, { 21, 2 }, { 21, 3 }, { 22, 3 }, { 22, 5 }, { 23, 6 }, { 23, 7 }, { 22, 8 }, { 22, 9 } };

  private static final byte[][] aimRightOffsets = { { -6, 9 }, { -6, 8 }, { -7, 7 }, { -7, 6 }, { -6, 5 }, { -6, 3 }, { -5, 3 }, { -5, 2 }, { -4, 1 }, { -3, 0 }, { -3, -1 }, { -3, -2 }, { -2, -2 }, { -1, -3 }, { 0, -4 }, { 1, -4 }, { 2, -5 }, { 2, -5 }, { 3, -6 }, { 4, -6 }, { 5, -6 }, { 6, -7 }, { 7, -6 }, { 8, -6 }, { 9, -7 }, { 10, -7 }, { 11, -7 }, { 12, -6 }, { 13, -6 }, { 14, -5 }, { 15, -4 }, { 16, -4 }, { 17, -3 }, { 17, -2 }, { 18, -2 }, { 19, -1 }, { 19, 0 }, { 20, 0 }, { 20, 2 }, { 21, 2 }, { 22, 3 }, { 22, 4 }, { 22, 5 } };

  /**
   * Filled by resetBoard with 6 + col * 11, which gives x = 6, 17, 28, 39, 50, 61.
   */
  public static final int[] columnX = new int[6];

  /**
   * Filled by resetBoard with 3 + row * 11, which gives y = 3 up to 102.
   */
  public static final int[] rowY = new int[10];

  private int cellSize;
  public Main main;
  public Command exitCommand;
  public Command aboutCommand;
  public Command startCommand;
  public Command playerInfoCommand;
  public Command chatCommand;
  public Command backCommand;
  /**
   * Set by release; it ends run's outer loop for good, whereas running can be set again by
   * startLoop.
   */
  private boolean stopped = false;
  public Object paintLock = new Object();
  public Object resultLock = new Object();
  public Object keyLock = new Object();
  /**
   * Match phase as shown by paint: -1 shows the please-wait label, -2 the waiting-for-opponent
   * label, 0 the player panel, 1 a round in progress, and 3 the result panel.
   */
  public int status = -1;
  public boolean running = false;

  /**
   * Static and shared by run and paint. -1 means the next paint leaves the board alone, 0 redraws
   * every row, and during the loss animation the value is the first row drawn grey.
   */
  public static int dropRow = -1;

  public void setMode(int mode)
  {
  }

  /**
   * Takes a new status only from -1, -2, 3 or 0, so a server update never replaces status 1 during
   * a round; a non-numeric code throws NumberFormatException.
   */
  public void applyServerState(String code)
  {
    if ((this.status == -1) || (this.status == -2) || (this.status == 3) || (this.status == 0))
    {
      this.status = Integer.parseInt(code);
      this.fullyPainted = false;
      repaint();
    }
  }

  /**
   * Moves to the ready panel from either waiting state or the result panel, and has no effect
   * during a round.
   */
  public void reset()
  {
    if ((this.status == -1) || (this.status == -2) || (this.status == 3))
    {
      this.status = 0;
      this.fullyPainted = false;
      repaint();
    }
  }

  /**
   * Paints in layers under paintLock: the full backdrop on a full redraw, then the gauges and
   * wins, the board, aim line, face, opponent marker, the status overlays, the corner icons, and
   * finally main's overlay.
   */
  public void paint(Graphics graphics)
  {
    // Returns while another screen is in front or while disconnected or stopped; fullyPainted is
    // left as it is, so a pending full redraw still happens on the next visible paint.
    if ((!this.main.isForeground()) || (isInactive()))
      return;

    synchronized (this.paintLock)
    {
      try
      {
        if (!this.fullyPainted)
        {
          ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
          // Seats 1 and 2 each get an icon using frame info[11] + 1 of sprite 11, or frame 1 when
          // no player info is known.
          String[] firstRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), 1);
          String[] secondRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), 2);
          if (firstRow != null)
          {
            String[] info = (String[])this.gameData.playerInfo.get(firstRow[0]);
            if (info != null)
              ImageCache.drawSprite(graphics, 11, Integer.parseInt(info[11]) + 1, 82, 4, Graphics.TOP | Graphics.LEFT);
            else
              ImageCache.drawSprite(graphics, 11, 1, 82, 4, Graphics.TOP | Graphics.LEFT);
          }

          if (secondRow != null)
          {
            String[] info = (String[])this.gameData.playerInfo.get(secondRow[0]);
            if (info != null)
              ImageCache.drawSprite(graphics, 11, Integer.parseInt(info[11]) + 1, 82, 41, Graphics.TOP | Graphics.LEFT);
            else
              ImageCache.drawSprite(graphics, 11, 1, 82, 41, Graphics.TOP | Graphics.LEFT);
          }

          // The first full paint moves state 0 to 1, and only state 1 accepts FIRE, so no shot can
          // be fired before the screen has been drawn.
          if (this.state == 0)
            this.state = 1;
        }

        // Blinks the gauges: each paint decrements the counter and draws all twelve marks only on
        // even values, so starting from 5 they show at 4, 2 and 0 and are hidden at 3 and 1. While
        // either flash runs, the normal gauge redraw below is skipped even when scoreDirty is set.
        if ((this.ownFlashTicks > 0) || (this.opponentFlashTicks > 0))
        {
          if (this.ownFlashTicks > 0)
          {
            this.ownFlashTicks -= 1;
            // The clip limits the sprite drawn at the origin to the gauge box, restoring just that
            // rectangle; the clip is then opened again before the marks are drawn.
            graphics.setClip(79, 22, 46, 14);
            ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
            if (this.ownFlashTicks % 2 == 0)
            {
              // Marks sit in two rows of six, 8 pixels apart, with the second row 8 pixels lower.
              for (int i = 0; i < 6; i++)
                ImageCache.drawSprite(graphics, 903, -1, 80 + i * 8, 23, Graphics.TOP | Graphics.LEFT);

              for (int i = 6; i < 12; i++)
                ImageCache.drawSprite(graphics, 903, -1, 80 + (i - 6) * 8, 31, Graphics.TOP | Graphics.LEFT);
            }

          }

          if (this.opponentFlashTicks > 0)
          {
            this.opponentFlashTicks -= 1;
            graphics.setClip(79, 59, 46, 14);
            ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
            if (this.opponentFlashTicks % 2 == 0)
            {
              for (int i = 0; i < 6; i++)
                ImageCache.drawSprite(graphics, 903, -1, 80 + i * 8, 60, Graphics.TOP | Graphics.LEFT);

              for (int i = 6; i < 12; i++)
                ImageCache.drawSprite(graphics, 903, -1, 80 + (i - 6) * 8, 68, Graphics.TOP | Graphics.LEFT);
            }

          }

        }
        else if ((this.scoreDirty) || (!this.fullyPainted))
        {
          // The three clipped redraws restore the own gauge box, the opponent gauge box and the
          // win-count strip before their contents are drawn again.
          graphics.setClip(79, 22, 46, 14);
          ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(79, 59, 46, 14);
          ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(84, 84, 40, 10);
          ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(0, 0, getWidth(), getHeight());

          // Marks 0..5 go on the upper row and marks 6 and up on the lower row, so a gauge of 8
          // fills the upper row and two places below it.
          for (int i = 0; (i < this.ownGauge) && (i < 6); i++)
            ImageCache.drawSprite(graphics, 903, -1, 80 + i * 8, 23, Graphics.TOP | Graphics.LEFT);

          for (int i = 6; i < this.ownGauge; i++)
            ImageCache.drawSprite(graphics, 903, -1, 80 + (i - 6) * 8, 31, Graphics.TOP | Graphics.LEFT);

          for (int i = 0; (i < this.opponentGauge) && (i < 6); i++)
            ImageCache.drawSprite(graphics, 903, -1, 80 + i * 8, 60, Graphics.TOP | Graphics.LEFT);

          for (int i = 6; i < this.opponentGauge; i++)
            ImageCache.drawSprite(graphics, 903, -1, 80 + (i - 6) * 8, 68, Graphics.TOP | Graphics.LEFT);

          // Win counts are padded to two digits, and each digit picks frame digit + 1 of sprite
          // 819, right-aligned to end at x 98 for this player and 119 for the other. For 7, "07"
          // puts its digits at x 86 and 92.
          String myWins = Integer.toString(this.wins[this.mySeat]);
          if (myWins.length() == 1)
            myWins = "0" + myWins;

          String otherWins = Integer.toString(this.wins[this.otherSeat]);
          if (otherWins.length() == 1)
            otherWins = "0" + otherWins;

          if ((myWins != null) && (!myWins.equals("")))
          {
            for (int j = 0; j < myWins.length(); j++)
              ImageCache.drawSprite(graphics, 819, myWins.charAt(j) - '0' + 1, 98 - (myWins.length() - j) * 6, 85, Graphics.TOP | Graphics.LEFT);

          }

          if ((otherWins != null) && (!otherWins.equals("")))
          {
            for (int j = 0; j < otherWins.length(); j++)
              ImageCache.drawSprite(graphics, 819, otherWins.charAt(j) - '0' + 1, 119 - (otherWins.length() - j) * 6, 85, Graphics.TOP | Graphics.LEFT);

          }

          this.scoreDirty = false;
        }

        // A full redraw also redraws every board row.
        if (!this.fullyPainted) {
          dropRow = 0;
        }

        // The board is drawn only when requested, and then the request is cleared.
        if (dropRow >= 0)
        {
          draw(graphics, dropRow);
          dropRow = -1;
        }

        drawAimLine(graphics);

        // Frame 1 + faceFrame is used while state >= 0 and frame 5 during the loss animation.
        // Resetting faceFrame to 0 after each paint means a frame change lasts until run sets it
        // again.
        if (this.state >= 0)
        {
          ImageCache.drawSprite(graphics, 919, 1 + this.faceFrame, 0, 124, Graphics.BOTTOM | Graphics.LEFT);

          if (this.faceFrame > 0)
            this.faceFrame = 0;
        }
        else {
          ImageCache.drawSprite(graphics, 919, 5, 0, 124, Graphics.BOTTOM | Graphics.LEFT);
        }

        // For example, opponentLevel 3 places the marker at y 36.
        ImageCache.drawSprite(graphics, 902, -1, 66, 3 + this.opponentLevel * 11, Graphics.TOP | Graphics.LEFT);
        if (this.status != 0)
        {
          // The result panel; in mode 6 (gameData.status 6) it names the winning seat's player
          // instead of saying you won or lost.
          if (this.status == 3)
          {
            BaseCanvas.drawPanel(graphics, this.main.screenWidth, this.main.screenHeight);
            String[] myRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), this.mySeat + 1);
            String[] otherRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), this.otherSeat + 1);
            if (this.winners[this.mySeat])
            {
              if (this.gameData.status == 6)
              {
                String winnerText = (myRow == null ? "未知" : myRow[0]) + " 赢了！";
                graphics.drawString(winnerText, this.main.screenWidth / 2, (this.main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
              }
              else
              {
                graphics.drawString("恭喜！你赢了！", this.main.screenWidth / 2, (this.main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
              }

            }
            else
            {
              if (this.gameData.status == 6)
              {
                String winnerText = (otherRow == null ? "未知" : otherRow[0]) + " 赢了！";
                graphics.drawString(winnerText, this.main.screenWidth / 2, (this.main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
              }
              else
              {
                graphics.drawString("抱歉！你输了！", this.main.screenWidth / 2, (this.main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
              }

            }

          }
          else if (this.status == -1)
          {
            BaseCanvas.drawLabel(graphics, "..请稍候..", this.main.screenWidth / 2, this.main.screenHeight / 2);
          }

        }

        if (this.status == -2)
        {
          BaseCanvas.drawLabel(graphics, "..等待对方开始..", this.main.screenWidth / 2, this.main.screenHeight / 2);
        }

        // The ready panel shows both players' details. A mark next to the last winner appears only
        // once any win has been recorded.
        if (this.status == 0)
        {
          BaseCanvas.drawPanel(graphics, this.main.screenWidth, this.main.screenHeight);
          if (this.wins[this.mySeat] + this.wins[this.otherSeat] != 0)
            if (this.winners[this.mySeat])
              fillBlackRect(this.main.screenWidth / 4 + 6, 13, 6, 6, 0, graphics);
            else {
              fillBlackRect(this.main.screenWidth * 3 / 4 - 12, 13, 6, 6, 0, graphics);
            }
          String[] myInfo = null;
          String[] otherInfo = null;
          if (this.gameData.tableMap != null)
          {
            String[] myRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), this.mySeat + 1);
            String[] otherRow = this.gameData.tableMap.getRow(Integer.parseInt(this.gameData.gameId), this.otherSeat + 1);
            myInfo = myRow == null ? null : (String[])this.gameData.playerInfo.get(myRow[0]);
            otherInfo = otherRow == null ? null : (String[])this.gameData.playerInfo.get(otherRow[0]);
          }

          graphics.setColor(0, 0, 0);

          // When field 7 of a player's info equals "5", that player's text is drawn grey instead
          // of black.
          if ((myInfo != null) && (myInfo[7].equals("5")))
            graphics.setColor(128, 128, 128);

          graphics.drawString(myInfo == null ? "未知" : myInfo[0], 36, 23, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString((myInfo == null ? "0" : myInfo[6]) + "级", 36, 34, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString((myInfo == null ? "0" : myInfo[2]) + "分", 36, 45, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("胜:" + this.wins[this.mySeat], 36, 56, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("消次:" + this.clearTimes[this.mySeat], 36, 67, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("消:" + this.clearedTotal[this.mySeat], 36, 78, Graphics.TOP | Graphics.HCENTER);

          graphics.setColor(0, 0, 0);

          if ((otherInfo != null) && (otherInfo[7].equals("5")))
            graphics.setColor(128, 128, 128);

          graphics.drawString(otherInfo == null ? "未知" : otherInfo[0], 82, 23, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString((otherInfo == null ? "0" : otherInfo[6]) + "级", 82, 34, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString((otherInfo == null ? "0" : otherInfo[2]) + "分", 82, 45, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("胜:" + this.wins[this.otherSeat], 82, 56, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("消次:" + this.clearTimes[this.otherSeat], 82, 67, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("消:" + this.clearedTotal[this.otherSeat], 82, 78, Graphics.TOP | Graphics.HCENTER);
        }

        // The right corner icon is always drawn; the left one appears only while messages are
        // pending.
        ImageCache.drawSprite(graphics, 211, -1, this.main.screenWidth - 3, this.main.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);

        if (this.gameData.pendingMessages.size() > 0)
          ImageCache.drawSprite(graphics, 210, -1, 3, this.main.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);

        // Drawn last so it lies above everything else.
        this.main.drawOverlay(this, graphics);

        // If any exception occurs, the rest of this paint is dropped silently, fullyPainted keeps
        // its old value, and a failed full redraw is retried on the next paint.
        if (!this.fullyPainted)
          this.fullyPainted = true;
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Always fills black, covering (width - 1) by (height - 1) pixels, so the 6 by 6 winner mark
   * fills 5 by 5.
   */
  private void fillBlackRect(int x, int y, int width, int height, int color, Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(x, y, width - 1, height - 1);
  }

  /**
   * Handles one key press under keyLock, then hands the game action to the repeat ticker.
   */
  protected void keyPressed(int keyCode)
  {
    synchronized (this.keyLock)
    {
      // '#' is handled even when the play keys are ignored.
      if (keyCode == KEY_POUND)
        this.main.toggleMenu();

      // Returning here also skips ticker.press, so no key repeat starts outside a running round
      // or in mode 6.
      if ((this.gameData.status == 6) || (this.status != 1))
        return;

      // A single press moves the aim by 1; held keys move it by 2 through accept.
      switch (getGameAction(keyCode))
      {
      // UP recentres aim to 21, the middle of 0..42.
      case UP:
        if (this.playing)
          synchronized (this)
          {
            aim = 21;
          }
        break;
      case LEFT:
        if (aim > 0)
          aim -= 1;
        break;
      case RIGHT:
        if (aim < 42)
          aim += 1;
        break;
      // FIRE works only while playing and in state 1. It sets state 2 under this object's monitor
      // and copies aim into Board2.aimAngle for run's moveShot calls. The shot also counts toward
      // the next row push.
      case FIRE:
        if ((this.playing) && (this.state == 1))
        {
          System.gc();
          synchronized (this)
          {
            this.state = 2;
          }
          Board2.aimAngle = aim;
          this.shotCount += 1;
        }
        break;
      default:
        break;
      }
    }

    // Runs outside keyLock for every key that passed the status check above.
    this.ticker.press(getGameAction(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    this.ticker.release(getGameAction(keyCode));
  }

  /**
   * Acts only on platforms that report repeat events, and routes them to accept, which moves the
   * aim two steps at a time.
   */
  protected void keyRepeated(int keyCode)
  {
    synchronized (this.keyLock)
    {
      if (hasRepeatEvents())
        accept(getGameAction(keyCode));
    }
  }

  /**
   * Only creates the commands; updateCommands decides which of them are shown.
   */
  public GameScreen()
  {
    this.exitCommand = new Command("退出", Command.SCREEN, 3);

    this.aboutCommand = new Command("关于", Command.SCREEN, 2);

    this.startCommand = new Command("开始", Command.SCREEN, 1);

    this.playerInfoCommand = new Command("玩家情况", Command.SCREEN, 7);

    this.chatCommand = new Command("聊天", Command.SCREEN, 8);

    this.backCommand = new Command("返回", Command.SCREEN, 1);
  }

  /**
   * Removes all five commands and then adds the set for the mode; mode 6 gets neither start nor
   * about.
   */
  public void updateCommands()
  {
    removeCommand(this.exitCommand);
    removeCommand(this.aboutCommand);
    removeCommand(this.startCommand);
    removeCommand(this.playerInfoCommand);
    removeCommand(this.chatCommand);
    if (this.gameData.status == 6)
    {
      addCommand(this.exitCommand);
      addCommand(this.playerInfoCommand);
      addCommand(this.chatCommand);
    }
    else
    {
      addCommand(this.startCommand);
      addCommand(this.aboutCommand);
      addCommand(this.exitCommand);
      addCommand(this.playerInfoCommand);
      addCommand(this.chatCommand);
    }
  }

  public void onReply(String message, boolean flag)
  {
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Exit is ignored while waiting (-1 or -2). Leaving directly is allowed on the ready or result
    // panel, while observing, or in mode 6; otherwise a confirm dialog tagged leavegame warns of a
    // double point deduction.
    if ((command == this.exitCommand) && (!isWaiting()))
      if ((canLeave()) || (this.gameData.status == 6))
      {
        this.main.progress.show("..正在退出游戏..");
        scheduleCommand(103);
        stopLoop();
      }
      else
      {
        this.main.showDialog("确认", "游戏尚未结束\n将会被双倍扣分\n是否强行退出游戏", "是", "否", "leavegame", false, 10);
      }

    // canStart limits start to the ready or result panel when not observing; command 105 then runs
    // waitForOpponent on its own thread.
    if ((command == this.startCommand) && (canStart()))
    {
      scheduleCommand(105);
    }
    if (command == this.playerInfoCommand)
    {
      this.main.chatMode = false;
      this.main.showPlayerInfo();
    }
    if (command == this.chatCommand)
    {
      this.main.chatMode = true;
      this.main.refreshChat();
      this.main.showChat();
    }
  }

  /**
   * Must run before any paint, key or server callback, because those read gameData and main. The
   * tick timing is set through static KeyRepeater fields, so it applies to every KeyRepeater, and
   * then this screen's ticker is started.
   */
  public void attach(GameData data, Main owner)
  {
    this.gameData = data;
    this.main = owner;
    this.fullyPainted = false;
    KeyRepeater.tickInterval = 30L;
    KeyRepeater.repeatDelay = 3;
    this.ticker.start();
  }

  /**
   * Steps the aim by two and clamps it to the ends: from 41, RIGHT goes to 43 and is clamped to
   * 42, and from 1, LEFT goes to -1 and is clamped to 0. The repaint is serviced at once so the
   * aim line follows the key. Mode 6 ignores input.
   */
  public void accept(int gameAction)
  {
    if (this.gameData.status == 6)
      return;
    switch (gameAction)
    {
    case LEFT:
      if (aim > 0)
        aim -= 2;

      if (aim < 0)
        aim = 0;

      break;
    case RIGHT:
      if (aim < 42)
        aim += 2;

      if (aim > 42)
        aim = 42;

      break;
    default:
      break;
    }

    repaint();
    serviceRepaints();
  }

  /**
   * Runs under paintLock so paint never sees a half-reset board. A seat string of "2" gives mySeat
   * 1, mode 6 always uses seat 0, and an empty seat keeps the previous seats. Per-round counters
   * are cleared, but wins and winners are kept.
   */
  public void resetRound()
  {
    synchronized (this.paintLock)
    {
      if ((this.gameData.seat != null) && (!this.gameData.seat.equals(""))) {
        if (this.gameData.status == 6)
          this.mySeat = 0;
        else {
          this.mySeat = (Integer.parseInt(this.gameData.seat) - 1);
        }
        if (this.mySeat == 0)
          this.otherSeat = 1;
        else
          this.otherSeat = 0;
      }
      this.timerTicks = 0;
      resetBoard();
      this.opponentLevel = 3;

      this.clearTimes[this.otherSeat] = 0;
      this.clearTimes[this.mySeat] = 0;
      this.clearedTotal[this.otherSeat] = 0;
      this.clearedTotal[this.mySeat] = 0;
      this.ownGauge = 0;
      this.opponentGauge = 0;
      this.fullyPainted = false;
    }
  }

  public void startLoop()
  {
    if (!this.running)
    {
      // Only one game loop runs at a time. stopLoop clears running, which lets a later startLoop
      // start a new one.
      this.running = true;
      new Thread(this).start();
    }
  }

  /**
   * Clearing playing ends run's inner loop, and clearing running ends the outer loop and stops the
   * loss animation from recording a result.
   */
  public void stopLoop() {
    this.running = false;
    this.playing = false;
  }

  /**
   * Status -1 shows the please-wait label and blocks play keys until a server update moves it on
   * through applyServerState or reset.
   */
  public void requestInit()
  {
    this.status = -1;
    this.gameData.request("gameinidata", null, null);
  }

  public void scheduleCommand(int command)
  {
    // A thread of its own, which ends with the command, moves the network work off the calling
    // key or game thread.
    new Thread(new CallbackTask(this, CallbackTask.MODE_SCHEDULED, "" + command, null)).start();
  }

  public boolean isInactive()
  {
    // paint and onServerMessage both do nothing while this is true.
    return (!this.gameData.connected) || (!this.running);
  }

  /**
   * Command map: below 100 is a cleared count, 101 start, 102 report loss and fetch end data, 103
   * leave, 104 fetch end data, 105 wait for the opponent. Counts are sent only while status is 1,
   * so a count that arrives after the round has ended is dropped.
   */
  public void onResult(int type, String value, Hashtable data)
  {
    // This runs on the thread started by scheduleCommand. resultLock keeps scheduled
    // commands from overlapping.
    if (type == CallbackTask.MODE_SCHEDULED)
    {
      int command = Integer.parseInt(value);
      synchronized (this.resultLock)
      {
        if (command < 100)
        {
          if (this.status == 1)
            sendScore(command);
        }
        else if (command == 101)
        {
          this.gameData.sendStart();
        }
        else if (command == 102)
        {
          this.gameData.reportLoss();
          this.gameData.request("gameenddata", null, null);
        }
        else if (command == 103)
        {
          this.gameData.leaveGame(true);
        }
        else if (command == 104)
        {
          this.gameData.request("gameenddata", null, null);
        }
        else if (command == 105)
        {
          waitForOpponent();
        }
      }
    }
  }

  /**
   * For count 4 and levelIndicator 2 the line is "2002?n=4&l=2\n"; the opponent reads n and l back
   * in its 2002 handler.
   */
  public void sendScore(int count)
  {
    this.gameData.sendRaw("2002?n=" + count + "&l=" + Board2.levelIndicator + "\n");
  }

  /**
   * The game loop. While status is 1 outside mode 6 it runs the shot state machine until playing
   * goes false, then plays the loss animation; in every other case it only repaints every 500 ms.
   */
  public void run()
  {
    while ((GameData.running) && (!this.stopped) && (this.running)) {
      if ((this.status == 1) && (this.gameData.status != 6))
      {
        int blinkPhase = 0;
        while (this.playing)
        {
          // The count from state 4 is recorded here on the next pass as one clear event and sent
          // through its own scheduled thread.
          if (this.pendingScore > 0) {
            this.clearTimes[this.mySeat] += 1;
            this.clearedTotal[this.mySeat] += this.pendingScore;
            scheduleCommand(this.pendingScore);
            this.pendingScore = 0;
          }
          try
          {
            if (this.status == 1)
            {
              // Each pass sleeps 20 ms here and at least 10 ms below, so 200 passes take at least
              // about 6 s before the timed row push.
              this.timerTicks += 1;
              if (this.timerTicks >= this.timerLimit)
              {
                this.timerTicks = 0;
                // The pushed row can reach the bottom row, which ends the round just like a shot
                // or an opponent push.
                Board2.pushRow(this.level);
                // a bubble in the bottom row ends the round
                for (int i = 59; i >= 54; i--)
                  if (Board2.cells[i] > 0)
                    this.playing = false;
              }

              Thread.sleep(20L);
            }
          }
          catch (Exception e)
          {
          }

          try
          {
            // Passes run slower in states 4 and 5, so the match and drop results stay visible for
            // longer.
            if (this.state == 4)
              Thread.sleep(100L);
            else if (this.state == 5)
              Thread.sleep(200L);
            else
              Thread.sleep(10L);
          }
          catch (Exception e)
          {
          }
          if (this.state == 2)
          {
            // Up to 8 moveShot steps run per pass. A result below 2 ends them early, and 0 ends
            // the flight and moves on to match removal.
            for (int i = 0; i < 8; i++)
            {
              int moved = Board2.moveShot();
              if (moved < 2)
              {
                if (moved == 0)
                  this.state = 3;
                break;
              }
            }

          }
          else if (this.state == 3)
          {
            // Each matched bubble scores 10, so 3 matched gives +30 and state 4; no match skips
            // straight to state 5.
            int matched = Board2.removeMatches();
            if (matched > 0)
            {
              this.pendingMatched = matched;
              this.clearedSinceLevel += matched;
              this.score += matched * 10;
              this.state = 4;
            }
            else {
              this.state = 5;
            }
          }
          else if (this.state == 4) {
            // Matched and dropped bubbles together make up the count to send. For example, a gauge
            // of 10 plus 5 becomes 15, which wraps to 3 and starts a 5-pass flash.
            int dropped = Board2.dropFloating();
            this.pendingScore = this.pendingMatched + dropped;
            this.pendingMatched = 0;
            this.ownGauge += this.pendingScore;
            if (this.ownGauge >= 12)
            {
              this.ownGauge -= 12;
              this.ownFlashTicks = 5;
            }
            this.scoreDirty = true;
            if (dropped > 0)
            {
              this.clearedSinceLevel += dropped;

              if (dropped > 12)
                dropped = 12;

              // The bonus doubles with each dropped bubble: 1 gives 20, 3 gives 80, and the cap of
              // 12 gives 40960.
              this.score += 20 << dropped - 1;
            }
            this.state = 5;
          }
          else if (this.state == 5)
          {
            // A row is pushed after the level's two pattern bits plus 3 shots; if those bits are
            // 2, the fifth shot pushes a row.
            if (this.shotCount >= (this.rowPattern >> this.level * 2 & 0x3) + 3)
            {
              this.shotCount = 0;
              Board2.pushRow(this.level);
            }

            // Clearing the whole board adds 5000 × (stage + 1), for example 15000 at stage 2.
            if (Board2.remaining == 0)
              this.score += 5000 * (this.stage + 1);

            // A level-up happens only on the pass that has just pushed a row, once 47 bubbles are
            // collected. Beyond level 9 the level becomes stage mod 10, so stage 10 gives level 0.
            if ((this.clearedSinceLevel >= 47) && (this.shotCount == 0))
            {
              this.stage += 1;
              this.level += 1;
              if (this.level > 9)
              {
                this.level = this.stage - this.stage / 10 * 10;
              }
              this.clearedSinceLevel -= 47;
            }
            this.state = 6;
          } else if (this.state == 6) {
            // Cells 54..59 are row 9, the bottom row; a bubble there ends the round, but the next
            // shot is still prepared.
            for (int i = 59; i >= 54; i--) {
              if (Board2.cells[i] > 0)
              {
                this.playing = false;
              }
            }

            Board2.prepareNext();
            this.state = 1;
          }
          // Every pass with a positive state redraws the whole board.
          if (this.state > 0)
          {
            dropRow = 0;
            repaint();
            serviceRepaints();
          }

          // In danger, frame 3 is held while ticks count to 30 and reset. Otherwise blinkPhase
          // moves 0 → 1 (frame 1) → 2 (frame 2, held until ticks reach 30) → 0, and ticks restart
          // at each step, so one blink cycle takes about 50 passes.
          if (this.faceTicks >= 10)
          {
            this.fullyPainted = true;

            if (this.danger) {
              this.faceFrame = 3;
              if (this.faceTicks >= 30)
              {
                this.faceTicks = 0;
                continue;
              }
              this.faceTicks += 1;
              continue;
            }
            if (blinkPhase == 1) {
              blinkPhase = 2;
              this.faceFrame = 2;
              this.faceTicks = 0;
              continue;
            }
            if (blinkPhase == 2)
            {
              if (this.faceTicks >= 30) {
                blinkPhase = 0;
                this.faceTicks = 0;
                continue;
              }
              this.faceFrame = 2;
              this.faceTicks += 1;
              continue;
            }
            blinkPhase = 1;
            this.faceFrame = 1;
            this.faceTicks = 0;
            continue;
          }
          this.faceTicks += 1;
          if (blinkPhase == 2) {
            this.faceFrame = 2;
          }
        }
        // round lost: grey out the board row by row, then report the result
        this.state = -1;
        // dropRow steps from 8 down to 0, so each repaint greys one more row: at 8, rows 8 and 9
        // are grey; at 0, the whole board is.
        for (int i = 8; i >= 0; i--)
        {
          try
          {
            Thread.sleep(10L);
          }
          catch (Exception e)
          {
          }
          dropRow = i;
          repaint();
          serviceRepaints();
          // Only the last step records the loss, and only if stopLoop has not stopped the loop. The
          // other seat wins, and command 102 reports the loss and asks for the end data.
          if ((i != 0) || (!this.running))
            continue;
          this.status = 3;
          this.winners[this.mySeat] = false;
          this.winners[this.otherSeat] = true;
          this.wins[this.otherSeat] += 1;
          this.scoreDirty = true;

          scheduleCommand(102);
          repaint();
          serviceRepaints();
        }

        // State -2 and status 3 keep the outer loop repainting every 500 ms until a new round
        // starts.
        this.state = -2;
        continue;
      }
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(500L);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Applies match updates from the server, and ignores all of them while inactive.
   */
  public void onServerMessage(int type, QueryString messageData) {
    if (isInactive()) {
      return;
    }
    switch (type)
    {
    // The opponent cleared n bubbles. For example, a gauge of 9 plus 4 becomes 13, which wraps to
    // 1 and pushes one row onto this board at this board's own level; a bubble in the bottom row
    // ends the round.
    case 2002:
    {
      if (this.status != 1)
        return;
      int count = Integer.parseInt(messageData.getParam("n"));
      this.opponentLevel = Integer.parseInt(messageData.getParam("l"));

      this.clearTimes[this.otherSeat] += 1;
      this.clearedTotal[this.otherSeat] += count;
      this.opponentGauge += count;
      if (this.opponentGauge >= 12)
      {
        this.opponentGauge -= 12;
        Board2.pushRow(this.level);
        for (int j = 59; j >= 54; j--)
        {
          if (Board2.cells[j] > 0)
            this.playing = false;

          this.opponentFlashTicks = 5;
        }

      }

      this.fullyPainted = false;
      this.scoreDirty = true;
      repaint();
      serviceRepaints();
      break;
    }
    // p is the loser's 1-based seat: p = 1 gives loser 0 and winner 1, and any other p gives
    // winner 0.
    case 2006:
    {
      int winner = 0;

      int loser = Integer.parseInt(messageData.getParam("p")) - 1;
      if (loser == 0) {
        winner = 1;
      }
      this.wins[winner] += 1;
      this.scoreDirty = true;
      this.status = 3;
      this.winners[winner] = true;
      this.winners[loser] = false;
      scheduleCommand(104);
      repaint();
      serviceRepaints();
      break;
    }
    case 2010:
    {
      String state = messageData.getParam("s");
      // An empty s becomes status 0 through applyServerState. Any other value must be numeric or
      // parseInt throws.
      if ((state == null) || (state.equals(""))) {
        state = "0";
      }
      applyServerState(state);
      // w1 and w2 replace both win counts, and scoreDirty shows them at the next paint.
      this.wins[0] = Integer.parseInt(messageData.getParam("w1"));
      this.wins[1] = Integer.parseInt(messageData.getParam("w2"));
      this.scoreDirty = true;
      break;
    }
    case 2011:
      // Overwrites the per-seat draw and clear totals from d1, d2, c1 and c2.
      this.draws[0] = Integer.parseInt(messageData.getParam("d1"));
      this.draws[1] = Integer.parseInt(messageData.getParam("d2"));
      this.clears[0] = Integer.parseInt(messageData.getParam("c1"));
      this.clears[1] = Integer.parseInt(messageData.getParam("c2"));
      break;
    default:
      break;
    }
  }

  /**
   * Requests a full redraw at the next paint without forcing one now.
   */
  public void requestRedraw() {
    this.fullyPainted = false;
  }

  public void startObserving() {
    this.observing = true;
    resetRound();
    requestInit();
  }

  public void onStop()
  {
    this.fullyPainted = false;
    this.observing = false;
    repaint();
  }

  public boolean isWaiting()
  {
    return (this.status == -1) || (this.status == -2);
  }

  /**
   * Start is allowed only from the ready or result panel, and never while observing.
   */
  public boolean canStart()
  {
    return ((this.status == 0) || (this.status == 3)) && (!this.observing);
  }

  /**
   * Leaving is allowed on the ready or result panel, or at any status while observing.
   */
  public boolean canLeave()
  {
    return (this.status == 0) || (this.status == 3) || (this.observing);
  }

  /**
   * Runs on command 105's thread. It schedules the start message on another thread and switches to
   * the waiting-for-opponent label.
   */
  public void waitForOpponent()
  {
    scheduleCommand(101);
    this.status = -2;
    this.fullyPainted = false;
    repaint();
  }

  public void onStart() {
    resetRound();
    requestInit();
  }

  /**
   * Ignored while waiting for init data (-1) and at status 1 or 2; from -2, 0 or 3 it resets the
   * round and enters status 1.
   */
  public void startRound()
  {
    if ((this.status != -1) && (this.status != 1) && (this.status != 2))
    {
      resetRound();
      this.status = 1;
      this.fullyPainted = false;
      repaint();
      serviceRepaints();
    }
  }

  public void release()
  {
    this.stopped = true;
  }

  /**
   * Resets the per-round fields and the static Board2 state, creates the Board2 instance only
   * once, loads the first shot, and rebuilds the cell position tables. It sets playing to true,
   * which run's inner loop needs in order to start.
   */
  public void resetBoard()
  {
    this.state = 0;
    this.stage = 0;
    this.level = 0;
    this.clearedSinceLevel = 0;
    this.shotCount = 0;
    this.blinkCounter = 0;
    this.rowPattern = 768865;

    aim = 21;
    this.score = 0;
    this.faceFrame = 0;
    this.faceTicks = 0;
    this.cleared = false;
    this.danger = false;

    this.cellSize = 11;
    if (this.board == null)
      this.board = new Board2();

    Board2.reset();
    Board2.prepareNext();
    dropRow = 0;
    this.playing = true;
    for (int i = 0; i < 6; i++)
      columnX[i] = (i * this.cellSize + 6);

    for (int i = 0; i <= 9; i++)
      rowY[i] = (i * this.cellSize + 3);
  }

  /**
   * Draws the board, with rows at or below greyFromRow grey during the loss animation; flagged
   * cells are drawn once and then cleared.
   */
  private final void draw(Graphics graphics, int greyFromRow)
  {
    int offset = 0;
    // With opponentGauge 6, pendingRows is 2. If the level's bits are 1, that equals rowsPerPush +
    // 1 and the board shifts on every fourth call; a gauge of 9 gives 3, which shifts it on every
    // other call.
    int pendingRows = this.opponentGauge / 3;
    int blink = this.blinkCounter & 0xFF;
    int rowsPerPush = this.rowPattern >> this.level * 2 & 0x3;
    // shake the board when a new row is about to arrive
    if (pendingRows >= rowsPerPush + 1) {
      if (pendingRows == rowsPerPush + 1)
      {
        if ((blink & 0x3) == 3)
          offset = 1;
      }
      else if ((blink & 0x1) == 1)
        offset = 1;

      if (blink >= 240)
        this.blinkCounter = 0;
      else {
        this.blinkCounter += 1;
      }
    }
    else
    {
      // Without opponent pressure, own shots cause the shake: it starts one shot before the push
      // at rowsPerPush + 3, every fourth call, and runs every other call after that.
      if (this.shotCount >= rowsPerPush + 2) {
        if (this.shotCount == rowsPerPush + 2)
        {
          if ((blink & 0x3) == 3)
            offset = 1;
        }
        else if ((blink & 0x1) == 1)
          offset = 1;

        if (blink >= 240)
          this.blinkCounter = 0;
        else {
          this.blinkCounter += 1;
        }
      }
    }
    ImageCache.drawSprite(graphics, 901, -1, 6, 3, Graphics.LEFT | Graphics.TOP);
    drawShooter(graphics);
    this.danger = false;
    for (int row = 9; row >= 0; row--)
    {
      int indent = 0;
      // A row whose last cell holds -1 is drawn 5 pixels to the right.
      if (Board2.cells[(5 + row * 6)] == -1)
        indent = 5;

      for (int col = 0; col < 6; col++) {
        int index = col + row * 6;

        int cell = Board2.cells[index];
        if (cell <= 0)
          continue;
        // Cells flagged 0x10 are drawn once and then cleared, so they are gone by the next board
        // draw. In state 4 they use sprite 929 shifted 3 pixels up and left, otherwise sprite 909
        // shifted 5 pixels down. The low four bits pick the frame.
        if ((cell & 0x10) == 0x10)
        {
          if (this.state == 4)
            ImageCache.drawSprite(graphics, 929, cell & 0xF, columnX[col] + indent - 3, rowY[row] - 3, Graphics.LEFT | Graphics.TOP);
          else {
            ImageCache.drawSprite(graphics, 909, cell & 0xF, columnX[col] + indent, rowY[row] + 5, Graphics.LEFT | Graphics.TOP);
          }
          Board2.clearCell(index);
        }
        else
        {
          int color = cell & 0xF;
          if (this.state == -1) {
            if (row >= greyFromRow)
              ImageCache.drawSprite(graphics, 909, 8, columnX[col] + indent, rowY[row], Graphics.LEFT | Graphics.TOP);
            else
              ImageCache.drawSprite(graphics, 909, color, columnX[col] + indent, rowY[row], Graphics.LEFT | Graphics.TOP);
          }
          else {
            ImageCache.drawSprite(graphics, 909, color, columnX[col] + indent, rowY[row] + offset, Graphics.LEFT | Graphics.TOP);

            // Any settled bubble in rows 6 to 9 turns on the danger face.
            if (row > 5)
              this.danger = true;
          }
        }
      }
    }
    // Redraws the strips left of x 6, at x 72 to 76, and along the top 3 pixels, each 113 pixels
    // tall, from the sprite at the origin, so anything drawn past the field edges by the shift or
    // the indent is painted over.
    graphics.setClip(0, 0, 6, 10 * this.cellSize + 3);
    ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

    graphics.setClip(72, 0, 5, 10 * this.cellSize + 3);
    ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

    graphics.setClip(0, 0, 72, 3);
    ImageCache.drawSprite(graphics, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * The next bubble is drawn at (61, 113). The shot is drawn centred on shotX and shotY only while
   * playing in a state below 3, or in state 0.
   */
  public final void drawShooter(Graphics graphics)
  {
    ImageCache.drawSprite(graphics, 909, Board2.nextColor, 66 - this.cellSize + 6, 121 - this.cellSize + 3, Graphics.LEFT | Graphics.TOP);

    if ((!this.playing) || (this.state >= 3)) {
      if (this.state != 0)
        return;
    }

    ImageCache.drawSprite(graphics, 909, Board2.shotColor, Board2.shotX - 5, Board2.shotY - 5, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws a yellow line from aimStart to aimEnd for the current aim, plus two short lines from the
   * same start point. For aim 0, the left line ends at (39 - 6 - 8, 108 + 5 - 8) = (25, 105).
   */
  public static final void drawAimLine(Graphics graphics)
  {
    int startX = Board2.aimStartX[aim];
    int startY = Board2.aimStartY[aim];
    int endX = Board2.aimEndX[aim];
    int endY = Board2.aimEndY[aim];
    graphics.setColor(255, 255, 0);
    graphics.drawLine(startX, startY, endX, endY);

    graphics.drawLine(startX, startY, aimOriginX + aimLeftOffsets[aim][0] - 8, aimOriginY + aimLeftOffsets[aim][1] - 8);

    graphics.drawLine(startX, startY, aimOriginX + aimRightOffsets[aim][0] - 8, aimOriginY + aimRightOffsets[aim][1] - 8);
  }

  protected void hideNotify()
  {
  }

  protected void showNotify()
  {
  }
}
