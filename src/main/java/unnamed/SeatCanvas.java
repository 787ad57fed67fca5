/*
 * Draws a lobby of up to 50 numbered tables as a paged grid and, once a table is chosen, a seated
 * view of that table, turning key presses into cursor moves and server requests. All state is
 * static: cursor is the current table number, page is the first visible grid row, and perRow and
 * perCol give the grid size computed in the constructor. seated switches paint and keyPressed
 * between the two modes, and each change of mode calls main.updateMenu.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class SeatCanvas extends Canvas
{
	public static GameData game;
	/**
	 * Page p shows tables (p-1)*perRow+1 through (p+perCol-1)*perRow.
	 */
	public static int page = 1;
    public static int cursor = 1;
	public static int perRow = 1;
	public static int perCol = 1;
	public static int totalRows = 1;
	public static Main main;
	public static boolean seated = false;

    public void stopSitting()
    {
        seated = false;
        main.updateMenu();
        repaint(); 
    }

    public void startSitting()
    {
    	seated = true;
    	main.updateMenu();
        repaint();  
    } 
    
    public void paint(Graphics g)
    {
    	if (seated)
    	{
    		drawSitting(g);
    	}
    	else
    	{
    		drawGrid(g);
    	}

        // A message icon is drawn at the bottom left while messages are pending; the overlay is
        // drawn last so it sits above everything else.
        if (GameData.pendingMessages.size() > 0)
            ImageCache.drawSprite(g, 210, -1, 3, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);

        main.drawOverlay(this, g);
    }

    public void selectSeat(int table, int seat)
    {
    	// A table of 0 leaves both cursor and page unchanged.
    	if (table != 0)
    	{
            cursor = table;
            GameData.tableMap.cursorSeat = seat;

    		// Scrolls forward when cursor lies past the last visible table: with perRow 4 and
    		// perCol 3, page 1 shows tables 1 to 12, so cursor 20 gives page 20/4-1 = 4, which
    		// shows 13 to 24.
    		if ((page + perCol - 1) * perRow < cursor)
    			page = (cursor / perRow) - 1;
    		// Scrolls back so that cursor's row becomes the top row: cursor 5 with perRow 4 gives
    		// page (5-1)/4+1 = 2.
    		if ((page - 1) * perRow + 1 > cursor)
    			page = (cursor - 1) / perRow + 1;
    	}
    }
    
    public void drawSitting(Graphics g){
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        GameData.tableMap.drawSeated(g, "" + cursor,
        	  getWidth() / 2 - TableMap.tableWidth / 2,
           getHeight() / 2 - TableMap.tableHeight / 2,
           Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString("坐下后按'上'键开始", getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 200);

        // The table number is drawn 13 pixels below the centred table.
        g.drawString("" + cursor, getWidth()/2, getHeight()/2 + 13 + TableMap.tableHeight/2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF, 0xFF, 0xFF);

        drawInfo(g);
    }

    public void drawInfo(Graphics g)
    {
    	String[] row = GameData.tableMap.getRow(cursor, TableMap.cursorSeat);
    	// Nothing is drawn when the seat has no row or its first entry is empty; that first entry
    	// is the key into playerInfo.
    	if (row == null || row[0].equals("")) return;
    	String[] data = (String[]) GameData.playerInfo.get(row[0]);
    	if (data != null)
    		g.drawString(data[1] + " t:" + data[2] + " lv:" + data[6] , getWidth()/2, getHeight() - 15, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawGrid(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        int x = 0, y = 0;
        int from = (page - 1) * perRow + 1;
        int to = (page + perCol - 1) * perRow;

        // Caps the range at table 50. For example, perRow 4, perCol 3 and page 2 draw tables 5 to
        // 16.
        if (to > 50) to = 50;

        for (int i=from; i<=to; i++)
        {
        	// Cells sit on a pitch of tableWidth+26 across and tableHeight+10 down, starting from
        	// an origin of (20, 10).
        	GameData.tableMap.drawCell(g, "" + i, 20 + x * (TableMap.tableWidth + 26), 10 + y * (TableMap.tableHeight + 10), Graphics.TOP | Graphics.LEFT);
	        g.setColor(255, 255, 200);
	        g.drawString("" + i, 20 + (TableMap.tableWidth) + x * (TableMap.tableWidth + 26),
	        	  10 + (y + 1) * (TableMap.tableHeight + 10), Graphics.BOTTOM | Graphics.HCENTER);

	        if (cursor == i)
			{
			    g.setColor(255, 255, 255);
			    g.setStrokeStyle(Graphics.DOTTED);
			    // The dotted frame starts one pixel left of the cell and two pixels above it; the
			    // stroke is reset to solid so later drawing is not dotted.
			    g.drawRect(19 + x * (TableMap.tableWidth + 26), 8 + y * (TableMap.tableHeight + 10), TableMap.tableWidth + 1, TableMap.tableHeight + 4);
			    g.setStrokeStyle(Graphics.SOLID);
			}

        	x++;
        	if (x > perRow - 1)
        	{
        		x = 0;
        		y++;
        	}
        }
    }

    public SeatCanvas(GameData game, Main main)
	{
		this.game = game;
		// Pitch matches drawGrid: width 240 with tableWidth 30 gives 240/56 = 4 per row.
		this.perRow = getWidth() / (TableMap.tableWidth + 26);
		this.perCol = getHeight() / (TableMap.tableHeight + 10);
		// Integer division, so perRow 4 gives 12 rows.
		this.totalRows = 50 / this.perRow;
		this.main = main;
	}

    protected void keyPressed(int keyCode)
    {
        if (keyCode == '*')
        {
        	// When nothing is saved, '*' falls back to toggling the menu; otherwise the saved
        	// number goes to findSeat and the cursor jumps to the table and seat it returns.
        	String saved = RecordStorage.loadString(Main.recordName);
        	if (saved == null || saved.equals("")) main.toggleMenu();
    		else
    		{
    			int[] found = GameData.tableMap.findSeat(Integer.parseInt(saved), 50, cursor);
        		this.selectSeat(found[0], found[1]);
                repaint();
    		}
        	return;
        }
        else if (keyCode == '#') {main.toggleMenu(); repaint(); return;}

        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
		{
        	if (!seated)
        	{
	            cursor -= perRow;
	
	            // Moving up from the top row undoes the step, so cursor 3 with perRow 4 stays at
	            // 3.
	            if (cursor <= 0) cursor += perRow;
	
	            // Scrolls back one row when the cursor moves above the first visible table.
	            if ((page - 1) * perRow + 1 > cursor) --page;
        	}
        	else
        	{
        		// When seated, up acts only when status is 2; the repaint is forced before the
        		// hand request so the selected row shows first.
        		if (GameData.status == 2)
        		{
        			String point = "" + cursor;
        			game.tableMap.selectRow(point, Integer.parseInt(GameData.seat));
        			repaint();
        			serviceRepaints();
        			game.request("hand", null, null);
        		}
        	}
		}
        break;
        case Canvas.FIRE:
        {
        	if (seated)
        	{
        	    // Picks the player in the current seat and confirms that player through main.
        	    String[] row = GameData.tableMap.getRow(cursor, TableMap.cursorSeat);

            	if (row != null)
            	{
            		this.main.selectSeatByName(row[0]);
            		this.main.confirmSelection();
            	}
        	}
        	else
        	{
        	    // Enters the seated view at cursorSeat 1; the repaint at the end shows it.
        	    this.seated = true;
        	    TableMap.cursorSeat = 1;
        	    main.updateMenu();
        	}
        }
        break;
        case Canvas.DOWN:
		{
        	if (!seated)
        	{
        		this.cursor += perRow;

            	// Down clamps at table 50 and scrolls one row when the cursor passes the last
            	// visible table.
            	if (cursor > 50) cursor = 50;
            	if ((page + perCol - 1) * perRow < cursor) ++page;
        	}
		}
		break;
        // When not seated, cells are numbered from 1 row by row, so a multiple of perRow ends a
        // row and the cursor stops at the right edge, or at cell 50.
        case Canvas.RIGHT:
		{
        	if (seated)
			{
				game.tableMap.nextSeat();
				main.updateMenu();
			}
        	else if (cursor % perRow != 0 && cursor < 50) cursor++;
		}
		break;
        case Canvas.LEFT:
		{
        	if (seated)
			{
				game.tableMap.previousSeat();
				main.updateMenu();
			}
        	else if (cursor % perRow != 1) cursor--;
		}
		break;
        }

        repaint();
    }

    public void sendSitDown()
    {
        String point = "" + cursor;
        // The seat is marked and painted before the request is sent.
        game.tableMap.selectRow(point, TableMap.cursorSeat);
        repaint();
        serviceRepaints();
        // r carries the room name, t the cursor and p the seat.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("r", GameData.roomName);
        params.put("t", cursor + "");
        params.put("p", game.tableMap.cursorSeat + "");

        game.request("sitDown", null, params);
    }

    public void sendStandUp()
    {
        String point = "" + cursor;
        game.tableMap.selectRow(point, TableMap.cursorSeat);
        repaint();
        serviceRepaints();
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("r", GameData.roomName);
        params.put("t", cursor + "");
        params.put("p", game.tableMap.cursorSeat + "");

        // Sends the same parameters as sendSitDown, under the standup request.
        game.request("standup", null, params);
    }

    public void goBack()
    {
        main.goBack();
    }

    public void sendChat()
    {
        // Sends the table number as text together with the seat key.
        game.sendText("" + cursor, game.seatKey);
    }

}
