/*
 * Plays sound samples on two audio channels, and also steps and draws frame animations. Callers
 * post commands into a ring per channel that holds seven five-int slots. A worker thread started
 * by initialize calls processQueue every 3 ms; it dequeues each command and drives that channel's
 * javax.microedition.media Player through prepare, start, stop and release. All channel arrays,
 * queues and sample bytes are static and shared, and the busy flag stops the worker and callers
 * such as stopAll from running a queue pass at the same time. Each instance holds its own
 * animation state: advance builds up time and moves frameIndex, and render draws the current frame
 * from a BitmapFont2 source.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AdpcmSoundPlayer implements Runnable
{
   private static short stepTable[] = {
       
        7, 8, 9, 10, 11, 12, 13, 14, 
        16, 17, 19, 21, 23, 25, 28, 31, 
        34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143,
        157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 
        724, 796, 876, 963, 1060, 1166, 1282, 1411,
        1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 
        3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,  
        15289,  16818,  18500,  20350, 22385, 24623, 27086, 29794, 
        32767
   };
   
    // check if sound is currently playing
    protected static boolean isPlaying(int soundId) {
        // 400 is Player.STARTED, so this is true only while the channel's player has been started
        // and has not stopped or reached its end. Ids at or above maxChannels give false.
        if(!initialized)
            return false;
        else if(soundId < maxChannels && players[soundId] != null)
            return players[soundId].getState() == 400;
        else
            return false;
    }

    /**
     * Readies channel i for sample j with compare value k, the value kept in startTimes. A started
     * channel whose stored value is below k is left alone: stored 50 with k 100 returns at once,
     * while k 30 replaces the sound. A channel that already holds sample j is reused. Otherwise
     * the old player is released and a new one is created from the sample bytes, then realized and
     * prefetched. On any failure the channel stays released with state 0.
     */
    private static void prepare(int i, int j, int k){
        if(channelStates[i] == 2 && startTimes[i] < k){
            return;
        }
        if(playingSample[i] == j && channelStates[i] != 0) return;

        releaseChannel(i);
        if(players[i] == null){
            if(sampleData[j] == null)
                return;

            try{
                players[i] = Manager.createPlayer(
                    (new ByteArrayInputStream(sampleData[j])), GraphicsUtil.contentType(sampleRates[j]));
            }catch(Exception e){
                return;
            }
        }
        if(players[i] != null){
            try{
                players[i].realize();
                players[i].prefetch();
            }catch(Exception e){
                return;
            }
            channelStates[i] = 1;
            playingSample[i] = j;
        }
    }

    /**
     * Queues a play (opcode 3) of sample j on channel i; a negative j is ignored. The slots become
     * sample j, compare value i1, 100, and loop count k, where k 0 later means endless looping.
     */
    static void queuePlay(int i, int j, int k, int l, int i1){
        if(j < 0){
            return;
        } 
        else{
            post(i, 3, j, i1, 100, k);
            return;
        }
    }
    
    /**
     * Appends a command to the ring of channel index. When seven commands are already queued, the
     * oldest is dropped by moving the head. Before appending, each queued entry with the same
     * opcode is cancelled by zeroing its opcode. For opcodes 3 and 1, an entry survives when its
     * third slot is below j: a queued play with value 5 is cancelled by a new play with value 3
     * but kept against value 8. Zeroed entries are still dequeued, but they match no case in
     * processQueue.
     */
    private static synchronized void enqueue(int opcode, int index, int i, int j, int k, int l){
        if(!initialized){
            return;
        }
        if(queueCount[index] >= 7){
            queueHead[index] = wrapIndex(queueHead[index] + 1);
            queueCount[index]--;
        }
        int subOpcodes = queueHead[index];
        int queueSize = queueCount[index];
        // Slot just past the newest entry: head 5 with 3 entries gives wrapIndex(8) = 1.
        int lastIndex = wrapIndex(subOpcodes + queueSize);

        int i2 = 0;
        do{
            if(i2 >= queueSize){
                int j2 = slotIndex(index, lastIndex);
                commandQueue[j2] = opcode;
                commandQueue[j2+ 1] = i;
                commandQueue[j2 + 2] = j;
                commandQueue[j2 + 3] = k;
                commandQueue[j2 + 4] = l;
                queueCount[index]++;
                return;
            }
            // Walks the existing entries from newest back to oldest.
            int k2 = slotIndex(index, wrapIndex((lastIndex - i2) - 1));
            if(commandQueue[k2] == opcode &&
                ( (opcode != 3 && opcode != 1) || commandQueue[k2 + 2] >= j)){
                commandQueue[k2] = 0;
            }
            i2++;
        } while(true);
    }
    
    /**
     * Copies the head command of channel i into ai[0..4] and removes it. ai[5] gets the count
     * before removal, so a positive ai[5] means ai[0..4] holds a new command. A 0 means the ring
     * was empty and ai[0..4] is unchanged.
     */
    private static synchronized void dequeue(int i, int ai[]){
        ai[5] = queueCount[i];
        if(queueCount[i] > 0){
            int b = slotIndex(i, queueHead[i]);
            System.arraycopy(commandQueue, b, ai, 0, 5);

            queueHead[i] = wrapIndex(queueHead[i] + 1);
            queueCount[i]--;
        }
    }
    /**
     * Reads sample i from source s through GraphicsUtil. The bytes and GraphicsUtil.lastSize are
     * kept only when non-empty data came back, so a failed read leaves any earlier sample in
     * place. i must be below sampleCount (33).
     */
    static void loadSample(String s, int i, boolean flag){
        if(!initialized || i < 0)
            return;
        GraphicsUtil.selectSource(s);
        byte binaryData[] = GraphicsUtil.readBytes(i);

        int sampleRate = GraphicsUtil.lastSize;
        if(initialized && binaryData != null && binaryData.length > 0){
            sampleData[i] = binaryData;
            sampleRates[i] = sampleRate;
        }
    }
    
    /**
     * Start of slot j of channel i in commandQueue, which holds 7 slots of 5 ints per channel.
     * Channel 1, slot 2 gives 35 + 10 = 45.
     */
    private static final int slotIndex(int i, int j){
        return i * 7 * 5 + j * 5;
    }

    /**
     * Takes the channel first and the opcode second, and hands them to enqueue in the opposite
     * order.
     */
    private static void post(int i, int j, int k, int l, int i1, int j1){
        enqueue(j, i, k, l, i1, j1);
    }
    
    /**
     * The arrays are sized by the class constant maxChannels (2), and the sample tables hold 33
     * entries. initialized is set before the worker thread starts, so the worker's first
     * processQueue pass can claim the queue.
     */
    static void initialize(int maxChannels){
        players = new Player[AdpcmSoundPlayer.maxChannels];
        playingSample = new int[AdpcmSoundPlayer.maxChannels];
        startTimes = new int[AdpcmSoundPlayer.maxChannels];
        channelStates = new int[AdpcmSoundPlayer.maxChannels];
        durations = new int[AdpcmSoundPlayer.maxChannels];
        volumes = new int[AdpcmSoundPlayer.maxChannels];
        commandQueue = new int[AdpcmSoundPlayer.maxChannels * 7 * 5];
        queueHead = new int[AdpcmSoundPlayer.maxChannels];
        queueCount = new int[AdpcmSoundPlayer.maxChannels];
        pendingCommand = new int[6];

        for(int i = 0; i < AdpcmSoundPlayer.maxChannels; i++){
            // -1 marks a channel with no sample, so prepare never matches it against a real sample
            // index.
            playingSample[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        sampleCount = 33;
        sampleData = new byte[sampleCount][];
        sampleRates = new int[sampleCount];
        delay = 100;
        initialized = true;
        instance = new AdpcmSoundPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * True only after loadSample has stored bytes for i and unloadSample has not cleared them; i
     * must not be negative.
     */
    static boolean isLoaded(int i){
        return sampleData != null && i < sampleData.length && sampleData[i] != null;
    }

    static void unloadSample(int i){
        if(!initialized || i < 0)
            return;
        sampleData[i] = null;
        System.gc();
    }
    
    /**
     * Opcode 2 makes the worker release the channel's player on its next pass.
     */
    static final void stopChannel(int i){
        post(i, 2, -1, -1, -1, -1);
    }
    
    static void restartThread(){
        if(thread != null && !thread.isAlive()){
            thread.start();
        }
    }
    
    static void resetDelay(int i){
        if(!initialized)
            return;
        delay = 100;
        
        try{
            for(int i1 = 0; i1 < AdpcmSoundPlayer.maxChannels; i1++)
            {
                int amount = durations[i1];
                if(initialized)
                if(players[i1] == null)
                {
                }
            }
        } catch(Exception exception) { }
        
    }
    
    /**
     * Queues opcode 4 (stop and release) on every channel. It then runs a pass on this thread when
     * GraphicsUtil.soundEnabled is set. If the worker already holds busy, that pass does nothing
     * and the worker runs the commands instead.
     */
    static void stopAll(){
        for(int ch = 0; ch < AdpcmSoundPlayer.maxChannels; ch++){
            post(ch, 4, -1, -1, -1, -1);
        }
        if(GraphicsUtil.soundEnabled)
            processQueue();
    }

    /**
     * Brings an index into 0..6 in whole steps of 7: 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapIndex(int i){
        for(; i >= 7; i -= 7);
        for(; i < 0; i += 7);
        return i;
    }
    
    static void flush(){
        try{
            stopAll();
            if(GraphicsUtil.soundEnabled)
                processQueue();
        } catch(Exception exception) { }
    }
    
    /**
     * Length of the current frame in time units: the source's value for this sample and frame
     * times volumeScale (40), so 3 gives 120. Returns 0 when no sample is set.
     */
    private int frameTicks(){
        if(sampleIndex < 0)
            return 0;
        return  sound.getCharAdvanceAt(sampleIndex, frameIndex) * volumeScale;
    }
    
    /**
     * Stops, deallocates and closes the channel's player, ignoring a failed stop, then marks the
     * channel released (state 0, no sample). soundId must be below maxChannels.
     */
    private static void releaseChannel(int soundId){
        if(!initialized)
            return;

        if(players[soundId] != null){
            try{ players[soundId].stop(); }catch(Exception e){ }
            players[soundId].deallocate();
            players[soundId].close();
            players[soundId] = null;
            System.gc();
        }
        channelStates[soundId] = 0;
        playingSample[soundId] = -1;
    }

    /**
     * Runs one pass over the queues of all channels. The busy flag is tested and set under the
     * class lock, so only one thread runs the body at a time. A caller that finds the flag taken
     * returns without doing anything.
     */
    private static void processQueue(){
      boolean claimed;
      synchronized(AdpcmSoundPlayer.class){
        claimed = initialized && busy == false;
        if(claimed)
          busy = true;
      }
      if (claimed){
        for(int i = 0; i < maxChannels; i++){
            dequeue(i, pendingCommand); //pendingCommand[pendingCommand.length -1] is the queue length...
            if(pendingCommand[5] <= 0)
                continue;

            // A channel marked started whose player has since stopped goes back to state 1, so
            // prepare no longer treats it as playing.
            if(channelStates[i] == 2){
                boolean isPlaying = false;
                try{ isPlaying = isPlaying(i); }catch(Exception e){ }
                if(!isPlaying){
                    channelStates[i] = 1;
                }
            }

            while(pendingCommand[5] > 0){ // while queue length > 0 ...
                // Each command runs in its own try. A failing player call drops only that command,
                // and the loop still dequeues the next one.
                try{
                    switch(pendingCommand[0]){
                        // Play: prepares the channel, then starts it from time 0 only when prepare
                        // left it in state 1 with a player. A loop count of 0 becomes -1
                        // (endless). The compare value is stored in startTimes for later prepare
                        // calls.
                        case 3:
                            {
                                int sampleIndex = pendingCommand[1];
                                int commandTime = pendingCommand[2];
                                int i2 = pendingCommand[4];
                                int i1 = pendingCommand[3];
                                if(!GraphicsUtil.soundEnabled ){
                                    prepare(i, sampleIndex, commandTime);
                                    if(!GraphicsUtil.soundEnabled && channelStates[i] == 1 && players[i] != null){
                                        if(i2 == 0)
                                            players[i].setLoopCount(-1);
                                        else{
                                            players[i].setLoopCount(i2);
                                        }
                                        players[i].setMediaTime(0L);
                                        players[i].start();
                                        
                                        channelStates[i] = 2;
                                        durations[i] = i1;
                                        volumes[i] = i2;
                                        startTimes[i] = commandTime;
                                        playingSample[i] = sampleIndex;
                                    }
                                }
                            }
                            break;

                        case 2:
                            releaseChannel(i);
                            break;

                        case 1:
                            prepare(i, pendingCommand[1], pendingCommand[2]);
                            break;

                        // Pause: stops a started player and marks it 3, so opcode 6 can start it
                        // again from where it stopped.
                        case 5:
                            if(channelStates[i] == 2 && players[i] != null){
                                players[i].stop();
                                channelStates[i] = 3;
                            }
                            break;

                        case 6:
                            if(channelStates[i] == 3 && players[i] != null){
                                players[i].start();
                                channelStates[i] = 2;
                            }
                            break;

                        // Stop: the channel ends released with state 0, because releaseChannel
                        // overwrites the 1 set just before.
                        case 4:
                            if(players[i] != null){
                                players[i].stop();
                                channelStates[i] = 1;
                                releaseChannel(i);
                            }
                            break;
                    }
                } catch(Exception _ex) { }
                // Fetches the next command; the loop ends when this dequeue finds the ring empty.
                dequeue(i, pendingCommand);
            }
        }//for

        synchronized(AdpcmSoundPlayer.class){
          busy = false;
        }
      }
    }//processQueue

    /**
     * Sets the frame to i and clears the time accumulator, then returns the frame used. With no
     * sample it returns -1 and changes nothing.
     */
    final int seekFrame(int i){
        if(sampleIndex < 0)
            i = -1;
        else{
            int j = getFrameCount();
            // Wraps an index at or above the frame count back into range, e.g. 7 with 5 frames becomes
            // 2; a negative index is not changed.
            for(; j > 0 && i >= j; i -= j);
            frameIndex = i;
            accumulator = 0;
        }
        return i;
    }
    
    /**
     * Clears the instance to no sample and finished, with one remaining loop. Pitch and volume
     * become -1, which render treats as unset.
     */
    final void reset(){
        originX = 0;
        originY = 0;
        sampleIndex = noSample;
        frameIndex = 0;
        sound = null;
        tick = 0;
        accumulator = 0;
        loopsRemaining = 1;
        groupId = -1;
        finished = true;
        pitch = -1;
        volume = -1;
    }
    
    /**
     * Starts sample i for j passes; a call for the sample already running is ignored, so that
     * sample does not restart. loopsRemaining becomes j - 1: j = 1 gives 0 (one pass) and j = 3
     * gives 2. A j of 0 or less gives a negative count, which advance never counts down, so the
     * sample loops endlessly.
     */
    final void play(int i, int j){
        if(!finished && i == sampleIndex)
            return;

        sampleIndex = i;
        seekFrame(0);
        loopsRemaining = j - 1;
        finished = false;
    }
    
    /**
     * Plays sample i for a single pass.
     */
    final void playOnce(int i, int j, boolean flag){
        play(i, 1);
    }
    
    /**
     * With a source, play(noSample, -1) leaves no sample selected, so advance and render do
     * nothing until play picks a sample.
     */
    final void setSource(BitmapFont2 font){
        sound = font;
        if(font != null)
        {
            play(noSample, -1);
        } else
        {
            sampleIndex = noSample;
        }
    }

    /**
     * Asks the source for a value at the current sample and frame; returns -1 when there is no
     * source or no sample.
     */
    final int getPosition(){
        if(sound == null || sampleIndex == noSample)
            return -1;
        else
            return sound.getFrameIndex(sampleIndex, frameIndex);
    }
    
    /**
     * Steps through frames using time already stored, then adds i, so this call's delta takes
     * effect on the next call. Each step subtracts the current frame length: frames of 120 and a
     * stored 250 move two frames and leave 10. At the last frame, a count of 0 marks the animation
     * finished, a positive count is reduced and the frame wraps to 0, and a negative count wraps
     * forever. A frame length of 0 stops the stepping.
     */
    final void advance(int i){
        if(finished || sampleIndex < 0)
            return;
        int k = frameTicks();

        if(k == 0)
            return;

        for(; accumulator >= k; k = frameTicks())
        {
            accumulator -= k;
            if(frameIndex < sound.getCharAdvance(sampleIndex) - 1)
                frameIndex++;
            
            else
            {
                if(loopsRemaining == 0)
                {
                    finished = true;
                    break;
                }
                
                if(loopsRemaining > 0)
                    loopsRemaining--;
                
                frameIndex = 0;
            }
            k = frameTicks();
            if(k == 0)
                break;
        }

        accumulator += i;
    }
    
    /**
     * Frame count of the current sample from the source, or -1 with no sample. A set sample needs
     * a non-null source.
     */
    final int getFrameCount(){
        return sampleIndex >= 0 ? sound.getCharAdvance(sampleIndex) : -1;
    }
    
    /**
     * No sample counts as finished, and an endless loop (negative count) is never finished.
     */
    final boolean isFinished(){
        return sampleIndex < 0 ? true : loopsRemaining < 0 ? false : finished;
    }
    
    /**
     * A pitch other than -1 and 100 selects GraphicsUtil mode 13, with pitch as its level and
     * volume in params[13][2]. Otherwise a set volume selects mode 12, with volume in
     * params[12][1]. With a groupId, the source's current frame is switched to it for the draw and
     * restored afterwards.
     */
    final void render(){
        if(sampleIndex < 0 || finished)
            return;

        if(pitch != -1 && pitch != 100){
            GraphicsUtil.setMode(13, false);
            GraphicsUtil.setLevel(pitch);
            if(volume != -1){
                GraphicsUtil.params[13][2] = volume;
            }
        } else if(volume != -1){
            GraphicsUtil.setMode(12, false);
            GraphicsUtil.params[12][1] = volume;
        }

        if(groupId != -1){
            int index = sound.getCurrentFrame();
            sound.setCurrentFrame(groupId);
            sound.drawFrameTransformed(GraphicsUtil.renderBuffer, sampleIndex, frameIndex, originX, originY, 0, 0, 0);
            sound.setCurrentFrame(index);
        } else {
            sound.drawFrameTransformed(GraphicsUtil.renderBuffer, sampleIndex, frameIndex, originX, originY, 0, 0, 0);
        }

        GraphicsUtil.flags &= ~0x1f7e0;
    }
    
    final void advanceDefault(){
        advance(GraphicsUtil.frameDelta);
    }
    
    /**
     * Worker loop: runs a queue pass every 3 ms for as long as thread is non-null.
     */
    @Override
    public final void run(){
        long millis = 0;
        for(;thread != null;){
            processQueue();
            millis = 3;
            try{
                Thread.sleep(millis);
            }catch(Exception e){}
                
        }
    }
    /**
     * Places the instance at (i, j) and attaches font as its source.
     */
    AdpcmSoundPlayer(BitmapFont2 font, int i, int j){
        reset();

        originX = i;
        originY = j;
        setSource(font);
    }
    
    AdpcmSoundPlayer(){
        reset();
    }
    private static Player[] players;
    private static int[] playingSample;
    private static int[] startTimes;
    /**
     * State of each channel: 0 released, 1 prepared or stopped, 2 started, 3 paused by opcode 5.
     */
    private static int[] channelStates;
    /**
     * Command rings with 7 slots of 5 ints per channel: an opcode followed by four arguments.
     */
    private static int[] commandQueue;
    /**
     * Ring start index for each channel; queueCount holds the number of queued commands.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Scratch for dequeue: five command ints, plus the queue count at index 5.
     */
    private static int[] pendingCommand;
    private static int sampleCount;
    private static byte sampleData[][];
    private static int sampleRates[];
    private static int volumes[];
    private static int durations[];
    private static int delay;
    private static short indexTable[] = {-1, -1, -1, -1, 2, 4, 6, 8,
       -1, -1, -1, -1, 2, 4, 6, 8};

    private static boolean initialized;
    /**
     * Set while a processQueue pass runs; read and written only under the class lock.
     */
    private static boolean busy;
    private static Thread thread;
    private static AdpcmSoundPlayer instance; 

    /**
     * Multiplier that turns the source's frame value into time units for advance.
     */
    private static int volumeScale = 40;

    /**
     * Sample index meaning none; any negative sampleIndex turns off advance and render.
     */
    private static int noSample = -1;
    
    private static final int maxChannels = 2;
    private static boolean paused = false;
    
    BitmapFont2 sound;
    int sampleIndex;
    int frameIndex;
    int groupId;
    private int tick;
    private int accumulator;
    private int loopsRemaining;
    private boolean finished;
    private int volume;
    private int pitch;
    int originX;
    int originY;
}
