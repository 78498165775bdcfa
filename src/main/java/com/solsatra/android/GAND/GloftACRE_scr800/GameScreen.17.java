package com.solsatra.android.GAND.GloftACRE_scr800;
import java.util.Random;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable,
		ScreenLayout, GameConstants, Runnable {
	public static Graphics graphics = null;
	private static Graphics g = null;
	private static Graphics jniGraphics = null;
	static int screenWidth2 = 800;
	static int screenHeight2 = 480;
	private static int defaultAlpha = 66;
	private static int forcedState = -1;
	private static int flagCount = 24;
	public static TouchMenu commandBar;

	private static ImageBuffer overlay;
	private static Graphics overlayCanvas;
	private static byte[] flagStates;
	private static byte[] keyState;
	private static int inputDelay;
	static Random random;
	static boolean isIdleState;
	static int idleTicks;
	private static long lastTimestamp;
	private static boolean forceRedraw;
	private static boolean isActive;
	private static BaseActivity appDescriptor;
	static int fadeStep;
	private static long lastFrameMillis;
	private static int remainingTime;
	private static int elapsedTime;

	private static int pointer0State;
	private static int pointer0X;
	private static int pointer0Y;
	private static int prevPointer0X;
	private static int prevPointer0Y;
	private static boolean isDebugOn;
	private static boolean isPerfOn;
	private static boolean isGridOn;

	private static int currentPointer;
	private static int[] layoutX;
	private static int[] layoutY;
	private static int[] layoutW;
	private static int[] layoutH;
	private static int[] iconIds;

	private static int[] iconX;
	private static int[] iconY;
	private static boolean[] pointerPressed;
	private static boolean[] enabledFlags;
	private static boolean[] pointerReleased;
	static Sprite[] spriteTable;
	static int[][] animLengths;
	private static byte[][] packedChunks;
	public static int prevScreen;
	public static int currentState;
	private static int lastMenuIndex;
	private static boolean fitToScreen;
	private static boolean screenInitPending;
	public static int frameCounter;

	private static int animTimer;

	private static int[] bankData;
	private static int mode;
	private static int dialogType;
	public static int cursorX2;
	private static boolean isTimerRunning;
	private static int cursorPos;
	public static boolean needsRedraw;

	private static int idleFrames;

	private static int pendingDialogState;

	private static boolean isDialogOpen;
	private static int fadeMode;
	private static String dialogText2;
	private static int dialogIconId;

	private static short[][] layoutData;
	static int[][] effectParams;
	private static int keyHeldMask;
	private static int layerB;
	private static boolean isTestMode;
	private static boolean followCamera;
	private static long lastBeat;
	private static boolean isGridSnap;
	public static int baseZoom;
	private static boolean drawActive; // mode 1
	public static int activeSide;// mode 1
	public static int colorA;
	private static int clipWidth;
	private static int clipX;
	private static boolean clipActive;
	private static int confirmKey;
	private static int pendingKey;
	static int activeSlotId;
	private static boolean hudDrawn;
	private static boolean isPresentAlt;
	public static boolean hudHidden;
	public static boolean advancedMode;
	public static Sprite[] sprites;
	public static boolean dataReady2 = false;

	protected final void launchLoop() {
		// idleTicks < 0 means no loop thread is running. This guard keeps a second thread from
		// starting.
		if (idleTicks < 0) {
			screenWidth2 = 800;
			screenHeight2 = 480;
			flagStates = new byte[flagCount];
			keyState = new byte[flagCount];
			pointer0State = 0;
			// Per-pointer arrays are sized for five pointers and allocated only once. Later
			// launches reuse them.
			if (pointerPressed == null) {
				layoutX = new int[5];
				layoutY = new int[5];
				layoutW = new int[5];
				layoutH = new int[5];
				iconX = new int[5];
				iconY = new int[5];
				iconIds = new int[5];
				pointerPressed = new boolean[5];
				enabledFlags = new boolean[5];
				pointerReleased = new boolean[5];
			}
			for (int i = 0; i < 5; i++) {
				iconIds[i] = 0;
			}

			long currentTimeMillis = System.currentTimeMillis();
			if (random == null) {
				random = new Random(currentTimeMillis);
			} else {
				random.setSeed(currentTimeMillis);
			}
			idleTicks = 0;
			new Thread(this).start();
		}
	}

	protected final void startSession() {
		// The frame timestamps are reset so the first frame after idle does not count the paused
		// time in fadeStep.
		if (isIdleState) {
			long currentTimeMillis = System.currentTimeMillis();
			lastTimestamp = currentTimeMillis;
			lastFrameMillis = currentTimeMillis;
			lastTickMillis = currentTimeMillis;
			isIdleState = false;
			releaseFocus();
			forceRedraw = true;
			// isActive is true while paint() is running. Calling updateFrame then would repaint
			// during a frame.
			if (!isActive) {
				updateFrame();
			}
			clearFlags();
		}
	}

	@Override
	public final void paint(Graphics g) {
		GameScreen.g = g;
		// isActive also blocks a reentrant paint from running the frame logic twice.
		if (!isIdleState && !isActive) {
			isActive = true;
			for (int i = 0; i < flagCount; i++) {
				// Snapshot taken before the update: flagStates shows the state as of this frame.
				// Positive means held, counting frames up to a cap of 126. Negative means released
				// this frame. It is zeroed on the next pass.
				flagStates[i] = keyState[i];
				if (keyState[i] != 0) {
					if (keyState[i] < 0) {
						keyState[i] = 0;
					} else if (keyState[i] < 126) {
						keyState[i]++;
						if (i >= 18) {
							// Keys 18 and up are negated right after counting up, so they read as
							// pressed for one frame and released the next, even while still held.
							keyState[i] = (byte) -keyState[i];
						}
					}
				}
			}
			if (inputDelay > 0) {
				// Integer.MAX_VALUE means hold input off with no time limit. Any other positive
				// value counts down by the frame's elapsed milliseconds. Input flags are cleared
				// for every frame until it runs out.
				if (inputDelay != Integer.MAX_VALUE) {
					inputDelay -= fadeStep;
				}
				clearFlags();
			}
			switch (pointer0State) {
			case 1:
				setSoundVolume(0, 4);
				break;

			case 2:
				setSoundVolume(0, 0);
				break;
			}
			for (int i = 0; i < 5; i++) {
				switch (iconIds[i]) {
				case 1:
					setSoundVolume(i, 4);
					break;

				case 2:
					setSoundVolume(i, 0);
					break;
				}
				// layoutW/H get the position from before this frame because iconX/Y are refreshed
				// only afterward.
				layoutW[i] = iconX[i];
				layoutH[i] = iconY[i];
			}
			if (isDebugOn) {
				setSoundVolume(0, 1);
				isDebugOn = false;
			} else if (isPerfOn) {
				setSoundVolume(0, 2);
				isPerfOn = false;
				isGridOn = false;
			} else if (isGridOn) {
				setSoundVolume(0, 3);
				isGridOn = false;
			}
			prevPointer0X = pointer0X;
			prevPointer0Y = pointer0Y;
			// Only one event code per pointer per frame, with press over drag over release. A drag
			// also drops a pending release, so that release is never reported.
			for (int i = 0; i < 5; i++) {
				if (pointerPressed[i]) {
					setSoundVolume(i, 1);
					pointerPressed[i] = false;
				} else if (enabledFlags[i]) {
					setSoundVolume(i, 2);
					enabledFlags[i] = false;
					pointerReleased[i] = false;
				} else if (pointerReleased[i]) {
					setSoundVolume(i, 3);
					pointerReleased[i] = false;
				}
				iconX[i] = layoutX[i];
				iconY[i] = layoutY[i];
			}
			// The elapsed time is clamped to 0..1000 ms, so a clock jump or a long stall cannot
			// push the timers by more than a second.
			fadeStep = (int) ((lastTimestamp = System.currentTimeMillis()) - lastFrameMillis);
			if (fadeStep < 0) {
				fadeStep = 0;
			}
			if (fadeStep > 1000) {
				fadeStep = 1000;
			}
			lastFrameMillis = lastTimestamp;
			remainingTime += fadeStep;
			elapsedTime++;
			try {
				if (followCamera && (layerB != 0 || keyHeldMask != 0)) {
					graphics = jniGraphics = overlayCanvas;
				} else {
					jniGraphics = GameScreen.g;
					graphics = GameScreen.g;
				}
				long currentTimeMillis = System.currentTimeMillis();
				// A gap of over 3 s between painted frames is handled as a pause followed by a
				// resume. Note that onResume sleeps 500 ms on this thread.
				if (lastBeat != 0L && currentTimeMillis - lastBeat > 3000) {
					onPause();
					onResume();
					lastBeat = 0L;
				}
				lastBeat = System.currentTimeMillis();
				// The state switch runs first: handleMessage(3) goes to the old state, then
				// handleMessage(0) goes to the new one with its counters reset.
				if (fitToScreen) {
					handleMessage(3);
					fitToScreen = false;
					screenInitPending = true;
					prevScreen = currentState;
					currentState = lastMenuIndex;
					lastMenuIndex = -1;
				}
				if (screenInitPending) {
					screenInitPending = false;
					frameCounter = 0;
					animTimer = 0;
					animLengths = null;
					idleFrames = 0;
					handleMessage(0);
				}
				if (commandBar != null) {
					commandBar.update();
				}
				if (dataReady2) {
					int flag = findFirstNegativeFlag();
					if (mode == 1 && (flag == 2 || flag == 14 || flag == 1 || flag == 8)) {
						// This toggles between the two choices, 0 and 1.
						cursorX2 = (cursorX2 + 1) % 2;
						needsRedraw = true;
						queueSound(23);
					}
					// leaving the loop skips the rest of the dialog input handling
					handleInput: {
						if (flag == 18 || flag == 5 || flag == 11) {
							if (dialogType != 10) {
								queueSound(24);
							}
							if (dialogType == 18 && cursorX2 == 1) {
								idleTicks = -1;
								break handleInput;
							} else {
								pendingDialogState = 47;
								fadeMode = 3;
								isDialogOpen = true;
							}
						}
						if (idleFrames == confirmKey) {
							if (dialogType == 18) {
								idleTicks = -1;
								break handleInput;
							} else if (dialogType == 72 || dialogType == 18) {
								cursorX2 = 1;
								fadeMode = 3;
								isDialogOpen = true;
							} else {
								cursorX2 = 0;
								fadeMode = 3;
								isDialogOpen = true;
							}
							idleFrames = 0;
						}
						if (mode == 1 && isTimerRunning && flag == 19) {
							queueSound(45);
							isDialogOpen = true;
							fadeMode = 3;
							cursorX2 = 2;
						}
						updateFade(true);
					}
					if (!dataReady2) {
						clearFlags();
						handleMessage(1);
					}
				} else {
					handleMessage(1);
				}
				int x;
				int y;
				int width;
				int height;
				frameCounter++;
				animTimer += fadeStep;
				hudDrawn = false;
				AdpcmPlayer.startThread();
				if (needsRedraw || forceRedraw) {
					graphics.setColor(0);
					x = screenWidth2;
					y = screenHeight2;
					clearArea(graphics, 0, 0, x, y);
				}
				if (dataReady2) {
					if (needsRedraw || forceRedraw) {
						handleMessage(2);
						// The clip width is a fraction of the screen out of 300, centred. For
						// example, cursorPos 150 on 800 px gives width 400 and left edge
						// (800-400)>>1 = 200.
						x = screenWidth2 * cursorPos / 300;
						y = screenWidth2 - x >> 1;
						width = screenHeight2;
						setClip(graphics, y, 0, x, width);
						x = centerY;
						y = dialogIconId + 32;
						if (mode == 0) {
							drawCommands(7);
							width = sprites[92].getPalette();
							sprites[92].setPalette(0);
							sprites[92].drawSubstring(graphics, dialogText2, screenWidth2 >> 1, x, 3, 0, dialogText2.length());
							sprites[92].setPalette(width);
							// Blinks: bit 512 of the clock flips every 512 ms.
							if (baseZoom == 2 && colorA >= 2 && (System.currentTimeMillis() & 512) != 0) {
								sprites[92].drawString(graphics, getString(83), CameraOffsets.viewWidth >> 1,
										x + (sprites[92].getLineHeight() << 1), 1);
							}
						} else if (mode == 1) {
							boolean switchSide = false;
							y += 96;
							drawCommands(7);
							x = x - (y >> 1) + 16 + (dialogIconId >> 1);
							sprites[92].setPalette(0);
							sprites[92].drawSubstring(graphics, dialogText2, screenWidth2 >> 1, x, 3, 0, dialogText2.length());
							width = cursorX2;
							height = (width + 1) % 2;
							int[] temp1 = bankData;
							x = activeSlotId;
							for (y = 0; y < 2; y++) {
								if (height == y) {
									drawActive = true;
									switchSide = true;
								} else {
									drawActive = false;
									switchSide = false;
								}
								short[] data1 = layoutData[y + (switchSide ? 2 : 0)];
								short temp2 = data1[5];
								short hl = data1[6];
								short temp3 = data1[9];
								Sprite spr1 = spriteTable[temp2];
								if (spr1 != null) {
									// The palette is saved and put back, so the temporary override
									// does not leak into other draws of this shared sprite.
									int palette = spr1.getPalette();
									if (temp3 >= 0) {
										spr1.setPalette(temp3);
									}
									if (activeSide == (width + 1) % 2 && drawActive && hl > -1) {
										spr1.paintFrame(graphics, 54, data1[2], data1[3], 0, 0, 0);
									} else if (hl > -1) {
										spr1.paintFrame(graphics, hl, data1[2], data1[3], 0, 0, 0);
									}
									spr1.setPalette(palette);
								}
								if (height == y) {
									spriteTable[1].paintFrame(graphics, 123, layoutData[(switchSide ? 2 : 0) + y][2] - 40,
											layoutData[(switchSide ? 2 : 0) + y][3], 0, 0, 0);
								}
								// Only the low 28 bits of the bank entry are passed, and the top
								// four are dropped.
								drawNamedString(temp1[y] & 268435455, x,
										layoutData[y + 8], 0, 0);
							}
						}
						if (hudHidden) {
							drawStatusIcons();
						} else {
							// The scroll state is saved and restored around the status draw, so
							// the dialog's own setting is left unchanged.
							int temp1 = clipWidth;
							int temp2 = clipX;
							boolean temp5 = clipActive;
							if (mode == 1) {
								if (isTimerRunning) {
									setScrollState(2, 0, true);
								} else {
									setScrollState(-1, 0, true);
								}
							} else {
								setScrollState(-1, 1, true);
							}
							if (!dataReady2) {
								drawStatusIcons();
							}
							setScrollState(temp2, temp1, temp5);
						}
						needsRedraw = true;
					}
				} else {
					handleMessage(2);
					if (!isPresentAlt) {
						drawStatusIcons();
					}
				}
	
				if (followCamera && isTestMode) {
					boolean hasPending = false;
					// The offscreen overlay is copied to the real Graphics only if
					// effectParams[1][4] was clear. The flag is reset every frame either way.
					if (effectParams[1][4] != 0) {
						hasPending = true;
					}
					effectParams[1][4] = 0;
					if (layerB != 0 || keyHeldMask != 0) {
						if (!hasPending) {
							jniGraphics = GameScreen.g;
							graphics = GameScreen.g;
							drawImageAligned(GameScreen.g, overlay, 0, 0, 20, true);
						}
						layerB = 0;
					}
				}
			} catch (Exception err) {
				// Any exception during a frame ends the game loop.
				idleTicks = -1;
			}
			isActive = false;
			GameScreen.g = null;
		}
	}

	@Override
	protected final void onKeyDown(int key) {
		isGridSnap = true;
		byte index = getStoredByte(key);
		// Only acts from released or idle. Auto-repeat while held does not restart the count, and
		// a negative value is reset so the key counts from 1.
		if (keyState != null && keyState[index] <= 0) {
			if (keyState[index] < 0) {
				keyState[index] = 0;
			}
			if (keyState[index] < 126) {
				keyState[index]++;
			}
		}
	}

	@Override
	protected final void onPointerPressed(int x, int y) {
		int pointer = currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		layoutX[pointer] = x;
		layoutY[pointer] = y;
		pointerPressed[pointer] = true;
		if (pointer == 0) {
			isDebugOn = true;
		}
		commandBar.onPointerPressed(x, y);
	}

	@Override
	protected final void onKeyUp(int key) {
		// Key releases are ignored in state 36 while PointerRouter reports state 0.
		if (currentState != 36 || PointerRouter.getState() != 0) {
			// isGridSnap is set by onKeyDown, so the confirm check runs once per press, not on
			// repeated releases.
			if (isGridSnap) {
				idleFrames = key;
				if ((currentState == 2 || currentState == 34 || currentState == 5
						|| advancedMode && currentState == 11) && idleFrames == confirmKey) {
					GameActivity.instance.onConfirm();
				}
				isGridSnap = false;
			}
			byte index = getStoredByte(key);
			if (keyState != null && keyState[index] > 0) {
				keyState[index] = (byte) -keyState[index];
			}
		}
	}

	@Override
	protected final void onPointerDragged(int x, int y) {
		int pointer = currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		layoutX[pointer] = x;
		layoutY[pointer] = y;
		enabledFlags[pointer] = true;
		if (pointer == 0) {
			isPerfOn = true;
		}
		commandBar.onPointerDragged(x, y);
	}

	@Override
	protected final void onPointerReleased(int x, int y) {
		int pointer = GameScreen.currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		layoutX[pointer] = x;
		layoutY[pointer] = y;
		pointerReleased[pointer] = true;
		if (pointer == 0) {
			isGridOn = true;
		}
		commandBar.onPointerReleased(x, y);
	}

	private long lastTickMillis;

	@Override
	public final void run() {
		try {
			releaseFocus();
			isActive = false;
			while (idleTicks >= 0) {

				if (isIdleState) {
					// The min() keeps a clock that jumps backward from producing a negative
					// elapsed time.
					lastTickMillis = Math.min(lastTickMillis, System.currentTimeMillis());
					Thread.sleep(1);
					continue;
				}
				updateFrame();
				tick();
				forceRedraw = false;

				long now = System.currentTimeMillis();
				lastTickMillis = Math.min(lastTickMillis, now);
				// forcedState 0 yields without sleeping. A positive value sleeps that many
				// milliseconds. Otherwise frames are paced to defaultAlpha ms. For example, with
				// 66 ms and a 20 ms frame it sleeps 46 ms, and never less than 1 ms.
				if (forcedState >= 0) {
					if (forcedState == 0) {
						Thread.yield();
					} else {
						Thread.sleep(forcedState);
					}
				} else {
					Thread.sleep(Math.max(1, defaultAlpha - (now - lastTickMillis)));
				}
				lastTickMillis = System.currentTimeMillis();
			}
		} catch (Exception err) {
			idleTicks = -1;
		}
		// Buffers are released before the activity is told to exit. launchLoop reallocates them on
		// the next start.
		flagStates = null;
		keyState = null;
		packedChunks = null;
		System.gc();
		appDescriptor.onGameExit();
	}

	@Override
	public final void onResume() {
		try {
			Thread.sleep(500);
		} catch (Exception err) {
		}
		startSession();
		if (dataReady2 && mode == 1) {
			cursorX2 = 0;
		}
		handleMessage(4);
		if (pendingKey >= 0) {
			playSound(pendingKey, true);
		}
	}

	@Override
	public final void onPause() {

		initOnce();
		handleMessage(5);

	}

}
