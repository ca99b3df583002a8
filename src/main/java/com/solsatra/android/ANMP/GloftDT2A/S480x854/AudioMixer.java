/*
 * Queues sound commands per channel in a fixed ring buffer and later applies them to one media
 * Player per channel, and also holds per-instance sprite animation state drawn through a
 * SpriteRenderer. Callers such as playSound, stopSlot and pauseAll go through queueEvent into
 * enqueue, and processCommands, run from the worker loop, process or pauseAll, drains each channel
 * and drives loadSlot, releaseSlot and the Player calls. All sound state lives in static arrays
 * shared by every instance and guarded by the class lock in the synchronized methods. init must
 * run before anything is queued, because enqueue ignores events until initialized is set, and
 * sound bytes must be stored by loadSound before loadSlot can build a player for them.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioMixer implements Runnable {
	/**
	 * The run loop keeps going only while this is non-null.
	 */
	private static Thread playerThread;
	/**
	 * Flat storage for every channel's ring: bufferFrames slots of five ints each, holding event
	 * code, sound id, position, seek and wait.
	 */
	private static int[] eventData;
	/**
	 * Per channel, readPos is the ring index of the oldest queued event and eventCount is how many
	 * slots are in use, including slots that were cleared to code 0.
	 */
	private static int[] readPos;
	private static int[] eventCount;
	/**
	 * Scratch record for dequeue: the five event ints, plus the queue count in index 5.
	 */
	private static int[] eventBuf;
	private static int pollInterval;
	private static int dataCount;
	private static boolean initialized;
	/**
	 * Indexed by sound id and filled by loadSound; soundFormats holds the matching format code
	 * passed on to GameEngine.getContentType.
	 */
	private static byte[][] soundData;
	private static int[] soundFormats;
	private static Player[] players;
	private static Player[] fallbackPlayers;
	private static int[] loadedSound;
	private static int[] playStart;
	/**
	 * Per-channel state: 0 empty, 1 ready, 2 playing, 3 paused.
	 */
	private static int[] playerState;
	private static int[] playerSlot;
	private static int[] playerLoop;
	/**
	 * Milliseconds per animation tick, for example 50 when tickRate is 20.
	 */
	private static int tickMs = 1000 / Config.tickRate;
	private static int noSequence = -1;
	private static final int maxChannels = Config.channelLimit;
	private static boolean loaded = false;
	private static short[] indexTable = new short[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static short[] stepTable = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	int posX;
	int posY;
	SpriteRenderer renderer;
	/**
	 * The instance fields below track one animation: frameRemainder holds accumulated time not yet
	 * spent on frames, and a negative repeatsLeft means the sequence loops without end.
	 */
	private int pending;
	private int sequence;
	private int frame;
	private int frameRemainder;
	private int repeatsLeft;
	private boolean finished;
	private int clipIndex;

	/**
	 * A new instance starts with no sequence and counts as finished.
	 */
	AudioMixer() {
		this.reset();
	}

	/**
	 * When sound is disabled nothing is allocated and the static arrays stay null, so the other
	 * sound methods rely on their own soundEnabled checks.
	 */
	static void init(int i) {
		if (Config.soundEnabled) {
			players = new Player[maxChannels];
			loadedSound = new int[maxChannels];
			playStart = new int[maxChannels];
			playerState = new int[maxChannels];
			playerSlot = new int[maxChannels];
			playerLoop = new int[maxChannels];
			// Five ints per slot, bufferFrames slots per channel.
			eventData = new int[maxChannels * Config.bufferFrames * 5];
			readPos = new int[maxChannels];
			eventCount = new int[maxChannels];
			eventBuf = new int[6];

			int channel;
			for (channel = 0; channel < maxChannels; ++channel) {
				loadedSound[channel] = -1;
				readPos[channel] = 0;
				eventCount[channel] = 0;
			}

			// Sound ids are limited to 0 through 31.
			dataCount = 32;
			soundData = new byte[32][];
			soundFormats = new int[dataCount];

			pollInterval = 100;
			initialized = true;
		}
	}

	/**
	 * For example, with bufferFrames 8, channel 2 and frame 3, the offset is 80 + 15 = 95.
	 */
	private static final int slotIndex(int channel, int frame) {
		return Config.bufferFrames * channel * 5 + frame * 5;
	}

	/**
	 * Works by repeated subtraction or addition, so any int comes back into 0..bufferFrames-1;
	 * with bufferFrames 8, 9 becomes 1 and -1 becomes 7.
	 */
	private static final int wrapIndex(int index) {
		while (index >= Config.bufferFrames) {
			index -= Config.bufferFrames;
		}

		while (index < 0) {
			index += Config.bufferFrames;
		}

		return index;
	}

	private static void queueEvent(int slot, int event, int soundId, int position, int seek, int wait) {
		enqueue(slot, event, soundId, position, seek, wait);
	}

	/**
	 * Events are appended at readPos + count. When count reaches bufferFrames the oldest event is
	 * dropped, so the new one takes its slot.
	 */
	private static synchronized void enqueue(int channel, int event, int soundId, int position, int seek, int wait) {
		if (initialized) {
			if (eventCount[channel] >= Config.bufferFrames) {
				readPos[channel] = wrapIndex(readPos[channel] + 1);
				eventCount[channel]--;
			}
			int start = readPos[channel];
			int count = eventCount[channel];
			// tail is the free slot just after the newest queued event.
			int tail = start + count;
			tail = wrapIndex(tail);

			// Drop queued events of the same kind that this one supersedes
			for (int back = 0; back < count; ++back) {
				int entry = tail - back - 1;
				entry = wrapIndex(entry);
				int offset = slotIndex(channel, entry);
				if (eventData[offset] == event) {
					// Load (1) and play (3) events are cleared only when their position is at
					// least the new one, while earlier events of any other kind are always
					// cleared; a cleared slot keeps code 0, which processCommands skips but still
					// dequeues.
					if (event != 3 && event != 1 || eventData[offset + 2] >= position) {
						eventData[offset] = 0;
					}
				}
			}

			int offset = slotIndex(channel, tail);

			eventData[offset] = event;
			eventData[offset + 1] = soundId;
			eventData[offset + 2] = position;
			eventData[offset + 3] = seek;
			eventData[offset + 4] = wait;
			eventCount[channel]++;
		}
	}

	/**
	 * Index 5 receives the count from before the removal, so 0 means nothing was taken and the
	 * first five ints keep their old contents.
	 */
	private static synchronized void dequeue(int channel, int[] eventOut) {
		eventOut[5] = eventCount[channel];
		if (eventCount[channel] > 0) {
			int offset = slotIndex(channel, readPos[channel]);
			System.arraycopy(eventData, offset, eventOut, 0, 5);
			readPos[channel] = wrapIndex(readPos[channel] + 1);
			eventCount[channel]--;
		}
	}

	/**
	 * Builds a realized and prefetched player for soundId on the channel, reusing the current one
	 * when that sound is already loaded and the state is not empty.
	 */
	private static void loadSlot(int channel, int soundId, int position) {
		if (Config.soundEnabled) {
			// Skips the load while the channel is playing with a start position below the
			// requested one; for example, playing at 50 blocks a request at 70 but allows one at
			// 30.
			if (playerState[channel] != 2 || playStart[channel] >= position) {
				if (loadedSound[channel] != soundId || playerState[channel] == 0) {
					releaseSlot(channel);
					if (players[channel] == null) {
						if (soundData[soundId] == null) {
							// Nothing is built when no bytes were stored for the sound, leaving
							// the channel empty after the release above.
							return;
						}

						players[channel] = Manager.createPlayer(
								new ByteArrayInputStream(soundData[soundId]),
								GameEngine.getContentType(soundFormats[soundId]));
					}

					if (players[channel] != null) {
						players[channel].realize();
						players[channel].prefetch();
						playerState[channel] = 1;
						loadedSound[channel] = soundId;
					}
				}
			}
		}
	}

	/**
	 * Negative ids are ignored; the seek field is always queued as 100, and wait becomes the loop
	 * count.
	 */
	static void playSound(int channel, int soundId, int wait, int seek, int position) {
		if (Config.soundEnabled) {
			if (soundId >= 0) {
				queueEvent(channel, 3, soundId, position, 100, wait);
			}
		}
	}

	// Event codes: 1 load, 2 release, 3 play, 4 stop, 5 pause, 6 resume.
	// Player states: 0 empty, 1 ready, 2 playing, 3 paused.
	private static synchronized void processCommands() {
		// Each channel is dequeued once up front, and only when something was queued are its
		// events handled in order until the queue is empty.
		if (Config.soundEnabled) {
			if (initialized) {
				for (int channel = 0; channel < maxChannels; ++channel) {
					dequeue(channel, eventBuf);
					if (eventBuf[5] > 0) {
						// A player that has stopped on its own is marked ready again, so the play
						// and load checks below see the channel as free.
						if (playerState[channel] == 2) {
							boolean stillPlaying = false;

							try {
								stillPlaying = isPlaying(channel);
							} catch (Exception e) {
							}

							if (!stillPlaying) {
								playerState[channel] = 1;
							}
						}

						// Any exception from an event is swallowed, so the remaining events for
						// the channel still run.
						while (eventBuf[5] > 0) {
							try {
								switch (eventBuf[0]) {
									case 1 :
										loadSlot(channel, eventBuf[1], eventBuf[2]);
										break;
									case 2 :
										releaseSlot(channel);
										break;
									case 3 :
										int soundId = eventBuf[1];
										int position = eventBuf[2];
										int loops = eventBuf[4];
										int slot = eventBuf[3];
										if (Config.soundEnabled) {
											// The interrupted flag is checked again after the
											// load, because building and prefetching the player
											// can take time.
											if (!GameEngine.interrupted) {
												loadSlot(channel, soundId, position);
												if (!GameEngine.interrupted) {
													if (playerState[channel] == 1) {
														if (players[channel] != null) {
															// A loop count of 0 means loop forever, passed to
															// the player as -1.
															if (loops == 0) {
																players[channel].setLoopCount(-1);
															} else {
																players[channel].setLoopCount(loops);
															}

															if (Config.seekOnPlay) {
																players[channel].setMediaTime(0L);
															}

															players[channel].start();
															playerState[channel] = 2;
															playerSlot[channel] = slot;
															playerLoop[channel] = loops;
															playStart[channel] = position;
															loadedSound[channel] = soundId;
														}
													}
												}
											}
										}
										break;
									// Stop leaves the channel ready for another play, unless
									// Config.stopAfterRelease also releases the player.
									case 4 :
										if (players[channel] != null) {
											players[channel].stop();
											playerState[channel] = 1;
											if (Config.stopAfterRelease) {
												releaseSlot(channel);
											}
										}
										break;
									// Pause works only from playing, and resume (6) only from
									// paused, so a resume without an earlier pause does nothing.
									case 5 :
										if (playerState[channel] == 2) {
											if (players[channel] != null) {
												players[channel].stop();
												playerState[channel] = 3;
											}
										}
										break;
									case 6 :
										if (playerState[channel] == 3) {
											if (players[channel] != null) {
												players[channel].start();
												playerState[channel] = 2;
											}
										}
								}
							} catch (Exception e) {
							}

							// Gets the next event; the loop ends when dequeue reports an empty
							// queue.
							dequeue(channel, eventBuf);
						}

					}
				}
			}
		}
	}

	/**
	 * Returns false when sound is disabled or uninitialized, when slot is not below maxChannels,
	 * or when the channel has no player; otherwise returns true only in the STARTED state.
	 */
	protected static boolean isPlaying(int slot) {
		return Config.soundEnabled
				? (initialized
						? (slot < maxChannels
								? (players[slot] != null ? players[slot].getState() == Player.STARTED : false)
								: false)
						: false)
				: false;
	}

	/**
	 * A sound counts as loaded when it has stored bytes or a fallback player.
	 */
	static boolean isLoaded(int soundId) {
		return soundData != null && soundId < soundData.length && soundData[soundId] != null
				? true
				: (fallbackPlayers != null && soundId < fallbackPlayers.length && fallbackPlayers[soundId] != null);
	}

	/**
	 * The format must be read from GameEngine.lastDataFormat right after readPackData, and only
	 * non-null, non-empty data replaces what is stored.
	 */
	static final void loadSound(String packName, int soundId) {
		if (Config.soundEnabled) {
			if (initialized) {
				if (soundId >= 0) {
					GameEngine.openPack(packName);
					byte[] data = GameEngine.readPackData(soundId);
					int format = GameEngine.lastDataFormat;
					if (Config.soundEnabled) {
						if (initialized) {
							if (data != null) {
								if (data.length > 0) {
									soundData[soundId] = data;
									soundFormats[soundId] = format;
								}
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Only the stored bytes are dropped; a player already built for this sound is left alone here.
	 */
	static void unloadSound(int soundId) {
		if (Config.soundEnabled) {
			if (initialized) {
				if (soundId >= 0) {
					soundData[soundId] = null;
					GameEngine.collectGarbage();
				}
			}
		}

	}

	/**
	 * Queues a release event (2), and processCommands carries it out through releaseSlot; the -1
	 * fields are not read for this event.
	 */
	static final void stopSlot(int channel) {
		if (Config.soundEnabled) {
			int event = 2;
			short soundId = -1;
			short position = -1;
			short seek = -1;
			short wait = -1;
			queueEvent(channel, event, soundId, position, seek, wait);
		}

	}

	/**
	 * Queues a stop on every channel and then drains the queues at once on the calling thread
	 * instead of waiting for the worker loop.
	 */
	static void pauseAll() {
		for (int channel = 0; channel < maxChannels; ++channel) {
			if (Config.soundEnabled) {
				int event = 4;
				short soundId = -1;
				short position = -1;
				short seek = -1;
				short wait = -1;
				queueEvent(channel, event, soundId, position, seek, wait);
			}
		}

		processCommands();
	}

	static void process() {
		processCommands();
	}

	/**
	 * Resets pollInterval to 100 when sound is enabled and initialized.
	 */
	static void pollSlot(int slot) {
		if (Config.soundEnabled) {
			if (initialized) {
				pollInterval = 100;

				try {
					for (int channel = 0; channel < maxChannels; ++channel) {
						int channelSlot = playerSlot[channel];
						if (Config.soundEnabled) {
							if (initialized) {
								if (players[channel] == null) {
									continue;
								}
							}
						}
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Stops all channels on exit only when Config.stopOnExit is set, ignoring any failure.
	 */
	static void onExit() {
		if (Config.stopOnExit) {
			try {
				pauseAll();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The player is stopped, deallocated and closed in that order before the reference is dropped;
	 * state and loaded id are reset even when there was no player, so the next load always builds
	 * a new one.
	 */
	private static void releaseSlot(int channel) {
		if (Config.soundEnabled) {
			if (initialized) {
				if (players[channel] != null) {
					players[channel].stop();
					players[channel].deallocate();
					players[channel].close();
					players[channel] = null;
					GameEngine.collectGarbage();
				}

				playerState[channel] = 0;
				loadedSound[channel] = -1;
			}
		}

	}

	/**
	 * The renderer's tick count for the current frame times tickMs, for example 3 ticks at 50 ms
	 * gives 150; 0 with no sequence.
	 */
	private int frameDuration() {
		return sequence >= 0 ? renderer.getCharIndex(sequence, frame) * tickMs : 0;
	}

	final void reset() {
		this.posX = 0;
		this.posY = 0;
		this.sequence = noSequence;
		this.frame = 0;
		this.renderer = null;
		this.pending = 0;
		this.frameRemainder = 0;
		this.repeatsLeft = 1;
		this.clipIndex = -1;
		this.finished = true;
	}

	/**
	 * Starts sequence 0 looping without end, because a repeat count of -1 gives repeatsLeft -2.
	 */
	final void restart(int sequenceIndex) {
		this.setSequence(0, -1);
	}

	final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Plays the sequence given by loop once, since a repeat count of 1 leaves repeatsLeft at 0.
	 */
	final void play(int loop, int offset, boolean interrupt) {
		this.setSequence(loop, 1);
	}

	/**
	 * With a renderer, setSequence makes the state unfinished with no sequence; without one, only
	 * the sequence is cleared.
	 */
	final void setRenderer(SpriteRenderer r) {
		this.renderer = r;
		if (this.renderer != null) {
			this.setSequence(noSequence, -1);
		} else {
			this.sequence = noSequence;
		}

	}

	final int getSequence() {
		return this.sequence;
	}

	/**
	 * Returns -1 and leaves the frame alone when there is no sequence; otherwise sets the frame
	 * and clears leftover time, so that, for example, length 4 and start 9 give frame 1.
	 */
	final int seekFrame(int startFrame) {
		if (this.sequence < 0) {
			startFrame = -1;
		} else {
			// Brings the start frame back into range by subtracting whole sequence lengths; a
			// frame equal to the length wraps to 0.
			for (int length = this.getSequenceLength(); length > 0 && startFrame >= length; startFrame -= length) {
			}

			this.frame = startFrame;
			this.frameRemainder = 0;
		}

		return startFrame;
	}

	/**
	 * Calling again with the running, unfinished sequence keeps its current frame; repeatCount n
	 * leaves n-1 repeats, so 1 plays once and -1 loops forever.
	 */
	final void setSequence(int sequenceIndex, int repeatCount) {
		if (this.finished || sequenceIndex != this.sequence) {
			this.sequence = sequenceIndex;
			this.seekFrame(0);
			this.repeatsLeft = repeatCount - 1;
			this.finished = false;
		}
	}

	final int getFrame() {
		return this.frame;
	}

	final void setClip(int clipIndex) {
		this.clipIndex = clipIndex;
	}

	/**
	 * Returns -1 when there is no renderer or no sequence.
	 */
	final int getGlyph() {
		return this.renderer != null && this.sequence != noSequence
				? this.renderer.getGlyphIndex(this.sequence, this.frame)
				: -1;
	}

	/**
	 * Time is spent before the new ticks are added, so ticks passed in now take effect on the next
	 * call; for example, with 150 per frame and 320 stored, two frames advance and 20 remains.
	 */
	final void advance(int ticks) {
		if (!this.finished) {
			if (this.sequence >= 0) {
				int step = this.frameDuration();
				if (!Config.skipZeroStep || step != 0) {
					while (this.frameRemainder >= step) {
						this.frameRemainder -= step;
						if (this.frame < this.renderer.getCharWidth(this.sequence) - 1) {
							this.frame++;
						} else {
							// On the last frame with no repeats left the animation stops there and
							// stays on that frame.
							if (this.repeatsLeft == 0) {
								this.finished = true;
								break;
							}

							if (this.repeatsLeft > 0) {
								this.repeatsLeft--;
							}

							this.frame = 0;
						}

						step = this.frameDuration();
						// With skipZeroStep set, a zero-length frame stops the advance, and when
						// the current frame already has length 0 no time is stored at all.
						if (Config.skipZeroStep) {
							if (step == 0) {
								break;
							}
						}
					}

					this.frameRemainder += ticks;
					return;
				}
			}
		}

	}

	/**
	 * Frame count of the current sequence from the renderer, or -1 with no sequence.
	 */
	final int getSequenceLength() {
		return this.sequence >= 0 ? this.renderer.getCharWidth(this.sequence) : -1;
	}

	/**
	 * An endlessly looping sequence never reports finished, and no sequence always does.
	 */
	final boolean isFinished() {
		if (this.sequence < 0) {
			return true;
		} else {
			return this.repeatsLeft < 0 ? false : this.finished;
		}
	}

	/**
	 * Draws nothing without a sequence or after finishing; with a clip set, the renderer's bank is
	 * switched just for this draw and then restored.
	 */
	final void render() {
		if (this.sequence >= 0) {
			if (!this.finished) {
				if (this.clipIndex != -1) {
					int previousBank = this.renderer.getBank();
					this.renderer.setBank(this.clipIndex);
					this.renderer
							.drawSpriteScaled(GameEngine.graphics, this.sequence, this.frame,
									this.posX, this.posY, 0, 0, 0);
					this.renderer.setBank(previousBank);
				} else {
					this.renderer
							.drawSpriteScaled(GameEngine.graphics, this.sequence, this.frame,
									this.posX, this.posY, 0, 0, 0);
				}

			}
		}
	}

	/**
	 * Worker loop: drains the command queues and then sleeps 1000/updateRate ms, for example 100
	 * ms at 10, ignoring interrupts.
	 */
	@Override
	public final void run() {
		while (playerThread != null) {
			processCommands();

			try {
				Thread.sleep(1000 / Config.updateRate);
			} catch (Exception e) {
			}
		}

	}
}
