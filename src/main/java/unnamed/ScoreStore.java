/*
 * Saves and restores game state in the device record store, using these static fields and several
 * Game fields as the in-memory copy. There are two slots, 0 and 1. Each slot has a current-game
 * store holding player name, total score, level and that slot's progress, and a score store
 * holding a five-row table of name, score, stage and mode, kept highest first. A shared game info
 * store holds the unlock and finish flags and the two limits, and it is read or written at the
 * start of every current-game load or save. Each store keeps its data in record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScoreStore
{

    /**
     * Picks which of limitA or limitB takes Game.lives when settings are saved.
     */
    public static int slot = 0;
    public static int unlockedMode = 0;
    /**
     * Slot 0's table is held in four parallel arrays, where row r of each describes one entry;
     * "---" with zeros is the default row.
     */
    public static String scoreNamesA[] = {
        "---", "---", "---", "---", "---"
    };
    public static int scoresA[] = {
        0, 0, 0, 0, 0
    };
    public static int stagesA[] = {
        0, 0, 0, 0, 0
    };
    /**
     * Holds the slot's Game.levelProgress value as it was when each entry was inserted.
     */
    private static int modesA[] = {
        0, 0, 0, 0, 0
    };
    public static String scoreNamesB[] = {
        "---", "---", "---", "---", "---"
    };
    public static int scoresB[] = {
        0, 0, 0, 0, 0
    };
    public static int stagesB[] = {
        0, 0, 0, 0, 0
    };
    private static int modesB[] = {
        0, 0, 0, 0, 0
    };
    public static boolean progressSaved = false;
    public static boolean modeAFinished = false;
    public static boolean modeBFinished = false;
    /**
     * Values are reset to 4 and 8 whenever settings are saved with progressSaved false.
     */
    public static int limitA;
    public static int limitB;

    /**
     * Zeroes the running score, the level and both slots' progress, and clears the flags, then
     * writes slot i and reads it back. The read-back returns the values that were just written
     * into Game and the settings fields.
     */
    public static void resetGame(int i)
    {
        Game.totalScore = 0;
        Game.level = 0;
        Game.levelProgress[0] = 0;
        Game.levelProgress[1] = 0;
        progressSaved = false;
        unlockedMode = 0;
        modeAFinished = false;
        modeBFinished = false;
        limitA = 4;
        limitB = 8;
        // Saving also writes the settings record, which with progressSaved now false forces limitA
        // to 4 and limitB to 8.
        saveCurrent(i);
        loadCurrent(i);
    }

    /**
     * Loads the settings record first, then slot i's current record into Game. Opening with create
     * true turns a missing store into an empty one, so on first run getRecord(1) throws
     * InvalidRecordIDException, a RecordStoreException, and the method returns false. The result
     * reflects only the slot record, not the settings load. i must be 0 or 1.
     */
    public static boolean loadCurrent(int i)
    {
        boolean flag = true;
        loadGameInfo();
        RecordStore store = null;
        try
        {
            ByteArrayInputStream bytes;
            // Slot 0 uses curr_rms_a and slot 1 uses curr_rms_b; any other i leaves store null.
            store = i == 0 ? RecordStore.openRecordStore("curr_rms_a", true) : (i == 1 ? RecordStore.openRecordStore("curr_rms_b", true) : store);
            bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream data = new DataInputStream(bytes);
            if (i == 0)
            {
                // a stored name only replaces an empty one
                if (Game.playerName == null || Game.playerName.equals("") || Game.playerName.equals(" "))
                    Game.playerName = data.readUTF();
                else
                    data.readUTF();
                // Reads must follow the order saveCurrent writes: name, total score, level,
                // progress.
                Game.totalScore = data.readInt();
                Game.level = data.readInt();
                // Only this slot's progress entry is replaced; the other slot's entry keeps its
                // value.
                Game.levelProgress[i] = data.readInt();
            } else
            if (i == 1)
            {
                if (Game.playerName == null || Game.playerName.equals("") || Game.playerName.equals(" "))
                    Game.playerName = data.readUTF();
                else
                    data.readUTF();
                Game.totalScore = data.readInt();
                Game.level = data.readInt();
                Game.levelProgress[i] = data.readInt();
            }
            data.close();
            bytes.close();
        } catch (IOException _ex)
        {
            flag = false;
        } catch (RecordStoreException _ex)
        {
            flag = false;
        }
        finally
        {
            // Errors from closing are swallowed here so they cannot replace the method's result.
            try
            {
                if (store != null)
                    store.closeRecordStore();
            }
            catch (RecordStoreNotOpenException _ex) { }
            catch (RecordStoreException _ex) { }
        }
        return flag;
    }

    /**
     * Writes the settings record first, then slot i's name, score, level and progress as record 1
     * of its store. It returns false on any IO or record store error, and the settings save's
     * result is not counted. writeUTF needs Game.playerName to be non-null.
     */
    public static boolean saveCurrent(int i)
    {
        boolean flag = true;
        saveGameInfo();
        RecordStore store = null;
        try
            {
                byte buff[];
                try
                    {
                        if(i == 0)
                        {
                            // Deleting the store first makes the reopened store new, so the first
                            // record added to it gets ID 1; a store that does not exist yet is
                            // skipped by the catch.
                            RecordStore.deleteRecordStore("curr_rms_a");
                        } else
                        if(i == 1)
                            RecordStore.deleteRecordStore("curr_rms_b");
                    }
                catch(RecordStoreNotFoundException _EX) { }
                store = i != 0 ? i != 1 ? store : RecordStore.openRecordStore("curr_rms_b", true) : RecordStore.openRecordStore("curr_rms_a", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                if(i == 0)
                {
                    data.writeUTF(Game.playerName);
                    data.writeInt(Game.totalScore);
                    data.writeInt(Game.level);
                    data.writeInt(Game.levelProgress[i]);
                } else
                if(i == 1)
                {
                    data.writeUTF(Game.playerName);
                    data.writeInt(Game.totalScore);
                    data.writeInt(Game.level);
                    data.writeInt(Game.levelProgress[i]);
                }
                data.flush();
                buff = bytes.toByteArray();
                try
                {
                    // On the freshly created store, record 1 does not exist yet, so this normally
                    // throws InvalidRecordIDException and the addRecord below creates it.
                    store.setRecord(1, buff, 0, buff.length);
                }
                catch(InvalidRecordIDException _ex)
                {
                    store.addRecord(buff, 0, buff.length);
                }
                data.close();
                bytes.close();
            }
            catch(IOException _ex)
            {
                flag = false;
            }
            catch(RecordStoreException _ex)
            {
                flag = false;
            }
            finally
            {
                try
                    {
                        if(store != null)
                            store.closeRecordStore();
                    }
                catch(RecordStoreNotOpenException _ex) { }
                catch(RecordStoreException _ex) { }
            }
        return flag;
    }

    /**
     * Field order here must match saveGameInfo: unlocked mode, three flags, then the two limits.
     */
    public static boolean loadGameInfo()
    {
        // Returns false and leaves the fields unchanged when the store has no record 1 yet. A
        // failure part way through leaves the fields read before it already updated.
        boolean flag = true;
        RecordStore store = null;
        try
        {
            ByteArrayInputStream bytes;
            store = RecordStore.openRecordStore("game_info_rms", true);
            bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream data = new DataInputStream(bytes);
            unlockedMode = data.readInt();
            progressSaved = data.readBoolean();
            modeAFinished = data.readBoolean();
            modeBFinished = data.readBoolean();
            limitA = data.readInt();
            limitB = data.readInt();
            data.close();
            bytes.close();
        }
        catch(IOException _ex)
        {
            flag = false;
        }
        catch(RecordStoreException _ex)
        {
            flag = false;
        }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(RecordStoreNotOpenException _ex) { }
            catch(RecordStoreException _ex) { }
        }
        return flag;
    }

    /**
     * Before writing, the limits are refreshed: with progressSaved the active slot takes
     * Game.lives, otherwise both go back to 4 and 8.
     */
    private static boolean saveGameInfo()
    {
        boolean flag = true;
        RecordStore store = null;
        try
            {
                byte buff[];
                try
                    {
                        // This uses the same delete-and-recreate pattern as saveCurrent, so the
                        // record ends up with ID 1.
                        RecordStore.deleteRecordStore("game_info_rms");
                    }
                catch(RecordStoreNotFoundException _EX) { }
                store = RecordStore.openRecordStore("game_info_rms", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                // Example: with progressSaved true, slot 1 and Game.lives 3, limitB becomes 3 and
                // limitA keeps its loaded value.
                if(progressSaved)
                {
                    if(slot == 0)
                        limitA = Game.lives;
                    else
                    if(slot == 1)
                        limitB = Game.lives;
                } else
                {
                    limitA = 4;
                    limitB = 8;
                }
                // The write order must match loadGameInfo's reads: one int, three one-byte
                // booleans, then two ints, 15 bytes in all.
                data.writeInt(unlockedMode);
                data.writeBoolean(progressSaved);
                data.writeBoolean(modeAFinished);
                data.writeBoolean(modeBFinished);
                data.writeInt(limitA);
                data.writeInt(limitB);
                data.flush();
                buff = bytes.toByteArray();
                try
                {
                    store.setRecord(1, buff, 0, buff.length);
                }
                catch(InvalidRecordIDException _ex)
                {
                    store.addRecord(buff, 0, buff.length);
                }
                data.close();
                bytes.close();
            }
            catch(IOException _ex)
            {
                flag = false;
            }
            catch(RecordStoreException _ex)
            {
                flag = false;
            }
            finally
            {
                try
                    {
                        if(store != null)
                            store.closeRecordStore();
                    }
                catch(RecordStoreNotOpenException _ex) { }
                catch(RecordStoreException _ex) { }
            }
        return flag;
    }

    /**
     * Resets slot 0's table to five default rows using new arrays and writes it to score_rms_a.
     * saveScores reports store failures by returning false rather than throwing, so this catch
     * only sees unchecked errors.
     */
    public static void initSlotA()
    {
        scoreNamesA = (new String[] {
            "---", "---", "---", "---", "---"
        });
        scoresA = (new int[] {
            0, 0, 0, 0, 0
        });
        stagesA = (new int[] {
            0, 0, 0, 0, 0
        });
        modesA = (new int[] {
            0, 0, 0, 0, 0
        });
        try
        {
            saveScores(0);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Does the same as initSlotA, for slot 1 and score_rms_b.
     */
    public static void initSlotB()
    {
        scoreNamesB = (new String[] {
            "---", "---", "---", "---", "---"
        });
        scoresB = (new int[] {
            0, 0, 0, 0, 0
        });
        stagesB = (new int[] {
            0, 0, 0, 0, 0
        });
        modesB = (new int[] {
            0, 0, 0, 0, 0
        });
        try
        {
            saveScores(1);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Reloads slot i's current game and score table, sorts the table highest first, places the
     * current Game result in it and saves it. A load that fails leaves the in-memory values as
     * they were. The table is saved even when the score does not qualify.
     */
    public static void insertScore(int i)
    {
        loadCurrent(i);
        loadScores(i);
        // Rows 0 to lastIndex shift down by one, so row 4 is always dropped when a score is
        // inserted.
        byte lastIndex = 3;
        String name = null;
        int temp = 0;
        if(i == 0)
        {
            // Bubble sort: pass k compares rows j and j+1 from the top down to row k+1 and moves
            // the lower score down, so the table ends in descending order.
            for(int k = 3; k >= 0; k--)
            {
                for(int j = 0; j <= k; j++)
                    if(scoresA[j] < scoresA[j + 1])
                    {
                        temp = scoresA[j];
                        scoresA[j] = scoresA[j + 1];
                        scoresA[j + 1] = temp;
                        name = scoreNamesA[j];
                        scoreNamesA[j] = scoreNamesA[j + 1];
                        scoreNamesA[j + 1] = name;
                        temp = stagesA[j];
                        stagesA[j] = stagesA[j + 1];
                        stagesA[j + 1] = temp;
                        temp = modesA[j];
                        modesA[j] = modesA[j + 1];
                        modesA[j + 1] = temp;
                    }

            }

        } else
        if(i == 1)
        {
            for(int k = 3; k >= 0; k--)
            {
                for(int j = 0; j <= k; j++)
                    if(scoresB[j] < scoresB[j + 1])
                    {
                        temp = scoresB[j];
                        scoresB[j] = scoresB[j + 1];
                        scoresB[j + 1] = temp;
                        name = scoreNamesB[j];
                        scoreNamesB[j] = scoreNamesB[j + 1];
                        scoreNamesB[j + 1] = name;
                        temp = stagesB[j];
                        stagesB[j] = stagesB[j + 1];
                        stagesB[j + 1] = temp;
                        temp = modesB[j];
                        modesB[j] = modesB[j + 1];
                        modesB[j + 1] = temp;
                    }

            }

        }
        try
        {
            // insert the current result before the first lower score, shifting the rest down
            if(i == 0)
            {
                // Because the test is strictly less-than, a score equal to an entry goes below it,
                // and a score not higher than any entry is not inserted. Example: with scores 500,
                // 300, 200, 0, 0 and a total of 250, pos is 2; rows 3 and 2 move to 4 and 3,
                // giving 500, 300, 250, 200, 0.
                for(int pos = 0; pos < 5; pos++)
                    if(scoresA[pos] < Game.totalScore)
                    {
                        for(int k = lastIndex; k >= pos; k--)
                        {
                            scoresA[k + 1] = scoresA[k];
                            scoreNamesA[k + 1] = scoreNamesA[k];
                            stagesA[k + 1] = stagesA[k];
                            modesA[k + 1] = modesA[k];
                        }

                        scoreNamesA[pos] = Game.playerName;
                        scoresA[pos] = Game.totalScore;
                        stagesA[pos] = Game.level;
                        // The mode column takes the slot's current progress value.
                        modesA[pos] = Game.levelProgress[i];
                        break;
                    }

            } else
            if(i == 1)
            {
                for(int pos = 0; pos < 5; pos++)
                    if(scoresB[pos] < Game.totalScore)
                    {
                        for(int k = lastIndex; k >= pos; k--)
                        {
                            scoresB[k + 1] = scoresB[k];
                            scoreNamesB[k + 1] = scoreNamesB[k];
                            stagesB[k + 1] = stagesB[k];
                            modesB[k + 1] = modesB[k];
                        }

                        scoreNamesB[pos] = Game.playerName;
                        scoresB[pos] = Game.totalScore;
                        stagesB[pos] = Game.level;
                        modesB[pos] = Game.levelProgress[i];
                        break;
                    }

            }
            // The table is saved in every case, so the sort alone can change the stored order.
            saveScores(i);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Reads five rows into slot i's arrays in saveScores' order: name, score, stage, mode. Returns
     * false when the store has no record 1 yet; a failure part way through leaves the rows already
     * read in place.
     */
    public static boolean loadScores(int i)
    {
        boolean flag = true;
        RecordStore store = null;
        try
        {
            ByteArrayInputStream bytes;
            store = i == 0 ? RecordStore.openRecordStore("score_rms_a", true) : (i == 1 ? RecordStore.openRecordStore("score_rms_b", true) : store);
            bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream data = new DataInputStream(bytes);
            for(int row = 0; row < 5; row++)
                if(i == 0)
                {
                    scoreNamesA[row] = data.readUTF();
                    scoresA[row] = data.readInt();
                    stagesA[row] = data.readInt();
                    modesA[row] = data.readInt();
                } else
                if(i == 1)
                {
                    scoreNamesB[row] = data.readUTF();
                    scoresB[row] = data.readInt();
                    stagesB[row] = data.readInt();
                    modesB[row] = data.readInt();
                }

            data.close();
            bytes.close();
        }
        catch(IOException _ex)
        {
            flag = false;
        }
        catch(RecordStoreException _ex)
        {
            flag = false;
        }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(RecordStoreNotOpenException _ex) { }
            catch(RecordStoreException _ex) { }
        }
        return flag;
    }

    /**
     * Writes slot i's five rows as record 1 of a recreated store, the reverse of loadScores;
     * writeUTF needs every name to be non-null.
     */
    private static boolean saveScores(int i)
    {
        boolean flag = true;
        RecordStore store = null;
        try
            {
                byte buff[];
                try
                    {
                        if(i == 0)
                            RecordStore.deleteRecordStore("score_rms_a");
                        else
                        if(i == 1)
                            RecordStore.deleteRecordStore("score_rms_b");
                    }
                catch(RecordStoreNotFoundException _EX) { }
                if(i == 0)
                    store = RecordStore.openRecordStore("score_rms_a", true);
                else
                if(i == 1)
                    store = RecordStore.openRecordStore("score_rms_b", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                for(int row = 0; row < 5; row++)
                    if(i == 0)
                    {
                        data.writeUTF(scoreNamesA[row]);
                        data.writeInt(scoresA[row]);
                        data.writeInt(stagesA[row]);
                        data.writeInt(modesA[row]);
                    } else
                    if(i == 1)
                    {
                        data.writeUTF(scoreNamesB[row]);
                        data.writeInt(scoresB[row]);
                        data.writeInt(stagesB[row]);
                        data.writeInt(modesB[row]);
                    }

                data.flush();
                buff = bytes.toByteArray();
                try
                {
                    store.setRecord(1, buff, 0, buff.length);
                }
                catch(InvalidRecordIDException _ex)
                {
                    store.addRecord(buff, 0, buff.length);
                }
                data.close();
                bytes.close();
            }
            catch(IOException _ex)
            {
                flag = false;
            }
            catch(RecordStoreException _ex)
            {
                flag = false;
            }
            finally
            {
                try
                    {
                        if(store != null)
                            store.closeRecordStore();
                    }
                catch(RecordStoreNotOpenException _ex) { }
                catch(RecordStoreException _ex) { }
            }
        return flag;
    }

}
