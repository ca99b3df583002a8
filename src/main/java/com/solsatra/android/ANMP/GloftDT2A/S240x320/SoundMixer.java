/*
 * Combines a static sound queue driving two media Players with per-instance stepping and drawing
 * of a BitmapFont2 animation sequence. Callers queue events into a per-slot ring through
 * pushEvent. The thread started by init drains the ring with processQueue about every 41 ms. Each
 * event prepares, starts, pauses, resumes, stops or releases that slot's Player, whose state is 0
 * none, 1 prepared, 2 started or 3 paused. init must run before the other static methods because
 * it creates all the shared arrays. An instance gets a source with setSource and a sequence with
 * setSequence, then advance and draw run each frame.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.ByteArrayInputStream;

final class SoundMixer implements Runnable {
    /**
     * Drawing position passed to drawAnimFrame.
     */
    int offsetX;
    int offsetY;
    BitmapFont2 mapSource;
    int sequence;
    int frame;
    /**
     * Frame forced on mapSource while drawing; -1 draws with the source's current frame.
     */
    int savedFrame;
    private int lastFrame;
    /**
     * Time gathered toward the current frame's duration, in the units passed to advance.
     */
    private int accumulator;
    /**
     * Remaining restarts of the sequence; a negative value repeats forever.
     */
    private int repeatsLeft;
    /**
     * True once the last frame has played with no repeats left, and after reset.
     */
    private boolean finished;
    private static javax.microedition.media.Player[] players;
    private static int[] currentSound;
    /**
     * Per-slot value from the play event; a started slot is only replaced by a request whose value
     * is no greater.
     */
    private static int[] position;
    private static int[] state;
    private static int[] loopCount;
    private static int[] volume;
    /**
     * Event rings for all slots, 7 entries of 5 ints per slot, laid out by slotOffset.
     */
    private static int[] slotData;
    private static int[] readIndex;
    private static int[] writeCount;
    /**
     * Scratch for popEvent: the 5 event ints, then at index 5 the slot's queue length before the
     * pop.
     */
    private static int[] command;
    private static int timeout;
    /**
     * Number of sound entries; a soundId must be below this.
     */
    private static int slotCount;
    private static int tickScale = 40;
    private static int noSound = -1;
    private static final int maxPlayers = 2;
    /**
     * Raw sound bytes by id; soundIds holds the value that becomes each Player's content type.
     */
    private static byte[][] soundData;
    private static int[] soundIds;
    private static boolean enabled;
    private static SoundMixer instance;
    private static Thread thread;
    /**
     * Stops processQueue from starting a second drain while one is in progress.
     */
    private static boolean updating;
    private static boolean muted = false;
    private static short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
            34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
            157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
            598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
            6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818,
            18500, 20350, 22385, 24623, 27086, 29794, 32767};

    SoundMixer() {
        reset();
    }

    /**
     * Gets a Player ready for soundIndex. It acts unless the slot is started with a smaller
     * position value. When the same sound is already loaded it keeps that player; otherwise it
     * releases the old one and builds a new one from the stored bytes. With no stored bytes the
     * slot stays released at state 0.
     */
    private static void prepareSlot(int slot, int soundIndex, int position) {
        if (SoundMixer.state[slot] != 2 || SoundMixer.position[slot] >= position) {
            if (SoundMixer.currentSound[slot] != soundIndex || SoundMixer.state[slot] == 0) {
                releasePlayer(slot);
                if (SoundMixer.players[slot] == null) {
                    if (soundData[soundIndex] == null) {
                        return;
                    }
                    // The content type comes from GameEngine.getUtf8String applied to the id saved
                    // by loadSoundData.
                    SoundMixer.players[slot] = javax.microedition.media.Manager.createPlayer(
                            new ByteArrayInputStream(soundData[soundIndex]),
                            GameEngine.getUtf8String(soundIds[soundIndex]));
                }
                if (SoundMixer.players[slot] != null) {
                    SoundMixer.players[slot].realize();
                    SoundMixer.players[slot].prefetch();
                    SoundMixer.state[slot] = 1;
                    SoundMixer.currentSound[slot] = soundIndex;
                }
            }
        }
    }

    /**
     * Queues a play event only for a non-negative sound. The event carries volume as the position
     * value, 100, and p2 as the loop count. For example, scheduleSound(0, 5, 2, 0, 7) queues [3,
     * 5, 7, 100, 2].
     */
    static void scheduleSound(int slot, int soundIndex, int p2, int p3, int volume) {
        if (soundIndex >= 0) {
            sendEvent(slot, 3, soundIndex, volume, 100, p2);
        }
    }

    /**
     * Before appending, earlier queued events of the same type are set to type 0, which
     * processQueue skips. For types 1 and 3 only those whose position value is at least p2 are
     * cleared, so a queued request with a smaller value survives. Does nothing until init has set
     * enabled.
     */
    private static synchronized void pushEvent(int slot, int eventType, int p1, int p2, int p3, int p4) {
        if (enabled) {
            int start = SoundMixer.readIndex[slot];
            int count = SoundMixer.writeCount[slot];
            // Ring index just after the newest entry; with a full ring, start 3 and count 7, this
            // is 3, the oldest entry.
            int end = wrapIndex(start + count);
            for (int i = 0; i < count; i++) {
                int idx = slotOffset(slot, wrapIndex(end - i - 1));
                if (SoundMixer.slotData[idx] == eventType && (eventType != 3 && eventType != 1 || SoundMixer.slotData[idx + 2] >= p2)) {
                    SoundMixer.slotData[idx] = 0;
                }
            }
            int base = slotOffset(slot, end);
            // Writes after the last queued event; when the ring is full the oldest entry is
            // replaced and the read index moves past it.
            SoundMixer.slotData[base] = eventType;
            SoundMixer.slotData[base + 1] = p1;
            SoundMixer.slotData[base + 2] = p2;
            SoundMixer.slotData[base + 3] = p3;
            SoundMixer.slotData[base + 4] = p4;
            if (SoundMixer.writeCount[slot] < 7) {
                SoundMixer.writeCount[slot]++;
            } else {
                SoundMixer.readIndex[slot] = wrapIndex(start + 1);
            }
        }
    }

    /**
     * Copies the oldest event into out and removes it. out[5] gets the count before removal, so 0
     * means out[0..4] is stale and must be ignored.
     */
    private static synchronized void popEvent(int slot, int[] out) {
        out[5] = SoundMixer.writeCount[slot];
        if (SoundMixer.writeCount[slot] > 0) {
            int idx = slotOffset(slot, SoundMixer.readIndex[slot]);
            System.arraycopy(SoundMixer.slotData, idx, out, 0, 5);
            SoundMixer.readIndex[slot] = wrapIndex(SoundMixer.readIndex[slot] + 1);
            SoundMixer.writeCount[slot]--;
        }
    }

    /**
     * Loads chunk soundId from archive mapName and keeps GameEngine.compressionFlag, read right
     * after decompression, as its type id. Null or empty chunks are not stored.
     */
    static void loadSoundData(String mapName, int soundId, boolean unused) {
        if (enabled && soundId >= 0) {
            GameEngine.openArchive(mapName);
            byte[] data = GameEngine.decompressChunk(soundId);
            int id = GameEngine.compressionFlag;
            if (enabled && data != null && data.length > 0) {
                soundData[soundId] = data;
                soundIds[soundId] = id;
            }
        }
    }

    // Each slot owns a ring of 7 queued events, 5 ints per event.
    private static final int slotOffset(int slot, int index) {
        return slot * 7 * 5 + index * 5;
    }

    private static void sendEvent(int slot, int p1, int p2, int p3, int p4, int p5) {
        pushEvent(slot, p1, p2, p3, p4, p5);
    }

    /**
     * Creates every shared array for two slots, 33 sound entries and the 6-int command buffer,
     * then starts the mixer thread.
     */
    static void init(int unused) {
        players = new javax.microedition.media.Player[maxPlayers];
        currentSound = new int[maxPlayers];
        position = new int[maxPlayers];
        state = new int[maxPlayers];
        loopCount = new int[maxPlayers];
        volume = new int[maxPlayers];
        slotData = new int[maxPlayers * 7 * 5];
        readIndex = new int[maxPlayers];
        writeCount = new int[maxPlayers];
        command = new int[6];
        for (int slot = 0; slot < maxPlayers; slot++) {
            currentSound[slot] = -1;
            readIndex[slot] = 0;
            writeCount[slot] = 0;
        }
        slotCount = 33;
        soundData = new byte[slotCount][];
        soundIds = new int[slotCount];
        timeout = 100;
        enabled = true;
        instance = new SoundMixer();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Ids at or above the table length, or any id before init, give false.
     */
    static boolean hasSound(int soundId) {
        return soundData != null && soundId < soundData.length && soundData[soundId] != null;
    }

    static void unloadSound(int soundId) {
        if (enabled && soundId >= 0) {
            soundData[soundId] = null;
        }
    }

    static void resumeThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    static final void stopSound(int slot) {
        sendEvent(slot, 2, -1, -1, -1, -1);
    }

    /**
     * Queues a stop-and-release for every slot. While the engine is paused it also drains the
     * queue at once on the calling thread; stop events are acted on even when paused, play events
     * are not.
     */
    static void stopAll() {
        for (int slot = 0; slot < maxPlayers; slot++) {
            sendEvent(slot, 4, -1, -1, -1, -1);
        }
        if (GameEngine.isPaused) {
            processQueue();
        }
    }

    static void resetTimeout(int mode) {
        if (enabled) {
            timeout = 100;
            try {
                for (int i = 0; i < maxPlayers; i++) {
                    int v = loopCount[i];
                    if (enabled && players[i] == null) {
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same as stopAll, with any exception swallowed.
     */
    static void flush() {
        try {
            stopAll();
            if (GameEngine.isPaused) {
                processQueue();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when init has run, slot is in range and its Player reports STARTED.
     */
    protected static boolean isPlaying(int slot) {
        if (!enabled) {
            return false;
        }
        if (slot >= maxPlayers || players[slot] == null) {
            return false;
        }
        return players[slot].getState() == javax.microedition.media.Player.STARTED;
    }

    /**
     * Duration of the current frame as frame time × 40, e.g. 3 gives 120; 0 when there is no
     * sequence.
     */
    private int currentTicks() {
        return sequence >= 0 ? mapSource.getAnimFrameTime(sequence, frame) * tickScale : 0;
    }

    // Wraps an index into the 7-entry event ring.
    private static final int wrapIndex(int v) {
        while (v >= 7) {
            v -= 7;
        }
        while (v < 0) {
            v += 7;
        }
        return v;
    }

    private static synchronized void processQueue() {
        if (enabled && !updating) {
            // The method is synchronized, so a second caller, such as stopAll while paused, waits
            // for the current drain to finish instead of draining the queue at the same time.
            updating = true;
            for (int slot = 0; slot < maxPlayers; slot++) {
                popEvent(slot, command);
                if (command[5] > 0) {
                    // A slot marked started whose Player has stopped by itself drops back to
                    // prepared, so prepareSlot treats it as free.
                    if (state[slot] == 2) {
                        boolean playing = false;
                        try {
                            playing = isPlaying(slot);
                        } catch (Exception ex) {
                        }
                        if (!playing) {
                            state[slot] = 1;
                        }
                    }
                    // Handles every event queued at entry; each pop reports the count before
                    // removal, so the loop ends on the pop that finds the ring empty. pushEvent
                    // shares the class lock, so the ring cannot grow mid-drain. Exceptions are
                    // caught per event, so one failing call does not abandon the rest.
                    while (command[5] > 0) {
                        try {
                            switch (command[0]) {
                                case 1 -> prepareSlot(slot, command[1], command[2]);
                                case 2 -> releasePlayer(slot);
                                case 3 -> {
                                    int soundId = command[1];
                                    int pos = command[2];
                                    int loops = command[4];
                                    int volume = command[3];
                                    // Play requests are dropped while the engine is paused,
                                    // including when it pauses during preparation.
                                    if (!GameEngine.isPaused) {
                                        prepareSlot(slot, soundId, pos);
                                        if (!GameEngine.isPaused && state[slot] == 1 && players[slot] != null) {
                                            // A loop value of 0 becomes -1, which the media API
                                            // treats as looping indefinitely.
                                            if (loops == 0) {
                                                players[slot].setLoopCount(-1);
                                            } else {
                                                players[slot].setLoopCount(loops);
                                            }
                                            players[slot].start();
                                            state[slot] = 2;
                                            // Stores command[3] in loopCount and the loop value in
                                            // volume, and keeps the position value that gates
                                            // later prepareSlot calls.
                                            SoundMixer.loopCount[slot] = volume;
                                            SoundMixer.volume[slot] = loops;
                                            SoundMixer.position[slot] = pos;
                                            currentSound[slot] = soundId;
                                        }
                                    }
                                }
                                case 4 -> {
                                    if (players[slot] != null) {
                                        players[slot].stop();
                                        state[slot] = 1;
                                        releasePlayer(slot);
                                    }
                                }
                                // Events 5 and 6 pause a started player and resume a paused one;
                                // in any other state they have no effect.
                                case 5 -> {
                                    if (state[slot] == 2 && players[slot] != null) {
                                        players[slot].stop();
                                        state[slot] = 3;
                                    }
                                }
                                case 6 -> {
                                    if (state[slot] == 3 && players[slot] != null) {
                                        players[slot].start();
                                        state[slot] = 2;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                        popEvent(slot, command);
                    }
                }
            }
            updating = false;
        }
    }

    /**
     * Stops, deallocates and closes the slot's player, then marks the slot empty; state and
     * currentSound are reset even when no player exists.
     */
    private static void releasePlayer(int slot) {
        if (enabled) {
            if (players[slot] != null) {
                players[slot].stop();
                players[slot].deallocate();
                players[slot].close();
                players[slot] = null;
            }
            state[slot] = 0;
            currentSound[slot] = -1;
        }
    }

    /**
     * With no sequence it returns -1 and leaves frame unchanged; otherwise it stores the wrapped
     * frame and clears the accumulator.
     */
    final int wrapFrame(int idx) {
        if (sequence < 0) {
            return idx = -1;
        }
        int limit = frameCount();
        // Values at or above the count are wrapped back into range, e.g. 7 with 5 frames becomes
        // 2; negative values pass through unchanged.
        while (limit > 0 && idx >= limit) {
            idx -= limit;
        }
        frame = idx;
        accumulator = 0;
        return idx;
    }

    /**
     * Puts the instance back to no source, no sequence and finished, so isFinished is true and
     * draw does nothing.
     */
    final void reset() {
        offsetX = 0;
        offsetY = 0;
        sequence = noSound;
        frame = 0;
        mapSource = null;
        lastFrame = 0;
        accumulator = 0;
        repeatsLeft = 1;
        savedFrame = -1;
        finished = true;
    }

    /**
     * Restarts only when finished or given a different id; setting the running sequence again
     * keeps its progress. A loops value of 1 plays once, 3 plays three times, and 0 or less
     * repeats forever.
     */
    final void setSequence(int seqId, int loops) {
        if (finished || seqId != sequence) {
            sequence = seqId;
            wrapFrame(0);
            repeatsLeft = loops - 1;
            finished = false;
        }
    }

    /**
     * Always plays seq once, whatever loops and force are.
     */
    final void startSequence(int seq, int loops, boolean force) {
        setSequence(seq, 1);
    }

    /**
     * Setting a source selects no sequence (-1); because wrapFrame returns early for it, frame
     * keeps its old value.
     */
    final void setSource(BitmapFont2 src) {
        mapSource = src;
        if (src != null) {
            setSequence(noSound, -1);
        } else {
            sequence = noSound;
        }
    }

    final int currentId() {
        return mapSource != null && sequence != noSound ? mapSource.getAnimFrameId(sequence, frame) : -1;
    }

    /**
     * Steps past each frame whose duration the accumulator already covers, then adds elapsed, so
     * time only takes effect on the next call. With 120-tick frames and steps of 50, the
     * accumulator reads 50, 100, 150 and the frame advances on the fourth call, leaving 30 + 50 =
     * 80. At the last frame it restarts while repeats remain, or else finishes; a zero duration
     * stops stepping.
     */
    final void advance(int elapsed) {
        if (!finished && sequence >= 0) {
            int duration = currentTicks();
            if (duration != 0) {
                while (accumulator >= duration) {
                    accumulator -= duration;
                    if (frame < mapSource.getAnimFrameCount(sequence) - 1) {
                        frame++;
                    } else if (repeatsLeft != 0) {
                        if (repeatsLeft > 0) {
                            repeatsLeft--;
                        }
                        frame = 0;
                    } else {
                        finished = true;
                        break;
                    }
                    duration = currentTicks();
                    if (duration == 0) {
                        break;
                    }
                }
                accumulator += elapsed;
            }
        }
    }

    final int frameCount() {
        return sequence >= 0 ? mapSource.getAnimFrameCount(sequence) : -1;
    }

    /**
     * A sequence set to repeat forever never reports finished; with no sequence it reports true.
     */
    final boolean isFinished() {
        if (sequence < 0) {
            return true;
        }
        return repeatsLeft < 0 ? false : finished;
    }

    /**
     * When savedFrame is set, the source's frame is swapped for it during the draw and restored
     * afterwards.
     */
    final void draw() {
        if (sequence >= 0 && !finished) {
            if (savedFrame != -1) {
                int stored = mapSource.getFrame();
                mapSource.setFrame(savedFrame);
                mapSource.drawAnimFrame(GameEngine.graphics, sequence, frame, offsetX, offsetY, 0, 0, 0);
                mapSource.setFrame(stored);
            } else {
                mapSource.drawAnimFrame(GameEngine.graphics, sequence, frame, offsetX, offsetY, 0, 0, 0);
            }
        }
    }

    /**
     * Drains the queue about every 41 ms for as long as thread is non-null; interrupted sleeps are
     * ignored.
     */
    @Override
    public final void run() {
        while (thread != null) {
            processQueue();
            long sleep = 41;
            try {
                Thread.sleep(sleep);
            } catch (Exception ex) {
            }
        }
    }
}
