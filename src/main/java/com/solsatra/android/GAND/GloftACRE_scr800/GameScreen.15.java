package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable {
	public static boolean useSecondPlayer;
	private static byte[] byteBuffer;
	private static int lastMenuIndex;
	private static boolean fitToScreen;
	public static int[] parts;
	public static int nextState;
	public static int kind;
	public static int boxRight;
	public static int attr1;
	private static int coinCount;
	private static int fadeMode;
	public static boolean dataReady2;
	private static int mode;
	private static int dialogType;
	private static String dialogText;
	public static int attr2;
	private static int dialogIconId;
	public static byte[] saveBuffer;
	public static boolean hasItemA;
	public static int connectionMode;
	private static byte[] levelData;
	public static AdpcmPlayer currentSprite;
	public static Sprite[] sprites;
	private static String dialogText2;
	private static int cursorStep;
	private static int cursorPos;
	public static boolean needsRedraw;
	public static int currentLevel;
	static int fadeStep;
	private static int clipX2;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static ImageBuffer brush;
	static int activeLayers;
	static int[][] effectParams;
	private static int[] levelModes;
	static int posX;
	static int posY;
	static int rot;
	static int boxTop;
	static int boxBottom;
	static int boxLeft;
	private static String[] languageCodes;
	private static int[] itemFlags;
	private static int bgSpriteId;
	public static int[] props;
	public static int offX;
	public static int offY;
	public static int velX;
	public static int velY;
	public static int accel;
	public static int tag;
	private static boolean gotoFinal;
	public static boolean isSkipAllowed;
	private static GameObject player;

	/**
	 * Draws brush in 128-pixel tiles over the part of the rectangle inside the current clip.
	 * Nothing is drawn if that overlap is empty.
	 */
	public static void drawTiled(Graphics g, int x, int y, int w, int h) {
		int ox = getClipX(g);
		int oy = getClipY(g);
		int ow = getClipWidth(g);
		int oh = getClipHeight(g);
		int dx = ox;
		int dy = oy;
		if (x > dx) dx = x;
		if (y > dy) dy = y;
		int dw = (x + w < ox + ow ? x + w : ox + ow) - dx;
		int dh = (y + h < oy + oh ? y + h : oy + oh) - dy;
		if (dw > 0 && dh > 0) {
			setClip(g, dx, dy, dw, dh);
			w = dx + dw;
			h = dy + dh;
			for (int i = dx; i < w; i += 128) {
				for (int j = dy; j < h; j += 128)
					drawImageAligned(g, brush, i, j, 0x14, true);
			}
			// restore the clip that was active before tiling
			setClip(g, ox, oy, ow, oh);
		}
	}

	/**
	 * cursorStep > 0 fades up to 300, and cursorStep < 0 fades down to 0. Reaching 0 acts on
	 * fadeMode: 4 goes to nextState, 1 goes to state 4, and 2 or 3 set dataReady2 and fade back
	 * up. Returns true only when an end is reached.
	 */
	private static boolean updateFade(boolean flag) {
		// A pending fadeMode with no fade running starts a fade down.
		if (fadeMode != 0 && cursorStep == 0) {
			cursorStep = -1;
		}
		if (cursorStep > 0) {
			cursorPos += fadeStep;
			needsRedraw = true;
			if (cursorPos > 300) {
				cursorPos = 300;
				cursorStep = 0;
				return true;
			}
		} else {
			if (cursorStep < 0) {
				cursorPos -= fadeStep;
				needsRedraw = true;
				if (cursorPos <= 0) {
					cursorPos = 0;
					cursorStep = 0;
					if (fadeMode == 4) {
						requestState(nextState);
					} else if (fadeMode == 1) {
						requestState(4);
					} else if (fadeMode == 2) {
						dataReady2 = true;
						cursorStep = 1;
					} else if (fadeMode == 3) {
						dataReady2 = false;
						cursorStep = 1;
					}
					fadeMode = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Binary search that assumes computeScale rises with the index. It returns lo if key is below
	 * computeScale(hi), otherwise hi.
	 */
	private static int searchIndex(int lo, int hi, int key) {
		while (lo + 1 < hi) {
			int c = lo + hi >> 1;
			if (key > computeScale(c)) {
				lo = c;
			} else {
				hi = c;
			}
		}
		return key < computeScale(hi) ? lo : hi;
	}

	private static void markLoaded(int index, int offset) {
		if (!AdpcmPlayer.hasData(index))
			byteBuffer[index] = (byte) 1;
	}

	static void applyBlur(Graphics g) {
		if ((activeLayers & 1) == 0)
			return;
		int[] buffer = Sprite.getPixels(null);
		if (buffer == null) {
			return;
		}
		int x = clipX2;
		int y = clipY;
		int w = clipW;
		int h = clipH;
		int type = effectParams[0][0];
		// factor is the blend weight out of 128. Each channel becomes cur + (prev - cur) * factor
		// / 128. With factor 64, prev 200 and cur 100, the result is 150.
		int factor = effectParams[0][2] >> 10;
		// The pixel buffer holds bandRows rows. Each band uses bandRows - 1 rows, and the last
		// band takes whatever rows of h remain.
		int bandRows = buffer.length / w;
		// Each pixel is blended with the previous one, band by band:
		// top-down for type 0, bottom-up for type 1.
		if (type == 0) {
			int lastPixel = 0;
			int yp = 0;
			int rows = bandRows - 1;
			boolean done = false;
			while (!done) {
				if (h - yp < bandRows) {
					done = true;
					rows = h - yp;
				}
				drawIcons(buffer, 0, w, x, y + yp, w, rows);
				if (yp == 0) {
					lastPixel = buffer[0];
				}
				int pixelCount = w * rows;
				// Red and blue are blended together inside the 0xff00ff lanes and green
				// separately. Alpha is forced opaque.
				int b = 0xff00ff & lastPixel;
				int gp = lastPixel & 0xff00;
				for (int i1 = 0; i1 < pixelCount; i1++) {
					int rowPx = buffer[i1];
					int c = 0xff00ff & rowPx;
					int r = rowPx & 0xff00;
					b = ((b - c) * factor >> 7) + c & 0xff00ff;
					gp = ((gp - r) * factor >> 7) + r & 0xff00;
					buffer[i1] = 0xff000000 | b | gp;
				}
				drawPixels(g, buffer, 0, w, x, y + yp, w, rows, false);
				// The last blended pixel carries over, so the trail continues across band edges.
				lastPixel = b | gp;
				yp += rows;
			}
		} else if (type == 1) {
			int lastPixel = 0;
			int rows = bandRows - 1;
			int nextY = h - (bandRows - 1);
			boolean done = false;
			while (!done) {
				int yp;
				if (nextY < 0) {
					done = true;
					yp = 0;
					rows = bandRows - 1 + nextY;
				} else {
					yp = nextY;
				}
				drawIcons(buffer, 0, w, x, y + yp, w, rows);
				if (yp == h - (bandRows - 1)) {
					lastPixel = buffer[w * rows - 1];
				}
				int b = 0xff00ff & lastPixel;
				int gp = lastPixel & 0xff00;
				for (int i1 = w * rows - 1; i1 >= 0; i1--) {
					int rowPx = buffer[i1];
					int c = 0xff00ff & rowPx;
					int r = rowPx & 0xff00;
					b = ((b - c) * factor >> 7) + c & 0xff00ff;
					gp = ((gp - r) * factor >> 7) + r & 0xff00;
					buffer[i1] = 0xff000000 | b | gp;
				}
				drawPixels(g, buffer, 0, w, x, y + yp, w, rows, false);
				lastPixel = b | gp;
				nextY = yp - rows;
			}
		}
	}

	private static void loadLevel(boolean restore) {
		while (true) {
			GameObject.resetAll();
			resetState();
			GameObject.clearScene();
			disablePainting();
			isSkipAllowed = false;
			connectionMode = 0;
			gotoFinal = false;
			if (!restore) {
				GameObject.clearQueue();
				final int[] params = {
						0xFFFFFFF6, 0, 0, 0xFFFFFFFF, 0x300, 0
				};
				GameObject.setSlot(506, params);
				GameObject.setSlot(501, params);
				GameObject.setSlot(502, params);
				GameObject.setSlot(505, params);
				GameObject.setSlot(504, params);
				GameObject.setSlot(500, params);
				if (levelModes[currentLevel] == 2) {
					GameObject.secondPlayer = GameObject.setSlot(520, params);
					GameObject.useSecondPlayer = true;
				} else {
					GameObject.useSecondPlayer = false;
				}
				measureItems(levelData);
				requestState(27);
				resetSlots();
				playSound(Input.levelTable[currentLevel], levelModes[currentLevel] == 2);
				return;
			}
			// A restore with a zero first short falls back to a fresh start, and the loop runs the
			// reset steps again.
			if (readShort(GameObject.saveBuffer, 0) != 0) {
				break;
			}
			restore = false;
		}
		GameObject.player.posX = readShort(GameObject.saveBuffer, 2);
		if (currentLevel != 6)
			GameObject.player.posY = readShort(GameObject.saveBuffer, 4);
		else {
			// On level 6 the Y position is read as unsigned 16-bit, so 0xC000 gives 49152 instead
			// of -16384.
			short v = readShort(GameObject.saveBuffer, 4);
			if (v < 0) {
				GameObject.player.posY = v + 0x10000;
			} else {
				GameObject.player.posY = v;
			}
		}
		GameObject.player.rot = readShort(GameObject.saveBuffer, 6);
		GameObject.player.setActive(readShort(GameObject.saveBuffer, 10) == 1);
		GameObject obj = GameObject.objectLists[0];
		// per-object saved state starts after the header
		bgSpriteId = 147;
		// hasItemA is held false while objects are rebuilt and restored afterwards.
		boolean resetmotion = GameScreen.hasItemA;
		GameScreen.hasItemA = false;
		while (obj != null) {
			if (obj.hasFlag(0x200000)) {
				obj = obj.next;
				obj.attached.release();
				continue;
			}
			// The player, the anchor, objects flagged 0x2000 and objects with a negative typeId
			// are not restored and use no bytes.
			if ((obj.kind > 0 && obj != GameObject.player || obj == GameObject.anchorObject) && !obj.hasFlag(0x2000) && obj != GameObject.anchorObject && obj.typeId >= 0) {
				short flags = Resettable.typeFlags[obj.typeId];
				if ((flags & 2) != 0) {
					obj.setX(readShort(saveBuffer, bgSpriteId));
					bgSpriteId += 2;
					obj.setY(readShort(saveBuffer, bgSpriteId));
					bgSpriteId += 2;
				} else {
					obj.setX(obj.props[1]);
					obj.setY(obj.props[2]);
				}
				if ((flags & 0x10) != 0) {
					obj.attr1 = readInt(saveBuffer, bgSpriteId);
					bgSpriteId += 4;
					obj.attr2 = readInt(saveBuffer, bgSpriteId);
					bgSpriteId += 4;
				} else {
					// Bits 0x8300 of attr1 survive when attr1 is not in the save.
					int kept = obj.attr1 & 0x8300;
					obj.attr1 = obj.props[4];
					obj.attr1 = kept | obj.attr1;
					obj.attr2 = obj.props[5];
				}
				if ((flags & 4) != 0) {
					// Box edges are saved as shorts and restored with 8 fractional bits.
					obj.boxLeft = readShort(saveBuffer, bgSpriteId) << 8;
					bgSpriteId += 2;
					obj.boxRight = readShort(saveBuffer, bgSpriteId) << 8;
					bgSpriteId += 2;
					obj.boxTop = readShort(saveBuffer, bgSpriteId) << 8;
					bgSpriteId += 2;
					obj.boxBottom = readShort(saveBuffer, bgSpriteId) << 8;
					bgSpriteId += 2;
				} else {
					obj.resetMotion();
				}
				if ((flags & 8) != 0 && obj.parts != null) {
					for (int i1 = 0; i1 < obj.parts.length; i1++) {
						obj.parts[i1] = readInt(saveBuffer, bgSpriteId);
						bgSpriteId += 4;
					}

				}
				if ((flags & 0x40) != 0) {
					short spriteFrame = readShort(saveBuffer, bgSpriteId);
					bgSpriteId += 2;
					short spriteStep = readShort(saveBuffer, bgSpriteId);
					bgSpriteId += 2;
					int packed = readInt(saveBuffer, bgSpriteId);
					bgSpriteId += 4;
					int hiPart = packed & 0xffff0000;
					int loPart = packed & 0xffff;
					// 0xFADEBEAD in the saved word means the object has no image, so its animation
					// is restored instead.
					if (packed != 0xFADEBEAD) {
						obj.tag = packed;
						obj.setFlag(0x400000);
						obj.setImage(spriteFrame, hiPart, loPart);
						obj.animator.setFrame(spriteStep);
					} else {
						obj.tag = packed;
						obj.clearFlag(0x400000);
						obj.setAnimation(spriteFrame);
						obj.animator.setFrame(spriteStep);
					}
				} else {
					if (obj.animator != null) {
						obj.setAnimation(obj.props[3]);
					}
					obj.tag = 0xFADEBEAD;
				}
				if ((flags & 0x100) != 0) {
					short spriteFrame2 = readShort(saveBuffer, bgSpriteId);
					bgSpriteId += 2;
					obj.clearFlag(0x400000);
					obj.setAnimation(spriteFrame2);
				} else if (obj.animator != null) {
					obj.setAnimation(obj.props[3]);
				}
				obj.tag = 0xFADEBEAD;
				obj.offX = 0;
				obj.offY = 0;
				obj.velX = 0;
				obj.velY = 0;
				obj.accel = 0;
				if ((flags & 0x20) != 0) {
					// All four fields are read even when flag 0x1000 skips them, so the cursor
					// stays aligned.
					int shifted = readShort(saveBuffer, bgSpriteId) << 16;
					bgSpriteId += 2;
					short speed = readShort(saveBuffer, bgSpriteId);
					bgSpriteId += 2;
					int hits = readInt(saveBuffer, bgSpriteId);
					bgSpriteId += 4;
					int color = readInt(saveBuffer, bgSpriteId);
					bgSpriteId += 4;
					if (!obj.hasFlag(0x1000)) {
						obj.setSpeed(shifted, speed);
						obj.velY = hits;
						obj.accel = color;
					}
				}
				// The byte is read only when bit 0x80 is set. A nonzero value clears flag 0x1000.
				if ((flags & 0x80) != 0 && saveBuffer[bgSpriteId++] != 0) {
					obj.clearFlag(0x1000);
				}
				if (!obj.hasFlag(4096)) {
					obj.setState(0xfffffffe, 0, 0);
				} else {
					obj.setState(0xfffffffd, 0, 0);
				}
			}
			obj = obj.next;
		}
		GameScreen.hasItemA = resetmotion;
		loadGuildData();
		GameObject.stopTimer(3);
		GameObject.placeAt(GameObject.anchorObject.posX, GameObject.anchorObject.posY, 39, 3);
		GameObject.player.setState(0xfffffffe, 0xffffffff, 0xffffffff);
		if (levelModes[currentLevel] == 2) {
			GameObject.secondPlayer.setState(0xfffffffe, 0xffffffff, 0xffffffff);
		}
		requestState(27);
	}

	/**
	 * Once lastMenuIndex is 32, further requests are ignored.
	 */
	public static void requestState(int newState) {
		if (GameScreen.lastMenuIndex != 32) {
			GameScreen.lastMenuIndex = newState;
			fitToScreen = true;
		}
	}

	/**
	 * Only the first matching entry among the first coinCount is replaced.
	 */
	private static void replaceItem(int oldState, int newState) {
		for (int i = 0; i < coinCount; i++) {
			if (itemFlags[i] != oldState) continue;
			itemFlags[i] = newState;
			break;
		}

	}

	final static void setBlend(int type, int level, int amount) {
		effectParams[0][0] = 1;
		// level is clamped to 0..128 and stored in 10-bit fixed point
		effectParams[0][1] = (level < 0 ? 0 : level <= 128 ? level : 128) << 10;
		effectParams[0][2] = 0;
		effectParams[0][3] = 0;
	}

	private static void showMessage(String s) {
		mode = 0;
		dialogType = -1;
		dialogText = s;
		// Text is wrapped 20 pixels narrower than rightInset.
		dialogText2 = sprites[92].wrap(dialogText, rightInset - 20);
		sprites[92].setText(dialogText2, null);
		dialogIconId = Sprite.height;
		needsRedraw = true;
	}

	private static int findLanguageIndex(String language) {
		// Only the first two characters are compared, case-sensitively. A string shorter than two
		// characters throws, and PT is mapped to BR.
		if ((language = language.substring(0, 2)).equals("PT")) {
			new StringBuffer().append("Phone language = ").append(language).toString();
			language = "BR";
		}

		int i;
		for (i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].compareTo(language) == 0) {
				return i;
			}
		}

		// -1 means the language is not in languageCodes.
		i = -1;
		return i;
	}

}
