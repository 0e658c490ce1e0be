/**
 * Animates a position (x, y, z) and an angle along a run of key frames held in the shared
 * GameWorld.trackFrames array, which is laid out in blocks of 64 shorts: duration at +0, x at +64,
 * y at +128, z at +192, angle at +256, next link at +320 and previous link at +384, each indexed
 * by baseIndex plus frame. prepareFrames must run once before the other methods, to scale x and y
 * and link the frames. interpolate then blends four neighbouring frames along a Catmull-Rom curve,
 * setFrame jumps straight to a frame's successor, and applyFrame draws the current values. Each
 * time a new frame reaches its end, listener.step() is called once.
 */
public final class Interpolator
{
	public static int version = 1;
	
	public ScriptContext listener;
	public int frameCount;
	/**
	 * Offset of this track's first frame within every 64-slot block, so baseIndex plus frameCount
	 * must not pass 64.
	 */
	public int baseIndex;
	public int x;
	public int y;
	public int z;
	public int angle;
	private int currentFrame;
	/**
	 * Set once the current frame has finished in interpolate or been jumped to in setFrame;
	 * together with currentFrame it makes repeated calls for the same frame do nothing.
	 */
	private boolean done;

	public final void interpolate(int frame, int progress)
	{
		short[] src = GameWorld.trackFrames;
		int index;
		int fracScaled;
		int previous;
		int next;
		int afterNext;
		if(!(this.currentFrame == frame && this.done))
		{
			this.done = false;
			currentFrame = frame;
			index = this.baseIndex + frame;
			if(progress >= src[0 + index])
			{
				this.listener.step();
				this.done = true;
			}
			else
			{
				previous = index;
				if(src[384 + index] != -1)
				{
					previous = this.baseIndex + src[384 + index];
				}
				if(src[320 + index] == -1)
				{
					next = index;
					afterNext = index;
				}
				else
				{
					next = this.baseIndex + src[320 + index];
					afterNext = (src[320 + next] != -1)
						? this.baseIndex + src[320 + next]
						: next;
				}
				fracScaled = 0;
				if(src[320 + index] != -1)
				{
					// Gives progress/duration in 16.16 fixed point. For example, progress 30 with
					// duration 60 gives 32768, which is 0.5. On the last frame it stays 0, so that
					// frame's own values are used.
					fracScaled = (int) (((long) progress << 32) / (src[0 + index] << 16));
				}
			
				this.x = this.cubicInterpolate(
						fracScaled, 
						src[64 + previous], src[64 + index], 
						src[64 + next], src[64 + afterNext]);
				this.y = this.cubicInterpolate(
					fracScaled, 
					src[128 + previous], src[128 + index], 
					src[128 + next], src[128 + afterNext]);
				this.z = this.cubicInterpolate(
					fracScaled,
					src[192 + previous], src[192 + index], 
					src[192 + next], src[192 + afterNext]);
				this.angle = this.interpolateAngle(
					fracScaled,
					src[256 + previous], src[256 + index], 
					src[256 + next], src[256 + afterNext]);
			}
		}
	}

	public final void prepareFrames()
	{
		short[] src = GameWorld.trackFrames;
		this.done = false;
		int index;
		for(index = 0; index < this.frameCount; index++)
		{

			int idx = this.baseIndex + index;
			// Scales in place, so a second call would scale again. A raw 3 becomes 32 + 3*64 =
			// 224.
			src[64 + idx] = (short) (32 + (src[64 + idx] << 6));
			src[128 + idx] = (short) (32 + (src[128 + idx] << 6));
			if(index < this.frameCount - 1)
			{
				// Links are stored relative to baseIndex, and -1 marks either end of the run.
				src[320 + idx] = (short) (index + 1);
			}
			else
			{
				src[320 + idx] = -1;
			}

			if(index > 0)
			{
				src[384 + idx] = (short) (index - 1);
			}
			else
			{
				src[384 + idx] = -1;
			}
		}
	}

	public final void setFrame(int frame)
	{
		short[] src = GameWorld.trackFrames;
		int index;
		if(!(this.currentFrame == frame && this.done))
		{
			this.currentFrame = frame;
			index = this.baseIndex + frame;
			if(src[320 + index] != -1)
			{
				index = this.baseIndex + src[320 + index];
			}

			this.x = src[64 + index];
			this.y = src[128 + index];
			this.z = src[192 + index];
			this.angle = src[256 + index];
			this.listener.step();
			this.done = true;
		}
	}

	public final void applyFrame()
	{
		MapRenderer.noOffset = true;
		MapRenderer.render(this.x, this.y, this.z, this.angle);
		MainCanvas.flush();
		MapRenderer.noOffset = false;
	}

	private int cubicInterpolate(int fracScaled, int v0, int v1, int v2, int v3)
	{
		int p0 = v0 << 16;
		int p1 = v1 << 16;
		int p2 = v2 << 16;
		int p3 = v3 << 16;
		
		int fracOne = fracScaled;
		int fracSq = (int) ((long) fracScaled * fracScaled >> 16);
		int fracCube = (int) ((long) fracScaled * fracSq >> 16);

		// Catmull-Rom coefficients in 16.16 fixed point
		long a = -32768L * p0 + 98304L * p1 + -98304L * p2 + 32768L * p3 >> 16;
		long b = 65536L * p0 + -163840L * p1 + 131072L * p2 + -32768L * p3 >> 16;
		long c = -32768L * p0 + 0L * p1 + 32768L * p2 + 0L * p3 >> 16;
		long d = 0L * p0 + 65536L * p1 + 0L * p2 + 0L * p3 >> 16;

		long value = 0L;
		value += fracCube * a;
		value += fracSq * b;
		value += fracOne * c;
		value += d * 65536L;
		value >>= 16;

		// At frac 0 the sum is v1, and at 65536 it is v2.
		return (int) (value >> 16);
	}

	private int interpolateAngle(int fracScaled, int a0, int a1, int a2, int a3)
	{
		int diff = a1 - a0;
		// Unwraps each angle against the one before it on a 256-step circle. With 250 followed by
		// 5, diff is -245, so 5 becomes 261.
		if(diff > 128)
		{
			a1 -= 256;
		}
		else if(diff < -128)
		{
			a1 += 256;
		}

		diff = a2 - a1;
		if(diff > 128)
		{
			a2 -= 256;
		}
		else if(diff < -128)
		{
			a2 += 256;
		}

		diff = a3 - a2;
		if(diff > 128)
		{
			a3 -= 256;
		}
		else if(diff < -128)
		{
			a3 += 256;
		}

		int result = this.cubicInterpolate(fracScaled, a0, a1, a2, a3);
		// Results above 128 fold down by 256, so 200 becomes -56.
		if(result > 128)
		{
			result -= 256;
		}

		return result;
	}
}
