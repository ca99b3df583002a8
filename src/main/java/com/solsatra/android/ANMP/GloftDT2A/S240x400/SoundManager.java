/*
 * Plays sounds on two channels through MMAPI Players, and separately times and draws
 * SpriteRenderer frame sequences. Callers push commands into a per-channel ring, which holds seven
 * slots of five ints each. A thread started by init drains these rings every 3 ms in updateSound,
 * which loads, starts, pauses or frees players and tracks each channel's state, sound and
 * priority. A sound loaded with keepLoaded gets a cached player that is reused; any other sound
 * gets a player built from its bytes at play time, closed when stopped. Each instance steps and
 * renders one sequence.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager implements Runnable
{

  /**
   * Sound index bound to each channel, or -1 when the channel is empty.
   */
  private static int currentSound[];

  /**
   * Priority of each channel's playing sound. A lower number wins.
   */
  private static int priority[];

  private static int state[];

  private static int volumes[];

  private static int loops[];

  private static final int channels = 2;

  private static Player players[];

  private static Player loadedPlayers[];

  /**
   * Each slot holds command, sound, priority, volume and loop count. Channel c uses ints c × 35 up
   * to c × 35 + 34.
   */
  private static int queues[];

  /**
   * Slot of each channel's oldest pending command.
   */
  private static int queueRead[];

  private static int queueCount[];

  /**
   * Stops the thread and the direct calls from stopAll and flush from running updateSound at the
   * same time.
   */
  private static volatile boolean updating = false;

  /**
   * Indexes 0–4 hold the dequeued command, and index 5 holds the queue length before that dequeue.
   */
  private static int pendingCommand[];

  private static boolean enabled = false;

  private static int masterVolume;

  private static int tempo = 71;
  private static int soundCount;
  private static int noSound = -1;
  /**
   * Raw bytes of sounds that have no cached player. The player for such a sound is built from
   * these bytes when it plays.
   */
  private static byte soundData[][];
  /**
   * Archive chunk flag of each sound, turned into the player content type through
   * GameEngine.getString.
   */
  private static int soundType[];

  int frame, x, y, layer;

  private boolean over;

  /**
   * Elapsed time that has not yet been spent on frame steps.
   */
  private int tickDebt;

  /**
   * Repeats left after the current pass. Any negative value means endless looping.
   */
  private int loopsLeft;

  SpriteRenderer data;

  int seqIndex;

  private static Thread playerThread;

  private static SoundManager instance;

  private int priorityLevel;

  private static final int SM_EMPTY = 0;

  private static final int SM_LOADED = 1;

  private static final int SM_PLAYING = 2;

  private static final int SM_PAUSED = 3;

  private static final int COMMAND_NONE = 0;

  private static final int COMMAND_LOAD = 1;

  private static final int COMMAND_STOP = 2;

  private static final int COMMAND_PLAY = 3;

  private static final int COMMAND_DEALLOC = 4;

  private static final int COMMAND_PAUSE = 5;

  private static final int COMMAND_RESUME = 6;

  static void init(int _sm_priorityChannels)
  {
    // Set up how many channels to use
    players = new Player[channels];
    // 32 sound slots, so seq must stay below 32 everywhere.
    loadedPlayers = new Player[32];
    currentSound = new int[channels];
    priority = new int[channels];
    state = new int[channels];
    volumes = new int[channels];
    loops = new int[channels];
    queues = new int[channels * 7 * 5];
    queueRead = new int[channels];
    queueCount = new int[channels];
    pendingCommand = new int[6];

    for (int i = 0; i < channels; i++) {
      currentSound[i] = -1;
      queueRead[i] = 0;
      queueCount[i] = 0;
    }

    soundCount = 32;
    soundData = new byte[32][];
    soundType = new int[soundCount];
    masterVolume = 100;

    enabled = true;

    instance = new SoundManager();
    playerThread = new Thread(instance);
    playerThread.start();
  }

  SoundManager()
  {
    clearState();
  }

  static void resumeThread()
  {
    // Does nothing when no thread was created or when it is still running.
    if (playerThread == null || playerThread.isAlive()) {
      return;
    }
    playerThread.start();
  }

  private static void setChannelSound(int ch, int seq, int priority)
  {
    // Check sound priority hierarchy
    if (SoundManager.state[ch] == SM_PLAYING && SoundManager.priority[ch] < priority) {
      return;
    }

    // Check if we are already playing the sound
    if (currentSound[ch] == seq && (SoundManager.state[ch] != SM_EMPTY)) {
      return;
    }

    int oldSound = currentSound[ch];
    // The old player is released before the new one is bound, so the channel never holds two
    // players.
    stopPlayer(ch);

    players[ch] = loadedPlayers[seq];

    if (players[ch] == null) {

      if (soundData[seq] == null) {
        return;
      }

      players[ch] = Manager.createPlayer(new ByteArrayInputStream(soundData[seq]),
              GameEngine.getString(soundType[seq]));
    }

    if (players[ch] == null) {
      return;
    }

    // The player is realized and prefetched so that a later start begins without a load delay.
    players[ch].realize();
    players[ch].prefetch();
    state[ch] = SM_LOADED;
    currentSound[ch] = seq;

    if (oldSound >= 0 && oldSound < soundCount) {
      int oldState = !enabled ? -1 : (oldSound < 0 || oldSound >= soundCount || loadedPlayers == null) ? -1 : (loadedPlayers[oldSound] != null) ? loadedPlayers[oldSound].getState() : -1;

      // 400: the previous sound's player is still started
      if (oldState == 400) {
        loadedPlayers[oldSound].stop();
      }
    }
  }

  /**
   * With keepLoaded the player is built now and the bytes are dropped. Otherwise the bytes stay,
   * and a player is built when the sound plays.
   */
  static void loadSound(String resourceName, int seq, boolean keepLoaded)
  {
    if(!enabled || seq < 0) return;
  
    GameEngine.openArchive(resourceName);

    byte tmp[] = GameEngine.loadChunk(seq);
    int type = GameEngine.chunkFlag;

    if(!enabled) return;

    if (tmp == null || tmp.length <= 0) {
      return;
    }

    soundData[seq] = tmp;
    soundType[seq] = type;

    if (keepLoaded) {
      loadedPlayers[seq] = Manager.createPlayer(new ByteArrayInputStream(soundData[seq]),
              GameEngine.getString(soundType[seq]));
      soundData[seq] = null;
    }
  }

  static boolean isLoaded(int seq)
  {
    if (soundData != null && seq < soundData.length && soundData[seq] != null) {
      return true;
    }
    if (loadedPlayers != null && seq < loadedPlayers.length && loadedPlayers[seq] != null) {
      return true;
    }
    return false;
  }

  static void unloadSound(int seq)
  {
    if(!enabled || seq < 0) return;

    soundData[seq] = null;

    if (loadedPlayers != null && loadedPlayers[seq] != null) {
      loadedPlayers[seq].close();
    }

    // Channels still bound to this sound are marked empty and detached here; a player built on
    // demand is closed here, a cached one was already closed above.
    Player cached = loadedPlayers[seq];
    loadedPlayers[seq] = null;
    int s;
    for (int i = 0; i < channels; i++) {
      s = enabled && currentSound != null ? currentSound[i] : -1;

      if (seq == s) {
        state[i] = SM_EMPTY;
        if (players[i] != null && players[i] != cached) {
          players[i].close();
        }
        players[i] = null;
      }
    }
  }

  static void enqueueSound(int channel, int sound, int loopCount, int extra, int priority)
  {
    if (sound < 0) {
      return;
    }

    // Volume is always queued as 100. A loop count of 0 is later played as endless.
    pushCommand(channel, COMMAND_PLAY, sound, priority, 100, loopCount);
  }

  static final void stopChannel(int channel)
  {
    pushCommand(channel, COMMAND_STOP, -1, -1, -1, -1);
  }

  static void stopAll()
  {
    for (int i = 0; i < channels; i++) {
      pushCommand(i, COMMAND_DEALLOC, -1, -1, -1, -1);
    }

    // While paused, the queue is drained at once on the caller's thread.
    if (GameEngine.paused) updateSound();
  }

  static void reset(int level)
  {
    if(!enabled) return;

    masterVolume = 100;

    try {
      for(int i = 0; i < channels; i++) {
        int vol = volumes[i];

        if (enabled && players[i] == null) {
        }
      }
    }
    catch (Exception e) {

    }
  }

  static void flush()
  {
    try {
      stopAll();

      if (GameEngine.paused) updateSound();
    }
    catch (Exception e) {

    }
  }

  private static final int bufferOffset(int channel, int slot)
  {
    // Example: channel 1, slot 2 gives 35 + 10 = 45.
    return channel * 7 * 5 + slot * 5;
  }

  /**
   * A modulo-7 that also handles negatives: 8 becomes 1 and -1 becomes 6.
   */
  private static final int wrapSlot(int slot)
  {
    while (slot >= 7)
      slot -= 7;

    while (slot < 0)
      slot += 7;

    return slot;
  }

  /**
   * When the ring is full, the oldest pending command is dropped before the new one is written, so
   * queueCount never grows past 7.
   */
  private static synchronized void enqueueCommand(int channel, int command, int sound, int priority, int volume, int loopCount)
  {
    if(!enabled) return;
    int tmpIndex, index;

    if (queueCount[channel] >= 7) {
      queueRead[channel] = wrapSlot(queueRead[channel] + 1);
      queueCount[channel]--;
    }

    int rd = queueRead[channel];
    // The next free slot follows the newest pending command.
    int wr = rd + queueCount[channel];
    wr = wrapSlot(wr);
    int count = queueCount[channel];

    // Scans the pending commands from newest to oldest. A cancelled entry keeps its slot and its
    // count as COMMAND_NONE, which updateSound skips. Example: a queued PLAY at priority 3 is
    // cancelled by a new PLAY at 1, while one queued at 0 is kept.
    for (int i = 0; i < count; i++) {
      index = wrapSlot(wr - i - 1);
      tmpIndex = bufferOffset(channel, index);

      // cancel queued commands of the same kind; load and play only when the queued priority is not lower
      if (queues[tmpIndex] == command
              && (!(command == COMMAND_PLAY || command == COMMAND_LOAD)
              || queues[tmpIndex + 2] >= priority)) {
        queues[tmpIndex] = COMMAND_NONE;
      }
    }

    index = bufferOffset(channel, wr);
    queues[index] = command;
    queues[index + 1] = sound;
    queues[index + 2] = priority;
    queues[index + 3] = volume;
    queues[index + 4] = loopCount;
    queueCount[channel]++;
  }

  private static synchronized void dequeueCommand(int channel, int buffer[])
  {
    // The count is stored before removal, so 0 tells the caller nothing was copied and indexes 0–4
    // still hold the previous command.
    buffer[5] = queueCount[channel];

    if (queueCount[channel] <= 0) {
      return;
    }

    int index = bufferOffset(channel, queueRead[channel]);
    System.arraycopy(queues, index, buffer, 0, 5);
    queueRead[channel] = wrapSlot(queueRead[channel] + 1);
    queueCount[channel]--;
  }

  private static void pushCommand(int channel, int command, int sound, int priority, int volume,
          int loopCount)
  {
    enqueueCommand(channel, command, sound, priority, volume, loopCount);
  }

  protected static boolean isPlaying(int ch)
  {
    if (!enabled) {
      return false;
    }

    // 400: player started
    return !(ch >= channels || players[ch] == null) && players[ch]
            .getState() == 400;
  }

  private static void updateSound()
  {
    synchronized (SoundManager.class) {
      if(!enabled || updating) return;

      updating = true;
    }
    // The loop below, for each channel, drains every command including ones queued while it runs,
    // ending when a dequeue reports an empty queue.
    int index;
    boolean tmp = false;

    for (int i = 0; i < channels; i++) {
      dequeueCommand(i, pendingCommand);

      if (pendingCommand[5] > 0) {
        // A PLAYING channel whose player has stopped is demoted to LOADED. This lets the priority
        // check pass and lets PLAY start it again.
        if (state[i] == SM_PLAYING) {
          tmp = false;
          try {
           tmp = isPlaying(i);
          } catch (Exception e) {}

          if(!tmp) {
            state[i] = SM_LOADED;
          }
        }

        // Exceptions are swallowed per command, so one failing player does not block the rest of
        // the queue.
        while (pendingCommand[5] > 0) {
          try {

            switch (pendingCommand[0]) {

              case COMMAND_LOAD:
                setChannelSound(i, pendingCommand[1], pendingCommand[2]);
                break;

              case COMMAND_PLAY:

                index = pendingCommand[1];
                int pr = pendingCommand[2];
                tmp = (pendingCommand[4] == 0);
                int v = pendingCommand[3];

                // A PLAY that arrives while paused is dropped, not deferred.
                if (GameEngine.paused) {
                  break;
                }

                setChannelSound(i, index, pr);

                // The channel is only LOADED here if setChannelSound bound the sound. A request
                // refused on priority, or a sound that is already playing, leaves the channel
                // PLAYING and is not restarted.
                if (!GameEngine.paused && state[i] == SM_LOADED && players[i] != null) {
                  if (tmp) {
                    // MMAPI treats -1 as endless looping.
                    players[i].setLoopCount(-1);
                  } else {
                    players[i].setLoopCount(pendingCommand[4]);
                  }

                  players[i].start();

                  state[i] = SM_PLAYING;
                  volumes[i] = v;
                  loops[i] = pendingCommand[4];
                  priority[i] = pr;
                  currentSound[i] = index;
                }
                break;

              case COMMAND_RESUME:
                if (state[i] == SM_PAUSED && players[i] != null) {
                  players[i].start();
                  state[i] = SM_PLAYING;
                }

                break;

              case COMMAND_PAUSE:
                if (state[i] == SM_PLAYING && players[i] != null) {
                  players[i].stop();
                  state[i] = SM_PAUSED;
                }

                break;

              case COMMAND_DEALLOC:
                if (players[i] != null) {
                  players[i].stop();
                  state[i] = SM_LOADED;
                  stopPlayer(i);
                }

                break;

              case COMMAND_STOP:
                stopPlayer(i);
                break;
            }
          }
          catch (Exception e) {

          }

          dequeueCommand(i, pendingCommand);
        }
      }
    }

    updating = false;
  }

  private static void stopPlayer(int ch)
  {
    if(!enabled) return;

    int index;

    if (players[ch] != null) {
      players[ch].stop();
      players[ch].deallocate();

      index = currentSound[ch];

      // Cached players are only stopped and deallocated, so the same player can be used again.
      // Players built from bytes are closed.
      if (index >= 0 && loadedPlayers[index] != null) {
      } else {
        players[ch].close();
      }

      players[ch] = null;
    }

    state[ch] = SM_EMPTY;
    currentSound[ch] = -1;
  }

  private int getDelay()
  {
    // The frame's duration is SpriteRenderer.getFramePartX for the current frame times tempo.
    // Example: 2 × 71 = 142.
    return seqIndex >= 0 ? data.getFramePartX(seqIndex, frame) * tempo : 0;
  }

  final int wrapPosition(int var)
  {
    // Returns -1 and leaves the frame unchanged when no sequence is set.
    if (seqIndex < 0) {
      return -1;
    }

    int len = getLength();

    // Brings the position into range by subtracting the length; a value equal to the length wraps
    // to 0, and a length of 0 or less never ends the loop for a positive value.
    while (var >= len && var > 0) {
      var -= len;
    }

    frame = var;
    tickDebt = 0;
    return var;
  }

  final void clearState()
  {
    x = 0;
    y = 0;
    seqIndex = noSound;
    frame = 0;
    data = null;
    priorityLevel = 0;
    tickDebt = 0;
    loopsLeft = 1;
    layer = -1;
    over = true;
  }

  /**
   * The sequence restarts only when it is over or different. var counts passes: var 1 gives
   * loopsLeft 0, which plays once, and var 0 gives -1, which loops forever.
   */
  final void setSequence(int seq, int var)
  {
    if (over || seq != seqIndex) {
      seqIndex = seq;
      wrapPosition(0);

      this.loopsLeft = var - 1;
      over = false;
    }

  }

  final void restart(int seq, int var, boolean var1)
  {
    // Always plays seq once. The other arguments do not change the result.
    setSequence(seq, 1);
  }

  final void attachPlayer(SpriteRenderer _data)
  {
    data = _data;

    if (data != null) {
      // With noSound this leaves no sequence selected, so advance and render do nothing.
      setSequence(noSound, -1);
    } else {
      this.seqIndex = noSound;
    }

  }

  final int getFrame()
  {
    return data == null || seqIndex == noSound ? -1 : data.getFramePartImage(seqIndex,
            frame);
  }

  /**
   * elapsed is added after stepping, so it only moves frames on the next call. Example: delay 142
   * and debt 300 step two frames and leave 16. A zero delay on entry returns without adding
   * elapsed.
   */
  final void advance(int elapsed)
  {
    if (over || seqIndex < 0) {
      return;
    }

    int delay = getDelay();
    if (delay == 0) {
      return;
    }

    while (tickDebt >= delay) {
      tickDebt -= delay;

      if (frame < data.getFrameLength(seqIndex) - 1) {
        frame++;
      } else {
        if (this.loopsLeft == 0) {
          over = true;
          break;
        }

        if (this.loopsLeft > 0) {
          this.loopsLeft--;
        }

        frame = 0;
      }

      delay = getDelay();
      if (delay == 0) {
        break;
      }
    }

    tickDebt += elapsed;
  }

  final int getLength()
  {
    return seqIndex >= 0 ? data.getFrameLength(seqIndex) : -1;
  }

  final boolean isFinished()
  {
    // With no sequence set, it always counts as finished. A looping sequence never does.
    if (seqIndex < 0) {
      return true;
    }

    if (loopsLeft < 0) {
      return false;
    }

    return over;
  }

  final void render()
  {
    if (seqIndex < 0 || over) {
      return;
    }

    // Draws with the renderer's frame temporarily set to layer, then restores the previous frame.
    if (layer != -1) {
      int tmp = data.getFrame();
      data.setFrame(layer);
      data.drawPart(GameEngine.currentGraphics, seqIndex, frame, x, y, 0, 0, 0);
      data.setFrame(tmp);
    } else {
      data.drawPart(GameEngine.currentGraphics, seqIndex, frame, x, y, 0, 0, 0);
    }
  }

  private static boolean running = false;

  @Override
  public final void run()
  {
    // The loop keeps polling the queues for as long as playerThread is set.
    while (playerThread != null) {
      updateSound();

      try {
        Thread.sleep(3L);
      }
      catch (Exception _ex)
      {

      }
    }
  }

  private static short indexTable[] = {
    -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
  };

  private static short stepTable[] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80,
    88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
    876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
    5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
  };
}
