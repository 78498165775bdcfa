package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable
{
	public static int prevScreen;
	public static int currentState;
	public static int frameCounter;
	public static int[] pixelBuffer;
	public static int nextState;
	public static int exitReason;
	public static int mapWidth;
	public static int mapHeight;
	private static byte[][][] animFrames2;
	private static short[] scriptTimers;
	private static short[] spriteState;
	private static int[][] scriptOffsets;
	public static boolean paused;
	public static boolean cutscene;
	private static int lastSlot;
	private static boolean exitRequested;
	public static int lastValue;
	public static boolean flagSet;
	private static int activeCount;
	private static ImageBuffer[] images;
	public static int currentLevel;
	private static int elapsedTime2;
	public static GameGraphics graphics = null;
	private static GameGraphics activeGraphics = null;
	private static boolean followCamera;
	static int activeLayers;
	static int[][] effectParams;
	private static GameGraphics backBuffer;
	private static int keyHeldMask;
	private static int layerB;
	static int cursorX;
	static int cursorY;
	public static int[] extraData;
	static int levelState;
	public static int stateTimer;
	private static boolean focusFlag;
	private static int[][] effectSlots;
	private static int activeSlot2;
	private static int maxActive;
	private static GameObject[] activeObjects;
	private static int[] activeIds;
	private static short[][] curveTable;

	static final void advanceAnimations(int dt) {
		boolean wave = (activeLayers & 1) != 0;
		if (wave) {
			int cur = effectParams[0][2];
			
			// Phase [0][3]: 0 raises [0][2] toward [0][1] at [0][4] per time unit, 1 holds, 2
			// lowers it to 0, and 3 means finished. The clamps stop overshoot at either end.
			if (effectParams[0][3] == 0) {
				if (cur < effectParams[0][1]) {
					cur += effectParams[0][4] * dt;
					if (cur >= effectParams[0][1]) {
						cur = effectParams[0][1];
						effectParams[0][3] = 1;
					}
					effectParams[0][2] = cur;
				}

			} else if (effectParams[0][3] == 2 && cur > 0) {
				cur -= effectParams[0][4] * dt;
				if (cur <= 0) {
					effectParams[0][3] = 3;
					clearKeyPressed(0, false);
					cur = 0;
				}
				effectParams[0][2] = cur;
			}
			
		}
		boolean fade = (activeLayers & 2) != 0;
		if (fade) {
			// A positive [1][5] counts down once per call, while a negative one never reaches 0.
			// While it is nonzero it sets layerB, which nothing here clears.
			if (effectParams[1][5] != 0) {
				if (effectParams[1][5] > 0) {
					effectParams[1][5]--;
				}
				layerB = 1;
			}
			int val = effectParams[1][1];
			int cap = effectParams[1][0];
			if (effectParams[1][2] == 0) {
				if (val < cap) {
					val += effectParams[1][3] * dt;

					if (val >= cap) {
						val = cap;
						effectParams[1][2] = 1;
						// Unlike the first effect, this one also calls clearKeyPressed when it
						// reaches its cap.
						clearKeyPressed(1, false);
					}
					effectParams[1][1] = val;
				}

			} else if (effectParams[1][2] == 2 && val > 0) {
				val -= effectParams[1][3] * dt;
				if (val <= 0) {
					effectParams[1][2] = 3;
					clearKeyPressed(1, false);
					val = 0;
				}
				effectParams[1][1] = val;
			}
		}
		
		if ((layerB != 0 || keyHeldMask != 0) && followCamera) {
			graphics = activeGraphics = backBuffer;
		}
		elapsedTime2 += dt;
	}

	public static void resumeScripts() {
		paused = false;
	}

	static final void resetTimerSlot(int idx) {
		effectParams[13][1] = idx;
		effectParams[13][3] = idx;
		effectParams[13][4] = idx;
	}

	public static boolean hasActiveScripts() {
		// Being paused counts as active. exitRequested is cleared when paused or when no channel
		// is active, and kept otherwise.
		if (paused) {
			exitRequested = false;
			return true;
		}
		if (spriteState != null) {
			for (int i = 0; i < spriteState.length; ++i) {
				if (spriteState[i] >= 0)
					return true;
			}
		}
		return exitRequested = false;
	}

	private static void runScripts() {
		GameObject.panDx = 0;
		GameObject.panDy = 0;
		GameObject savedUnit = null;
		// Cutscene mode suppresses slot switches, slot clears, fades and the state request in the
		// commands below.
		if (focusFlag && isAchieved(19)) {
			cutscene = true;
			clearFlags();
		}
		for (int ai = 0; ai < scriptTimers.length; ++ai) {
			if (spriteState[ai] < 0) {
				continue;
			}
			final byte[][] prog = animFrames2[ai];
			short stateTime = spriteState[ai];
			// This is a post-increment, so stateTime is the count before this pass and a channel's
			// first pass sees 0. While paused the count does not advance.
			if (!paused)
				stateTime = spriteState[ai]++;
			boolean done = true;
			for (int c = 0; c < prog.length; ++c) {
				GameObject targetUnit = null;

				byte[] ex = prog[c];

				// A track's last two bytes hold its restart offset, not commands, so an offset at
				// or past length - 2 means the track has ended.
				if (scriptOffsets[ai][c] >= ex.length - 2) {
					removeActor(c);
					continue;
				}

				byte result = ex[0];
				switch (result) {
				case 2:
					int uid = (ex[2] & 0xFF) + ((ex[3] & 0xFF) << 8);
					targetUnit = GameObject.find(uid);
					if (targetUnit == null) {
						continue;
					}
					break;
				case 3:
					// object id combined with the channel and track index
					int id = ((short) ((ex[2] & 0xFF) + ((ex[3] & 0xFF) << 8)) << 16) + (ai << 8) + c;
					
					// While ai and c stay below 256 the ids stay distinct. For example, object 5
					// on channel 2, track 1 gives (5 << 16) + 512 + 1 = 328193.
					for (int s = 0; s < activeCount; ++s) {
						if (activeObjects[s] != null && activeObjects[s].id == id) {
							targetUnit = activeObjects[s];
							break;
						}
					}
					break;
				}
				if (targetUnit != null) {
					// Targets are hidden and their scale set to 65536 on every pass. Each target
					// enters activeObjects only once, with its track index in activeIds, and none
					// are added once maxActive is reached.
					targetUnit.setHidden(true);
					targetUnit.setScale(65536);
					boolean exit_pulse_fx = true;
					for (int f = 0; f < activeCount; ++f) {
						if (activeObjects[f] == targetUnit) {
							exit_pulse_fx = false;
							break;
						}
					}
					if (exit_pulse_fx && activeCount < maxActive) {
						activeIds[activeCount] = c;
						activeObjects[activeCount++] = targetUnit;
					}
				}
				// While paused, targets are still hidden and registered, but no actions run and
				// the channel cannot finish.
				if (paused) { done = false; continue; }

				int ptr = scriptOffsets[ai][c];

				short time = -1;
				// A keyframe holds a 16-bit little-endian frame number, then one count byte, then
				// that many actions.
				short width = (short) ((ex[ptr] & 0xFF) + ((ex[ptr + 1] & 0xFF) << 8));
				ptr += 2;

				int numActions = ex[ptr];

				short angle = 0;
				int destY = 0;
				int destX = 0;
				int p = ptr + 1;
				short nextStateTime = -1;
				for (int action = 0; action < numActions; ++action) {
					int type = ex[p++];
					if (type >= 100) {
						// commands from 100 on only run on their exact frame
						int size = getStatValue(type);
						// p skips the command's getStatValue length on every pass, not only on the
						// frame where it runs.
						if (stateTime == width) {
							int q = p;
							switch (type) {
							case 101: {
								short slot = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								// Once lastSlot is -2, this command sets it to -1 instead of
								// resolving a slot.
								if (lastSlot != -2)
									lastSlot = getSlot(slot);
								else
									lastSlot = -1;
								break;
							}
							case 102: {
								short soundId = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short param = (short) (((ex[q + 1] & 0xFF) << 8) + (ex[q] & 0xFF));

								if (soundId == 0 && currentLevel == 8)
									soundId = 12;

								if (soundId < 0) {
									switch (soundId) {
									case -3:
										queueSound(41);
										break;
									case -2:
										stopSlot(1);
										break;
									case -1:
										stopSlot(0);
										break;
									}
								}
								else if (soundId > 13) {
									// Sound ids above 13 clear a slot instead of playing, and do
									// nothing during a cutscene.
									if (!cutscene)
										clearSlot(soundId);
								}
								else
									playSound(soundId, param);
								break;
							}
							case 103:
								onScriptEvent();
								break;
							case 104: {
								short targetFade2 = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short fadeArg = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								if (!cutscene)
									GameObject.fadeTo(targetFade2, fadeArg, (ex[q] & 0xFF) == 0);
								break;
							}
							case 105: {
								short mode = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								// flagSet ends up true only for mode 2.
								flagSet = false;
								if (mode != 1 && mode == 2)
									flagSet = true;
								q += 2;
								short target = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short value = (short) (((ex[q + 1] & 0xFF) << 8) + (ex[q] & 0xFF));

								if (!cutscene && checkCondition(0, currentLevel + 1, target, value))
									requestState(28);
								break;
							}
							case 106: {
								short state = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short frame = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short platformType = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short typeFlags = (short) (((ex[q + 1] & 0xFF) << 8) + (ex[q] & 0xFF));
								// This action, like the other per-unit actions, needs a track with
								// a target unit; camera tracks leave targetUnit null.
								targetUnit.setAnimation(state, frame, platformType, typeFlags, targetUnit);
								break;
							}
							case 107: {
								short effectId = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short param = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								int delta = (ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8)
										+ ((ex[q + 2] & 0xFF) << 16) + ((ex[q + 3] & 0xFF) << 24);
								q += 4;
								short channel = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								int arg0 = (ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8)
										+ ((ex[q + 2] & 0xFF) << 16) + ((ex[q + 3] & 0xFF) << 24);
								q += 4;
								int arg1 = (ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8)
										+ ((ex[q + 2] & 0xFF) << 16) + ((ex[q + 3] & 0xFF) << 24);
								q += 4;
								int arg2 = (ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8)
										+ ((ex[q + 2] & 0xFF) << 16) + ((ex[q + 3] & 0xFF) << 24);

								// The effect takes the first of the 20 slots whose id is -1, and
								// is dropped if none is free. Channel -1 also records the owning
								// channel in activeSlot2.
								for (int ii = 0; ii < 20; ++ii) {
									if (effectSlots[ii][0] == -1) {
										effectSlots[ii][0] = effectId;
										effectSlots[ii][1] = param;
										effectSlots[ii][2] = delta;
										effectSlots[ii][3] = channel;
										effectSlots[ii][4] = arg0;
										effectSlots[ii][5] = arg1;
										effectSlots[ii][6] = arg2;
										effectSlots[ii][7] = GameObject.frame;
										effectSlots[ii][8] = ai;
										if (channel == -1)
											activeSlot2 = ai;
										break;
									}
								}
								break;
							}
							case 110: {
								short targetId = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short arg0 = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short arg1 = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								q += 2;
								short arg2 = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								int typeFlags = ex[q + 2] & 0xFF;
								GameObject obj = GameObject.createObjectForEffect(-8, GameObject.cameraX, GameObject.cameraY);
								// The new object's extraData must hold at most 10 entries; entries
								// 6 to 9 are overwritten. The child is null if targetId is not
								// found.
								int[] data = new int[10];
								System.arraycopy(obj.extraData, 0, data, 0, obj.extraData.length);
								data[6] = arg0;
								data[7] = arg1;
								data[8] = arg2;
								data[9] = typeFlags;
								obj.extraData = data;
								obj.children = new GameObject[1];
								obj.children[0] = GameObject.find(targetId);
								break;
							}
							case 111: {
								short targetUnitId2 = (short) ((ex[q] & 0xFF) + ((ex[q + 1] & 0xFF) << 8));
								GameObject obj;
								if (targetUnitId2 > 0)
									obj = GameObject.find(targetUnitId2);
								else
									obj = null;
								if (obj != null)
									obj.enable();
								break;
							}
							}
						}
						p += size;
					} else {
						switch (type) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							short state = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							int frame;
							// On level 6 this value is read unsigned (0 to 65535). Elsewhere it is
							// signed, so values above 32767 become negative.
							if (currentLevel != 6) {
								frame = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
								p += 2;
							} else {
								frame = (ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8);
								p += 2;
							}
							if (stateTime <= width) {
								if (type == 21) {
									// A negative coordinate keeps the unit's current position on
									// that axis.
									destX = state < 0 ? targetUnit.posX : state;
									destY = frame < 0 ? targetUnit.posY : frame;
								} else {
									destY = frame;
									destX = state;
								}
								if (type == 12) {
									destX -= CameraOffsets.OFFSET_X;
									destY -= CameraOffsets.OFFSET_Y;
								}
								if (type == 11 || type == 12) {
									if (stateTime == width)
										GameObject.resetScroll();
									// keep the camera target inside the map
									if (destX < 0)
										destX = 0;
									else if (destX > mapWidth - CameraOffsets.VIEW_WIDTH)
										destX = mapWidth - CameraOffsets.VIEW_WIDTH;
									if (destY < 0)
										destY = 0;
									else if (destY > mapHeight - CameraOffsets.VIEW_HEIGHT)
										destY = mapHeight - CameraOffsets.VIEW_HEIGHT;
								}
								nextStateTime = width;
							}
							// An object keyframe at frame 0 on the first pass places the object at
							// once instead of moving it there.
							if (result == 3 && stateTime == 0 && width == 0) {
								targetUnit.setPosition(state, frame);
								targetUnit.commitPosition();
							}
							break;
						}
						case 22:
						case 32:
						case 42:
							if (width <= stateTime) {
								int color = ex[p];
								if (type == 22) {
									color = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
								}
								// One-byte colors are read signed, and adding 256 maps them back
								// to 0 to 255.
								if (color < 0)
									color += 256;
								targetUnit.setColor(color);
							}
							if (type == 22)
								p += 2;
							else
								p += 1;
							break;
						case 23:
						case 43:
							if (width <= stateTime)
								targetUnit.setScale((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8)
										+ ((ex[p + 2] & 0xFF) << 16) + ((ex[p + 3] & 0xFF) << 24));
							p += 4;
							break;
						case 24:
						case 44:
							if (width <= stateTime)
								targetUnit.setSpeed((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8)
										+ ((ex[p + 2] & 0xFF) << 16) + ((ex[p + 3] & 0xFF) << 24));
							p += 4;
							break;
						case 25: {
							short angleDest = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							if (stateTime <= width) {
								angle = angleDest;
								time = width;
							}
							break;
						}
						case 34:
						case 35:
						case 36:
							savedUnit = GameObject.find((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							// falls through
						case 37:
						case 38:
						case 39: {
							// number of 16-bit arguments that follow
							int count = ((type - 34) % 3) + 1;
							// Types 34 and 37 read one argument, 35 and 38 read two, and 36 and 39
							// read three.
							if (count >= 1)
								p += 2;
							if (count >= 2)
								p += 2;
							if (count >= 3)
								p += 2;
							// savedUnit is cleared after each use, so it never carries into a
							// later action.
							if (savedUnit != null) {
								if (width == stateTime && savedUnit.kind == 35)
									savedUnit.setState(1);
								savedUnit = null;
							}
							break;
						}
						case 99: {
							short targetId = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							short arg0 = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							short arg1 = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							short arg2 = (short) ((ex[p] & 0xFF) + ((ex[p + 1] & 0xFF) << 8));
							p += 2;
							GameObject obj = GameObject.find(targetId);
							// The lookup runs on every pass, but the path starts only on the
							// keyframe's exact frame.
							if (stateTime == width)
								GameObject.startPath(obj, arg0, arg1, arg2);
							break;
						}
						default:
							break;
						}
					}
				}

				// Once the keyframe's frame is reached or passed, the read offset moves past it.
				// Until then the same keyframe is read again every frame, so its destination keeps
				// steering the interpolation.
				if (width == stateTime)
					scriptOffsets[ai][c] = p;
				else if (width < stateTime)
					scriptOffsets[ai][c] = p;
				// A channel is done only when every one of its tracks has reached its trailer.
				done = scriptOffsets[ai][c] < ex.length - 2 ? false : done;
				if (nextStateTime >= 0) {
					if (result == 1) {
						// Each frame covers 1/(frames left) of the remaining distance, so the
						// target is reached exactly on the keyframe's frame. For example, camera
						// at 0, destination 100, keyframe 9 and stateTime 0 give a step of 100 /
						// 10 = 10. Integer division drops the remainder until the last step, which
						// divides by 1.
						GameObject.panDx = (destX - GameObject.cameraX) / (nextStateTime - stateTime + 1);
						GameObject.cameraX += GameObject.panDx;
						GameObject.panDy = (destY - GameObject.cameraY) / (nextStateTime - stateTime + 1);
						GameObject.cameraY += GameObject.panDy;
						GameObject.scrollTo(GameObject.cameraX, GameObject.cameraY, 0, 3);
					} else if (targetUnit != null) {
						targetUnit.setPosition(targetUnit.posX + (destX - targetUnit.posX) / ((nextStateTime - stateTime) + 1),
								targetUnit.posY + (destY - targetUnit.posY) / ((nextStateTime - stateTime) + 1));
					}
				}
				if (time >= 0 && targetUnit != null)
					targetUnit.setAngle(targetUnit.getAngle() + (angle - targetUnit.getAngle()) / (time - stateTime + 1));
			}
			if (done) {
				final int tempOffset = lastValue;
				removeUnit(ai);
				if (lastSlot >= 0 && !cutscene) {
					switchSlot(lastSlot, false, false, true);
					// A nonzero lastValue from before the switch is put back afterwards; a zero
					// one is not.
					if (tempOffset != 0) {
						lastValue = tempOffset;
					}
					byte[][] scripts = animFrames2[ai];
					// Every track of the channel is rewound to its restart offset so it plays
					// again. lastSlot then returns to -1, so one request restarts the channel
					// once.
					for (int j = 0; j < scripts.length; ++j) {
						byte[] script = scripts[j];
						// the last two bytes hold the track's restart offset
						scriptOffsets[ai][j] = (script[script.length - 2] & 0xFF) + ((script[script.length - 1] & 0xFF) << 8);
					}
					lastSlot = -1;
				}
			}
			processEvents(ai);
		}
	}

	static void drawSprites() {
		for (int i = 0; i < curveTable.length; ++i) {
			// Each row cycles with frameCounter, and a negative entry skips that layer for this
			// frame. Row i draws images[i + 3], and only images 3 to 6 are loaded.
			int movementIndex = frameCounter % curveTable[i].length;
			short s = curveTable[i][movementIndex];
			if (s >= 0) {
				if (images[3] == null) {
					loadScene("/4");
					for (int j = 3; j <= 6; j++) {
						byte[] bytes = loadBytes(j);
						images[j] = ImageBuffer.fromBytes(bytes, 0, bytes.length);
						new StringBuffer().append("USE_IMAGES_INSTEAD_SPRITES_OR_RGB_IMAGE: IMAGE_SUNSHINE ").append(j)
								.append(" CREATED").toString();
					}
					freeResources();
				}
				graphics.drawImage(images[i + 3], 0, s, 0);
			}
		}
	}
}
