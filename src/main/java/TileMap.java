/*
 * Loads a tile level from a resource and draws one camera cell of it (viewCols by viewRows tiles)
 * into an off-screen buffer that render copies to the screen. loadLevel must run before setCamera
 * or checkCollision, since both read mapData, and setCamera must run before checkCollision, which
 * uses the origin and camera cell it stores. The buffer is redrawn only when setCamera moves the
 * origin, so render is cheap on frames where the cell is unchanged.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private static Image tileSheet;

	private int tilesPerRow;

	private int viewPixelWidth;

	private int viewPixelHeight;
	private int viewCols;

	private int viewRows;

	private int[] tileKinds;

	private int mapWidth;

	private int mapHeight;

	private int tileWidth;

	private int tileHeight;

	private boolean loaded = false;

	private byte[] mapData;

	private Graphics bufferGraphics;

	private Image buffer;

	private int originX = -1;

	private int originY = -1;

	private int cameraX = -1;

	private int cameraY = -1;

	static {
		try {
			tileSheet = Image.createImage("/tiles.png");
		} catch (Exception ignore) {
		}
	}

	public TileMap(int pxWidth, int pxHeight, int cols,
			int rows) {
		viewPixelWidth = pxWidth;
		viewPixelHeight = pxHeight;
		// The buffer height is 220 whatever pxHeight is passed.
		viewPixelHeight = 220;
		viewCols = cols;
		viewRows = rows;

		buffer = Image.createImage(viewPixelWidth, viewPixelHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}

	public final void loadLevel(boolean isBackground) {
		InputStream is = null;
		try {
			// A background load is skipped once a level is in memory; a non-background load always
			// rereads the resource.
			if (loaded && isBackground) {
				return;
			}

			is = this.getClass().getResourceAsStream("/l12.leg");

			// Header bytes are read one at a time, so width, height and tile sizes each lie in 0
			// to 255.
			mapWidth = is.read();

			this.mapHeight = is.read();

			tileWidth = is.read();

			tileHeight = is.read();

			tilesPerRow = tileSheet.getWidth() / tileWidth;

			// Maps each 1-based tile number, minus one, to its kind 0 to 8; tiles not listed under
			// any kind stay kind 0.
			tileKinds = new int[is.read()]; // tileCount

			// nine tile types, each followed by its tile count and tile numbers
			for (int i = 0; i < 9; ++i) {
				int k = is.read();

				for (int j = 0; j < k; ++j) {

					tileKinds[is.read() - 1] = i;

				}
			}

			// The rest of the stream is width times height map bytes, row by row.
			mapData = new byte[mapWidth * this.mapHeight];

			new DataInputStream(is).readFully(mapData);
			loaded = true;
		} catch (Exception e) {
			System.out.println("Exception in initLevel:MMap : " + e.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}

	}
	/**
	 * Tile numbers past the table give -1, so they never match kind 7.
	 */
	private int tileKind(int tile) {
		if (tile < tileKinds.length) {
			return tileKinds[tile];
		} else {
			return -1;
		}
	}

	// Returns 1 when only the right side of the box touches a kind-7 tile, 2 when only the left does, else 0
	public final int checkCollision(int x, int y, int w, int h) {
		byte tileRight, tileLeft;
		// Screen-cell-relative tile column of the left and right box edges; this code uses
		// 16-pixel tiles and an 11 by 14 tile cell (176x224 pixels). Example: x = 200 with cameraX
		// 1 gives (200 - 176) / 16 = column 1.
		int tx0 = (x - cameraX * 11 * 16) / 16;
		int tx1 = (x - cameraX * 11 * 16 + w) / 16;
		// The probed row sits half the box height above y.
		int ty = (y - (cameraY) * 14 * 16 - h / 2) / 16;

		boolean leftFree = true;
		boolean rightFree = true;

		if ((tileLeft = mapData[(originY + ty) * mapWidth + (originX + tx0)]) != 0
				&& tileKind((tileLeft & 0xff) - 1) == 7) {
			// A kind-7 tile at the left edge blocks leftward movement.
			leftFree = false;
		}

		if ((tileRight = mapData[(originY + ty) * mapWidth + (originX + tx1)]) != 0
				&& tileKind((tileRight & 0xff) - 1) == 7) {
			rightFree = false;
		}

		// A box whose two edges both touch kind-7 tiles, or neither, gives 0.
		if (leftFree && !rightFree) {
			return 1;
		}

		if (!leftFree && rightFree) {
			return 2;
		}

		return 0;
	}

	public final int getPixelWidth() {
		return mapWidth * tileWidth;
	}

	public final void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;

		int newX, newY;
		boolean updated;

		// Each camera step moves the origin by one whole cell of 11 columns or 14 rows.
		newX = x * 11;
		newY = y * 14;
		updated = false;

		if (newX != originX) {
			originX = newX;
			updated = true;
		}

		if (newY != originY) {
			originY = newY;
			updated = true;
		}

		// Render only if the coordinate is different
		// from the last set coordinate
		if (updated) {
			// Cleared to black first so empty map bytes leave black rather than tiles from the
			// previous cell.
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

			int tile;

			try {
				// An out-of-range map index ends the redraw early inside the catch, leaving the
				// rest of the buffer black.
				for (int j = originY; j < viewRows + originY; ++j) {
					for (int i = originX; i < originX + viewCols; ++i) {
						// Map byte 0 is empty; other values are 1-based tile numbers, unsigned.
						if ((tile = mapData[j * mapWidth + i] & 0xff) == 0) {
							continue;
						}
						// Tile numbers fill the sheet row by row; with 8 tiles per row, tile 10 is
						// index 9, giving column 1 and row 1.
						bufferGraphics.drawRegion(tileSheet, ((tile - 1) % tilesPerRow)
								* tileWidth, ((tile - 1) / tilesPerRow) * tileHeight,
								tileWidth, tileHeight, 0,
								(i - originX) * tileWidth, (j - originY) * tileHeight, 0);
					}
				}
			} catch (Exception exception) {
			}
		}
	}

	public final void render(Graphics g) {
		// Drawn 16 pixels up, the same shift Sprite.draw applies to sprites.
		g.drawImage(buffer, 0, 0 - 1 * 16, 0);
	}
}
