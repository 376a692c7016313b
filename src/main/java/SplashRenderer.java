/*
 * Draws a splash screen on an MIDP Graphics: a white background, a bitmap from a resource, a
 * run-length encoded logo and a progress bar. drawFrame is the entry point and keeps its progress
 * in the static state array. Slots 0, 8 and 9 are the named flags, 1 requests a repaint, 2 and 3
 * hold the centre, 6 the total and 7 the progress. Each part is drawn only once until its flag is
 * cleared, so repeated calls repaint only what changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashRenderer {

	/** Run-length encoded logo: each entry is (gap * 256 + length), -1 ends a pixel row. */
	static final int[] logoRuns = new int[] {
		12294, 3333, 260, 5125, -1, 1557, 2323, 1540, 268, 2068, -1, 1303, 1806, 771, 1288, 771,
		259, 1805, 518, -1, 1282, 4866, 1795, 3842, 1027, 261, 770, 773, 1026, 2051, 514, 514, -1, 1282, 4866, 1794,
		3843, 771, 516, 1027, 517, 1026, 2306, 514, 515, -1, 1282, 4611, 1539, 1285, 772, 1027, 515, 1538, 1282,
		1026, 2051, 515, 259, -1, 1288, 1034, 1794, 1037, 1542, 1794, 1282, 1031, 516, 519, -1, 1288, 1033, 2050,
		773, 517, 2054, 1546, 1031, 261, 774, -1, 1283, 4098, 1795, 772, 775, 1288, 1035, 775, 514, 1539, 258, -1,
		1282, 4354, 1794, 1028, 776, 771, 771, 771, 1538, 1026, 515, 514, 1287, -1, 1027, 4099, 1794, 4099, 770,
		1027, 770, 1539, 1026, 1794, 1282, 259, -1, 1027, 4098, 1795, 4098, 1027, 770, 1029, 770, 1282, 1796, 1794,
		-1, 1026, 1034, 770, 1794, 260, 2306, 258, 1284, 258, 258, 261, 515, 1283, 1285, 1539, -1, 1026, 1034, 770,
		1802, 1031, 1542, 258, 267, 1027, 1027, 258, 1539, -1, 1026, 4354, 1802, 776, 1542, 261, 516, 258, 1282,
		1027, 259, 1027, -1, 1026, 4354, 1795, 772, 515, 770, 1794, 258, 516, 1795, 1282, 1282, 259, 773, -1, 771,
		4099, 1539, 1028, 514, 1027, 1286, 263, 772, 1283, 1285, 774, -1, 770, 1034, 770, 1794, 1028, 770, 1282,
		1027, 258, 514, 515, 772, 1027, 1795, 1026, 514, -1, 770, 1034, 770, 1539, 1028, 771, 1026, 771, 259, 259,
		515, 770, 1283, 770, 770, 2306, -1, 770, 4354, 1283, 1027, 1283, 1026, 770, 514, 259, 771, 770, 1282, 1027,
		259, 2051, -1, 770, 4354, 1282, 1027, 1539, 1026, 770, 514, 258, 1026, 1026, 1282, 775, 515, 1026, -1, 770,
		4099, 1289, 1285, 515, 770, 514, 258, 771, 771, 1283, 263, 517, 515, -1, 788, 1814, 1044, 1542, 781, -1,
		787, 2562, 776, 516, 1554, 2052, 1284, 517, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4610, 6657, 770,
		6147, 3074, -1, 4609, 258, 2049, 3587, 514, 5890, 257, 2561, 514, -1, 4355, 2561, 3329, 257, 516, 1539, 769,
		1537, 515, 2562, 516, -1, 3843, 257, 2561, 1026, 2310, 2050, 769, 1538, 516, 1797, 259, -1, 3843, 258, 1537,
		263, 2052, 259, 1793, 257, 515, 1025, 518, 1795, 514, -1, 4356, 1793, 257, 257, 513, 1539, 258, 260, 1281,
		261, 257, 1026, 513, 257, 257, 1539, 260, -1, 4100, 2049, 258, 769, 2306, 516, 1030, 257, 257, 1282, 259,
		257, 1537, 257, 516, -1, 4353, 260, 1283, 770, 2050, 769, 258, 1283, 257, 257, 257, 1281, 513, 259, 2052,
		-1, 4101, 258, 1538, 261, 1538, 1026, 1793, 260, 257, 1537, 259, 257, 2049, 261, -1, 3842, 258, 258, 1027,
		514, 2817, 771, 1794, 515, 1538, 257, 259, 2049, 258, 258, -1, 3842, 513, 2049, 4866, 3073, 513, 1537, 257,
		258, 257, 2049, 516, -1, 4865, 6913, 7684, 1537, 513, -1
	};

	static private final int initialized = 0;
	static private final int splashCompleted = 8;
	static private final int progressCompleted = 9;

	/**
	 * Clears the initialized flag, so the next drawFrame re-reads the translation and centre and
	 * redraws the logo.
	 */
	SplashRenderer()
	{
		reset();
	}
	
	static void reset()
	{
		state[0] = 0;
	}
	
	/**
	 * Passing -1 for progress or total keeps the stored value. Returns 1 if anything was painted,
	 * else 0.
	 */
	static int drawFrame(Graphics g, int progress, int total, int width, int height) {
		int redrawn;
		
		redrawn = 0;

		// Slot 1 set to 1 forces the logo to be repainted once.
		if ( (state[1] == 1) )
		{
			state[splashCompleted] = 0;
			state[1] = 0;
		}

		if ( state[initialized] == 0 )
		{
			state[4] = g.getTranslateX();
			state[5] = g.getTranslateY();
			// Centre is stored once, so later size changes are ignored until reset.
			state[2] = width / 2;
			state[3] = height / 2;

			state[splashCompleted] = 0;
			state[initialized] = 1;
		}

		if ( total != -1 )
		{
			state[6] = total;
		}
		
		// Repaints the bar only when progress really changes.
		if ( (progress != -1) && (state[7] != progress) )
		{
			state[7] = progress;
			state[progressCompleted] = 0;
		}

		if ( (state[splashCompleted] == 1) && state[progressCompleted] == 1 )
		{
			// translate adds to the current offset, so the origin ends up exactly at (width,
			// height).
			g.translate( width - g.getTranslateX(), height - g.getTranslateY()  );
		}
		
		if ( state[splashCompleted] == 0 )
		{
			g.setClip(0, 0, 176, 208);
			
			// On a 176-wide, 208-high screen the centre is (88, 104), so drawLogo gets (93, 104)
			// and draws the runs from (57, 143).
			drawLogo(g, state[2] + 5 , state[3]);
			
			state[splashCompleted] = 1;
			
			redrawn = 1;
		}
		
		if ( state[progressCompleted] == 0 )
		{
			state[progressCompleted] = 1;
			drawProgress(g);
			
			redrawn = 1;
		}
		
		return redrawn;
	}
	
	static int state[] = new int[10];
	static int screenWidth;
	static int screenHeight;
	
	static void drawSplash(Graphics g) {
		screenWidth = 176;
		screenHeight = 208;
		
		Image splashImage = null;

		g.translate( (0 - g.getTranslateX()), (0 - g.getTranslateY() ) );
		
		// The fill is twice the screen size in each direction, covering any extra area beyond
		// 176x208.
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, screenWidth << 1, screenHeight << 1);

		// Any load failure is swallowed, leaving just the white screen.
		try {
			splashImage = Image.createImage( "/splash_1_2.png" );

			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			splashImage = null;
			System.gc();
		} catch (Exception e) {
		}
	}
	
	static void drawLogo(Graphics g, int x, int y)
	{
		Image logoImage;
		
		g.translate( (0 - g.getTranslateX()), (0 - g.getTranslateY() ) );
		
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, 176, 208);
		logoImage = null;
		try
		{
			logoImage = Image.createImage("/100logo.png");
			g.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT );
			
			logoImage = null;
		} catch (Exception e1) {
		} 
		drawRuns(g, logoRuns, x - 36, y + 39, 4500433);
	}
	
	/**
	 * Each entry moves the pen right by entry / 256 pixels from where the last run ended, then
	 * draws entry % 256 pixels. Each -1 returns to x and moves down one row, so several -1 in a
	 * row leave blank rows.
	 */
	static void drawRuns(Graphics g, int runs[], int x, int y, int color)
	{
		int runIndex;
		int runStart;
		int runEnd;
		int startX;
		
		startX = x;
		runIndex = 0;
		g.setColor( color );
		while (runIndex < runs.length)
		{
			//Go to the next run at the next pixel row.
			if (runs[runIndex] == -1)
			{
				startX = x;
				y++;
			}
			else
			{
				//Draw the run.
				runStart = startX + runs[runIndex] / 256;
				runEnd = runStart + runs[runIndex] % 256;
				// The end is inclusive, so runEnd - 1 gives exactly length pixels.
				g.drawLine(runStart, y, runEnd - 1, y);
				startX = runEnd;
			}
			runIndex++;
		}
	}
	
	static void drawProgress(Graphics g)
	{
		int width;
		int height;
		int padding;
		
		padding = 10;
		height = 3;
		width = 150;
		
		// state[6] must be non-zero first, or the integer division throws ArithmeticException.
		// Example: progress 30 of 60 gives 30 * 150 / 60 = 75.
		final int percentage      = state[7]              * width / state[6];
		g.setColor( 0x664444 );
		// With centre x 88, the bar is 88 * 2 - 20 + 50 = 206 pixels wide, placed 98 pixels below
		// the centre.
		g.fillRect( padding + 3, state[3] + 98, state[2] * 2 - padding * 2 + 50, height);
		g.setColor( 0x4488AA );
		g.drawRect( padding - 1 + 3, state[3] + 98, state[2] * 2 - padding * 2 + 50, height);
		g.setColor( 0x6666FF );
		// Fill width scales the bar by percentage / 150. For 75 that is 206 * 75 / 150 - 1 = 102
		// pixels, inset one row inside the outline.
		g.fillRect(  padding + 3, state[3] + 99, (state[2] * 2 - padding * 2 + 50) * percentage / 150 - 1, height - 1);
	}
}
