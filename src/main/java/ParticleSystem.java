/*
 * Runs one particle effect with up to 48 particles held as parallel slices of one short array.
 * Callers set the public range fields and call reset for the screen scales, then call emit, which
 * scales those fields by depth and spawns particles at random within the ranges. render recomputes
 * each position from the time since spawning, as constant velocity plus quadratic gravity. It then
 * fills the effect rectangle and draws each particle, retiring any that leave it. freezeAt pins
 * the clock until the next spawn.
 */
import javax.microedition.lcdui.Image;

public final class ParticleSystem
{
  public static int minSpeedX;
  public static int maxSpeedX;
  public static int minSpeedY;
  public static int maxSpeedY;
  public static int gravity;
  public static int minSize;
  public static int maxSize;
  public static boolean sharedStart;
  public static int startTime;
  public static int minStartX;
  public static int maxStartX;
  public static int minStartY;
  public static int maxStartY;
  public static int color;
  public static Image sprite;
  public static byte variant;
  /**
   * Pairs per variant: first sprite frame, then frame count.
   */
  private static final byte[] frameTable = DataReader.readByteArray(19);
  // Six slices of 48 entries: active flag, x, y, x speed, y speed, size (negative = sprite frame)
  private static short[] particles = new short[288];
  private static int scaleX;
  private static int scaleY;
  private static int spreadScale;
  private static int sizeScale;
  private static int activeCount;
  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int clipBottom;
  private static boolean frozen;
  private static int frozenTime;
  
  public static final void reset()
  {
    activeCount = 0;
    // These are 16.16 factors from logical units to pixels, with x spanning 128 units and y
    // spanning 148 (37888 is 148 << 8). A 240-pixel width gives scaleX 480, so logical x 128
    // (32768 in 8.8) maps to pixel 240.
    scaleX = ((MapRenderer.screenWidth << 16) / 32768);
    scaleY = ((MapRenderer.screenHeight << 16) / 37888);
  }
  
  /**
   * Takes the slot at index activeCount if it is free, otherwise the first free one a scan finds;
   * the result is 0 if none is free, so spawn checks activeCount first.
   */
  private static int allocateSlot()
  {
    int slot = 0;
    if (particles[(0 + activeCount)] != 0) {
      for (int i = 0; i < 48; i++) {
        if (particles[(0 + i)] == 0)
        {
          slot = i;
          break;
        }
      }
    } else {
      slot = activeCount;
    }
    activeCount += 1;
    return slot;
  }
  
  public static final void clearAll()
  {
    activeCount = 0;
    for (int i = 0; i < 48; i++) {
      particles[(0 + i)] = 0;
    }
  }
  
  /**
   * The result is scaleX times (174/256) to the power of distance for spread, and times (235/256)
   * for size. Distance 1 or less uses scaleX unchanged. With scaleX 480 and distance 2, spread is
   * 221 and size 403.
   */
  private static final void computeScales(int distance)
  {
    if (distance <= 1)
    {
      spreadScale = (sizeScale = scaleX);
      return;
    }
    int unusedA = 0;
    int unusedB = 0;
    spreadScale = 174;
    sizeScale = 235;
    for (int i = 1; i < distance; i++)
    {
      spreadScale = (spreadScale * 174 >> 8);
      sizeScale = (sizeScale * 235 >> 8);
    }
    spreadScale = (scaleX * spreadScale >> 8);
    sizeScale = (scaleX * sizeScale >> 8);
  }
  
  public static final void emit(int intensity, int burst, int distance)
  {
    computeScales(distance);
    // Rounded intensity times sizeScale/256: intensity 10 with sizeScale 403 gives (4030+128)>>8 =
    // 16 particles.
    int count = (intensity << 8) * sizeScale >> 8;
    count = count + 128 >> 8;
    clipLeft = 0;
    clipTop = 17;
    if (count != 0)
    {
      // The public fields are scaled in place, so they must be set again before the next emit or
      // they are scaled twice.
      minSpeedX = ((minSpeedX << 8) * spreadScale + 32768 >> 16);
      maxSpeedX = ((maxSpeedX << 8) * spreadScale + 32768 >> 16);
      minSpeedY = ((minSpeedY << 8) * spreadScale + 32768 >> 16);
      maxSpeedY = ((maxSpeedY << 8) * spreadScale + 32768 >> 16);
      gravity = ((gravity << 8) * spreadScale + 32768 >> 16);
      clipRight = MainCanvas.viewBounds[2];
      // Distances 2 to 4 end the clip area a fixed scaled depth above the view extent; any other
      // distance ends it one message row above the view bottom.
      if (distance == 2) {
        clipBottom = (MainCanvas.viewExtents[3] - (11776 * scaleY + 32768 >> 16));
      } else if (distance == 3) {
        clipBottom = (MainCanvas.viewExtents[3] - (14336 * scaleY + 32768 >> 16));
      } else if (distance == 4) {
        clipBottom = (MainCanvas.viewExtents[3] - (15616 * scaleY + 32768 >> 16));
      } else {
        clipBottom = (MainCanvas.viewBounds[3] - MessageOverlay.rowHeight);
      }
      minStartX = ((minStartX << 8) * spreadScale + 32768 >> 16);
      maxStartX = ((maxStartX << 8) * spreadScale + 32768 >> 16);
      minStartY = ((minStartY << 8) * spreadScale + 32768 >> 16);
      maxStartY = ((maxStartY << 8) * spreadScale + 32768 >> 16);
      minSize = ((minSize << 8) * sizeScale + 32768 >> 16);
      maxSize = ((maxSize << 8) * sizeScale + 32768 >> 16);
      if (maxSize == 0) {
        maxSize = 1;
      }
      spawn(count, burst);
    }
  }
  
  private static final void spawn(int total, int burst)
  {
    int fixedX = 0;
    int fixedY = 0;
    unfreeze();
    total += burst;
    // With sharedStart, one random point is drawn and every particle starts there.
    if (sharedStart)
    {
      if (maxStartX != minStartX)
      {
        // Starts are stored in 8.8 fixed point: logical 10 becomes 2560.
        int value = App.nextInt();fixedX = (value % (maxStartX - minStartX + 1) + minStartX);fixedX <<= 8;
      }
      else
      {
        fixedX = maxStartX << 8;
      }
      if (maxStartY != minStartY)
      {
        int value = App.nextInt();fixedY = (value % (maxStartY - minStartY + 1) + minStartY);fixedY <<= 8;
      }
      else
      {
        fixedY = maxStartY << 8;
      }
    }
    for (int i = 0; i < total; i++) {
      if (activeCount != 48)
      {
        int slot = allocateSlot();
        if (sharedStart)
        {
          particles[(48 + slot)] = ((short)fixedX);
          particles[(96 + slot)] = ((short)fixedY);
        }
        else
        {
          int value = App.nextInt();value = (value % (maxStartX - minStartX + 1) + minStartX);
          particles[(48 + slot)] = ((short)(value << 8));
          value = App.nextInt();value = (value % (maxStartY - minStartY + 1) + minStartY);
          particles[(96 + slot)] = ((short)(value << 8));
        }
        int value;
        if (maxSpeedX != minSpeedX)
        {
          // Random speeds are multiplied by 65536/25600 = 2.56, so 10 becomes 25; when the bounds
          // are equal, the value is stored unscaled.
          value = App.nextInt();value = (value % (maxSpeedX - minSpeedX + 1) + minSpeedX);
          value <<= 16;
          value /= 25600;
          particles[(144 + slot)] = ((short)value);
        }
        else
        {
          particles[(144 + slot)] = ((short)maxSpeedX);
        }
        if (maxSpeedY != minSpeedY)
        {
          value = App.nextInt();value = (value % (maxSpeedY - minSpeedY + 1) + minSpeedY);
          value <<= 16;
          value /= 25600;
          particles[(192 + slot)] = ((short)value);
        }
        else
        {
          particles[(192 + slot)] = ((short)maxSpeedY);
        }
        if (burst-- > 0)
        {
          // The frame is picked from the variant's range and stored as -(frame+1), so a negative
          // size marks a sprite and frame 0 is stored as -1.
          int frame = App.nextShort() % frameTable[(2 * variant + 1)];
          frame += frameTable[(2 * variant)];
          particles[(240 + slot)] = ((short)(-(frame + 1)));
        }
        else if (maxSize != minSize)
        {
          value = App.nextInt();value = (value % (maxSize - minSize + 1) + minSize);
          particles[(240 + slot)] = ((short)value);
        }
        else
        {
          particles[(240 + slot)] = ((short)maxSize);
        }
        // Keeps 0 out of the size slice.
        if (particles[(240 + slot)] == 0) {
          particles[(240 + slot)] = 1;
        }
        particles[(0 + slot)] = 1;
      }
    }
    startTime = App.elapsedMillis();
  }
  
  public static final void render(boolean draw)
  {
    if (activeCount == 0) {
      return;
    }
    int elapsed;
    if (frozen) {
      elapsed = frozenTime - startTime;
    } else {
      elapsed = App.elapsedMillis() - startTime;
    }
    // t is elapsed time in 8.8 fixed point with 10 ms units, and progress is t squared. At 100 ms,
    // t is 2560 and progress is 25600.
    int progress = (elapsed << 16) / 2560;
    int t = progress;
    progress = progress * t >> 8;
    if (draw)
    {
      MainCanvas.setDrawColor(color);
      // The rectangle is cleared to color, and the screen is marked dirty unless screenState is 4.
      MainCanvas.fillPanel(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      if (MainCanvas.screenState != 4) {
        MainCanvas.markDirty();
      }
    }
    for (int i = 0; i < 48; i++) {
      if (particles[(0 + i)] != 0)
      {
        int px = particles[(48 + i)];
        // Velocity moves speed*t/256 units, so speed 25 at t 2560 moves 250, just under one
        // logical unit.
        int vx = particles[(144 + i)] * t >> 8;
        int ax = px + vx;
        int py = particles[(96 + i)];
        int vy = particles[(192 + i)] * t >> 8;
        int ay = py + vy;
        int fall = progress * gravity >> 8;
        ay += fall;
        if (draw)
        {
          int sx = MainCanvas.cameraX + (ax * scaleX >> 16);
          int sy = MainCanvas.cameraY + (ay * scaleY >> 16);
          int size;
          if (particles[(240 + i)] < 0) {
            size = 16;
          } else {
            size = particles[(240 + i)];
          }
          int half = size >> 1;
          // A particle whose box lies wholly outside the clip rectangle is retired; this happens
          // only when draw is true.
          boolean outside = (sx - half > clipRight) || (sx + half < clipLeft) || (sy - half > clipBottom) || (sy + half < clipTop);
          if (outside)
          {
            particles[(0 + i)] = 0;
          }
          else
          {
            if (particles[(240 + i)] > 0)
            {
              MainCanvas.drawSprite(sx, sy, particles[(240 + i)]);
            }
            else
            {
              // Frames are 16x16 cells stacked vertically in sprite. When a cell crosses a clip
              // edge, its width or height is cut, and a cell with nothing left is skipped.
              int frame = -particles[(240 + i)] - 1;
              int w = 16;
              int h = 16;
              if (sx + half > clipRight)
              {
                w = clipRight - sx + half;
              }
              else if (sx - half < clipLeft)
              {
                w = sx - clipLeft + half;
                sx = clipLeft + half;
              }
              if (sy + half > clipBottom)
              {
                h = clipBottom - sy + half;
              }
              else if (sy - half < clipTop)
              {
                h = sy - clipTop + half;
                sy = clipTop + half;
              }
              if ((w > 0) && (h > 0)) {
                MainCanvas.drawRegionAnchored(sprite, 0, 16 * frame, w, h, 0, sx - half, sy - half, 0);
              }
            }
          }
        }
      }
    }
    if (draw) {
      MainCanvas.resetClip();
    }
  }
  
  /**
   * render uses this time instead of the clock, so particles hold still until spawn unfreezes
   * them.
   */
  public static final void freezeAt(int time)
  {
    frozenTime = time;
    frozen = true;
  }
  
  private static final void unfreeze()
  {
    frozen = false;
  }
}
