/*
 * Holds a static registry of three games and the one currently loaded. Each gameTable row holds an
 * id, a display name, a class name, a table type and a version string. init must run before
 * selectGame so that each new game is attached to the shared GameData and Main. getName and
 * getTableName index by selectedIndex, so they throw until a game has been selected.
 */
package unnamed;

import main.Main;

public class GameLoader
{

    public static final String gameTable[][] =
    {
    {
    "Eluosi", "俄罗斯", "unnamed.DuelCanvas", "Table2", "1.0"
    },
    {
    "FiveChess", "五子棋", "unnamed.GomokuScreen", "Table2", "1.0"
    },
    {
    "Popo", "泡泡龙", "unnamed.GameScreen", "Table2", "1.0"
    }
    };
    public static int selectedIndex = -1;
    public static BaseCanvas currentGame = null;
    public static GameData owner;
    public static Main mainApp;

    /**
     * 初始化
     * @param game 游戏数据对象
     */
    public static final void init(GameData game, Main baseMidlet)
    {
        owner = game;
        mainApp = baseMidlet;
    }

    public static final String getTableName()
    {
        // With selectedIndex still -1 this throws ArrayIndexOutOfBoundsException.
        return gameTable[selectedIndex][3];
    }

    public static final String getName()
    {
        return gameTable[selectedIndex][0];
    }

    /**
     * 获取当前游戏对象
     * @return 游戏对象
     */
    public static final BaseCanvas getCurrent()
    {
        return currentGame;
    }

    public static final int indexOfGame(String name)
    {
        // Exact match on column 0: "FiveChess" gives 1, and an unknown id gives -1.
        for(int i = 0; i < gameTable.length; i++)
        {
            if(gameTable[i][0].equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    public static final void selectGame(int index)
    {
        // Selecting the same index again keeps the existing instance.
        if(selectedIndex == index)
        {
            return;
        }
        // The index is stored before loading, so after a failed load a repeated call with the same
        // index returns early and currentGame stays null.
        selectedIndex = index;
        if(currentGame != null)
        {
            // The old game is released before the new one is created.
            currentGame.release();
            currentGame = null;
        }
        try
        {
            Class gameClass = null;
            if(index == 0)
            {
                gameClass = Class.forName("unnamed.DuelCanvas");
            }
            else if(index == 1)
            {
                gameClass = Class.forName("unnamed.GomokuScreen");
            }
            else if(index == 2)
            {
                gameClass = Class.forName("unnamed.GameScreen");
            }
            // An index outside 0..2 leaves gameClass null; that exception is swallowed like any load
            // failure, leaving currentGame null.
            currentGame = (BaseCanvas)gameClass.newInstance();
            currentGame.attach(owner, mainApp);
        }
        catch(Exception e)
        {
        }
    }
}
