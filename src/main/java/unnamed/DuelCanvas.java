/*
 * Runs one side of a two-player falling-block duel on a MIDP canvas. A game-loop thread drops the
 * local piece on a timer, keys move and rotate it, and paint draws both players' grids, redrawing
 * only the cells whose value changed. The integer state field picks what paint shows and which
 * actions are allowed: -1 waits for game data, -2 waits for the opponent, 0 shows the stats panel,
 * 1 is play and 3 shows the round result. Network work goes through scheduleMessage, which runs
 * onResult on a new thread. onServerMessage applies the server's line, board, loss and status
 * messages to the shared board and to the win and line counters.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * The thread started in attach and any thread started by startLoop run the same run method, so
 * they share every field below with the UI thread.
 */
public class DuelCanvas extends BaseCanvas implements Runnable, IndexCallback, ResultListener {
   private GameData session;
   /**
    * True while watching rather than playing. startObserving sets it and onStop clears it; it
    * blocks canStart and makes isIdle report idle.
    */
   public boolean observing = false;
   private Thread gameThread;
   /**
    * Milliseconds the loop waits between downward steps: 300 at round start, then lowered as the
    * score rises, down to a floor of 10.
    */
   private int tickDelay;
   private Board board = new Board();
   public boolean started = false;
   /**
    * Last cell value drawn for each own and opponent cell, indexed [row][col] from 0 while the
    * board is read from 1. Filling these with -1, as paint and newRound do, matches empty cells,
    * so after a full background redraw only non-empty cells get repainted.
    */
   public byte[][] renderedOwn = new byte[20][10];
   public byte[][] renderedOpponent = new byte[20][10];
   public boolean backgroundDrawn = false;
   /**
    * Holds the grid returned by the board only while paint draws a preview, and is set to null
    * afterwards.
    */
   public boolean[][] previewGrid = new boolean[4][2];
   /**
    * Score divided by 100, plus one; recomputed after each piece that lands.
    */
   public int speedLevel = 1;
   private KeyRepeater keyHandler = new KeyRepeater(this);
   /**
    * Arrays indexed by role 0 or 1. won marks the last round's winner, wins counts rounds, and
    * lost and cleared are filled from message 2011.
    */
   public boolean[] won = new boolean[]{false, false};
   public int[] wins = new int[]{0, 0};
   public int[] lost = new int[]{0, 0};
   public int[] cleared = new int[]{0, 0};
   public Main MID;
   public Command cmdExit;
   public Command cmdStart;
   public Command cmdStatus;
   public Command cmdChat;
   /**
    * Set by release; run exits at its next condition check.
    */
   private boolean stopped = false;
   /**
    * Monitor held by paint and newRound, so a round reset never interleaves with a paint.
    */
   public Object lock = new Object();
   public String[] playerNames = new String[20];
   /**
    * Seeded from the clock and used for garbage rows in generateRows; its monitor also makes
    * onResult handle one code at a time.
    */
   public Random random = new Random(System.currentTimeMillis());
   /**
    * Lines cleared by the last drop. The loop writes it, and onResult code 1 sends and zeroes it.
    */
   public int pendingLines;
   /**
    * When false, newRound swaps myIndex and opponentIndex, so the own board area shows the
    * opponent role's grid.
    */
   public boolean myTurnFirst = true;
   public int myIndex;
   public int opponentIndex;
   /**
    * Any value may arrive through applyServerState. paint draws the boards for every value other
    * than -1, 0 and 3.
    */
   public int state = -1;
   /**
    * Time of the last board-state send, compared by the loop against a 10-second gap.
    */
   public long lastPingTime = 0L;
   /**
    * Gate for run: startLoop sets it and stopLoop clears it. While it is false, isInactive reports
    * true.
    */
   public boolean threadRunning = false;
   /**
    * Pixel layout for the name sprites, the board areas, the score digits, the previews and the
    * stats columns. A cell in board column c lands at c*cellSize plus the area's X origin, so
    * column 1 of the own board is at x=4.
    */
   public int label1X = 4;
   public int label1Y = 2;
   public int label2X = 74;
   public int label2Y = 2;
   public int ownBoardX = -1;
   public int ownBoardY = 16;
   public int opponentBoardX = 69;
   public int opponentBoardY = 16;
   public int cellSize = 5;
   public int score1X = 69;
   public int score1Y = 25;
   public int score2X = 69;
   public int score2Y = 107;
   public int digitWidth = 5;
   public int previewOwnX = 29;
   public int previewOwnY = 2;
   public int previewOppX = 99;
   public int previewOppY = 2;
   public int previewCell = 4;
   public int statsX1 = 36;
   public int statsX2 = 82;

   public void setTickDelay(int delay) {
      this.tickDelay = delay;
   }

   /**
    * Changes the board mode and restarts its move counter.
    */
   public void setMode(int mode) {
      this.board.mode = mode;
      this.board.moveCounter = 0;
   }

   /**
    * Takes a server state only outside play, that is from -1, -2, 0 or 3, so states 1 and 2 are
    * kept. A non-numeric value makes parseInt throw here. Clearing backgroundDrawn makes the next
    * paint redraw the whole screen.
    */
   public void applyServerState(String value) {
      if (this.state == -1 || this.state == -2 || this.state == 3 || this.state == 0) {
         this.state = Integer.parseInt(value);
         this.backgroundDrawn = false;
      }
   }

   /**
    * Returns to the stats panel from the waiting or result states and repaints; during play it
    * does nothing.
    */
   public void reset() {
      if (this.state == -1 || this.state == -2 || this.state == 3) {
         this.state = 0;
         this.backgroundDrawn = false;
         this.repaint();
      }
   }

   /**
    * Paints in layers while holding lock: the full background and names when backgroundDrawn is
    * false, then the view for the current state, the message indicator and Main's overlay. An
    * exception silently ends the rest of this paint. Because backgroundDrawn is set only at the
    * end, a failed paint redraws the background next time.
    */
   public void paint(Graphics graphics) {
      // Draws only while this.isInactive() is false, that is while connected with the game loop
      // marked running.
      if (this.MID.isForeground() && !this.isInactive()) {
         synchronized(this.lock) {
            try {
               // Full redraw: the background, a reset of both caches to -1, then one name sprite
               // for each seat.
               if (!this.backgroundDrawn) {
                  ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);

                  for(int col = 0; col < 10; ++col) {
                     for(int row = 0; row < 20; ++row) {
                        this.renderedOwn[row][col] = -1;
                        this.renderedOpponent[row][col] = -1;
                     }
                  }

                  // Rows 1 and 2 of this game's table entry give the two seats. Column 11 of the
                  // seat's playerInfo, plus one, picks the sprite frame; frame 1 is used when no
                  // info is found.
                  String[] firstPlayer = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), 1);
                  String[] secondPlayer = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), 2);
                  if (firstPlayer != null) {
                     String[] info = (String[])GameData.playerInfo.get(firstPlayer[0]);
                     if (info != null) {
                        ImageCache.drawSprite(graphics, 11, Integer.parseInt(info[11]) + 1, this.label1X, this.label1Y, Graphics.TOP | Graphics.LEFT);
                     } else {
                        ImageCache.drawSprite(graphics, 11, 1, this.label1X, this.label1Y, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  if (secondPlayer != null) {
                     String[] info = (String[])GameData.playerInfo.get(secondPlayer[0]);
                     if (info != null) {
                        ImageCache.drawSprite(graphics, 11, Integer.parseInt(info[11]) + 1, this.label2X, this.label2Y, Graphics.TOP | Graphics.LEFT);
                     } else {
                        ImageCache.drawSprite(graphics, 11, 1, this.label2X, this.label2Y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }

               // The boards are drawn for every state except 0, 3 and -1; state -1 gets only the
               // waiting label.
               if (this.state != 0) {
                  if (this.state != 3) {
                     if (this.state != -1) {
                        graphics.setColor(0, 0, 0);
                        synchronized(this.board) {
                           // Only redraw cells that changed since the last paint
                           for(int col = 1; col <= 10; ++col) {
                              for(int row = 1; row <= 20; ++row) {
                                 if (this.renderedOwn[row - 1][col - 1] != this.board.cells[this.myIndex][row][col]) {
                                    // An empty cell, value -1, is restored by clipping to that
                                    // cell and drawing sprite 800 again, the same sprite painted
                                    // across the screen during a full redraw. Any other value
                                    // selects frame value+1 of sprite 809.
                                    if (this.board.cells[this.myIndex][row][col] == -1) {
                                       graphics.setClip(col * this.cellSize + this.ownBoardX, row * this.cellSize + this.ownBoardY, this.cellSize, this.cellSize);
                                       ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                       graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                                    } else {
                                       ImageCache.drawSprite(graphics, 809, 1 + this.board.cells[this.myIndex][row][col], col * this.cellSize + this.ownBoardX, row * this.cellSize + this.ownBoardY, Graphics.TOP | Graphics.LEFT);
                                    }

                                    this.renderedOwn[row - 1][col - 1] = this.board.cells[this.myIndex][row][col];
                                 }

                                 if (this.renderedOpponent[row - 1][col - 1] != this.board.cells[this.opponentIndex][row][col]) {
                                    if (this.board.cells[this.opponentIndex][row][col] == -1) {
                                       graphics.setClip(col * this.cellSize + this.opponentBoardX, row * this.cellSize + this.opponentBoardY, this.cellSize, this.cellSize);
                                       ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                       graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                                    } else {
                                       ImageCache.drawSprite(graphics, 809, 1 + this.board.cells[this.opponentIndex][row][col], col * this.cellSize + this.opponentBoardX, row * this.cellSize + this.opponentBoardY, Graphics.TOP | Graphics.LEFT);
                                    }

                                    this.renderedOpponent[row - 1][col - 1] = this.board.cells[this.opponentIndex][row][col];
                                 }
                              }
                           }
                        }

                        // Scores are drawn as digit sprites right-aligned to score1X and score2X.
                        // With digitWidth 5, "12" puts '1' at x=59 and '2' at x=64.
                        String ownScore = Integer.toString(this.wins[this.board.myRole]);
                        String opponentScore = Integer.toString(this.wins[this.board.opponentRole]);
                        if (ownScore != null && !ownScore.equals("")) {
                           for(int pos = 0; pos < ownScore.length(); ++pos) {
                              ImageCache.drawSprite(graphics, 819, ownScore.charAt(pos) - '0' + 1, this.score1X - (ownScore.length() - pos) * this.digitWidth, this.score1Y, Graphics.TOP | Graphics.LEFT);
                           }
                        }

                        if (opponentScore != null && !opponentScore.equals("")) {
                           for(int pos = 0; pos < opponentScore.length(); ++pos) {
                              ImageCache.drawSprite(graphics, 819, opponentScore.charAt(pos) - '0' + 1, this.score2X - (opponentScore.length() - pos) * this.digitWidth, this.score2Y, Graphics.TOP | Graphics.LEFT);
                           }
                        }

                        // The own area's preview shows getPiece and the opponent area's shows
                        // getNextPiece. Each 17x17 box is cleared to background first, then cell
                        // (px,py) is drawn at px*4 and py*4 from the box origin, so the grid spans
                        // 16 pixels.
                        this.previewGrid = this.board.getPiece();
                        graphics.setClip(this.previewOwnX, this.previewOwnY, 17, 17);
                        ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

                        for(int px = 0; px < 4; ++px) {
                           for(int py = 0; py < 4; ++py) {
                              if (this.previewGrid[px][py]) {
                                 ImageCache.drawSprite(graphics, 801, -1, px * this.previewCell + this.previewOwnX, py * this.previewCell + this.previewOwnY, Graphics.TOP | Graphics.LEFT);
                              }
                           }
                        }

                        this.previewGrid = this.board.getNextPiece();
                        graphics.setClip(this.previewOppX, this.previewOppY, 17, 17);
                        ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

                        for(int px = 0; px < 4; ++px) {
                           for(int py = 0; py < 4; ++py) {
                              if (this.previewGrid[px][py]) {
                                 ImageCache.drawSprite(graphics, 801, -1, px * this.previewCell + this.previewOppX, py * this.previewCell + this.previewOppY, Graphics.TOP | Graphics.LEFT);
                              }
                           }
                        }

                        this.previewGrid = null;
                     } else {
                        this.drawLabel(graphics, "..请稍候..", this.MID.screenWidth / 2, this.MID.screenHeight / 2);
                     }
                  } else {
                     // Result screen. With status 6 the winner is named from the table row;
                     // otherwise the text speaks to the local player.
                     this.drawPanel(graphics, this.MID.screenWidth, this.MID.screenHeight);
                     // Seats are 1-based, so the table row is role+1. A missing row shows the
                     // unknown-name text instead.
                     String[] ownRow = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), this.board.myRole + 1);
                     String[] opponentRow = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), this.board.opponentRole + 1);
                     if (this.won[this.board.myRole]) {
                        if (GameData.status == 6) {
                           graphics.drawString((ownRow == null ? "未知" : ownRow[0]) + " 赢了！", this.MID.screenWidth / 2, (this.MID.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                        } else {
                           graphics.drawString("恭喜！你赢了！", this.MID.screenWidth / 2, (this.MID.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                        }
                     } else if (GameData.status == 6) {
                        graphics.drawString((opponentRow == null ? "未知" : opponentRow[0]) + " 赢了！", this.MID.screenWidth / 2, (this.MID.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                     } else {
                        graphics.drawString("抱歉！你输了！", this.MID.screenWidth / 2, (this.MID.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                     }
                  }
               }

               // State -2 also passed through the board branch above, so this label is drawn over
               // the boards.
               if (this.state == -2) {
                  this.drawLabel(graphics, "..等待对方开始..", this.MID.screenWidth / 2, this.MID.screenHeight / 2);
               }

               if (this.state == 0) {
                  this.drawPanel(graphics, this.MID.screenWidth, this.MID.screenHeight);
                  // The last round's winner is marked only once any round has been counted: a box
                  // left of centre when won[myIndex] is set, otherwise right of centre. With
                  // screenWidth 128, these boxes sit at x=38 and x=84.
                  if (this.wins[this.board.myRole] + this.wins[this.board.opponentRole] != 0) {
                     if (this.won[this.myIndex]) {
                        this.fillBox(this.MID.screenWidth / 4 + 6, 13, 6, 6, graphics);
                     } else {
                        this.fillBox(this.MID.screenWidth * 3 / 4 - 12, 13, 6, 6, graphics);
                     }
                  }

                  String[] ownInfo = null;
                  String[] opponentInfo = null;
                  // The stats use myIndex and opponentIndex, not the roles, so the left column
                  // matches the own board area.
                  if (GameData.tableMap != null) {
                     String[] ownRow = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), this.myIndex + 1);
                     String[] opponentRow = GameData.tableMap.getRow(Integer.parseInt(GameData.gameId), this.opponentIndex + 1);
                     ownInfo = ownRow == null ? null : (String[])GameData.playerInfo.get(ownRow[0]);
                     opponentInfo = opponentRow == null ? null : (String[])GameData.playerInfo.get(opponentRow[0]);
                  }

                  graphics.setColor(0, 0, 0);
                  // A value of "5" in column 7 draws that player's text in grey. Columns 0, 6 and
                  // 2 supply the name and the two numbers, with the unknown-name text and 0 as
                  // fallbacks.
                  if (ownInfo != null && ownInfo[7].equals("5")) {
                     graphics.setColor(128, 128, 128);
                  }

                  graphics.drawString(ownInfo == null ? "未知" : ownInfo[0], this.statsX1, 23, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString((ownInfo == null ? "0" : ownInfo[6]) + "级", this.statsX1, 34, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString((ownInfo == null ? "0" : ownInfo[2]) + "分", this.statsX1, 45, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("胜:" + this.wins[this.myIndex], this.statsX1, 56, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("下落:" + this.lost[this.myIndex], this.statsX1, 67, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("消:" + this.cleared[this.myIndex], this.statsX1, 78, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(0, 0, 0);
                  if (opponentInfo != null && opponentInfo[7].equals("5")) {
                     graphics.setColor(128, 128, 128);
                  }

                  graphics.drawString(opponentInfo == null ? "未知" : opponentInfo[0], this.statsX2, 23, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString((opponentInfo == null ? "0" : opponentInfo[6]) + "级", this.statsX2, 34, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString((opponentInfo == null ? "0" : opponentInfo[2]) + "分", this.statsX2, 45, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("胜:" + this.wins[this.opponentIndex], this.statsX2, 56, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("下落:" + this.lost[this.opponentIndex], this.statsX2, 67, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawString("消:" + this.cleared[this.opponentIndex], this.statsX2, 78, Graphics.TOP | Graphics.HCENTER);
               }

               if (GameData.pendingMessages.size() > 0) {
                  ImageCache.drawSprite(graphics, 210, -1, 3, this.MID.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
               }

               this.MID.drawOverlay(this, graphics);
               if (!this.backgroundDrawn) {
                  this.backgroundDrawn = true;
               }
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * Fills one pixel less than the given width and height, so 6 by 6 gives a 5x5 dark green box.
    */
   private void fillBox(int x, int y, int width, int height, Graphics g) {
      g.setColor(0, 96, 0);
      g.fillRect(x, y, width - 1, height - 1);
   }

   protected void keyPressed(int key) {
      // '#' toggles the menu in any state.
      if (key == KEY_POUND) {
         this.MID.toggleMenu();
      }

      // Moves are taken only in state 1 and never when status is 6. UP rotates, LEFT and RIGHT
      // move, and DOWN drops the piece until it lands.
      if (GameData.status != 6 && this.state == 1) {
         switch(this.getGameAction(key)) {
         case UP:
            if (this.board.canRotate()) {
               this.board.rotate();
            }
            break;
         case LEFT:
            if (this.board.canMove(-1, 0)) {
               this.board.move(-1, 0);
            }
            break;
         case RIGHT:
            if (this.board.canMove(1, 0)) {
               this.board.move(1, 0);
            }
            break;
         case DOWN:
            while(this.board.canMove(0, 1)) {
               this.board.move(0, 1);
            }
            break;
         default:
            break;
         }

         // Repaints at once so each move shows immediately. Without device repeat events, the
         // KeyRepeater is told of the press here, but only during play; keyReleased reports every
         // release.
         this.repaint();
         this.serviceRepaints();
         if (!this.hasRepeatEvents()) {
            this.keyHandler.press(this.getGameAction(key));
         }
      }

   }

   protected void keyReleased(int key) {
      if (!this.hasRepeatEvents()) {
         this.keyHandler.release(this.getGameAction(key));
      }

   }

   /**
    * With device repeat events, a held key goes straight to accept, which acts only on LEFT and
    * RIGHT.
    */
   protected void keyRepeated(int key) {
      if (this.hasRepeatEvents()) {
         this.accept(this.getGameAction(key));
      }

   }

   /**
    * MIDP orders commands by priority, with lower numbers first: start 1, exit 3, status 7, chat
    * 8.
    */
   public DuelCanvas() {
      this.cmdExit = new Command("退出", Command.SCREEN, 3);
      this.cmdStart = new Command("开始", Command.SCREEN, 1);
      this.cmdStatus = new Command("玩家情况", Command.SCREEN, 7);
      this.cmdChat = new Command("聊天", Command.SCREEN, 8);
   }

   /**
    * All commands are removed first so re-adding never duplicates them. With status 6 there is
    * no start command.
    */
   public void updateCommands() {
      this.removeCommand(this.cmdExit);
      this.removeCommand(this.cmdStart);
      this.removeCommand(this.cmdStatus);
      this.removeCommand(this.cmdChat);
      if (GameData.status == 6) {
         this.addCommand(this.cmdExit);
         this.addCommand(this.cmdStatus);
         this.addCommand(this.cmdChat);
      } else {
         this.addCommand(this.cmdStart);
         this.addCommand(this.cmdExit);
         this.addCommand(this.cmdStatus);
         this.addCommand(this.cmdChat);
      }

   }

   /**
    * Builds count rows of 10 cells each, stored one row after another. Each cell draws a value
    * from 0 to 11 and keeps only 1 to 7, so 5 of the 12 draws become empty: 9 gives 0, while 4
    * stays 4.
    */
   public byte[] generateRows(int count) {
      byte[] cells = new byte[10 * count];

      for(int row = 0; row < count; ++row) {
         boolean retry = true;
         int filled = 0;
         int offset = row * 10;

         // Regenerate a row that came out completely filled
         while(retry) {
            for(int col = 0; col < 10; ++col) {
               int value = Math.abs(this.random.nextInt()) % 12;
               if (value == 0 || value >= 8) {
                  value = 0;
               }

               cells[offset + col] = (byte)value;
               if (value > 0) {
                  ++filled;
               }
            }

            // A row with all 10 cells non-empty is drawn again; a row with at least one gap is
            // kept. filled is cleared after each pass.
            if (filled < 10) {
               retry = false;
            }

            filled = 0;
         }
      }

      return cells;
   }

   public void onReply(String text, boolean accepted) {
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.cmdExit) {
         // Outside a game (state -1 or -2) exit does nothing. Leaving an unfinished round, unless
         // status is 6, asks for confirmation first.
         if (!this.isNotInGame()) {
            if (!this.isIdle() && GameData.status != 6) {
               this.MID.showDialog("确认", "游戏尚未结束\n将会被双倍扣分\n是否强行退出游戏", "是", "否", "leavegame", false, 10);
               return;
            }

            this.MID.progress.show("..正在退出游戏..");
            // Code 4 leaves the game from its own thread. stopLoop clears threadRunning so the
            // game loop ends.
            this.scheduleMessage(4);
            this.stopLoop();
         }
      } else if (command == this.cmdStart) {
         // Start is honoured only from the stats or result screen, and never while observing.
         if (this.canStart()) {
            this.waitForOpponent();
         }
      } else if (command == this.cmdStatus) {
         this.MID.chatMode = false;
         this.MID.showPlayerInfo();
      } else if (command == this.cmdChat) {
         this.MID.chatMode = true;
         this.MID.showChat();
         this.MID.refreshChat();
      }

   }

   /**
    * Binds the session and Main, resets the board, and starts the game thread and the key
    * repeater. The new thread loops only while threadRunning is set, and startLoop is what sets
    * it.
    */
   public void attach(GameData data, Main main) {
      this.session = data;
      this.MID = main;
      this.board.init();
      this.setTickDelay(300);
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.keyHandler.start();
   }

   /**
    * Called by the key repeater and by device key repeat. Only LEFT and RIGHT move the piece, and
    * unlike keyPressed this method does not check state.
    */
   public void accept(int action) {
      if (GameData.status == 6) {
         return;
      }

      switch(action) {
      case LEFT:
         if (this.board.canMove(-1, 0)) {
            this.board.move(-1, 0);
         }
         break;
      case RIGHT:
         if (this.board.canMove(1, 0)) {
            this.board.move(1, 0);
         }
         break;
      default:
         break;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * While holding lock, derives the roles and board indices from the seat, resets the board and
    * both caches, and sets the tick back to 300 ms. When seat is null or empty, the previous roles
    * and indices are kept.
    */
   public void newRound() {
      synchronized(this.lock) {
         if (GameData.seat != null && !GameData.seat.equals("")) {
            // status 6 always takes role 0. Otherwise seat is 1-based, so "2" gives role 1.
            if (GameData.status == 6) {
               this.board.myRole = 0;
            } else {
               this.board.myRole = Integer.parseInt(GameData.seat) - 1;
            }

            if (this.board.myRole == 0) {
               this.board.opponentRole = 1;
            } else {
               this.board.opponentRole = 0;
            }

            if (this.myTurnFirst) {
               this.myIndex = this.board.myRole;
               this.opponentIndex = this.board.opponentRole;
            } else {
               this.myIndex = this.board.opponentRole;
               this.opponentIndex = this.board.myRole;
            }
         }

         this.board.init();

         for(int col = 0; col < 10; ++col) {
            for(int row = 0; row < 20; ++row) {
               this.renderedOwn[row][col] = -1;
               this.renderedOpponent[row][col] = -1;
            }
         }

         this.backgroundDrawn = false;
         this.setTickDelay(300);
      }
   }

   /**
    * Starts at most one game loop. stopLoop clears the flag, and the running loop ends at its next
    * check.
    */
   public void startLoop() {
      if (!this.threadRunning) {
         this.threadRunning = true;
         (new Thread(this)).start();
      }

   }

   /**
    * The running loop exits at its next condition check, which may come after its current wait or
    * sleep.
    */
   public void stopLoop() {
      this.threadRunning = false;
   }

   /**
    * State -1 shows the waiting label until another state is set.
    */
   public void requestGameData() {
      this.state = -1;
      this.session.request("gameinidata", null, null);
   }

   /**
    * True when disconnected or when no loop is running. paint and onServerMessage then do nothing,
    * and onResult code 3 skips the end-data request.
    */
   public boolean isInactive() {
      return !GameData.connected || !this.threadRunning;
   }

   /**
    * Hands the code to a CallbackTask run on a thread of its own, which ends with it. onResult
    * handles codes 0 to 5.
    */
   public void scheduleMessage(int code) {
      (new Thread(new CallbackTask(this, CallbackTask.MODE_SCHEDULED, "" + code, null))).start();
   }

   /**
    * Code 0 sends board state, 1 sends the pending line count, 2 sends start, 3 reports the loss and
    * requests end data, 4 leaves the game, and 5 requests end data. Holding random's
    * monitor runs these one at a time.
    */
   public void onResult(int mode, String value, Hashtable params) {
      if (mode == CallbackTask.MODE_SCHEDULED) {
         int code = Integer.parseInt(value);
         synchronized(this.random) {
            if (code == 0) {
               this.sendBoardState();
               // This send time overwrites the mark the loop set when it scheduled code 0.
               this.lastPingTime = System.currentTimeMillis();
            } else if (code == 1) {
               // Only a positive count is sent, and the counter is cleared afterwards.
               if (this.pendingLines > 0) {
                  this.sendLines(this.pendingLines);
                  this.pendingLines = 0;
               }
            } else if (code == 2) {
               this.session.sendStart();
            } else if (code == 3) {
               this.session.reportLoss();
               // After reporting the loss, end data is requested only if connected with the loop still
               // running.
               if (this.isInactive()) {
                  return;
               }

               this.session.request("gameenddata", null, null);
            } else if (code == 4) {
               this.session.leaveGame(true);
            } else if (code == 5) {
               this.session.request("gameenddata", null, null);
            }
         }
      }

   }

   /**
    * The loop ends when the application stops, release() is called, or stopLoop clears
    * threadRunning. Outside play it only repaints every 500 ms.
    */
   public void run() {
      while(GameData.running && !this.stopped && this.threadRunning) {
         if (this.state == 1 && GameData.status != 6) {
            synchronized(this) {
               try {
                  // Waiting on this canvas's monitor serves as the tick delay; a notify on the
                  // canvas would cut it short.
                  this.wait(this.tickDelay);
                  if (this.board.canMove(0, 1)) {
                     this.board.move(0, 1);
                  } else if (this.board.isGameOver()) {
                     this.state = 3;
                     this.won[this.board.myRole] = false;
                     this.won[this.board.opponentRole] = true;
                     ++this.wins[this.board.opponentRole];
                     this.scheduleMessage(3);
                  } else {
                     // drop returns a count for the piece that landed; one or more schedules code
                     // 1 to send that count to the opponent.
                     this.pendingLines = this.board.drop();
                     if (this.pendingLines >= 1) {
                        this.scheduleMessage(1);
                     }

                     this.board.spawnPiece();
                     long now = System.currentTimeMillis();
                     // Throttle board-state updates sent to the opponent
                     if (now - this.lastPingTime > 10000L) {
                        this.scheduleMessage(0);
                        // The mark is set 20 seconds ahead, so with the 10-second gap the next
                        // send would come no sooner than 30 seconds later. However, code 0 stamps
                        // its own send time on lastPingTime, after which the gap is 10 seconds
                        // again.
                        this.lastPingTime = now + 20000L;
                     }

                     // Each 100 points raises the level by one and shortens the tick by 10 ms,
                     // down to 10 ms: score 250 gives level 3 and a 270 ms delay.
                     this.speedLevel = this.board.getScore() / 100 + 1;
                     this.setTickDelay(Math.max(300 - this.speedLevel * 10, 10));
                  }

                  this.repaint();
                  this.serviceRepaints();
               } catch (InterruptedException e) {
               }
               // During play, continue skips the 500 ms sleep below.
               continue;
            }
         }

         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }
      }

   }

   public void sendLines(int count) {
      if (GameData.connected) {
         // Uses the same 2002 type and n parameter that onServerMessage reads back.
         this.session.sendRaw("2002?n=" + count + "\n");
      }
   }

   public void sendBoardState() {
      if (GameData.connected) {
         // The seat goes in p and the board text in m, the same parameters read back for message
         // 2003.
         this.session.sendRaw("2003?p=" + GameData.seat + "&m=" + this.board.getCellsText() + "\n");
      }
   }

   public void onServerMessage(int type, QueryString message) {
      if (this.isInactive()) {
         return;
      }

      switch(type) {
      case 2002: {
         if (this.state != 1) {
            return;
         }

         int count = Integer.parseInt(message.getParam("n"));
         // Negative counts and counts above 20, the board height, are dropped. A count of 0 passes
         // and pushes an empty row array.
         if (count < 0 || count > this.renderedOwn.length) {
            return;
         }

         byte[] rows = this.generateRows(count);
         this.board.pushRows(rows, GameData.seat);
         this.repaint();
         this.serviceRepaints();
         break;
      }
      case 2003: {
         if (this.state != 1) {
            return;
         }

         String cells = message.getParam("m");
         // p is 1-based, so p=2 loads the text into grid 1.
         int player = Integer.parseInt(message.getParam("p")) - 1;
         this.board.loadCellsText(cells, player);
         break;
      }
      case 2006: {
         int winner = 0;
         // p names the loser, 1-based: p=1 gives loser 0 and winner 1, while p=2 gives loser 1 and
         // winner 0.
         int loser = Integer.parseInt(message.getParam("p")) - 1;
         if (loser == 0) {
            winner = 1;
         }

         ++this.wins[winner];
         this.state = 3;
         this.won[winner] = true;
         this.won[loser] = false;
         this.scheduleMessage(5);
         this.repaint();
         this.serviceRepaints();
         break;
      }
      case 2010: {
         String status = message.getParam("s");
         // A missing status means state 0, the stats panel, where applyServerState allows the
         // change.
         if (status == null || status.equals("")) {
            status = "0";
         }

         this.applyServerState(status);
         // w1 and w2 set both win counts even when applyServerState refused the new state.
         this.wins[0] = Integer.parseInt(message.getParam("w1"));
         this.wins[1] = Integer.parseInt(message.getParam("w2"));
         break;
      }
      case 2011:
         this.lost[0] = Integer.parseInt(message.getParam("d1"));
         this.lost[1] = Integer.parseInt(message.getParam("d2"));
         this.cleared[0] = Integer.parseInt(message.getParam("c1"));
         this.cleared[1] = Integer.parseInt(message.getParam("c2"));
         break;
      default:
         break;
      }

   }

   /**
    * Makes the next paint redraw the background, the names and every non-empty cell.
    */
   public void requestRedraw() {
      this.backgroundDrawn = false;
   }

   public void startObserving() {
      // While observing, canStart is false, so the start command is ignored. onStop clears the
      // flag.
      this.observing = true;
      this.newRound();
      this.requestGameData();
   }

   public void onStop() {
      this.backgroundDrawn = false;
      this.observing = false;
      this.repaint();
   }

   public boolean isNotInGame() {
      return this.state == -1 || this.state == -2;
   }

   public boolean canStart() {
      return (this.state == 0 || this.state == 3) && !this.observing;
   }

   /**
    * When this is true, exit skips the confirmation dialog.
    */
   public boolean isIdle() {
      return this.state == 0 || this.state == 3 || this.observing;
   }

   /**
    * Code 2 sends start. State -2 shows the waiting label until the round starts.
    */
   public void waitForOpponent() {
      this.scheduleMessage(2);
      this.state = -2;
      this.backgroundDrawn = false;
      this.repaint();
   }

   /**
    * Same sequence as startObserving, except that observing is left unchanged.
    */
   public void onStart() {
      this.newRound();
      this.requestGameData();
   }

   /**
    * Begins play only from -2, 0 or 3; while waiting for data or already playing, it does nothing.
    * newRound resets the board and caches before state 1 lets the loop and the keys act.
    */
   public void startRound() {
      if (this.state != -1 && this.state != 1 && this.state != 2) {
         this.backgroundDrawn = false;
         this.newRound();
         this.state = 1;
         this.repaint();
      }
   }

   /**
    * Ends run at its next condition check, whatever the value of threadRunning.
    */
   public void release() {
      this.stopped = true;
   }
}
