/*
 * Turns pointer events into the key presses that GameScreen.onKeyDown and onKeyUp already handle,
 * so touch drives both the menus and gameplay. The pointer handlers only store the newest position
 * and an action code (2 press, 0 drag, 1 release, -1 idle). Each call to update does the work: it
 * releases keys tapped on the previous call, rebuilds the layout when the screen state, sub-state
 * or active slot changes, and then runs the handler for the current screen. Three kinds of target
 * read that stored touch: the 15 fixed button slots in buttons, each bound to one key code and
 * drawn by paintButton; up to 20 list hit regions that write selections into GameScreen and tap
 * key 53; and the touch item records, which hold the virtual direction pad of state 27. A tap is a
 * press now plus a release at the start of the next update, while held buttons and the pad keep
 * their key down until the finger lifts or leaves.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

public final class TouchMenu
    implements ScreenLayout
{

    /**
     * Single instance, created by getInstance; the constructor is private.
     */
    private static TouchMenu instance;
    /**
     * Shared by the static pressKey and releaseKey, which forward every key event to it; assigned
     * by the constructor.
     */
    private static GameScreen game;
    /**
     * Set at the end of updateButtons when a button took the current touch, read by the pad step
     * in update, and cleared at the end of update, so it only describes the current call.
     */
    private static boolean touchConsumed = false;
    /**
     * Vertical centre of the direction pad, 120 pixels above the bottom of the screen; assigned in
     * the static block at the end.
     */
    public static final int padBandTop;
    /**
     * Twelve key codes, three per quadrant, indexed by mapTouchToKey as a quadrant base of 0, 3, 6
     * or 9 plus a sector of 0 to 2. The entry on each seam repeats (index 2 equals 3, 5 equals 6,
     * 8 equals 9, 11 equals 0), so two neighbouring quadrants give the same key along the axis
     * they share.
     */
    private static int dirKeyCodes[]={54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 
        51, 54};
    /**
     * Vertical centre used by mapTouchToKey; it starts equal to padBandTop and nothing in this
     * class changes it.
     */
    static int padCenterY;
    /**
     * True only while the state 27 pad is laid out; every layout rebuild in update clears it, and
     * it gates both the pad step at the end of update and releasePendingKey.
     */
    public static boolean padActive;
    /**
     * Key code the pad currently points at, or -1 when the touch is in the dead zone or off the
     * pad.
     */
    private static int selectedKey;
    /**
     * Key code the pad last pressed and still holds down; comparing it with selectedKey means a
     * key is only re-sent when the direction changes.
     */
    private static int previousKey;
    /**
     * The pad step in update needs this to be 0; the static block starts it at -1 and the state 27
     * layout sets it to 0.
     */
    private static int menuPhase;
    private static boolean keyRepeatLatch;
    /**
     * True between a press and a release of the -9998 button code.
     */
    public static boolean softKeyActive;
    /**
     * Number of used five-int records in hitRegions, from 0 to 20.
     */
    private int regionCount;
    /**
     * Region last pressed or dragged over, or -1; a release only completes a tap on this same
     * region.
     */
    private int hoverRegion;
    private GameObject activeRegion;
    private int scrollPos;
    private int lastMenuId;
    private int lastSubState;
    private int lastScreenStamp;
    private boolean stateChanged;
    /**
     * One flag per button slot, set by markButtonPressed and consumed at the start of the next
     * update, which releases that slot's key code.
     */
    private boolean releaseNext[];
    /**
     * Lets update skip the release loop when nothing was tapped.
     */
    private boolean needsRelease;
    /**
     * The per-screen handlers in update run only while this is below 0. It starts at 0, resetTouch
     * sets it to -1, and update lowers it only while it is 0 or more, so after the first reset it
     * stays at -1.
     */
    private int cooldown;
    private boolean layoutDirty;
    private boolean menuDirty;
    /**
     * Fifteen slots of 8 ints: x, y, width, height, key code, state, mode, and an eighth column
     * this class leaves at 0. State 0 is disabled and skipped by updateButtons, 1 is armed and 2
     * is held down; modes 0, 1 and 2 behave as described at updateButtons. The key codes in column
     * 4 are set here and kept when update zeroes the other columns.
     */
    private int buttons[][] = {
        {
            -1, -1, -1, -1, 48, 0, 0, 0
        }, {
            -1, -1, -1, -1, 49, 0, 0, 0
        }, {
            -1, -1, -1, -1, 50, 0, 0, 0
        }, {
            -1, -1, -1, -1, 51, 0, 0, 0
        }, {
            -1, -1, -1, -1, 52, 0, 0, 0
        }, {
            -1, -1, -1, -1, 53, 0, 0, 0
        }, {
            -1, -1, -1, -1, 54, 0, 0, 0
        }, {
            -1, -1, -1, -1, 55, 0, 0, 0
        }, {
            -1, -1, -1, -1, 56, 0, 0, 0
        }, {
            -1, -1, -1, -1, 57, 0, 0, 0
        }, {
            -1, -1, -1, -1, 35, 0, 0, 0
        }, {
            -1, -1, -1, -1, 42, 0, 0, 0
        }, {
            -1, -1, -1, -1, -6, 0, 0, 0
        }, {
            -1, -1, -1, -1, -7, 0, 0, 0
        }, {
            -1, -1, -1, -1, -9998, 0, 0, 0
        }
    };
    /**
     * Per slot: sprite frame, draw x, draw y and the flags value passed to paintFrame, filled by
     * placeSprite and read by paintButton.
     */
    private int buttonFrames[][];
    /**
     * Sprite drawn for each slot; paintButton draws nothing for a null entry, and every layout
     * rebuild sets all of them back to null.
     */
    private Sprite buttonImages[] = {
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null
    };
    /**
     * Pointer y of the press that began a credits drag in state 31, or -1 when no drag is in
     * progress.
     */
    private int dragStartY;
    private int dragOffset;
    /**
     * Slot to draw in its pressed look after a tap, for as long as pressTimer stays above 0.
     */
    private int pressedIndex;
    private int pressTimer;
    /**
     * Up to 20 list regions of five ints each: x, y, width, height and the key code a completed
     * tap sends.
     */
    private int hitRegions[] = new int[100];
    /**
     * Up to 20 touch item records of six ints, laid out as described at processTouchItems;
     * itemCount gives how many are in use.
     */
    private int touchItems[] = new int[120];
    private int itemCount;
    /**
     * Last action that processTouchItems acted on, which lets the idle case clear the touched
     * flags only once per idle stretch.
     */
    private int lastTouchAction;
    /**
     * Copies of the touch position made by processTouchItems. mapTouchToKey reads these, not
     * touchPosX and touchPosY, so they are only as fresh as the last call that found at least one
     * item.
     */
    private int touchX;
    private int touchY;
    private int hitIndex;
    /**
     * Touch item index seen on the previous update; when hitIndex differs, update calls
     * releasePendingKey and then records the new index here.
     */
    private int currentIndex;
    /**
     * Id of the item a release landed on, or -1; update calls releasePendingKey when it is set and
     * then clears it.
     */
    private int releasedItemId;
    private GameObject regionObjects[] = new GameObject[20];
    private int focusIndex;
    private int menuLeftX;
    private int menuRightX;
    private int prevDragX;
    private int prevLayout;
    private int prevLayoutB;
    private boolean hadHit;
    private int boundsA[];
    private int boundsB[];
    /**
     * Which soft key slots layoutSoftKeys should place (slot 12 for left, slot 13 for right) and
     * which it should clear.
     */
    private boolean leftKeyEnabled;
    private boolean rightKeyEnabled;
    /**
     * Latest pointer action: 2 press, 0 drag, 1 release, -1 idle. Only the newest event between
     * two updates is kept, so a press and a release that both arrive before update are seen by the
     * buttons as a release alone.
     */
    private int touchAction;
    /**
     * Latest pointer position; resetTouch sets it to -9999, far outside the screen, so an idle
     * touch falls in no rectangle.
     */
    private int touchPosX;
    private int touchPosY;

    /**
     * Sets every field to its idle value, where -9999 positions and -1 indexes mean no touch and
     * no selection, and stores the screen in the static game field that pressKey and releaseKey
     * use.
     */
    private TouchMenu(GameScreen gamescreen)
    {
        lastMenuId = -1;
        lastSubState = -1;
        lastScreenStamp = -1;
        stateChanged = true;
        // Sized to match the fifteen button slots.
        releaseNext = new boolean[15];
        needsRelease = false;
        cooldown = 0;
        layoutDirty = false;
        menuDirty = false;
        buttonFrames = (new int[][] {
            {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }
        });
        dragStartY = -1;
        dragOffset = 0;
        pressedIndex = -1;
        pressTimer = 0;
        itemCount = 0;
        lastTouchAction = -9999;
        touchX = -9999;
        touchY = -9999;
        hitIndex = -1;
        currentIndex = -1;
        releasedItemId = -1;
        regionObjects = new GameObject[20];
        focusIndex = -1;
        menuLeftX = -9999;
        menuRightX = -9999;
        prevDragX = -1;
        prevLayout = -9999;
        prevLayoutB = -9999;
        hadHit = false;
        boundsA = (new int[] {
            0, 0, 0, 0
        });
        boundsB = (new int[] {
            0, 0, 0, 0
        });
        leftKeyEnabled = false;
        rightKeyEnabled = false;
        touchAction = -1;
        touchPosX = -9999;
        touchPosY = -9999;
        game = gamescreen;
        touchPosX = -9999;
        touchPosY = -9999;
    }

    /**
     * Sends a key-down to the game screen. Code -9998 is not passed on as it is: it sets
     * softKeyActive and sends 49 when the player reports save data, and 51 otherwise.
     */
    private static void pressKey(int keyCode)
    {
        if(keyCode != -9998)
            game.onKeyDown(keyCode);
        else
        {
            softKeyActive = true;
            if(GameObject.player.hasSaveData())
                game.onKeyDown(49);
            else
                game.onKeyDown(51);
        }
    }

    /**
     * Mirror of pressKey. For -9998 it picks 49 or 51 by the same player test, so the code
     * released matches the one pressed only if that test gives the same answer at both times.
     */
    private static void releaseKey(int keyCode)
    {
        if(keyCode != -9998)
            game.onKeyUp(keyCode);
        else
        {
            softKeyActive = false;
            if(GameObject.player.hasSaveData())
                game.onKeyUp(49);
            else
                game.onKeyUp(51);
        }
    }

    /**
     * Both branches test selectedKey against keyCode in the same way, so padActive does not change
     * the result.
     */
    public static boolean isKeySelected(int keyCode)
    {
        if(padActive)
        {
            if(selectedKey == keyCode)
                return true;
        } else
        if(selectedKey == keyCode)
            return true;
        return false;
    }

    /**
     * Folds screen states that share a layout into one menu id for the switch in update: 10
     * becomes 6; 17, 20 and 21 become 20; 14, 18 and 19 become 15; any other state is returned
     * unchanged. For example, state 18 runs case 15.
     */
    private static int mapScreenState()
    {
        if(GameScreen.currentState == 10)
            return 6;
        if(GameScreen.currentState == 20 || GameScreen.currentState == 21 || GameScreen.currentState == 17)
            return 20;
        return GameScreen.currentState != 14 && GameScreen.currentState != 18 && GameScreen.currentState != 19 ? GameScreen.currentState : 15;
    }

    /**
     * Per-call handler for menu 24. Only state 24 builds anything, and only while
     * GameScreen.boardActive is false; after building it sets boardActive, so later calls keep the
     * same layout. Buttons and list regions are then tested on every call, whether or not a build
     * happened.
     */
    private void updateShopMenu()
    {
        if(GameScreen.currentState == 24)
            if(GameScreen.endingSeen)
            {
                // In this branch the soft keys are laid out again on every call, not only when the
                // board is built.
                setSoftKeys(false, true);
                layoutSoftKeys();
                if(GameScreen.showingDetails)
                {
                    if(!GameScreen.boardActive)
                    {
                        clearHitRegions();
                        // Slots 2 and 8 show frames 9 and 11, centred horizontally at y 75 and y
                        // 445.
                        placeSprite(2, GameScreen.spriteTable[6], 9, CameraOffsets.SCREEN_WIDTH >> 1, 75, 0, 1);
                        placeSprite(8, GameScreen.spriteTable[6], 11, CameraOffsets.SCREEN_WIDTH >> 1, 445, 0, 1);
                        // Five 440x50 rows share the x of frame 7 and take their y from frames 7
                        // to 11 of animation 8.
                        short rowX = GameScreen.animFrames[8][7][2];
                        for(int i = 0; i < 5; i++)
                            addHitRegion(rowX, GameScreen.animFrames[8][i + 7][3], 440, 50);

                        GameScreen.boardActive = true;
                    }
                } else
                if(!GameScreen.boardActive)
                {
                    // The detail view's arrow slots and any full-screen button in slot 5 are
                    // disabled before the three tiles are added.
                    clearButtonState(2);
                    clearButtonState(8);
                    clearButtonState(5);
                    clearButtonState(5);
                    clearHitRegions();
                    for(int i = 0; i < 3; i++)
                    {
                        // Each tile is a 120x120 square centred on its anchor: an anchor at (200,
                        // 300) gives x 140 to 260 and y 240 to 360.
                        short anchorY = GameScreen.animFrames[8][i + 4][3];
                        addHitRegion(GameScreen.animFrames[8][i + 4][2] - 60, anchorY - 60, 120, 120);
                    }

                    GameScreen.boardActive = true;
                }
            } else
            if(!GameScreen.boardActive)
            {
                // Without endingSeen the whole screen becomes one hold button in slot 5, whose key
                // code is 53.
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                GameScreen.boardActive = true;
            }
        updateButtons();
        hitTestRegions();
    }

    /**
     * Per-call handler for menu 25, built once per boardActive cycle in the same way as
     * updateShopMenu. The layout depends on bonusSeen, messageShown and cursorOnBoard, and buttons
     * and regions are tested on every call.
     */
    private void updateStatsMenu()
    {
        if(!GameScreen.boardActive)
        {
            // Before bonusSeen the whole screen is one hold button in slot 5, key 53.
            if(!GameScreen.bonusSeen)
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
            else
            if(!GameScreen.messageShown)
            {
                clearButtonState(5);
                clearHitRegions();
                setSoftKeys(true, true);
                layoutSoftKeys();
                if(!GameScreen.cursorOnBoard)
                {
                    // Both rows use one y taken from their first frame; here five 115x110 cells
                    // take their x from frames 12 to 16 of animation 9.
                    short rowY = GameScreen.animFrames[9][12][3];
                    for(int i = 0; i < 5; i++)
                        addHitRegion(GameScreen.animFrames[9][i + 12][2], rowY, 115, 110);

                    // The arrow slots belong only to the cursorOnBoard row, so they are disabled
                    // here.
                    clearButtonState(4);
                    clearButtonState(6);
                } else
                {
                    // Second row: frames 17 to 21 give the cell x, and the arrows go to slot 4 at
                    // x 60 and slot 6 at rightArrowX, both at y 350.
                    short rowY = GameScreen.animFrames[9][17][3];
                    for(int i = 0; i < 5; i++)
                        addHitRegion(GameScreen.animFrames[9][i + 17][2], rowY, 115, 110);

                    placeSprite(4, GameScreen.spriteTable[6], 15, 60, 350, 0, 1);
                    placeSprite(6, GameScreen.spriteTable[6], 13, CameraOffsets.rightArrowX, 350, 0, 1);
                }
            } else
            {
                clearHitRegions();
                setSoftKeys(false, false);
                layoutSoftKeys();
                // With a message up the regions come from dialogBounds; when that is null
                // getMenuItemCount gives -1 and no region is added.
                placeButtons(getMenuItemCount(), GameScreen.dialogBounds);
            }
            GameScreen.boardActive = true;
        }
        updateButtons();
        hitTestRegions();
    }

    /**
     * Creates the instance on the first call only; later calls ignore the argument and return the
     * same object.
     */
    public static TouchMenu getInstance(GameScreen gamescreen)
    {
        if(instance == null)
            instance = new TouchMenu(gamescreen);
        return instance;
    }

    /**
     * animFrames[anim][animFrame] gives the sprite table index (5), frame (6) and position (2, 3). The last
     * argument is the button mode.
     */
    private void placeButton(int slot, int anim, int animFrame, int mode)
    {
        short spriteId = GameScreen.animFrames[anim][animFrame][5];
        short frame = GameScreen.animFrames[anim][animFrame][6];
        short x = GameScreen.animFrames[anim][animFrame][2];
        short y = GameScreen.animFrames[anim][animFrame][3];
        placeSprite(slot, GameScreen.spriteTable[spriteId], frame, x, y, 0, mode);
    }

    /**
     * The frame's bounds are stored as a button rectangle. Frames with flags > 0 use the offset
     * rect, whose entries are already width and height. Otherwise the bounds are corners converted
     * to size: left 10, top 20, right 110, bottom 70 gives 100x50. buttonFrames keeps the frame and
     * position for paintButton.
     */
    private void placeSprite(int slot, Sprite img, int frame, int x, int y, int mod, int mode)
    {
        // flags stays 0, so every frame placed here is drawn with flags 0.
        int flags = 0;
        int rect[] = new int[4];
        img.getBounds(rect, frame, x, y, 0, false);
        if(img.getFrameFlags(frame) > 0)
        {
            int offset[] = new int[4];
            img.getOffset(frame, 0, offset, 0);
            rect[0] = offset[0] + x;
            rect[1] = offset[1] + y;
            rect[2] = offset[2];
            rect[3] = offset[3];
        } else
        {
            int bounds[] = new int[4];
            img.getBounds(bounds, frame, x, y, 0, false);
            rect[0] = bounds[0];
            rect[1] = bounds[1];
            rect[2] = bounds[2] - bounds[0];
            rect[3] = bounds[3] - bounds[1];
        }
        // setButton arms the slot with state 1 and the given mode; the key code already in the
        // slot is kept.
        setButton(slot, rect[0], rect[1], rect[2], rect[3], mode);
        buttonImages[slot] = img;
        buttonFrames[slot][0] = frame;
        buttonFrames[slot][1] = x;
        buttonFrames[slot][2] = y;
        buttonFrames[slot][3] = flags;
    }

    /**
     * Replaces all list regions with count rows of grid, each row being x, y, width and height. A
     * count of 0 or -1 leaves no regions, and rows past the twentieth are dropped by addRegion.
     */
    private void placeButtons(int count, int grid[][])
    {
        clearHitRegions();
        for(int i = 0; i < count; i++)
            addRegion(grid[i][0], grid[i][1], grid[i][2], grid[i][3], 53);

        hoverRegion = -1;
    }

    /**
     * Only records the choice; layoutSoftKeys applies it.
     */
    private void setSoftKeys(boolean leftEnabled, boolean rightEnabled)
    {
        leftKeyEnabled = leftEnabled;
        rightKeyEnabled = rightEnabled;
    }

    /**
     * Records are 6 ints: id, x, y, width, height, flags. Flag 1 and flag 2 must both be set for a
     * record to be hit-tested, and flag 4 marks the record as currently touched. hitIndex keeps
     * the record position, while releasedItemId keeps the record id.
     */
    private void processTouchItems()
    {
        // The stored touch is read once, so the whole pass works on one consistent point.
        int x = touchPosX;
        int y = touchPosY;
        int action = touchAction;
        // With no items the method returns before copying touchX and touchY, so mapTouchToKey
        // keeps the previously copied position.
        if(itemCount == 0)
            return;
        touchX = x;
        touchY = y;
        hitIndex = -1;
        releasedItemId = -1;
        switch(action)
        {
        case 0: // '\0'
        case 2: // '\002'
            lastTouchAction = action;
            int holdItem = 0;
            int holdRec = 0;
            boolean found = false;
            while(holdItem < itemCount) 
            {
                // Records lacking either flag 1 or flag 2 are skipped and keep their touched flag
                // as it was.
                if((touchItems[holdRec + 5] & 1) != 0 && (touchItems[holdRec + 5] & 2) != 0)
                {
                    int itemX = touchItems[holdRec + 1];
                    int itemY = touchItems[holdRec + 2];
                    int itemW = touchItems[holdRec + 3];
                    int itemH = touchItems[holdRec + 4];
                    // Only the first enabled record in list order that contains the point is
                    // marked; later overlapping records lose flag 4. Example: if two enabled
                    // records both cover (100, 500), the first gets flag 4 and hitIndex 0, and the
                    // second is cleared. pointInRect excludes edges, so a touch at exactly x =
                    // itemX misses.
                    if(!found && !found && pointInRect(x, y, itemX, itemY, itemW, itemH))
                    {
                        touchItems[holdRec + 5] = touchItems[holdRec + 5] | 4;
                        found = true;
                        hitIndex = holdItem;
                    } else
                    {
                        // ANDing with -5 clears the bit of value 4 and keeps every other bit.
                        touchItems[holdRec + 5] = touchItems[holdRec + 5] & -5;
                    }
                }
                holdItem++;
                holdRec += 6;
            }
            break;

        case 1: // '\001'
            lastTouchAction = action;
            int releaseItem = 0;
            int releaseRec = 0;
            while(releaseItem < itemCount) 
            {
                // The first enabled record under the release point gives its id. Flag 4 is cleared
                // on every record, enabled or not, because the finger has lifted.
                if(releasedItemId < 0 && (touchItems[releaseRec + 5] & 1) != 0 && (touchItems[releaseRec + 5] & 2) != 0 && pointInRect(x, y, touchItems[releaseRec + 1], touchItems[releaseRec + 2], touchItems[releaseRec + 3], touchItems[releaseRec + 4]))
                    releasedItemId = touchItems[releaseRec];
                touchItems[releaseRec + 5] = touchItems[releaseRec + 5] & -5;
                releaseItem++;
                releaseRec += 6;
            }
            // After a release on an item the stored touch goes back to idle, so later steps in the
            // same update do not see this release again.
            if(releasedItemId >= 0)
                resetTouch();
            break;

        case -1: 
            // Clearing is done once per idle stretch, guarded by lastTouchAction.
            if(lastTouchAction != -1)
            {
                lastTouchAction = -1;
                int clearItem = 0;
                int clearRec = 0;
                while(clearItem < itemCount) 
                {
                    touchItems[clearRec + 5] &= -5;
                    clearItem++;
                    clearRec += 6;
                }
            }
            break;
        }
    }

    private void resetTouchSlot()
    {
        int x = touchPosX;
        int y = touchPosY;
        int action = touchAction;
    }

    /**
     * Places or clears the two soft key slots from leftKeyEnabled and rightKeyEnabled. Slot 12
     * uses animation 14 frame 0 in states 27 to 29 and animation 19 frame 1 otherwise. Slot 13
     * uses animation 19 frame 4 in states 28 and 29 and frame 0 elsewhere, except that state 27
     * leaves slot 13 untouched, so what the state 27 layout puts there stays.
     */
    private void layoutSoftKeys()
    {
        if(leftKeyEnabled)
        {
            if(GameScreen.currentState == 27 || GameScreen.currentState == 28 || GameScreen.currentState == 29)
                placeButton(12, 14, 0, 1);
            else
                placeButton(12, 19, 1, 1);
        } else
        {
            clearButtonState(12);
        }
        if(rightKeyEnabled)
        {
            if(GameScreen.currentState != 27)
                if(GameScreen.currentState == 28 || GameScreen.currentState == 29)
                {
                    placeButton(13, 19, 4, 1);
                } else
                {
                    placeButton(13, 19, 0, 1);
                    // In state 6 the drawn frame becomes 52, while the hit rectangle stays the one
                    // taken from frame 0.
                    if(GameScreen.currentState == 6)
                        buttonFrames[13][0] = 52;
                }
        } else
        {
            clearButtonState(13);
        }
    }

    /**
     * Called by update when the touched item changes or an item is released. While the pad is
     * active and menuPhase is not 0 it taps the key under the touch through pressKey and
     * markButtonPressed; whenever the pad is active it leaves selectedKey at -1. Without the pad
     * it does nothing.
     */
    private void releasePendingKey()
    {
        if(padActive)
        {
            if(menuPhase != 0)
            {
                int key = mapTouchToKey();
                if(key >= 0)
                {
                    pressKey(key);
                    markButtonPressed(key);
                    selectedKey = key;
                }
            }
            selectedKey = -1;
        }
    }

    /**
     * Lets other code read the direction the pad currently points at, or -1.
     */
    public static int getPadKey()
    {
        return selectedKey;
    }

    /**
     * Number of dialog rectangles in GameScreen.dialogBounds, or -1 when there are none, which
     * placeButtons treats as zero rows.
     */
    private static int getMenuItemCount()
    {
hasBounds:
        {
            if(GameScreen.dialogBounds != null)
                break hasBounds;
            return -1;
        }
        return GameScreen.dialogBounds.length;
    }

    /**
     * Puts the stored touch back to idle so no later step acts on the same event, and sets
     * cooldown to -1, which lets the per-screen handlers in update run.
     */
    private void resetTouch()
    {
        touchPosX = -9999;
        touchPosY = -9999;
        touchAction = -1;
        cooldown = -1;
    }

    /**
     * Binary search over the item ids, the first int of each record, so it relies on the records
     * being sorted by id, as the state 27 layout does after adding the pad. For ids [5, 10000] and
     * key 10000: low 0, high 2, mid 1 matches, giving index 1.
     */
    private int findTouchItem(int key)
    {
        int high = itemCount;
        for(int low = 0; low < high;)
        {
            // The shift binds after the subtraction, so this is ((high - low) >> 1) + low, the
            // midpoint computed without adding the two bounds.
            int mid = (high - low >> 1) + low;
            int midId = touchItems[mid * 6];
            if(key > midId)
                low = mid;
            else
            if(key < midId)
                high = mid;
            else
                return mid;
        }

        return -1;
    }

    /**
     * Buttons are tested from the last slot to the first, and only the first hit one reacts
     * (handled). Later slots therefore win where rectangles overlap. The action values are 2 from
     * onPointerPressed, 0 from onPointerDragged and 1 from onPointerReleased. Mode 1 fires on
     * action 1, mode 2 fires on action 2, and mode 0 holds the key for actions 2 and 0 and
     * releases it on action 1 or when the point leaves. Edges count as inside here.
     */
    private void updateButtons()
    {
        int x = touchPosX;
        int y = touchPosY;
        int action = touchAction;
        boolean handled = false;
        // The pressed highlight lasts from setPressed until the next call here, and it counts down
        // even on idle calls.
        if(pressTimer > 0)
        {
            pressTimer--;
            if(pressTimer == 0)
                pressedIndex = -1;
        }
        // Idle calls stop here, so held buttons keep their state until a new event arrives.
        if(action == -1)
            return;
        int slot = buttons.length - 1;
        while(slot >= 0) 
        {
            int mode = buttons[slot][6];
            // A state of 0 marks a disabled slot, which is never tested.
            boolean armed = buttons[slot][5] > 0;
            if(armed)
            {
                armed = true;
                switch(mode)
                {
                default:
                    break;

                case 1: // '\001'
                    if(!handled && x >= buttons[slot][0] && x <= buttons[slot][0] + buttons[slot][2] && y >= buttons[slot][1] && y <= buttons[slot][1] + buttons[slot][3])
                    {
                        // A tap: the key goes down now, and markButtonPressed arranges its release
                        // at the start of the next update.
                        if(action == 1)
                        {
                            pressKey(buttons[slot][4]);
                            resetTouch();
                            buttons[slot][5] = 1;
                            markButtonPressed(buttons[slot][4]);
                            setPressed(slot);
                            handled = armed;
                            break;
                        }
                        // Pressing or dragging inside only shows the held look; nothing is sent
                        // until the finger lifts inside.
                        if(action == 2 || action == 0)
                        {
                            setPressed(slot);
                            buttons[slot][5] = 2;
                            handled = armed;
                            break;
                        }
                    } else
                    {
                        // Moving off, or a slot lower than one that already took the touch, just
                        // drops the held look.
                        buttons[slot][5] = 1;
                    }
                    break;

                case 2: // '\002'
                    if(!handled && x >= buttons[slot][0] && x <= buttons[slot][0] + buttons[slot][2] && y >= buttons[slot][1] && y <= buttons[slot][1] + buttons[slot][3])
                    {
                        // The key was sent on the press, so the release only claims the touch.
                        if(action == 1)
                        {
                            handled = armed;
                            break;
                        }
                        if(action == 2)
                        {
                            // Mode 2 sends its tap on the press; the state set to 1 here is raised
                            // to 2 by the next block, so the slot stays drawn as held while the
                            // finger remains.
                            pressKey(buttons[slot][4]);
                            resetTouch();
                            markButtonPressed(buttons[slot][4]);
                            buttons[slot][5] = 1;
                        }
                        if(action == 2 || action == 0)
                        {
                            setPressed(slot);
                            buttons[slot][5] = 2;
                            handled = armed;
                        }
                    } else
                    {
                        buttons[slot][5] = 1;
                    }
                    break;

                case 0: // '\0'
                    // In state 31, mode 0 slots act as a drag area for the credits instead of a
                    // key.
                    if(GameScreen.currentState != 31)
                    {
                        if(!handled && x >= buttons[slot][0] && x <= buttons[slot][0] + buttons[slot][2] && y >= buttons[slot][1] && y <= buttons[slot][1] + buttons[slot][3])
                        {
                            if(action == 1)
                            {
                                // Lifting inside releases the held key. action is set to -1
                                // locally, so the remaining slots in this loop treat the touch as
                                // gone.
                                releaseKey(buttons[slot][4]);
                                buttons[slot][5] = 1;
                                resetTouch();
                                action = -1;
                                handled = armed;
                                break;
                            }
                            if(action == 2 || action == 0)
                            {
                                // The key is only sent on the first call inside, so dragging does
                                // not repeat the key-down.
                                if(buttons[slot][5] != 2)
                                    pressKey(buttons[slot][4]);
                                setPressed(slot);
                                buttons[slot][5] = 2;
                                handled = armed;
                            }
                        } else
                        {
                            // Leaving the rectangle while held releases the key, so a finger that
                            // slides off does not leave it down.
                            if(buttons[slot][5] == 2)
                                releaseKey(buttons[slot][4]);
                            buttons[slot][5] = 1;
                        }
                        break;
                    }
                    // Drag scrolling area
                    if(!handled && x >= buttons[slot][0] && x <= buttons[slot][0] + buttons[slot][2] && y >= buttons[slot][1] && y <= buttons[slot][1] + buttons[slot][3])
                    {
                        if(action == 1)
                        {
                            dragOffset = 0;
                            dragStartY = -1;
                            resetTouch();
                            action = -1;
                            handled = armed;
                        } else
                        if(action == 2)
                        {
                            // The offset below is measured from this press point, so scrolling
                            // continues at that rate on every call while the action stays 0, even
                            // if the finger stops moving.
                            dragStartY = touchPosY;
                            handled = armed;
                        } else
                        if(action == 0)
                        {
                            // The offset is capped to ±20 and added to creditsScrollY on every frame
                            // the action stays 0. Example: start at y 300 and now at y 340 gives
                            // 40, capped to 20 per frame.
                            if(dragStartY != -1)
                                dragOffset = touchPosY - dragStartY;
                            if(dragOffset > 0)
                                dragOffset = dragOffset <= 20 ? dragOffset : 20;
                            else
                                dragOffset = dragOffset >= -20 ? dragOffset : -20;
                            GameScreen.creditsScrollY += dragOffset;
                            handled = armed;
                            break;
                        }
                    }
                    break;
                }
            }
            slot--;
        }
        // Read by the pad step in update, so a touch that a button took does not also steer the
        // pad.
        touchConsumed = handled;
    }

    /**
     * Sub-state of the current screen; update rebuilds the layout whenever it changes. States 3,
     * 6, 10, 13 and 33 give 0 for a message with the HUD shown, 1 with the HUD hidden, and
     * otherwise 2 in state 10 and 3 elsewhere. States 17 and 20 give 0 and state 21 gives 1. Any
     * state other than these and 27 gives 4.
     */
    private int getMenuState()
    {
        if(GameScreen.currentState == 3 || GameScreen.currentState == 6 || GameScreen.currentState == 10 || GameScreen.currentState == 33 || GameScreen.currentState == 13)
        {
            if(GameScreen.messageShown && !GameScreen.hudHidden)
                return 0;
            if(GameScreen.hudHidden)
                return 1;
            return GameScreen.currentState != 10 ? 3 : 2;
        }
        if(mapScreenState() == 20)
            return GameScreen.currentState == 21 ? 1 : 0;
        // State 27 tests the player: player state 720896 gives 9 and 917504 gives 10. Otherwise,
        // with HUD flag 0x800 set and a player that can act, a positive stats[6] gives 12. The
        // remaining tests pick 7 for flag 0x8000000, then 8 for flag 0x1000000, then 11 for a
        // positive stats[5], with 4 as the fallback.
        if(GameScreen.currentState == 27)
            if(GameObject.player.state == 720896)
                return 9;
            else if(GameObject.player.state == 917504)
                return 10;
            else if((GameObject.hudFlags & 0x800) != 0 && GameObject.player.canAct())
            {
                if(GameObject.player.stats[6] > 0)
                    return 12;
                else
                    return GameObject.player.hasFlag(0x8000000) ? 7 : (GameObject.player.hasFlag(0x1000000) ? 8 : (GameObject.player.stats[5] > 0 ? 11 : (!(GameObject.player.state == 917504 && GameObject.objectLists[0].hasFlag(0x40000000)) ? 4 : 14)));
            } else
            {
                return GameObject.player.hasFlag(0x8000000) ? 7 : (GameObject.player.hasFlag(0x1000000) ? 8 : (GameObject.player.stats[5] > 0 ? 11 : (!(GameObject.player.state == 917504 && GameObject.objectLists[0].hasFlag(0x40000000)) ? 4 : 14)));
            }
        else
            return 4;
    }

    /**
     * Forgets all regions by resetting the count; the old data stays in hitRegions until addRegion
     * overwrites it.
     */
    private void clearHitRegions()
    {
        regionCount = 0;
        hoverRegion = -1;
    }

    /**
     * Tests the stored touch against the list regions.
     */
    private int hitTestRegions()
    {
        return selectRegion(touchPosX, touchPosY, touchAction);
    }

    // Maps the touch offset from the virtual pad centre to a direction key code
    private int mapTouchToKey()
    {
        int across = 0;
        int along = 0;
        // Offsets are taken from the pad centre (120, padCenterY). The 400x400 pad record built
        // in state 27 spans x -80..320 and y padBandTop-200..menuHeight+200, so it is centred on
        // this same point.
        int dy = touchY - padCenterY;
        // Example: a touch 60 pixels right of and 10 below the centre takes the last branch with
        // along 60, across 10 and base 0; ratio is 42 and ratioSq is 6, so the key is
        // dirKeyCodes[0].
        int dx = touchX - 120;
        // Each quadrant is folded onto a base index 0, 3, 6 or 9 into dirKeyCodes, which then
        // replaces dy. along becomes the non-negative reference axis and across the other axis, so
        // the angle test below works the same in every quadrant.
        if(dx < 0 && dy < 0)
        {
            // dx and dy both negative, up and to the left: along is the horizontal distance, so
            // sector 0 is the mostly horizontal direction.
            along = -dx;
            across = -dy;
            dy = 6;
        } else
        if(dx < 0)
        {
            // Left and not above the centre: along is the vertical distance.
            across = -dx;
            along = dy;
            dy = 3;
        } else
        if(dy < 0)
        {
            // Right of or on the vertical line and above the centre: along is the vertical
            // distance.
            along = -dy;
            across = dx;
            dy = 9;
        } else
        {
            // Right and below: along is the horizontal distance.
            along = dx;
            across = dy;
            dy = 0;
        }
        int key = -1;
        // Dead zone: when both axes are under 20 no key is chosen. The test is per axis, so the
        // zone is a square running from -19 to 19 on each side of the centre; for example, 15
        // right and 19 below gives no key.
        if(across < 20 && along < 20)
            key = -1;
        else
        if(along != 0)
        {
            // ratio is across/along in 8.8 fixed point and ratioSq is its square, still in 8.8. The limits 85
            // (about 256/3) and 768 (3*256) are tan² of 30° and 60°. So each quadrant splits into
            // three 30° sectors without a square root. Example: across=10, along=40 gives ratio=64 and
            // ratioSq=16, the first entry. across=along=30 gives ratioSq=256, the middle entry.
            int ratio = (across << 8) / along;
            int ratioSq = ratio * ratio >> 8;
            if(ratioSq <= 85)
                key = dirKeyCodes[dy];
            else
            if(ratioSq <= 768)
                key = dirKeyCodes[dy + 1];
            else
                key = dirKeyCodes[dy + 2];
        } else
        {
            // along is 0 only when the touch lies straight on the across axis, which belongs to the
            // last sector of the group. This branch also keeps the division above from seeing a
            // zero divisor.
            key = dirKeyCodes[dy + 2];
        }
        // Full trace: a touch 30 left of and 50 above the centre takes the up-left branch with
        // along 30, across 50 and base 6; ratio is 426 and ratioSq is 708, which is over 85 and
        // not over 768, so the key is dirKeyCodes[7].
        return key;
    }

    /**
     * List region that sends key 53 when a tap on it completes.
     */
    private void addHitRegion(int x, int y, int width, int height)
    {
        addRegion(x, y, width, height, 53);
    }

    /**
     * Appends one five-int record; once 20 regions exist, further calls are ignored. The key
     * column is written as 53, the code of button slot 5, so markButtonPressed finds slot 5 and
     * the key is released on the next update.
     */
    private void addRegion(int x, int y, int width, int height, int key)
    {
        if(regionCount < 20)
        {
            int base = regionCount * 5;
            hitRegions[base] = x;
            hitRegions[base + 1] = y;
            hitRegions[base + 2] = width;
            hitRegions[base + 3] = height;
            hitRegions[base + 4] = 53;
            regionCount++;
        }
    }

    /**
     * Finds the first region under the point, with the left and top edges inside and the right and
     * bottom edges outside, then acts on the action. A press or drag moves the selection to that
     * row; a release on the region last pressed also taps key 53; a point on no region drops the
     * hover. Returns the region index or -1.
     */
    private int selectRegion(int x, int y, int action)
    {
        if(action == -1)
            return -1;
        int hit = -1;
        int i = 0;
        int offset = 0;
        do
        {
            if(i >= regionCount)
                break;
            int left = hitRegions[offset];
            int top = hitRegions[offset + 1];
            int width = hitRegions[offset + 2];
            int height = hitRegions[offset + 3];
            offset += 5;
            if(x >= left && y >= top && x < left + width && y < top + height)
            {
                hit = i;
                break;
            }
            i++;
        } while(true);
        if(hit >= 0)
        {
            switch(action)
            {
            case 0: // '\0'
            case 2: // '\002'
                hoverRegion = hit;
                // With a message up, region 0 sets dialogResult to 1 and any other region sets it
                // to 0.
                if(GameScreen.messageShown)
                    GameScreen.dialogResult = hit != 0 ? 0 : 1;
                else
                if(GameScreen.currentState == 24)
                {
                    if(GameScreen.showingDetails)
                        GameScreen.detailPage = GameScreen.firstDetailPage + hit;
                    else
                    {
                        // isLoginPending is raised only when the hovered row differs from the
                        // current selectedCategory.
                        if(GameScreen.selectedCategory != GameScreen.listScroll + hit)
                            GameScreen.categoryChanged = true;
                        GameScreen.selectedCategory = GameScreen.listScroll + hit;
                    }
                } else
                if(GameScreen.currentState == 25 && !GameScreen.messageShown)
                {
                    if(GameScreen.cursorOnBoard)
                        GameScreen.boardCursor = GameScreen.boardTop + hit;
                    else
                        GameScreen.slotCursor = GameScreen.slotTop + hit;
                } else
                {
                    GameScreen.selectedItem = GameScreen.firstVisibleItem + hit;
                }
                // activeSide keeps the region index while the finger is down and returns to -1 on
                // release or when the finger leaves every region.
                GameScreen.activeSide = hit;
                GameScreen.needsRedraw = true;
                break;

            case 1: // '\001'
                // The tap only completes if the finger lifts on the region it last pressed or
                // dragged over; lifting on another region resets the touch without a tap.
                if(hoverRegion == hit)
                {
                    int left = hitRegions[hit * 5];
                    int top = hitRegions[hit * 5 + 1];
                    int width = hitRegions[hit * 5 + 2];
                    int height = hitRegions[hit * 5 + 3];
                    // This second test excludes all four edges, so a release exactly on the left
                    // or top edge passes the search above but sends no key.
                    if(touchPosX > left && touchPosY > top && touchPosX < left + width && touchPosY < top + height)
                    {
                        if(GameScreen.messageShown)
                            GameScreen.dialogResult = hit != 0 ? 0 : 1;
                        else
                        if(GameScreen.currentState == 24)
                        {
                            if(GameScreen.showingDetails)
                                GameScreen.detailPage = GameScreen.firstDetailPage + hit;
                            else
                                GameScreen.selectedCategory = GameScreen.listScroll + hit;
                        } else
                        if(GameScreen.currentState == 25 && !GameScreen.messageShown)
                        {
                            if(GameScreen.cursorOnBoard)
                                GameScreen.boardCursor = GameScreen.boardTop + hit;
                            else
                                GameScreen.slotCursor = GameScreen.slotTop + hit;
                        } else
                        {
                            GameScreen.selectedItem = GameScreen.firstVisibleItem + hit;
                        }
                        GameScreen.activeSide = -1;
                        // pressKey plus markButtonPressed makes a one-update tap: the key goes
                        // down now and is released at the start of the next update.
                        pressKey(hitRegions[hit * 5 + 4]);
                        markButtonPressed(hitRegions[hit * 5 + 4]);
                    }
                } else
                {
                    resetTouch();
                }
                GameScreen.needsRedraw = true;
                break;
            }
        } else
        if(hoverRegion >= 0)
        {
            hoverRegion = hit;
            if(!GameScreen.messageShown)
            {
                if(GameScreen.currentState == 20 || GameScreen.currentState == 21 || GameScreen.currentState == 22 || GameScreen.currentState == 17 || GameScreen.currentState == 23)
                    GameScreen.selectedItem = -1;
            }
            GameScreen.activeSide = -1;
        }
        return hit;
    }

    /**
     * Marks the first slot whose key code equals keyCode for release on the next update. A code
     * that no slot carries is never released by this path.
     */
    private void markButtonPressed(int keyCode)
    {
        for(int slot = 0; slot < 15; slot++)
            if(buttons[slot][4] == keyCode)
            {
                needsRelease = true;
                releaseNext[slot] = true;
                break;
            }

    }

    /**
     * Strict test on every edge: for a rectangle at x 0 with width 100, px 1 to 99 are inside and
     * 0 and 100 are not.
     */
    private static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh)
    {
        if(px > rx && py > ry && px < rx + rw && py < ry + rh)
            return true;
        return false;
    }

    /**
     * State 0 makes updateButtons skip the slot; its rectangle and image stay as they are.
     */
    private void clearButtonState(int index)
    {
        buttons[index][5] = 0;
    }

    private static int[] makePoint(int x, int y)
    {
        return (new int[] {
            x, y
        });
    }

    /**
     * Gives the slot its pressed look until the next updateButtons call, which counts pressTimer
     * down to 0.
     */
    private void setPressed(int index)
    {
        pressedIndex = index;
        pressTimer = 1;
    }

    /**
     * Each call runs in a fixed order: taps from the previous call are released first, then the
     * layout is rebuilt if the screen changed, then the current screen's handler tests buttons,
     * regions and items, and finally the direction pad holds its key. touchConsumed is cleared at
     * the end so it only ever describes one call.
     */
    public final void update()
    {
        if(needsRelease)
        {
            needsRelease = false;
            for(int slot = 0; slot < 15; slot++)
                if(releaseNext[slot])
                {
                    releaseKey(buttons[slot][4]);
                    // Dropping the stored touch keeps the event that produced the tap from firing
                    // again during this update.
                    touchAction = -1;
                    releaseNext[slot] = false;
                }

        }
        int menuId = mapScreenState();
        int subState = getMenuState();
        int screenStamp = GameScreen.activeSlotId;
        boolean changed = false;
        // A rebuild follows a change of menu id, sub-state or GameScreen.activeSlotId, but the
        // dialog regions are only re-laid when the slot id or sub-state changed. Example: going
        // from state 20 to state 21 keeps menu 20 but moves the sub-state from 0 to 1, so both
        // happen.
        if(menuId != lastMenuId || screenStamp != lastScreenStamp || subState != lastSubState)
        {
            changed = true;
            lastMenuId = menuId;
            if(lastScreenStamp != screenStamp)
            {
                menuDirty = true;
                lastScreenStamp = screenStamp;
            }
            if(subState != lastSubState)
            {
                menuDirty = true;
                lastSubState = subState;
            }
        }
        stateChanged = changed;
        if(stateChanged)
        {
            // The rebuild starts from nothing: touch idle, no regions, every slot emptied except
            // its key code, no touch items, no soft keys and the pad off. The case below then
            // places what its screen needs.
            resetTouch();
            clearHitRegions();
            for(int slot = 0; slot < buttons.length; slot++)
            {
                buttonImages[slot] = null;
                for(int column = 0; column < buttons[slot].length; column++)
                    if(column != 4)
                        buttons[slot][column] = 0;

            }

            itemCount = 0;
            scrollPos = 0;
            activeRegion = null;
            GameScreen.clearFlags();
            softKeyActive = false;
            setSoftKeys(false, false);
            for(int slot = 0; slot < buttons.length; slot++)
                clearButtonState(slot);

            hadHit = false;
            menuLeftX = -1;
            menuRightX = -1;
            prevDragX = -1;
            prevLayout = -1;
            prevLayoutB = -1;
            padActive = false;
            // The dialogBounds regions are laid here before the case code runs; cases that call
            // clearHitRegions or placeButtons replace them.
            if(menuDirty)
            {
                new StringBuffer().append("init touch for menu: ").append(getMenuItemCount()).toString();
                placeButtons(getMenuItemCount(), GameScreen.dialogBounds);
                menuDirty = false;
            }
        } else
        if(cooldown >= 0)
            cooldown--;
        // Each case builds its layout when stateChanged is true, then tests the touch while
        // cooldown is below 0. Afterwards, a change of hitIndex or a completed item release calls
        // releasePendingKey, and currentIndex records the index seen.
        switch(lastMenuId)
        {
        // Menu 3 keeps both soft keys off from the rebuild and tests the dialog regions.
        case 3: // '\003'
            if(stateChanged)
            {
                layoutDirty = false;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 11 shows the right soft key unless firstRun is set, plus the up and down arrows in
        // slots 2 and 8, and lays out the soft keys again on every call.
        case 11: // '\013'
            if(stateChanged)
            {
                layoutDirty = false;
                if(!GameScreen.firstRun)
                {
                    setSoftKeys(false, true);
                    layoutSoftKeys();
                }
                placeSprite(2, GameScreen.spriteTable[6], 19, CameraOffsets.upArrowX, 130, 0, 1);
                placeSprite(8, GameScreen.spriteTable[6], 21, CameraOffsets.arrowColumnX, 460, 0, 1);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                layoutSoftKeys();
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 12: // '\f'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                // The initial selectedItem follows the two audio flags: both on gives 0, music
                // only gives 2, sound only gives 1, neither gives 3.
                if(GameScreen.soundEnabled && GameScreen.musicEnabled)
                    GameScreen.selectedItem = 0;
                else
                if(GameScreen.musicEnabled)
                    GameScreen.selectedItem = 2;
                else
                if(GameScreen.soundEnabled)
                    GameScreen.selectedItem = 1;
                else
                    GameScreen.selectedItem = 3;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 4: // '\004'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 4 makes the whole screen one hold button in slot 5 with key code 53,
                // pressed while the finger is down and released when it lifts or leaves; no list
                // regions are tested.
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 5: // '\005'
            if(stateChanged)
            {
                layoutDirty = false;
                // Same full-screen hold button as menu 4.
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 15 covers states 14, 15, 18 and 19. Slots 4 and 6 take frames 9 and 10 of animation
        // 23, with the right soft key unless a message is up.
        case 15: // '\017'
            if(stateChanged)
            {
                layoutDirty = false;
                if(!GameScreen.messageShown)
                    setSoftKeys(false, true);
                else
                    setSoftKeys(false, false);
                layoutSoftKeys();
                placeButton(4, 23, 9, 1);
                placeButton(6, 23, 10, 1);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 16: // '\020'
            if(stateChanged)
            {
                layoutDirty = false;
                if(!GameScreen.messageShown)
                    setSoftKeys(false, true);
                else
                    setSoftKeys(false, false);
                layoutSoftKeys();
                // Menu 16 takes slots 4 and 6 from frames 6 and 7 of animation 24.
                placeButton(4, 24, 6, 1);
                placeButton(6, 24, 7, 1);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 20 covers states 17, 20 and 21. In state 20 without a message neither soft key is
        // set, so both stay off from the rebuild; no item starts selected.
        case 20: // '\024'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                if(GameScreen.currentState != 20)
                    setSoftKeys(false, true);
                layoutSoftKeys();
                GameScreen.selectedItem = -1;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menus 21 to 23 follow menu 20 without its state 20 exception.
        case 21: // '\025'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                GameScreen.selectedItem = -1;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 22: // '\026'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                GameScreen.selectedItem = -1;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 23: // '\027'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                GameScreen.selectedItem = -1;
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 24 leaves its layout and its tests to updateShopMenu, so only the soft keys are
        // placed here.
        case 24: // '\030'
            if(stateChanged)
            {
                layoutDirty = false;
                clearHitRegions();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateShopMenu();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 25 works the same way through updateStatsMenu.
        case 25: // '\031'
            if(stateChanged)
            {
                layoutDirty = false;
                clearHitRegions();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateStatsMenu();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 32: // ' '
            if(stateChanged)
            {
                layoutDirty = false;
                setSoftKeys(false, false);
                layoutSoftKeys();
                // Menu 32: with saveSlot 2 and at least two statHits, the whole screen becomes one
                // hold button; otherwise the dialog rectangles become list regions.
                if(GameScreen.saveSlot == 2 && GameScreen.statHits >= 2)
                    setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                else
                    placeButtons(getMenuItemCount(), GameScreen.dialogBounds);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 6 covers states 6 and 10. Soft keys: none with a message over a shown HUD, the left
        // one with the HUD hidden, the right one otherwise. The arrows in slots 2 and 8 appear
        // only without a message and outside state 10.
        case 6: // '\006'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown && !GameScreen.hudHidden)
                    setSoftKeys(false, false);
                else
                if(GameScreen.hudHidden)
                    setSoftKeys(true, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                if(!GameScreen.messageShown && GameScreen.currentState != 10)
                {
                    placeSprite(2, GameScreen.spriteTable[6], 19, CameraOffsets.upArrowX, 130, 0, 1);
                    placeSprite(8, GameScreen.spriteTable[6], 21, CameraOffsets.arrowColumnX, 460, 0, 1);
                }
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                layoutSoftKeys();
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 7: // '\007'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                // Menu 7 places both arrows at arrowColumnX, at y 130 and y 460.
                placeSprite(2, GameScreen.spriteTable[6], 19, CameraOffsets.arrowColumnX, 130, 0, 1);
                placeSprite(8, GameScreen.spriteTable[6], 21, CameraOffsets.arrowColumnX, 460, 0, 1);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 8 places only the soft keys.
        case 8: // '\b'
            if(stateChanged)
            {
                layoutDirty = false;
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        // Menu 27 is gameplay: a virtual direction pad held in the touch item list, action buttons
        // in slots 5, 14 and 0, and soft keys chosen by the sub-state.
        case 27: // '\033'
            if(stateChanged)
            {
                layoutDirty = false;
                int menuState = getMenuState();
                // Pad state starts clean on every rebuild: no key held, and menuPhase 0 so the pad
                // step in update runs.
                padActive = false;
                selectedKey = -1;
                previousKey = -1;
                menuPhase = 0;
                keyRepeatLatch = false;
                // Example: with screenHeight 800, padBandTop is 680 and the pad rectangle starts
                // at y 480.
                int padTop = padBandTop - 120 - 80;
                // The pad reuses a record with id 10000, else the first record without flag 1,
                // else a new record if fewer than 20 exist. The rebuild set itemCount to 0 during
                // this same update, so the pad becomes record 0 and itemCount becomes 1.
                int padItem = -1;
                int item = 0;
                int rec = 0;
                for(; item < itemCount; item++)
                {
                    if(touchItems[rec] == 10000)
                    {
                        padItem = item;
                        break;
                    }
                    rec += 6;
                }

                if(padItem == -1)
                {
                    int freeRec = 0;
                    for(int freeItem = 0; freeItem < itemCount; freeItem++)
                    {
                        if((touchItems[freeRec + 5] & 1) == 0)
                        {
                            padItem = freeItem;
                            break;
                        }
                        freeRec += 6;
                    }

                }
                if(padItem == -1 && itemCount < 20)
                {
                    padItem = itemCount;
                    itemCount++;
                }
                // Virtual pad area
                if(padItem >= 0)
                {
                    int padRec = padItem * 6;
                    touchItems[padRec] = 10000;
                    touchItems[padRec + 1] = -80;
                    touchItems[padRec + 2] = padTop;
                    touchItems[padRec + 3] = 400;
                    touchItems[padRec + 4] = 400;
                    // Flags 3 set both enabling bits so processTouchItems tests the pad; bit 4 is
                    // added while it is touched.
                    touchItems[padRec + 5] = 3;
                }
                // Sort the touch items by id
                int recA = 0;
                int swap[] = new int[6];
                // Exchange sort on the first int of each record, moving whole six-int records
                // through swap; the binary search in findTouchItem needs this order.
                for(int i = 0; i < itemCount - 1; i++)
                {
                    int recB = recA + 6;
                    for(int j = i + 1; j < itemCount; j++)
                    {
                        if(touchItems[recA] > touchItems[recB])
                        {
                            System.arraycopy(touchItems, recA, swap, 0, 6);
                            System.arraycopy(touchItems, recB, touchItems, recA, 6);
                            System.arraycopy(swap, 0, touchItems, recB, 6);
                        }
                        recB += 6;
                    }

                    recA += 6;
                }

                padActive = true;
                if(1 != 0)
                {
                    // Slot 5, key 53, is a hold button from frame 1 of animation 14, or frame 5 in
                    // sub-state 9. Slot 14, code -9998, is added unless the sub-state is 9 or 10
                    // or the level is 2 or 6.
                    if(menuState != 9)
                        placeButton(5, 14, 1, 0);
                    else
                        placeButton(5, 14, 5, 0);
                    if(menuState != 9 && menuState != 10 && GameScreen.currentLevel != 2 && GameScreen.currentLevel != 6)
                        placeButton(14, 14, 2, 0);
                }
                // Sub-states 7, 8 and 11 add slot 13 from animation 14 frame 4 as a tap button,
                // and layoutSoftKeys leaves slot 13 alone in state 27, so it stays. Sub-state 10
                // adds slot 0, key 48, as a hold button.
                if(menuState == 9)
                    setSoftKeys(true, false);
                else
                if(menuState == 10)
                {
                    setSoftKeys(true, false);
                    placeButton(0, 14, 3, 0);
                } else
                if(menuState == 7)
                {
                    setSoftKeys(true, true);
                    placeButton(13, 14, 4, 1);
                } else
                if(menuState == 8)
                {
                    setSoftKeys(true, true);
                    placeButton(13, 14, 4, 1);
                } else
                if(menuState == 11)
                {
                    setSoftKeys(true, true);
                    placeButton(13, 14, 4, 1);
                } else
                if(menuState == 12)
                {
                    setSoftKeys(true, false);
                    // The rectangle from this placement is overwritten on every call below.
                    placeSprite(0, GameScreen.spriteTable[6], 19, 0, 0, 0, 1);
                } else
                if(menuState == 4)
                    setSoftKeys(true, false);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                // In sub-state 12, slot 0's hit box is pinned to a 100x100 square at the right
                // edge, 5 pixels above the bottom: on a 480x800 screen it covers x 380 to 480 and
                // y 695 to 795.
                if(getMenuState() == 12)
                {
                    buttons[0][0] = CameraOffsets.SCREEN_WIDTH - 100;
                    buttons[0][1] = CameraOffsets.SCREEN_HEIGHT - 105;
                    buttons[0][2] = 100;
                    buttons[0][3] = 100;
                }
                // Buttons are tested before the touch items. A tap that fires resets the stored
                // touch, so processTouchItems then sees the idle action and drops the pad's
                // touched flag, and touchConsumed also stops the pad step below.
                updateButtons();
                processTouchItems();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 33: // '!'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 33 shows the left soft key unless a message is up; a message still allows
                // it when the previous state was 35 and saveSlot is 1.
                if(GameScreen.messageShown && (GameScreen.previousState != 35 || GameScreen.saveSlot != 1))
                    setSoftKeys(false, false);
                else
                    setSoftKeys(true, false);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 26: // '\032'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 26 shows the right soft key and tests buttons without list regions.
                setSoftKeys(false, true);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 31: // '\037'
            if(stateChanged)
            {
                layoutDirty = false;
                setSoftKeys(false, true);
                layoutSoftKeys();
                // Menu 31 makes slot 2 cover the whole screen in mode 0, which updateButtons
                // treats as the credits drag area in this state; the right soft key is shown.
                setButton(2, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                processTouchItems();
                resetTouchSlot();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 35: // '#'
            if(stateChanged)
            {
                layoutDirty = false;
                setSoftKeys(true, false);
                layoutSoftKeys();
                // Menu 35 lays out the same full-screen slot 2 with the left soft key instead.
                // Outside state 31, mode 0 makes it a hold button for its key code, 50.
                setButton(2, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                processTouchItems();
                resetTouchSlot();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 13: // '\r'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 13 shows the right soft key unless a message is up.
                if(GameScreen.messageShown)
                    setSoftKeys(false, false);
                else
                    setSoftKeys(false, true);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                hitTestRegions();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 28: // '\034'
            if(stateChanged)
            {
                layoutDirty = false;
                setSoftKeys(true, true);
                layoutSoftKeys();
                // Menu 28 makes slot 5 cover the whole screen as a tap button behind both soft
                // keys; since updateButtons scans from slot 14 down, slots 12 and 13 take the
                // touches where they overlap it.
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 1);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                processTouchItems();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 29: // '\035'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 29 is a full-screen hold button in slot 5 with the soft keys off.
                setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        case 37: // '%'
            if(stateChanged)
            {
                layoutDirty = false;
                // Menu 37 shows both soft keys and runs processTouchItems over a list that the
                // rebuild emptied.
                setSoftKeys(true, true);
                layoutSoftKeys();
                layoutSoftKeys();
            }
            if(cooldown < 0)
            {
                updateButtons();
                processTouchItems();
                if(currentIndex != hitIndex)
                {
                    if(currentIndex >= 0)
                        releasePendingKey();
                    currentIndex = hitIndex;
                }
                if(releasedItemId >= 0)
                {
                    releasePendingKey();
                    releasedItemId = -1;
                }
            }
            break;

        default:
            break;
        }
        // Virtual direction pad: keep the key under the finger pressed
        if(padActive && !GameScreen.isSkipAllowed && !touchConsumed && padActive && menuPhase == 0)
            if(findTouchItem(10000) >= 0 && (touchItems[findTouchItem(10000) * 6 + 5] & 4) != 0)
            {
                selectedKey = mapTouchToKey();
                if(previousKey != selectedKey)
                {
                    if(previousKey >= 0)
                        releaseKey(previousKey);
                    previousKey = selectedKey;
                    if(selectedKey >= 0)
                        pressKey(selectedKey);
                }
            } else
            {
                // Finger off the pad: any key it held is released and both trackers go back to -1.
                if(selectedKey >= 0)
                    releaseKey(selectedKey);
                if(previousKey >= 0)
                    releaseKey(previousKey);
                selectedKey = -1;
                previousKey = -1;
            }
        touchConsumed = false;
    }

    /**
     * Draws one slot. The pressed look, frame + 1 of the same sprite, is used while the slot is
     * held in state 2 or during the one-update highlight after a tap.
     */
    public final void paintButton(Graphics g, int index)
    {
        if(buttonImages[index] != null)
        {
            boolean pressed = false;
            if(buttons[index][5] == 2 || index == pressedIndex && buttons[index][5] == 1 && pressTimer > 0)
                pressed = true;
            if(!pressed)
                buttonImages[index].paintFrame(g, buttonFrames[index][0], buttonFrames[index][1], buttonFrames[index][2], buttonFrames[index][3], 0, 0);
            else
                buttonImages[index].paintFrame(g, buttonFrames[index][0] + 1, buttonFrames[index][1], buttonFrames[index][2], buttonFrames[index][3], 0, 0);
        }
    }

    /**
     * Sets the slot's rectangle and mode and arms it with state 1; the key code in column 4 is
     * left alone.
     */
    public final void setButton(int index, int x, int y, int width, int height, int mode)
    {
        buttons[index][0] = x;
        buttons[index][1] = y;
        buttons[index][2] = width;
        buttons[index][3] = height;
        buttons[index][5] = 1;
        buttons[index][6] = mode;
    }

    final void onPointerPressed(int x, int y)
    {
        // State 36 hands pointer events to PointerRouter instead. Otherwise the press is stored
        // and the list regions are tested at once, so the hover and selection are set even if a
        // release replaces the stored action before the next update.
        if(GameScreen.currentState == 36)
            PointerRouter.onPointerPressed(x, y);
        else
        {
            int point[] = makePoint(x, y);
            touchPosX = point[0];
            touchPosY = point[1];
            touchAction = 2;
            selectRegion(touchPosX, touchPosY, touchAction);
        }
    }

    final void onPointerDragged(int x, int y)
    {
        // Only stored for update to process. Because touchAction is overwritten, a drag that
        // follows a press before the next update hides that press from the buttons, so a mode 2
        // button would not fire.
        if(GameScreen.currentState == 36)
            PointerRouter.onPointerDragged(x, y);
        else
        {
            int point[] = makePoint(x, y);
            touchPosX = point[0];
            touchPosY = point[1];
            touchAction = 0;
        }
    }

    final void onPointerReleased(int x, int y)
    {
        // Only stored; update acts on the release, and touchAction stays 1 until resetTouch or the
        // release loop at the start of update clears it.
        if(GameScreen.currentState == 36)
            PointerRouter.onPointerReleased(x, y);
        else
        {
            int point[] = makePoint(x, y);
            touchPosX = point[0];
            touchPosY = point[1];
            touchAction = 1;
        }
    }

    static 
    {
        // padCenterY starts at padBandTop, and menuPhase starts at -1, which keeps the pad step in
        // update off until state 27 sets it to 0.
        padBandTop = CameraOffsets.SCREEN_HEIGHT - 120;
        padCenterY = padBandTop;
        padActive = false;
        selectedKey = -1;
        previousKey = -1;
        menuPhase = -1;
        keyRepeatLatch = false;
        softKeyActive = false;
    }
}
