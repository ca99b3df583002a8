/*
 * Plays sound on two channels through per-channel command records, and each instance also steps
 * through frame sequences of a SpriteSheet. init allocates the static arrays and starts a thread
 * that runs processCommands about every 3 ms. playSound, stopChannel and stopAll store commands,
 * and processCommands pops them and moves each channel's media Player between the empty, ready,
 * playing and paused states. Sound bytes must first be loaded into soundData by index. Before
 * init, enabled is false and the other static calls do nothing.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.ByteArrayInputStream;

final class SoundManager
    implements Runnable
{

    SoundManager()
    {
        reset();
    }

    /**
     * Prepares sound j on channel i. A playing sound keeps the channel against a request whose k
     * is larger than its stored channelTime: stored 1 blocks k = 5 but yields to k = 1 or 0. A
     * request for the sound already loaded or playing is ignored. Otherwise a fresh Player is
     * built, realized and prefetched, leaving the channel ready.
     */
    private static void loadChannel(int i, int j, int k)
    {
        if(channelState[i] == 2 && channelTime[i] < k || currentSound[i] == j && channelState[i] != 0)
            return;
        releaseChannel(i);
        if(players[i] == null)
        {
            if(soundData[j] == null)
                return;
            // The type string comes from GameCanvasBase.getString, given the value that
            // loadSoundData stored with this sound.
            players[i] = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(soundData[j]), GameCanvasBase.getString(soundSize[j]));
        }
        if(players[i] == null)
            return;
        players[i].realize();
        players[i].prefetch();
        channelState[i] = 1;
        currentSound[i] = j;
    }

    /**
     * j is the sound and k the loop count, where 0 loops forever; i1 becomes the value that
     * loadChannel compares against a playing sound.
     */
    static void playSound(int i, int j, int k, int l, int i1)
    {
        if(j < 0)
        {
            return;
        } else
        {
            enqueueCommand(i, 3, j, i1, 100, k);
            return;
        }
    }

    /**
     * Before storing, older records of the same type are voided by setting their type to 0; for
     * load (1) and play (3), only records whose compare value is at least the new one's are
     * voided.
     */
    private static synchronized void queueCommand(int i, int j, int k, int l, int i1, int j1)
    {
        if(!enabled)
            return;
        int k1 = channelHead[i];
        int l1 = channelCount[i];
        int i2 = wrapIndex(k1 + l1);
        for(int j2 = 0; j2 < l1; j2++)
        {
            int k2 = wrapIndex(i2 - j2 - 1) * 5 + i * 5;
            if(channelEvents[k2] == j && (j != 3 && j != 1 || channelEvents[k2 + 2] >= l))
                channelEvents[k2] = 0;
        }

        i2 = i2 * 5 + i * 5;
        channelEvents[i2] = j;
        channelEvents[i2 + 1] = k;
        channelEvents[i2 + 2] = l;
        channelEvents[i2 + 3] = i1;
        channelEvents[i2 + 4] = j1;
        channelCount[i]++;
    }

    /**
     * j[5] receives the count before the pop, so a positive j[5] means j[0..4] now hold a record;
     * at 0, those fields are left as they were.
     */
    private static synchronized void popCommand(int i, int j[])
    {
        j[5] = channelCount[i];
        if(channelCount[i] > 0)
        {
            int k = channelHead[i] * 5 + i * 5;
            System.arraycopy(channelEvents, k, j, 0, 5);
            channelHead[i] = wrapIndex(channelHead[i] + 1);
            channelCount[i]--;
        }
    }

    /**
     * Selects archive s, loads entry i into soundData[i] and stores GameCanvasBase.flagByte beside
     * it for the player type. Null or empty data leaves any earlier entry in place, and nothing is
     * stored if enabled became false during loading.
     */
    static void loadSoundData(String s, int i, boolean flag)
    {
        if(!enabled || i < 0)
            return;
        GameCanvasBase.setArchive(s);
        byte abyte0[] = GameCanvasBase.loadBytes(i);
        int j = GameCanvasBase.flagByte;
        if(!enabled)
            return;
        if(abyte0 == null || abyte0.length <= 0)
        {
            return;
        } else
        {
            soundData[i] = abyte0;
            soundSize[i] = j;
            return;
        }
    }

    private static void enqueueCommand(int i, int j, int k, int l, int i1, int j1)
    {
        queueCommand(i, j, k, l, i1, j1);
    }

    /**
     * Sets up two channels and 33 sound slots (indexes 0 to 32), enables the system, then starts
     * the polling thread.
     */
    static void init(int i)
    {
        players = new javax.microedition.media.Player[CHANNEL_COUNT];
        currentSound = new int[CHANNEL_COUNT];
        channelTime = new int[CHANNEL_COUNT];
        channelState = new int[CHANNEL_COUNT];
        channelLoops = new int[CHANNEL_COUNT];
        channelVolume = new int[CHANNEL_COUNT];
        channelEvents = new int[CHANNEL_COUNT * 5];
        channelHead = new int[CHANNEL_COUNT];
        channelCount = new int[CHANNEL_COUNT];
        pendingCmd = new int[6];
        for(int j = 0; j < CHANNEL_COUNT; j++)
        {
            currentSound[j] = -1;
            channelHead[j] = 0;
            channelCount[j] = 0;
        }

        soundCount = 33;
        soundData = new byte[33][];
        soundSize = new int[soundCount];
        maxQueue = 100;
        enabled = true;
        instance = new SoundManager();
        thread = new Thread(instance);
        thread.start();
    }

    static boolean hasSound(int i)
    {
        if(soundData == null || i >= soundData.length)
            return false;
        return soundData[i] != null;
    }

    static void unloadSound(int i)
    {
        if(!enabled || i < 0)
        {
            return;
        } else
        {
            soundData[i] = null;
            System.gc();
            return;
        }
    }

    static void resumeThread()
    {
        if(thread == null || thread.isAlive())
        {
            return;
        } else
        {
            thread.start();
            return;
        }
    }

    static final void stopChannel(int i)
    {
        enqueueCommand(i, 2, -1, -1, -1, -1);
    }

    /**
     * Type 4 stops and releases each channel. While the game is paused, the commands also run at
     * once on the caller's thread; the updating flag keeps this from overlapping the polling
     * thread.
     */
    static void stopAll()
    {
        for(int i = 0; i < CHANNEL_COUNT; i++)
            enqueueCommand(i, 4, -1, -1, -1, -1);

        if(GameCanvasBase.paused)
            processCommands();
    }

    static void resetQueueLimit(int i)
    {
        if(!enabled)
        {
            return;
        } else
        {
            maxQueue = 100;
            int j = 0;
            try
            {
                for(; j < CHANNEL_COUNT; j++)
                {
                    int k = channelLoops[j];
                    if(enabled && players[j] == null) { }
                }
            }
            catch(Exception _ex) { }
            return;
        }
    }

    static void flushCommands()
    {
        try
        {
            stopAll();
            if(GameCanvasBase.paused)
                processCommands();
        }
        catch(Exception _ex) { }
    }

    /**
     * 400 is Player.STARTED, so this is true only while the Player is actually running, not merely
     * ready.
     */
    protected static boolean isChannelPlaying(int i)
    {
        if(!enabled)
            return false;
        if(i >= CHANNEL_COUNT)
            return false;
        if(players[i] == null)
            return false;
        else
            return players[i].getState() == 400;
    }

    // reduces any index to 0
    private static final int wrapIndex(int i)
    {
        for(; i >= 1; i--);
        for(; i < 0; i++);
        return i;
    }

    /**
     * The synchronized check-and-set of updating lets only one caller process at a time; a second
     * caller returns at once.
     */
    private static void processCommands()
    {
        synchronized(SoundManager.class)
        {
            if(!enabled || updating)
                return;
            updating = true;
        }
        for(int i = 0; i < CHANNEL_COUNT; i++)
        {
            popCommand(i, pendingCmd);
            if(pendingCmd[5] <= 0)
                continue;
            // If a channel is marked playing but its Player has stopped, for example after its
            // loops ended, it goes back to ready, so a new play of the same sound starts it again.
            if(channelState[i] == 2)
            {
                boolean flag = false;
                try
                {
                    flag = isChannelPlaying(i);
                }
                catch(Exception _ex) { }
                if(!flag)
                    channelState[i] = 1;
            }
            while(pendingCmd[5] > 0) 
            {
                try
                {
                    switch(pendingCmd[0])
                    {
                    case 1:
                        loadChannel(i, pendingCmd[1], pendingCmd[2]);
                        break;

                    case 2:
                        releaseChannel(i);
                        break;

                    case 3:
                        int j = pendingCmd[1];
                        int k = pendingCmd[2];
                        int l = pendingCmd[4];
                        int i1 = pendingCmd[3];
                        // Play commands popped while the game is paused are dropped, not kept for
                        // later.
                        if(GameCanvasBase.paused)
                            break;
                        loadChannel(i, j, k);
                        if(!GameCanvasBase.paused && channelState[i] == 1 && players[i] != null)
                        {
                            // A stored loop count of 0 becomes -1, which makes the Player loop
                            // indefinitely, and playback always restarts from time 0.
                            if(l == 0)
                                players[i].setLoopCount(-1);
                            else
                                players[i].setLoopCount(l);
                            players[i].setMediaTime(0L);
                            players[i].start();
                            channelState[i] = 2;
                            channelLoops[i] = i1;
                            channelVolume[i] = l;
                            channelTime[i] = k;
                            currentSound[i] = j;
                        }
                        break;

                    // Stop also releases the Player, so the next play builds a new one.
                    case 4:
                        if(players[i] != null)
                        {
                            players[i].stop();
                            channelState[i] = 1;
                            releaseChannel(i);
                        }
                        break;

                    // Command 5 stops a playing Player without releasing it (state 3), and command
                    // 6 restarts only a Player held that way.
                    case 5:
                        if(channelState[i] == 2 && players[i] != null)
                        {
                            players[i].stop();
                            channelState[i] = 3;
                        }
                        break;

                    case 6:
                        if(channelState[i] == 3 && players[i] != null)
                        {
                            players[i].start();
                            channelState[i] = 2;
                        }
                        break;
                    }
                }
                catch(Exception _ex) { }
                popCommand(i, pendingCmd);
            }
        }

        updating = false;
    }

    /**
     * Nulling the Player means loadChannel always creates a new one; the channel is then marked
     * empty with no sound.
     */
    private static void releaseChannel(int i)
    {
        if(!enabled)
            return;
        if(players[i] != null)
        {
            players[i].stop();
            players[i].deallocate();
            players[i].close();
            players[i] = null;
            System.gc();
        }
        channelState[i] = 0;
        currentSound[i] = -1;
    }

    /**
     * Wraps i by repeatedly subtracting the frame count, so with 4 frames, 9 becomes 5 and then 1,
     * and timing restarts; with no sequence it returns -1.
     */
    final int clampFrame(int i)
    {
        if(sequenceId < 0)
        {
            i = -1;
        } else
        {
            int j = getFrameCount();
            for(; i > j; i -= j);
            frameIndex = i;
            accumulated = 0;
        }
        return i;
    }

    /**
     * sequenceId becomes activeSound, which is -1 unless changed, and the object counts as
     * finished with no saved frame.
     */
    final void reset()
    {
        offsetY = 0;
        offsetX = 0;
        frameIndex = 0;
        sequenceId = activeSound;
        frameSet = null;
        elapsed = 0;
        accumulated = 0;
        loopCount = 1;
        savedFrame = -1;
        finished = true;
    }

    /**
     * Restarts only if i is not already running. loopCount = j - 1, so j = 1 plays once; j = 0 or
     * less repeats forever, because advance stops only at exactly 0 and only counts down positive
     * values.
     */
    final void play(int i, int j)
    {
        if(finished || i != sequenceId)
        {
            sequenceId = i;
            clampFrame(0);
            loopCount = j - 1;
            finished = false;
            return;
        } else
        {
            return;
        }
    }

    final void setFrameSet(SpriteSheet spritesheet)
    {
        frameSet = spritesheet;
        if(frameSet != null)
            play(activeSound, -1);
        else
            sequenceId = activeSound;
    }

    final int getFrameAttribute()
    {
        return frameSet != null && sequenceId != activeSound ? frameSet.getGlyphSlot(sequenceId, frameIndex) : -1;
    }

    /**
     * A frame lasts the sheet's getGlyphFlags value × delay, so 3 gives 120. Whole durations
     * already in accumulated are used up first: 130 against 120 steps one frame and leaves 10.
     * Only then is i added, so this call's time counts on the next call. A zero duration stops the
     * stepping.
     */
    final void advance(int i)
    {
        if(finished || sequenceId < 0)
            return;
        int j;
        if(sequenceId >= 0)
            j = frameSet.getGlyphFlags(sequenceId, frameIndex) * delay;
        else
            j = 0;
        if(j == 0)
            return;
        while(accumulated >= j)
        {
            accumulated -= j;
            if(frameIndex < frameSet.getGlyphAdvance(sequenceId) - 1)
                frameIndex++;
            else
            if(loopCount == 0)
            {
                finished = true;
                break;
            } else
            {
                if(loopCount > 0)
                    loopCount--;
                frameIndex = 0;
            }
            if(sequenceId >= 0)
                j = frameSet.getGlyphFlags(sequenceId, frameIndex) * delay;
            else
                j = 0;
            if(j == 0)
                break;
        }

        accumulated += i;
    }

    final int getFrameCount()
    {
        if(sequenceId >= 0)
            return frameSet.getGlyphAdvance(sequenceId);
        else
            return -1;
    }

    final boolean isFinished()
    {
        if(sequenceId < 0)
            return true;
        return loopCount < 0 ? false : finished;
    }

    /**
     * A savedFrame other than -1 is applied to the sheet only for this draw, and the sheet's
     * previous frame is restored afterwards.
     */
    final void render()
    {
        if(sequenceId < 0 || finished)
            return;
        if(savedFrame != -1)
        {
            int i = frameSet.getCurrentFrame();
            frameSet.setFrame(savedFrame);
            frameSet.drawFrame(GameCanvasBase.currentGraphics, sequenceId, frameIndex, offsetX, offsetY, 0, 0, 0);
            frameSet.setFrame(i);
        } else
        {
            frameSet.drawFrame(GameCanvasBase.currentGraphics, sequenceId, frameIndex, offsetX, offsetY, 0, 0, 0);
        }
    }

    @Override
    public final void run()
    {
        while(thread != null) 
        {
            processCommands();
            try
            {
                Thread.sleep(3L);
            }
            catch(Exception _ex) { }
        }
    }

    private static int soundCount;
    private static boolean enabled;
    private static byte soundData[][];
    private static int soundSize[];
    private static javax.microedition.media.Player players[];
    private static int currentSound[];
    private static int channelTime[];
    /**
     * Per channel: 0 empty, 1 ready, 2 playing, 3 paused by command 5.
     */
    private static int channelState[];
    private static int channelLoops[];
    private static int channelVolume[];
    private static Thread thread;
    /**
     * Multiplier that turns per-frame values from the sheet into durations in advance.
     */
    private static int delay = 40;
    public static int activeSound = -1;
    private static final int CHANNEL_COUNT = 2;
    private static boolean loaded = false;
    private static short indexAdjustTable[] = {
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, 
        -1, -1, 2, 4, 6, 8
    };
    private static short stepSizeTable[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    /**
     * Scratch record for processCommands: slots 0 to 4 hold the command and slot 5 the count
     * before the pop.
     */
    private static int pendingCmd[];
    private static int channelHead[];
    private static int channelCount[];
    /**
     * Five ints per record: type, sound, compare value, the value copied to channelLoops, and loop
     * count.
     */
    private static int channelEvents[];
    private static volatile boolean updating;
    private static int maxQueue;
    private static SoundManager instance;
    int offsetX;
    int offsetY;
    SpriteSheet frameSet;
    int sequenceId;
    int frameIndex;
    int savedFrame;
    private int elapsed;
    private int accumulated;
    private int loopCount;
    private boolean finished;

}
