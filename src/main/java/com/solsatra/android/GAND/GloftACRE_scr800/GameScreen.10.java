package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.InputStream;

public final class GameScreen extends BaseCanvas
  implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable
{
  public static int previousState;
  public static int currentState;
  public static int[] sharedValues;
  private static int transitionPhase;
  private static int coinCount;
  private static AdpcmPlayer[] cursorObjects;
  public static int selectedIndex;
  public static int firstVisible;
  private static int itemCount;
  private static int visibleCount;
  private static boolean isSaveOpen;
  public static byte[] flagBuffer;
  private static int loadStep;
  private static byte[][][] scriptData;
  private static short[] scriptTimers;
  private static short[] spriteState;
  private static int[][] scriptOffsets;
  private static int lastSlot;
  public static int activeSlot;
  private static boolean exitRequested;
  public static int lastValue;
  private static ImageBuffer[] effectList;
  private static int activeCount;
  private static int characterIndex;
  public static Sprite[] sprites;
  private static String dialogText2;
  private static short[] dialogLines;
  public static boolean needsRedraw;
  public static TouchMenu commandBar;
  private static int idleFrames;
  private static byte[] flagStates;
  private static byte[] keyState;
  private static InputStream dataStream;
  private static String dataPath;
  private static int[] offsetTable;
  private static AdpcmPlayer cursorActor;
  static boolean isIdleState;
  private static boolean forceRedraw;
  private static ScreenHost inputListener;
  static int fadeStep;
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static int elapsedTime;
  private static InputStream dataStreamReader;
  private static int inputOffset;
  private static byte[] inputBuffer;
  private static int bytesLoaded;
  private static ResourceReader dataReader;
  public static Graphics graphics = null;
  static int screenWidth = 800;
  static int screenHeight = 480;
  private static int flagCount = 24;
  private static boolean useBackBuffer;
  private static boolean layersReady;
  static int activeLayers;
  static int[][] effectParams;
  private static ImageBuffer overlay;
  private static Graphics backBuffer;
  private static int keyHeldMask;
  private static int[] buttonIds;
  private static int[] indexMap;
  private static int[] itemFlags;
  private static int bgSpriteId;
  private static byte[] scoreData;
  public static byte[] guildData;
  static short[][][] animFrames;
  private static short[][][] animationFrameData;
  static Sprite[] spriteTable;
  private static short[][] pathData;
  private static short[][] layoutData;
  private static AdpcmPlayer[] menuItems;
  private static int lastSelection;
  private static boolean isSlotBusy;
  private static boolean hasPrevMenu;
  private static boolean scriptOffsetsLocked;
  private static int[][] effectSlots;
  private static int activeSlot2;
  private static int maxActive;
  private static GameObject[] activeObjects;
  private static int[] activeIds;
  private static boolean resumePending;
  private static int maxIdleFrames;
  // Per particle slot: x and y positions, and in particleFrames five blocks of
  // animation, frame, frame count, tick and frame duration.
  private static int[][] particleX;
  private static int[][] particleY;
  private static byte[][] particleFrames;
  public static boolean paintingEnabled;
  private static boolean isSaveInProgress;
  private static GameObject cachedPlayer;

  private static void initSprites()
  {
    effectList = new ImageBuffer[4];

    // Each buffer holds width times height pixels: 44*34 = 1496, 107*93 = 9951 and 68*52 = 3536.
    int[] intArray_1 = new int[1496];
    fillGradientRows(0, 0, 44, 24, 180, 0, 10, intArray_1, 44);
    effectList[0] = ImageBuffer.fromPixels(intArray_1, 44, 34, true);

    int[] intArray_2 = new int[9951];
    fillGradientRows(0, 0, 107, 53, 85, 0, 40, intArray_2, 107);
    effectList[1] = ImageBuffer.fromPixels(intArray_2, 107, 93, true);

    int[] intArray_3 = new int[3536];
    fillGradientRows(0, 0, 68, 32, 120, 0, 20, intArray_3, 68);
    effectList[2] = ImageBuffer.fromPixels(intArray_3, 68, 52, true);

    // Slot 3 shares slot 1's image, so both slots change together.
    effectList[3] = effectList[1];
  }

  public static void paintScreen()
  {
    if (paintingEnabled)
    {
      int width = CameraOffsets.SCREEN_WIDTH;
      int height = CameraOffsets.SCREEN_HEIGHT;

      setClip(graphics, 0, 0, width, height);
      applyBlur(graphics);
    }
  }

  public static void enablePainting()
  {
    paintingEnabled = true;
    isSaveInProgress = false;
  }

  public static void disablePainting()
  {
    if (paintingEnabled)
    {
      paintingEnabled = false;
      isSaveInProgress = false;

      clearKeyPressed(0, false);
      // Clears bit 0 of the held-key mask.
      keyHeldMask &= -2;
    }
  }

  private static void paintPanel()
  {
    int width = CameraOffsets.SCREEN_WIDTH;
    int height = CameraOffsets.SCREEN_HEIGHT;
    setClip(graphics, 0, 0, width, height);
    commandBar.paintButton(graphics, 2);
    commandBar.paintButton(graphics, 8);
    drawOverlays();
  }

  private static void showCursor()
  {
    // Created once and reused; each call restarts the animation.
    if (cursorActor == null)
    {
      cursorActor = new AdpcmPlayer(spriteTable[12], 0, 0);
    }
    cursorActor.setAnimation(0, -1);
  }

  private static void updateCursor()
  {
    cursorActor.flush();
    cursorActor.advance(fadeStep);
  }

  protected static void initOnce()
  {
    // Sounds are stopped only on the first call after isIdleState was cleared.
    if (!isIdleState)
    {
      isIdleState = true;
      AdpcmPlayer.stopAll();
    }
  }

  private void releaseFocus()
  {
    updateFade(true);
    if ((inputListener != null) && inputListener.getCurrent() != this)
    {
      inputListener.setCurrent(this);
    }
  }

  public static void clearFlags()
  {
    // Does nothing if either array is null; only the first flagCount entries are cleared.
    if ((flagStates != null) && (keyState != null))
    {
      for (int i = 0; i < flagCount; ++i)
      {
        flagStates[i] = 0;
        keyState[i] = 0;
      }
    }
  }

  public static int findFirstSetFlag()
  {
    // Scans down from flagCount - 1, so the highest index holding exactly 1 is returned, or -1 if
    // none does.
    for (int i = flagCount; --i >= 0;)
    {
      if (flagStates[i] == 1)
      {
        return i;
      }
    }
    return -1;
  }

  private static int findFirstNegativeFlag()
  {
    // Scans down, so the highest index with a negative flag is returned, or -1 if none has one.
    for (int i = flagCount; --i >= 0;)
    {
      if (flagStates[i] < 0)
      {
        return i;
      }
    }
    return -1;
  }

  private static void closeDataStream()
  {
    try
    {
      if (dataStream != null)
      {
        try
        {
          dataStream.close();
        }
        catch (Throwable e)
        {
        }
        // Both references are dropped even if close throws.
        dataStream = null;
        dataStreamReader = null;
      }
    }
    catch (Throwable ex)
    {
    }
  }

  private static void resetDataStreams()
  {
    closeDataStream();
    dataPath = null;
    offsetTable = null;
  }

  private static void freeResources()
  {
    resetDataStreams();
    // The input buffer is dropped only when inputOffset is 3.
    if (inputOffset == 3)
    {
      inputBuffer = null;
    }
    System.gc();
  }

  private static int readByte()
  {
    int b = 0;
    try
    {
      // A failed read leaves 0, but bytesLoaded still counts it. An end-of-stream -1 becomes 255
      // once masked by readInt.
      b = dataStreamReader.read();
    }
    catch (Exception ex)
    {
    }

    bytesLoaded++;
    return b;
  }

  // Reads a little-endian 32-bit value.
  private static int readInt()
  {
    int i0 = readByte() & 255;
    int i1 = readByte() & 255;
    int i2 = readByte() & 255;
    int i3 = readByte() & 255;
    return i0 | i1 << 8 | i2 << 16 | i3 << 24;
  }

  private static void closeSession()
  {
    if (dataReader != null)
    {
      try
      {
        if (false)
        {
          throw (ResourceException) null;
        }
        dataReader.close();
      }
      catch (ResourceException e)
      {
      }
      // Cleared even when close fails.
      dataReader = null;
    }
  }

  private static void initGameState()
  {
    activeLayers = 0;
    elapsedTime = 0;
    clipX = 0;
    clipY = 0;
    clipW = GameScreen.screenWidth;
    clipH = GameScreen.screenHeight;

    // Only the indices assigned below get arrays; every other index stays null.
    effectParams = new int[16][];
    effectParams[0] = new int[5];
    initDefaults(0);
    effectParams[1] = new int[6];
    initDefaults(1);
    effectParams[9] = new int[3];
    initDefaults(9);
    effectParams[10] = new int[6];
    initDefaults(10);
    effectParams[11] = new int[20];
    initDefaults(11);
    effectParams[12] = new int[2];
    initDefaults(12);
    effectParams[13] = new int[5];
    initDefaults(13);
    effectParams[14] = new int[1];
    initDefaults(14);
    effectParams[5] = new int[1];
    initDefaults(5);
    effectParams[6] = new int[1];
    initDefaults(6);

    // An off-screen buffer of clip size is made only when useBackBuffer is set.
    if (useBackBuffer)
    {
      overlay = ImageBuffer.create(clipW, clipH);
      backBuffer = overlay.getGraphics();
    }

    keyHeldMask = 0;
    layersReady = true;
  }

  private static void loadScoreData()
  {
    scoreData = null;
    if ((scoreData = readResourceBytes("AC3_SCORE")) == null)
    {
      // When no record exists, the default is 27 entries of 3 bytes each, a short and a byte, all
      // set to -1.
      scoreData = new byte[81];

      for (int i = 0; i < scoreData.length; i += 3)
      {
        writeShort(scoreData, i, (short)-1);
        writeByte(scoreData, i + 2, (byte)-1);
      }
    }
  }

  private static void onMenuAction(int p_event)
  {
    int i = 0;
    if (p_event == 0)
    {
      setScrollState(-1, -1, false);
      resetSlots();
      hasPrevMenu = true;
      // A pending resume resets the dialog instead of opening the save dialog.
      if (resumePending)
      {
        resumePending = false;
        DialogManager.reset();
      }
      else
      {
        i = indexOfCode(characterIndex);
        DialogManager.show(getString(167), i);
        isSaveOpen = true;
        saveSettings();
      }
    }

    if (p_event == 1)
    {
      i = 0;
      // Pairs of flag indices share one code; flags 1/8 and 2/14 are the same pairs that move the
      // selection in updateScroll.
      switch (findFirstNegativeFlag())
      {
        case 1:
        case 8:
          i = 21;
          break;
        case 2:
        case 14:
          i = 32;
          break;
        case 3:
        case 10:
          i = 23;
          break;
        case 4:
        case 12:
          i = 24;
          break;
        case 5:
        case 11:
        case 18:
          i = 25;
          break;
        case 19:
          i = 26;
          break;
      }

      // Once idleFrames reaches maxIdleFrames, 26 is sent whatever the flags are.
      if (DialogManager.handleKey(idleFrames == maxIdleFrames ? 26 : i))
      {
        requestState(6);
      }
    }

    if (p_event == 2)
    {
      DialogManager.paint(graphics);
    }
    if (p_event == 4)
    {
      DialogManager.setVisible(false);
    }
    if (p_event == 5)
    {
      DialogManager.setVisible(true);
    }
    if (p_event == 3)
    {
      DialogManager.setVisible(true);
    }
  }

  static void clearBuffer()
  {
    for (int i = 0; i < flagBuffer.length; ++i)
    {
      flagBuffer[i] = 0;
    }

    bgSpriteId = 147;
  }

  public static void removeUnit(int p_var_id_from_slot)
  {
    // The slot is marked -2 before the check below, so it never counts as still active; unless
    // offsets are locked, it is set to -1 again afterwards.
    spriteState[p_var_id_from_slot] = -2;

    boolean allRemoved = true;
    for (int i = 0; i < spriteState.length; ++i)
    {
      if (spriteState[i] >= 0)
      {
        allRemoved = false;
      }
    }

    if (allRemoved)
    {
      lastValue = 0;
    }

    releaseEvent(p_var_id_from_slot, true);
    // Each call removes the last entry, which is always found, so activeCount drops by one per
    // pass and the loop ends.
    while (activeCount > 0)
    {
      removeActor(activeIds[(activeCount - 1)]);
    }

    activeCount = 0;

    if (!scriptOffsetsLocked)
    {
      spriteState[p_var_id_from_slot] = -1;

      byte[][] scripts = scriptData[p_var_id_from_slot];

      // The last two bytes of each script hold its little-endian start offset.
      for (int i = 0; i < scripts.length; ++i)
      {
        byte[] script = scripts[i];
        int[] scriptOffsetsForVar = scriptOffsets[p_var_id_from_slot];
        int index = script.length - 2;
        scriptOffsetsForVar[i] = ((script[index] & 255) + ((script[(index + 1)] & 255) << 8));
      }
    }

    setScrollState(-1, -2, false);

    activeSlot = -1;
    GameObject.setPhase(1);

    if (currentState == 34)
    {
      loadStep = 1;
      AdpcmPlayer.setPosition(0, GameObject.cameraX, GameObject.cameraY);
    }
  }

  public static int indexOfValue(int value)
  {
    // Returns the first match, or -1.
    for (int i = 0; i < scriptTimers.length; ++i)
    {
      if (scriptTimers[i] == value)
      {
        return i;
      }
    }

    return -1;
  }

  private static void resetLayers()
  {
    animFrames = new short[40][][];
    animationFrameData = new short[40][][];

    for (int i = 0; i < 40; ++i)
    {
      animFrames[i] = null;
      animationFrameData[i] = null;
    }

    spriteTable = new Sprite[13];
    for (int i = 0; i < 13; ++i)
    {
      spriteTable[i] = null;
    }

    pathData = null;
    layoutData = null;
    menuItems = null;
    isSlotBusy = false;
  }

  private static void processEvents(int p_id)
  {
    int i = 0;
    boolean finished = false;

    for (i = 0; i < 20; ++i)
    {
      if ((effectSlots[i][8] == p_id) && (effectSlots[i][0] != -1))
      {
        // Each effectSlots row holds an id in [0] (-1 marks an empty row), a type in [1], an
        // effect id in [2], a duration in ticks in [3] (-1 never expires), a positioning mode in
        // [4], two offsets or a target id in [5] and [6], a start tick in [7] and an owner id in
        // [8].
        boolean isActive = (GameObject.currentTick - effectSlots[i][7] < effectSlots[i][3]) | (effectSlots[i][3] == -1);

        int itemIndex = effectSlots[i][4];
        switch (effectSlots[i][1])
        {
          case 0:
          {
            GameObject entry = GameObject.player;

            if (isActive)
            {
              if (effectSlots[i][7] == GameObject.currentTick)
              {
                int duration = (effectSlots[i][3] == -1) ? -1 : effectSlots[i][3];
                if ((itemIndex == 0) || (3 == itemIndex) || (4 == itemIndex))
                {
                  entry.setEffect(entry.createEffect(effectSlots[i][2], duration));
                  if (3 == itemIndex)
                  {
                    entry.getEffect().setPosition(entry.posX + effectSlots[i][5], entry.posY + effectSlots[i][6]);
                  }
                  else if (4 == itemIndex)
                  {
                    GameObject paramEntry = GameObject.findById(effectSlots[i][5]);
                    entry.getEffect().setPosition(paramEntry.posX, paramEntry.posY + effectSlots[i][6]);
                  }
                }
                else
                {
                  entry.setEffect(null);
                }
              }
              else
              {
                if (exitRequested && entry.getEffect() != null)
                {
                  entry.getEffect().restart();
                }
                if (3 == itemIndex)
                {
                  entry.getEffect().setPosition(entry.posX + effectSlots[i][5], entry.posY + effectSlots[i][6]);
                }
                else if (4 == itemIndex)
                {
                  GameObject paramEntry = GameObject.findById(effectSlots[i][5]);
                  entry.getEffect().setPosition(paramEntry.posX, paramEntry.posY + effectSlots[i][6]);
                }

                entry.updateEffect();
              }
              if (GameObject.testFlags(1 << effectSlots[i][2], false))
              {
                if (entry.getEffect() != null)
                {
                  entry.finishEffect();
                  finished = true;
                  // This break leaves only the switch; the finished check after it stops the slot
                  // scan.
                  break;
                }
                finished = true;
              }
              break;
            }
            if (entry.getEffect() != null)
            {
              entry.cancelEffect();
            }
            break;
          }
          case 2:
          {
            if (!isActive)
            {
              finished = true;
            }
            break;
          }
          default:
            break;
        }
      }

      if (finished)
      {
        break;
      }
    }

    // The scan above breaks out as soon as a slot finishes, so i still indexes that slot here;
    // when nothing finished, i is 20 and this block is skipped.
    if (finished)
    {
      lastSlot = indexOfValue(effectSlots[i][0]);

      // Index 0 is treated the same as no match, so lastSlot is either -1 or at least 1.
      if (lastSlot <= 0)
      {
        lastSlot = -1;
      }
      releaseEvent(effectSlots[i][8], false);
      if (activeSlot2 > 0)
      {
        activeSlot2 = -1;
      }
      if (GameObject.hasMode(1))
      {
        // Scripts keep running until none remain or activeSlot moves to a different owner.
        while ((hasActiveScripts()) && (activeSlot == p_id))
        {
          runScripts();
        }
      }
    }
  }

  private static int getStatValue(int myself_index)
  {
    // Indices start at 100, so 100 reads entry 0.
    return Callback.STAT_VALUES[(myself_index - 100)];
  }

  private static void createSprites()
  {
    spriteTable[11] = createSprite(11, 1, true, true);
    // Sprites 1 and 9 are kept if already loaded; sprite 1 only has its cache rebuilt.
    if (spriteTable[1] == null)
    {
      spriteTable[1] = createSprite(1, 1, true, false);
    }
    else
    {
      spriteTable[1].buildCache(0, 0, -1, -1);
    }
    spriteTable[2] = createSprite(2, 1, true, true);
    spriteTable[3] = createSprite(3, 1, true, true);
    spriteTable[4] = createSprite(4, 1, true, true);
    spriteTable[5] = createSprite(5, 1, true, true);
    spriteTable[10] = createSprite(10, 1, true, true);
    if (spriteTable[9] == null)
    {
      spriteTable[9] = createSprite(9, 1, false, false);
    }
    spriteTable[7] = createSprite(7, 1, false, false);
    spriteTable[7].buildFrameCache(0, 0, 0, false);
    for (int i = 10; i <= 17; ++i)
    {
      spriteTable[7].buildFrameCache(0, i, i, false);
    }
    spriteTable[7].buildCache(0, 16, 18, -1);
    spriteTable[6] = createSprite(6, 3, true, true);
    spriteTable[8] = createSprite(8, 1, true, true);
    spriteTable[12] = createSprite(12, 1, true, true);
  }

  private static void resetCounters()
  {
    coinCount = 0;
    transitionPhase = 0;
  }

  private static void removeActor(int id)
  {
    for (int i = 0; i < activeCount; ++i)
    {
      if (activeIds[i] == id)
      {
        activeObjects[i].clearFlag(65536);
        if (activeObjects[i] == GameObject.heldObject)
        {
          GameObject.releaseHeldObject();
        }

        // Any other value of storedPosition is split into its upper 16 bits, passed on unshifted,
        // and its lower 16 bits.
        if (activeObjects[i].storedPosition != -86065491)
        {
          boolean flag = activeObjects[i].hasFlag(4194304);
          activeObjects[i].placeAt(activeObjects[i].getLayer(), activeObjects[i].storedPosition & -65536, activeObjects[i].storedPosition & 65535);
          if (activeObjects[i] == GameObject.player)
          {
            if (flag)
            {
              activeObjects[i].setAction(-1);

              int feetOnly = activeObjects[i].getGroundOffset();
              activeObjects[i].setY(activeObjects[i].posY - feetOnly);
              activeObjects[i].updatePosition();
              activeObjects[i].animator.setFrame(activeObjects[i].animator.getFrame() - 1);
            }
            activeObjects[i].resetMotion();
            if ((GameObject.player.state == 65536) || (GameObject.player.state == 131072))
            {
              activeObjects[i].setState(65536, 0);
            }
          }
        }
        else
        {
          if ((activeObjects[i] == GameObject.player) && ((GameObject.player.state == 65536) || (GameObject.player.state == 131072)) && (currentState != 34))
          {
            activeObjects[i].setAction(-1);
            int feetOnly = activeObjects[i].getGroundOffset();
            activeObjects[i].setY(activeObjects[i].posY - feetOnly);
            activeObjects[i].updatePosition();
            if (GameObject.player.state == 65536)
            {
              activeObjects[i].setState(65536, 0);
            }
            else
            {
              activeObjects[i].setState(131072, 204);
              activeObjects[i].setVelocity(0, 1280);
            }
          }
          else
          {
            if ((activeObjects[i] == GameObject.player) && (GameObject.player.state == 589824))
            {
              GameObject.player.onEvent(901);
            }
          }
        }

        // Shifts later entries down one place to close the gap; at index maxActive - 1 there is no
        // next entry, so that slot is cleared instead of read past the end.
        while (i < activeCount)
        {
          if (i == maxActive - 1)
          {
            activeObjects[i] = null;
            activeIds[i] = 0;
            break;
          }
          activeObjects[i] = activeObjects[(i + 1)];
          activeIds[i] = activeIds[(i + 1)];
          ++i;
        }

        --activeCount;
        activeObjects[activeCount] = null;
        return;
      }
    }
  }

  private static void updateScroll()
  {
    int i = 0;
    // selection before this update
    int scrollPos = selectedIndex;

    // Key navigation only runs while lastSelection is negative; saveCursor stores a non-negative
    // selection, which stops navigation.
    if (lastSelection < 0)
    {
      int headFlag = findFirstNegativeFlag();
      if ((headFlag == 1) || (headFlag == 8))
      {
        queueSound(23);

        do
        {
          --selectedIndex;
          if (selectedIndex < firstVisible)
          {
            --firstVisible;
          }

          if (selectedIndex < 0)
          {
            selectedIndex = itemCount - 1;
            // Wrapping up to the last item moves the window so that it ends on that item, or
            // starts at 0 when the list is shorter than the window.
            firstVisible = ((itemCount - visibleCount) < 0) ? 0 : itemCount - visibleCount;
          }
        }
        while ((itemFlags[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
        needsRedraw = true;
      }

      if ((headFlag == 2) || (headFlag == 14))
      {
        queueSound(23);

        do
        {
          ++selectedIndex;

          if (selectedIndex > (firstVisible + visibleCount - 1))
          {
            ++firstVisible;
          }
          if (selectedIndex == itemCount)
          {
            selectedIndex = 0;
            firstVisible = 0;
          }
        }
        while ((itemFlags[GameScreen.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
        needsRedraw = true;
      }
    }

    if (isSlotBusy)
    {
      int count = itemCount;
      int selected = selectedIndex;

      for (int row = 0; row < ((count < visibleCount) ? count : visibleCount); row++)
      {
        if (row == scrollPos - firstVisible)
        {
          cursorObjects[0].setAnimation(row * 3 + 2, 1);
          AdpcmPlayer cursor = cursorObjects[0];
          cursor.offsetX = 0;
          cursor.offsetY = 0;
        }
        if (row == selected - firstVisible)
        {
          cursorObjects[1].setAnimation(row * 3 + 1, 1);
          AdpcmPlayer cursor = cursorObjects[1];
          cursor.offsetX = 0;
          cursor.offsetY = 0;
        }

        cursorObjects[0].advance(fadeStep);
        cursorObjects[1].advance(fadeStep);

        int layerIndex = row << 1;
        if (menuItems[layerIndex] != null)
        {
          if ((scrollPos != selected) && ((row == scrollPos) || (row == selected)))
          {
            createMenuLayer(layerIndex, pathData[layerIndex]);
          }

          menuItems[layerIndex].advance(fadeStep);
        }
      }
    }
    else
    {
      int[] flags = GameScreen.itemFlags;
      int count = GameScreen.itemCount;
      int visible = GameScreen.visibleCount;
      int offset = GameScreen.firstVisible;
      int selected = GameScreen.selectedIndex;

      // menuItems holds three blocks of count entries: plain items first, then selected items,
      // then items with the top bit set. With count 4, selected item 1 uses entry 5 and flagged
      // item 2 uses entry 10.
      for (; i < (((count < visible) ? count : visible)); i++)
      {
        // The modulo wraps the window past the end of the list back to item 0.
        int itemIndex = (offset + i) % count;

        int menuId;
        if (selected == itemIndex)
        {
          menuId = itemIndex + count;
        }
        else if ((flags[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
        {
          menuId = (count << 1) + itemIndex;
        }
        else
        {
          menuId = itemIndex + 0;
        }

        if (menuItems[menuId] != null)
        {
          if ((scrollPos != selected) && ((itemIndex == scrollPos) || (itemIndex == selected)))
          {
            createMenuLayer(menuId, pathData[menuId]);
          }

          menuItems[menuId].advance(fadeStep);
        }
      }
    }
  }

  private static void loadGuildData()
  {
    guildData = null;
    if ((guildData = readResourceBytes("AC3_GUILD")) == null)
    {
      // When no record exists, the default is 264 zero bytes.
      guildData = new byte[264];
    }
  }

  private static void layoutFrames(int sprite_index)
  {
    int slot = 2;
    int gridY = 3;
    int gridX;
    if (sprite_index == 12)
    {
      gridX = 5;
      slot = 1;
      gridY = 5;
    }
    else if (sprite_index == 19)
    {
      gridY = 2;
      gridX = 2;
    }
    else
    {
      gridX = 2;
      slot = 0;
    }
    for (int x = 0; x < gridX; ++x)
    {
      for (int y = 0; y < gridY; ++y)
      {
        // Each particle starts at a random point inside its own grid cell, so the cells spread
        // particles over the whole field.
        particleX[slot][x * gridY + y] = (CameraOffsets.FIELD_WIDTH * x / gridX + randomInRange(0, CameraOffsets.FIELD_WIDTH / gridX));
        particleY[slot][x * gridY + y] = (CameraOffsets.FIELD_HEIGHT * y / gridY + randomInRange(0, CameraOffsets.FIELD_HEIGHT / gridY));

        particleFrames[slot][x * gridY + y] = (byte)randomInRange(0, 7);
        // With n = gridX * gridY, particle p stores its animation at p, frame at p + n, frame
        // count at p + 2n, tick at p + 3n and duration at p + 4n. For the 2x3 grid, n is 6 and the
        // blocks start at 0, 6, 12, 18 and 24.
        particleFrames[slot][(x * gridY + y + (gridX * gridY))] = 0;
        // Frame counts and durations are stored as bytes, so values above 127 read back negative.
        particleFrames[slot][(x * gridY + y + (gridX * gridY << 1))] = (byte)sprites[sprite_index].getFrameCount(particleFrames[slot][(x * gridY + y)]);
        particleFrames[slot][(x * gridY + y + (gridX * gridY) * 3)] = 0;
        particleFrames[slot][(x * gridY + y + (gridX * gridY << 2))] = (byte)sprites[sprite_index].getFrameDuration(particleFrames[slot][(x * gridY + y)], particleFrames[slot][(x * gridY + y + (gridX * gridY))]);
      }
    }
  }

  private static void saveCursor()
  {
    lastSelection = selectedIndex;
  }

  public static void updateParticles(int sprite_index)
  {
    int gridX = 2;
    int slot;
    int gridY;
    // The slot and grid sizes must match layoutFrames: sprite 12 uses slot 1 with 5x5, sprite 19
    // uses slot 2 with 2x2, and any other sprite uses slot 0 with 2x3.
    if (sprite_index == 12)
    {
      slot = 1;
      gridY = 5;
      gridX = 5;
    }
    else if (sprite_index == 19)
    {
      gridY = 2;
      slot = 2;
    }
    else
    {
      gridY = 3;
      slot = 0;
    }

    for (int x = 0; x < gridX; x++)
    {
      for (int y = 0; y < gridY; y++)
      {
        if (sprite_index == 19)
        {
          // Moves by 7/10 of the scroll delta; a delta of 10 moves the particle by 7.
          particleX[slot][x * gridY + y] -= GameObject.scrollDeltaX * 7 / 10;
          particleY[slot][x * gridY + y] -= GameObject.scrollDeltaY * 7 / 10;
        }

        if (sprite_index == 12)
        {
          particleY[slot][x * gridY + y]--;
        }
        else if (sprite_index == 19)
        {
          particleY[slot][x * gridY + y] -= randomInRange(1, 3);
        }

        // Java's % keeps the sign, so a coordinate below zero stays negative here.
        particleX[slot][x * gridY + y] %= CameraOffsets.FIELD_WIDTH;
        particleY[slot][x * gridY + y] %= CameraOffsets.FIELD_HEIGHT;

        particleFrames[slot][(x * gridY + y + gridX * gridY * 3)]++;
        // When the tick reaches the frame duration, it resets and the frame advances; the frame
        // wraps to 0 when it reaches the frame count.
        if (particleFrames[slot][(x * gridY + y + gridX * gridY * 3)] >= particleFrames[slot][(x * gridY + y + (gridX * gridY << 2))])
        {
          particleFrames[slot][(x * gridY + y + gridX * gridY * 3)] = 0;
          particleFrames[slot][(x * gridY + y + gridX * gridY)]++;
        }
        if (particleFrames[slot][(x * gridY + y + gridX * gridY)] >= particleFrames[slot][(x * gridY + y + (gridX * gridY << 1))])
        {
          particleFrames[slot][(x * gridY + y + gridX * gridY)] = 0;
        }
      }
    }

    drawAnimFrame(sprite_index);
  }

  private static void updateCursors()
  {
    for (int i = 0; i < cursorObjects.length; ++i)
    {
      cursorObjects[i].flush();
    }
  }

  public static void saveGuildData()
  {
    writeRecord("AC3_GUILD", guildData);
  }

  private static void onTextAction(int p_event)
  {
    if (p_event == 0)
    {
      setScrollState(-1, 1, true);
      dialogText2 = getString(124);
      dialogLines = sprites[92].wrapText(dialogText2, CameraOffsets.SCREEN_WIDTH - 20, false);
      needsRedraw = true;
    }

    if (p_event == 1)
    {
      int i = findFirstSetFlag();
      if ((i == 18))
      {
        // If no button has id 53, indexMap[0] keeps its old value.
        for (int j = 0; j < buttonIds.length; j++)
        {
          if (buttonIds[j] == 53)
          {
            indexMap[0] = j;
            break;
          }
        }
        requestState(36);

        queueSound(24);
      }
    }

    if (p_event == 2)
    {
      // Paints only when a redraw is pending or forced; a forced paint also sets needsRedraw.
      if ((!needsRedraw && (!forceRedraw)))
      {
        return;
      }
      if (forceRedraw)
      {
        needsRedraw = true;
      }
      graphics.setColor(0);
      int i = CameraOffsets.SCREEN_WIDTH;
      int j = CameraOffsets.SCREEN_HEIGHT;
      drawFrame(graphics, 0, 0, i, j);
      sprites[92].setPalette(0);
      sprites[92].drawWrappedText(graphics, dialogText2, dialogLines, CameraOffsets.SCREEN_CENTER_X, CameraOffsets.SCREEN_CENTER_Y, 0, -1, 3, -1);
    }
  }
}
