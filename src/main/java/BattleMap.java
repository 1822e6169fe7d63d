/*
 * Holds one battle map, with its three tile layers and the units and capture markers read from a
 * level stream, and drives drawing, the player's move trail and the enemy turn. loadMap must run
 * first, while spriteSheets[0] holds the ground tile sheet; it fills layers, markers and units and
 * slices the tile images. Each frame, draw clamps and scrolls the camera, paints layers,
 * highlights, units, trail and cursor, then advances the enemy turn one unit at a time through
 * turnPhase. findPath is a cost-ordered grid search used both by the player trail and by enemy
 * movement. Many methods keep their loop state in fields, so such a field is valid only until
 * another method that uses it runs.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap {
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Set to 24 in loadMap. The highlight, trail, cursor and animation code uses a literal 24 for
     * the same size, so both must agree.
     */
    private static byte tileWidth;
    private static byte tileHeight;
    /**
     * Ground tiles cut from spriteSheets[0] by sliceTiles, indexed directly by layer-0 cell
     * values.
     */
    private static Image[] tileImages;
    /**
     * Index 0 is the ground sheet, which loadMap consumes and then nulls. Index k + 1 is the
     * animation strip for layer-1 value k, with frames 24 pixels wide placed side by side.
     */
    public static Image[] spriteSheets;
    private byte layerCount;
    /**
     * Filled with 1, 9 and 14 by loadMap.
     */
    public byte[] layerTypes;
    /**
     * Indexed [layer][row][col], and -1 means empty. Layer 0 holds ground tiles, layer 1 holds
     * marker kinds 0 to 8 (kept in step with markers by the capture code), and layer 2 holds the
     * unit types spawned at load.
     */
    public byte[][][] layers;
    /**
     * Unit objects. Types above 6 are the player side and types 0 to 6 are the enemy side. The
     * enemy turn handles units in this vector's order, and draw paints later entries on top.
     */
    public Vector units;
    /**
     * Action objects carrying kind, x and y. Captures change kind in place.
     */
    public Vector markers;
    public Unit selectedUnit;
    private Unit activeUnit = null;
    /**
     * Cells the selected unit can reach, as {col, row} pairs. draw marks each one and
     * stepSelectedTo checks membership here.
     */
    public int[][] highlightCells;
    /**
     * Each row is {col, row, code}. Row 0 is the selected unit's own cell. Code is a bare
     * direction 0 to 3 on the newest cell, and becomes direction * 10 + piece once a later step is
     * added. Only the first trailLength rows are in use.
     */
    public int[][] moveTrail;
    public int trailLength;
    /**
     * Points left for extending the trail. selectUnit resets it to moveRange, and each step
     * subtracts the unit's getMoveCost.
     */
    private int movePoints;
    /**
     * Scratch fields for draw's tile loops.
     */
    private int tileIndex;
    private int rowIndex;
    private int colIndex;
    private int spriteOffset;
    /**
     * Pixel offsets of the view's top-left corner on the map. draw clamps them at the start of
     * each frame.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Top-left visible tile. draw recomputes it from the camera, and setPlayerTurn sets it
     * directly.
     */
    private int firstCol;
    private int firstRow;
    /**
     * Top-left tile that the camera scrolls toward, set by ensureVisible.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Scroll direction per axis: -1, 0 or 1. The camera moves 6 pixels per frame in that
     * direction.
     */
    private int scrollDx;
    private int scrollDy;
    private byte levelIndex;
    /**
     * Enemy-turn step counter. Values below 5 set up the turn, 5 + i handles units.elementAt(i),
     * and anything past the last unit runs recruiting and hands the turn back.
     */
    private int turnPhase;
    public static boolean playerTurn;
    /**
     * True while ensureVisible's scroll is in progress. Both the enemy turn and the camera code
     * wait on it.
     */
    public boolean scrolling;
    private Enumeration unitEnum;
    private Action currentMarker;
    private Enumeration findEnum;
    private Enumeration scanEnum;
    private Enumeration markerEnum;
    private Enumeration targetEnum;
    private Unit foundUnit;
    private Unit pickedUnit;
    private Unit guardUnit;
    private Enumeration refreshEnum;
    private Unit refreshUnit;
    private Action refreshMarker;
    /**
     * Working lists reused by each findPath call, and cleared at its start and on success.
     */
    private Vector openList;
    private Vector closedList;
    private Vector neighbors;
    private Vector markerTargets;
    private int recruitCount;
    /**
     * Position in GameCanvas.enemyRecruitTypes[levelIndex]. It persists across turns, so the
     * recruit cycle continues where it stopped.
     */
    private int spawnIndex;
    /**
     * Set once a unit has claimed the guard post this enemy turn.
     */
    private boolean moved;
    public static int guardCol;
    public static int guardRow;

    /**
     * Only the search lists and counters are set here. The map, units and markers exist only after
     * loadMap.
     */
    public BattleMap() {
        openList = new Vector();
        closedList = new Vector();
        neighbors = new Vector();
        recruitCount = 0;
        spawnIndex = 0;
    }
    /**
     * Reads width and height as ints narrowed to bytes, then width * height cell ints in row-major
     * order. It rebuilds units and markers from scratch, so any previous contents are dropped.
     */
    public final void loadMap(DataInputStream dataInputStream, int levelNumber) {
        try {
            this.levelIndex = (byte)levelNumber;
            tileWidth = 24;
            tileHeight = 24;
            this.mapWidth = (byte)dataInputStream.readInt();
            this.mapHeight = (byte)dataInputStream.readInt();
            System.out.println("mapRow:" + this.mapWidth);
            System.out.println("mapCol:" + this.mapHeight);
            this.layerCount = 3;
            // Arrays are allocated [row][col] with height first, even though the stream gives
            // width first.
            this.layers = new byte[this.layerCount][this.mapHeight][this.mapWidth];
            this.layerTypes = new byte[this.layerCount];
            this.layerTypes[0] = 1;
            this.layerTypes[1] = 9;
            this.layerTypes[2] = 14;
            this.units = new Vector();
            this.markers = new Vector();
            int row = 0;
            while (row < this.mapHeight) {
                int col = 0;
                while (col < this.mapWidth) {
                    // each cell packs three layers as two decimal digits each
                    int cell = dataInputStream.readInt();
                    // A digit pair of 00 decodes to -1, the empty value. Example: 150302 gives
                    // layer 0 = 1, layer 1 = 2, layer 2 = 14, and the check below then clears that 14
                    // because layer 2 accepts only -1 to 13.
                    this.layers[0][row][col] = (byte)((cell % 100) - 1);
                    this.layers[1][row][col] = (byte)(((cell / 100) % 100) - 1);
                    this.layers[2][row][col] = (byte)((cell / 10000) - 1);
                    col++;
                }
                row++;
            }
            // -1 in both means there is no guard post, and the enemy turn checks for it. These
            // are static, so the last loaded map sets them for every instance.
            guardCol = -1;
            guardRow = -1;
            row = 0;
            while (row < this.mapHeight) {
                int col = 0;
                while (col < this.mapWidth) {
                    // Layer-0 tiles 38 and 37 also become markers of kind 1 and kind 0. A 38 tile
                    // or a layer-1 value of 4 moves guardCol/guardRow, and the last one in row-major
                    // order wins.
                    if (this.layers[0][row][col] == 38) {
                        this.markers.addElement(new Action(1, col, row));
                        guardCol = col;
                        guardRow = row;
                    }
                    else if (this.layers[0][row][col] == 37) {
                        this.markers.addElement(new Action(0, col, row));
                    }
                    // Layer-1 values outside -1 to 8 are cleared. Every other non-empty value adds
                    // one marker of that kind at the cell.
                    if (this.layers[1][row][col] > 8 || this.layers[1][row][col] < -1) {
                        this.layers[1][row][col] = -1;
                    }
                    else if (this.layers[1][row][col] != -1) {
                        this.markers.addElement(new Action(this.layers[1][row][col], col, row));
                        if (this.layers[1][row][col] == 4) {
                            guardCol = col;
                            guardRow = row;
                        }
                    }
                    if (this.layers[2][row][col] > 13 || this.layers[2][row][col] < -1) {
                        this.layers[2][row][col] = -1;
                    }
                    else if (this.layers[2][row][col] != -1) {
                        // Each valid layer-2 value spawns a unit of that type at the cell. The
                        // value stays in layer 2 after spawning.
                        this.units.addElement(new Unit(this.layers[2][row][col], 5, 0, col, row));
                    }
                    ++col;
                }
                ++row;
            }
            // Slicing runs after the grids are read. Because sheet 0 is then nulled, a later
            // loadMap with no new sheet keeps the old tileImages, since sliceTiles returns on
            // null.
            sliceTiles(spriteSheets[0]);
            spriteSheets[0] = null;
            this.cameraY = 0;
            this.cameraX = 0;
            playerTurn = true;
            this.scrolling = false;
        }
        catch (Throwable t) {
            // Any failure, including IOException from the stream, leaves as an unchecked throw
            // through sneakyThrow, so loadMap declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Cuts the sheet into tileWidth by tileHeight images in row-major order, so index = row *
     * columns + col. Example: a 240 by 72 sheet gives 10 columns and 3 rows, and tile 13 is row 1,
     * column 3. Each tile is drawn with a negative offset so the wanted region lands at its
     * origin; anchor 20 is TOP | LEFT in MIDP Graphics.
     */
    private static void sliceTiles(Image image) {
        if (image == null) {
            // A null sheet leaves tileImages as it was.
            return;
        }
        final int rows = image.getHeight() / tileHeight;
        final byte columns = (byte)(image.getWidth() / tileWidth);
        tileImages = new Image[rows * columns];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                tileImages[row * columns + col] = Image.createImage((int)tileWidth, (int)tileHeight);
                tileImages[row * columns + col].getGraphics().drawImage(image, -tileWidth * col, -tileHeight * row, 20);
                ++col;
            }
            ++row;
        }
    }
    /**
     * Order per frame: clamp and scroll the camera, then ground, animated layer 1, reach
     * highlights, action cells, units, trail and cursor, then the selected-unit check and one step
     * of the enemy turn. Drawing happens in map pixel space between the two translate calls.
     */
    public final void draw(Graphics g, int frame, Image[] images) {
        // Clamps the camera to 0 through mapPixels - screen on each axis.
        this.cameraX = ((this.cameraX < 0) ? 0 : ((this.cameraX > this.mapWidth * tileWidth - GameCanvas.screenWidth) ? (this.mapWidth * tileWidth - GameCanvas.screenWidth) : this.cameraX));
        this.cameraY = ((this.cameraY < 0) ? 0 : ((this.cameraY > this.mapHeight * tileHeight - GameCanvas.screenHeight) ? (this.mapHeight * tileHeight - GameCanvas.screenHeight) : this.cameraY));
        // The second clamp covers maps smaller than the screen. Example: a map 192 px wide on a
        // 240 px screen gives an upper bound of -48. The line above turns 0 into -48, and this
        // line turns it back to 0.
        this.cameraX = ((this.cameraX < 0) ? 0 : this.cameraX);
        this.cameraY = ((this.cameraY < 0) ? 0 : this.cameraY);
        // Computed before this frame's scroll step, so the step's effect on the visible range
        // shows from the next frame.
        this.firstCol = this.cameraX / tileWidth;
        this.firstRow = this.cameraY / tileHeight;
        // Stopping within 4 px guards against the 6 px step jumping past the target. Example: from
        // 0 toward column 5 (120 px), the camera reaches 114 after 19 steps and then 120, where
        // the distance is 0 and scrolling stops.
        if (Math.abs(this.cameraX - this.targetCol * tileWidth) < 4) {
            this.scrollDx = 0;
        }
        if (Math.abs(this.cameraY - this.targetRow * tileHeight) < 4) {
            this.scrollDy = 0;
        }
        if (this.scrollDx != 0) {
            // diff / |diff| is the sign toward the target. If it no longer matches scrollDx, the
            // camera has passed the target and that axis stops. The check above zeroes scrollDx
            // whenever the distance is 0, so this division does not reach a zero divisor.
            if ((this.targetCol * tileWidth - this.cameraX) / Math.abs(this.targetCol * tileWidth - this.cameraX) == this.scrollDx) {
                this.cameraX += this.scrollDx * 6;
            }
            else {
                this.scrollDx = 0;
            }
        }
        if (this.scrollDy != 0) {
            if ((this.targetRow * tileHeight - this.cameraY) / Math.abs(this.targetRow * tileHeight - this.cameraY) == this.scrollDy) {
                this.cameraY += this.scrollDy * 6;
            }
            else {
                this.scrollDy = 0;
            }
        }
        // Clearing scrolling lets the enemy turn, which waits on it, continue.
        if (this.scrollDx == 0 && this.scrollDy == 0) {
            this.scrolling = false;
        }
        // Shifts drawing so map pixel coordinates can be used directly. The translate near the end
        // undoes it.
        g.translate(-this.cameraX, -this.cameraY);
        g.setClip(0, 0, this.mapWidth * tileWidth, this.mapHeight * tileHeight);
        this.rowIndex = 0;
        // Paints screen / 24 + 2 rows and columns from the first visible tile, so partly shown
        // tiles at both edges are covered. The bounds check skips cells past the map edge.
        while (this.rowIndex < GameCanvas.screenHeight / tileHeight + 2) {
            for (this.colIndex = this.firstCol; this.colIndex < this.firstCol + GameCanvas.screenWidth / tileWidth + 2; ++this.colIndex) {
                if (this.firstRow + this.rowIndex < this.mapHeight && this.colIndex < this.mapWidth) {
                    this.tileIndex = this.layers[0][this.firstRow + this.rowIndex][this.colIndex];
                    if (this.tileIndex > -1) {
                        g.drawImage(tileImages[this.tileIndex], this.colIndex * tileWidth, (this.firstRow + this.rowIndex) * tileHeight, 20);
                    }
                }
            }
            ++this.rowIndex;
        }
        this.rowIndex = 0;
        while (this.rowIndex < GameCanvas.screenHeight / tileHeight + 2) {
            for (this.colIndex = this.firstCol; this.colIndex < this.firstCol + GameCanvas.screenWidth / tileWidth + 2; ++this.colIndex) {
                if (this.firstRow + this.rowIndex < this.mapHeight && this.colIndex < this.mapWidth) {
                    this.tileIndex = this.layers[1][this.firstRow + this.rowIndex][this.colIndex];
                    if (this.tileIndex > -1) {
                        // Frame count is the strip width / 24, and frame % count picks the current
                        // frame. Example: a 96 px strip has 4 frames; at frame 10 it shows frame
                        // 2, so the strip is drawn 48 px left of the cell, clipped to the cell.
                        this.spriteOffset = spriteSheets[this.tileIndex + 1].getWidth() / 24;
                        this.spriteOffset = frame % this.spriteOffset;
                        g.setClip(this.colIndex * tileWidth, (this.firstRow + this.rowIndex) * tileHeight, 24, 24);
                        g.drawImage(spriteSheets[this.tileIndex + 1], this.colIndex * tileWidth - this.spriteOffset * 24, (this.firstRow + this.rowIndex) * tileHeight, 20);
                    }
                }
            }
            ++this.rowIndex;
        }
        // Resets the per-cell clip left by the animation loop before the overlays are drawn.
        g.setClip(0, 0, this.mapWidth * tileWidth, this.mapHeight * tileHeight);
        if (this.highlightCells != null) {
            int n = 0;
            while (n < this.highlightCells.length) {
                g.drawImage(images[6], this.highlightCells[n][0] * 24, this.highlightCells[n][1] * 24, 20);
                ++n;
            }
        }
        // In screen state 101 the candidate cells of the pending action, stored as int[]{col,
        // row}, are marked with images[5].
        if (GameCanvas.screenState == 101 && GameCanvas.instance.actionList != null) {
            int n = 0;
            while (n < GameCanvas.instance.actionList.size()) {
                g.drawImage(images[5], ((int[])GameCanvas.instance.actionList.elementAt(n))[0] * 24, ((int[])GameCanvas.instance.actionList.elementAt(n))[1] * 24, 20);
                ++n;
            }
        }
        this.unitEnum = this.units.elements();
        while (this.unitEnum.hasMoreElements()) {
            ((Unit)this.unitEnum.nextElement()).draw(g, frame, images);
        }
        g.setClip(0, 0, this.mapWidth * tileWidth, this.mapHeight * tileHeight);
        // Starting at 1 leaves the unit's own cell without a trail piece. The piece is column code
        // % 10 of the images[0] strip. Example: a straight x piece stored as 34 shows column 4, so
        // the strip is shifted 96 px left within the clipped cell.
        int trailIdx = 1;
        while (trailIdx < this.trailLength) {
            g.setClip(this.moveTrail[trailIdx][0] * 24, this.moveTrail[trailIdx][1] * 24, tileWidth, tileHeight);
            g.drawImage(images[0], (this.moveTrail[trailIdx][0] - this.moveTrail[trailIdx][2] % 10) * 24, this.moveTrail[trailIdx][1] * 24, 20);
            ++trailIdx;
        }
        if (GameCanvas.instance.inputEnabled) {
            // A move origin is set when moveFromCol is not -1. The 36 by 36 frame at column 3 of
            // images[1] (offset 108) is drawn over it, extending 6 px past each side of the cell.
            if (GameCanvas.instance.moveFromCol != -1) {
                g.setClip(GameCanvas.instance.moveFromCol * 24 - 6, GameCanvas.instance.moveFromRow * 24 - 6, 36, 36);
                g.drawImage(images[1], GameCanvas.instance.moveFromCol * 24 - 6 - 108, GameCanvas.instance.moveFromRow * 24 - 6, 20);
            }
            if (GameCanvas.screenState == 0) {
                // Without an origin, the cursor alternates between columns 0 and 1 every 3 frames
                // and overlays columns 2 and 3 in the same rhythm. Example: at frame 7, 7 / 3 % 2
                // is 0, so columns 0 and 2 are shown.
                if (GameCanvas.instance.moveFromCol == -1) {
                    g.setClip(GameCanvas.instance.cursorCol * 24 - 6, GameCanvas.instance.cursorRow * 24 - 6, 36, 36);
                    g.drawImage(images[1], GameCanvas.instance.cursorCol * 24 - 6 - frame / 3 % 2 * 36, GameCanvas.instance.cursorRow * 24 - 6, 20);
                    g.drawImage(images[1], GameCanvas.instance.cursorCol * 24 - 6 - (2 + frame / 3 % 2) * 36, GameCanvas.instance.cursorRow * 24 - 6, 20);
                }
                else {
                    // With an origin set, the cursor shows column 1 without animation.
                    g.setClip(GameCanvas.instance.cursorCol * 24 - 6, GameCanvas.instance.cursorRow * 24 - 6, 36, 36);
                    g.drawImage(images[1], GameCanvas.instance.cursorCol * 24 - 6 - 36, GameCanvas.instance.cursorRow * 24 - 6, 20);
                }
            }
        }
        // Undoes the map translation before turn logic, so the Graphics object is returned in
        // screen space.
        g.translate(this.cameraX, this.cameraY);
        // A selected unit that raises finished hands its action to GameCanvas.prepareAction, which
        // moves to screen state 101. Clearing the flag makes this happen once per finish.
        if (this.selectedUnit != null && this.selectedUnit.finished) {
            GameCanvas.instance.prepareAction(this.selectedUnit);
            GameCanvas.timer = 2;
            GameCanvas.screenState = 101;
            this.selectedUnit.finished = false;
        }
        // enemy turn: one unit is handled per frame, then new units are recruited
        if (!playerTurn) {
            // Phases 0 to 4 run once per enemy turn. A unit standing on guardCol/guardRow is moved
            // to the front of units, and moved is set so no other unit heads for that cell. The
            // phase then jumps to 6, so this unit is skipped. Otherwise phase 5 starts with the
            // first unit.
            if (this.turnPhase < 5) {
                if (guardCol != -1 && guardRow != -1) {
                    this.guardUnit = this.findUnitAt(guardCol, guardRow);
                    if (this.guardUnit != null) {
                        this.units.removeElement(this.guardUnit);
                        this.units.insertElementAt(this.guardUnit, 0);
                        this.moved = true;
                        this.turnPhase = 6;
                    }
                    else {
                        this.moved = false;
                        this.turnPhase = 5;
                    }
                }
                else {
                    this.moved = false;
                    this.turnPhase = 5;
                }
                // Setting up the turn takes a frame of its own, and unit handling starts on the
                // next call.
                return;
            }
            // Units added during this loop would extend the range, because size() is read on every
            // frame.
            if (this.turnPhase < 5 + this.units.size()) {
                // activeUnit still refers to the previous unit here. While it is in state 4 or the
                // camera is scrolling, the phase does not advance and the same step is retried
                // next frame.
                if (this.activeUnit.state == 4 || this.scrolling) {
                    return;
                }
                this.activeUnit = (Unit)this.units.elementAt(this.turnPhase - 5);
                // Player-side units and units already in state 3 are skipped. Each skip still
                // costs one frame.
                if (this.activeUnit.type > 6) {
                    ++this.turnPhase;
                    return;
                }
                if (this.activeUnit.state == 3) {
                    ++this.turnPhase;
                    return;
                }
                // An off-screen unit starts a scroll and keeps the same phase. After the scroll
                // ends, ensureVisible returns true and the unit acts.
                if (!this.ensureVisible(this.activeUnit, true)) {
                    this.scrolling = true;
                    return;
                }
                // Reach is refreshed for this unit before any of the choices below use it.
                this.activeUnit.refreshReach();
                // Only the first unit that passes canReachGuardPost heads for guardCol/guardRow in
                // a turn, because moved is set afterwards.
                if (!this.moved && this.activeUnit.canReachGuardPost()) {
                    this.moveAlongPath(this.activeUnit, guardCol, guardRow, true);
                    this.moved = true;
                    ++this.turnPhase;
                    return;
                }
                // Units whose stat column 3 is 1 go for a marker from getTargets(markers, true)
                // first. The first listed target with no unit on it wins, and the turn moves on.
                if (Unit.unitStats[this.activeUnit.type % 7][3] == 1) {
                    this.markerTargets = this.activeUnit.getTargets(this.markers, true);
                    if (this.markerTargets != null) {
                        this.targetEnum = this.markerTargets.elements();
                        while (this.targetEnum.hasMoreElements()) {
                            final int[] target = (int[])this.targetEnum.nextElement();
                            if (this.findUnitAt(target[0], target[1]) == null) {
                                this.moveAlongPath(this.activeUnit, target[0], target[1], true);
                                ++this.turnPhase;
                                return;
                            }
                        }
                    }
                }
                // Slot [2] is a score. A positive score moves the unit to cell [0], [1]. The value
                // -5000 sends it toward the nearest player unit. Any other value falls back to
                // markers or Unit.getBestReachable.
                final int[] bestAttackTile = this.activeUnit.findBestAttackTile(this.units);
                if (bestAttackTile[2] > 0) {
                    if (this.activeUnit.type == 1 && bestAttackTile[2] == -1000) {
                        this.performUnitAction(this.activeUnit);
                    }
                    else {
                        this.moveAlongPath(this.activeUnit, bestAttackTile[0], bestAttackTile[1], true);
                    }
                }
                else if (bestAttackTile[2] == -5000) {
                    // Nearest is judged by Manhattan distance, and on a tie the unit found earlier
                    // is kept.
                    Unit nearest = null;
                    final Enumeration enumeration = this.units.elements();
                    while (enumeration.hasMoreElements()) {
                        final Unit scanUnit = (Unit)enumeration.nextElement();
                        if (scanUnit.type > 6) {
                            if (nearest == null) {
                                nearest = scanUnit;
                            }
                            else if (Math.abs(this.activeUnit.x - scanUnit.x) + Math.abs(this.activeUnit.y - scanUnit.y) < Math.abs(nearest.x - this.activeUnit.x) + Math.abs(nearest.y - this.activeUnit.y)) {
                                nearest = scanUnit;
                            }
                        }
                    }
                    // With no player-side unit left, stage 3 is entered and the turn stops here.
                    if (nearest == null) {
                        System.out.println("here");
                        GameCanvas.instance.enterStage(3);
                        return;
                    }
                    this.moveAlongPath(this.activeUnit, nearest.x, nearest.y, true);
                }
                else {
                    // noFreeMarker stays true when no free marker is found, and the unit then
                    // falls back to Unit.getBestReachable.
                    boolean noFreeMarker = true;
                    this.markerTargets = this.activeUnit.getTargets(this.markers, false);
                    if (this.markerTargets != null) {
                        this.targetEnum = this.markerTargets.elements();
                        while (this.targetEnum.hasMoreElements()) {
                            final int[] target = (int[])this.targetEnum.nextElement();
                            if (this.findUnitAt(target[0], target[1]) == null) {
                                noFreeMarker = false;
                                this.moveAlongPath(this.activeUnit, target[0], target[1], true);
                                break;
                            }
                        }
                    }
                    if (noFreeMarker) {
                        final int[] bestReachable = Unit.getBestReachable();
                        this.moveAlongPath(this.activeUnit, bestReachable[0], bestReachable[1], true);
                    }
                }
                // The phase advances as soon as a path is set. The move itself plays out over
                // later frames, and the next unit waits on state 4 at the top.
                ++this.turnPhase;
                return;
            }
            // After every unit has acted, each empty kind-8 marker tries to recruit. While fewer
            // than two type 5 or 6 units exist, the type is count + 5 (a count of 0 gives type 5,
            // a count of 1 gives type 6). Later recruits cycle through enemyRecruitTypes[levelIndex].
            this.markerEnum = this.markers.elements();
            this.currentMarker = null;
            while (this.markerEnum.hasMoreElements()) {
                this.currentMarker = (Action)this.markerEnum.nextElement();
                // Only kind-8 markers with no unit on them recruit.
                if (this.currentMarker.kind == 8 && this.findUnitAt(this.currentMarker.x, this.currentMarker.y) == null) {
                    // The count is taken again for each marker, so a recruit made at one marker
                    // already counts for the next.
                    this.recruitCount = 0;
                    this.findEnum = this.units.elements();
                    while (this.findEnum.hasMoreElements()) {
                        this.foundUnit = (Unit)this.findEnum.nextElement();
                        if (this.foundUnit.type == 5 || this.foundUnit.type == 6) {
                            ++this.recruitCount;
                        }
                    }
                    if (this.recruitCount < 2) {
                        if (this.recruitUnit(this.currentMarker, this.recruitCount + 5, 1)) {
                            ++this.recruitCount;
                        }
                    }
                    else if (this.recruitUnit(this.currentMarker, GameCanvas.enemyRecruitTypes[this.levelIndex][this.spawnIndex], 1)) {
                        this.spawnIndex = (this.spawnIndex + 1) % GameCanvas.enemyRecruitTypes[this.levelIndex].length;
                    }
                }
            }
            // Income for side 0 is added once per full round, just before control returns to the
            // player.
            GameCanvas.turnCount++;
            GameCanvas.instance.addIncome((byte)0);
            this.setPlayerTurn(true);
            return;
        }
    }
    /**
     * Unless scenePlayed, the target's hit animation starts first (state 6, animTick 0). A player-side
     * attacker ends in state 3 unless it is in state 7. The screen returns to state 0 except in
     * states 106 and 107, and the selection is cleared even when either unit is null.
     */
    public final void resolveAction(final Unit attacker, final Unit target, final boolean scenePlayed) {
        if (target != null && attacker != null) {
            if (!scenePlayed) {
                target.animTick = 0;
                target.state = 6;
            }
            // attack runs after the hit state is set, so it sees the target already in state 6.
            attacker.attack(target);
            if (attacker.type > 6 && attacker.state != 7) {
                attacker.state = 3;
            }
            GameCanvas.instance.moveFromCol = -1;
        }
        if (GameCanvas.screenState != 106 && GameCanvas.screenState != 107) {
            GameCanvas.screenState = 0;
        }
        this.selectedUnit = null;
    }
    /**
     * A player unit on a marker takes it: kinds 2 and 4 become 3, and kinds 6 and 8 become 7.
     * layers[1] is written too, so draw and terrainCost see the new kind. Kind 1 enters stage 2
     * and returns before the unit is set to state 3. Other kinds change nothing but still clear
     * the move origin. Without a selected unit nothing happens.
     */
    public final void captureMarker() {
        if (this.selectedUnit != null) {
            this.currentMarker = this.findMarkerAt(this.selectedUnit.x, this.selectedUnit.y);
            if (this.currentMarker != null) {
                if (this.currentMarker.kind == 2 || this.currentMarker.kind == 4) {
                    this.currentMarker.kind = 3;
                    this.layers[1][this.currentMarker.y][this.currentMarker.x] = 3;
                }
                else if (this.currentMarker.kind == 6 || this.currentMarker.kind == 8) {
                    this.currentMarker.kind = 7;
                    this.layers[1][this.currentMarker.y][this.currentMarker.x] = 7;
                }
                else if (this.currentMarker.kind == 1) {
                    GameCanvas.instance.enterStage(2);
                    return;
                }
                GameCanvas.instance.moveFromCol = -1;
            }
            this.selectedUnit.state = 3;
        }
    }
    /**
     * Returns the first unit at (x, y), or null. It uses the findEnum and foundUnit fields, so a
     * loop iterating findEnum must not call it.
     */
    public final Unit findUnitAt(final int x, final int y) {
        this.findEnum = this.units.elements();
        while (this.findEnum.hasMoreElements()) {
            if ((this.foundUnit = (Unit)this.findEnum.nextElement()).x == x && this.foundUnit.y == y) {
                return this.foundUnit;
            }
        }
        return null;
    }
    /**
     * Finds the next player-side unit in state 5 after the unit at the move origin, wrapping to
     * the start of units, and the wrap can return that same unit. With no unit at the origin it
     * returns the first player-side unit, needing state 5 only if readyOnly is set. Returns null when
     * no unit qualifies.
     */
    public final Unit nextReadyUnit(final boolean readyOnly) {
        System.out.println("----------stepOne--------");
        // The move origin names the current unit. When no unit stands there, the scan below starts
        // from the top of units.
        this.pickedUnit = this.findUnitAt(GameCanvas.instance.moveFromCol, GameCanvas.instance.moveFromRow);
        System.out.println("----------stepTwo--------");
        if (this.pickedUnit == null) {
            this.scanEnum = this.units.elements();
            System.out.println("----------stepA1--------");
            while (this.scanEnum.hasMoreElements()) {
                this.pickedUnit = (Unit)this.scanEnum.nextElement();
                if (this.pickedUnit.type > 6 && (!readyOnly || this.pickedUnit.state == 5)) {
                    return this.pickedUnit;
                }
                this.pickedUnit = null;
                System.out.println("----------stepA2--------");
            }
            return null;
        }
        // The pass after the current unit returns the first ready player unit behind it. If none
        // is found, the second pass restarts from index 0.
        boolean passedCurrent = false;
        System.out.println("----------stepB1--------");
        this.scanEnum = this.units.elements();
        while (this.scanEnum.hasMoreElements()) {
            final Unit unit = (Unit)this.scanEnum.nextElement();
            if (passedCurrent) {
                if (unit.type > 6 && unit.state == 5) {
                    return unit;
                }
            }
            else if (unit == this.pickedUnit) {
                passedCurrent = true;
            }
            System.out.println("----------stepB2--------");
        }
        this.scanEnum = this.units.elements();
        while (this.scanEnum.hasMoreElements()) {
            this.pickedUnit = (Unit)this.scanEnum.nextElement();
            if (this.pickedUnit.type > 6 && this.pickedUnit.state == 5) {
                return this.pickedUnit;
            }
            this.pickedUnit = null;
        }
        return null;
    }
    /**
     * Returns the earliest marker at (x, y). loadMap can add two markers to one cell, and the
     * layer-0 one (kind 0 or 1) comes first because it is added first.
     */
    public final Action findMarkerAt(final int x, final int y) {
        final Enumeration elements = this.markers.elements();
        Action marker;
        while (elements.hasMoreElements()) {
            if ((marker = (Action)elements.nextElement()).x == x && marker.y == y) {
                return marker;
            }
        }
        return null;
    }
    /**
     * Maps a cell to a row index of Unit.terrainCost, as used in moveAlongPath. Off-map cells
     * give 0, and 10 is returned when nothing matches, so the table needs rows 0 to 10. The
     * layer-0 checks run first, so a matching ground tile decides before any layer-1 marker.
     */
    public final int terrainCost(int x, int y) {
        if (x < 0 || y < 0 || x > this.mapWidth - 1 || y > this.mapHeight - 1) {
            return 0;
        }
        if (this.layers[0][y][x] == 0) {
            return 3;
        }
        if (this.layers[0][y][x] == 1) {
            return 3;
        }
        if (this.layers[0][y][x] == 2) {
            return 3;
        }
        if (this.layers[0][y][x] == 3) {
            return 3;
        }
        if (this.layers[0][y][x] == 11) {
            return 3;
        }
        if (this.layers[0][y][x] == 12) {
            return 3;
        }
        if (this.layers[0][y][x] == 13) {
            return 3;
        }
        if (this.layers[0][y][x] == 14) {
            return 3;
        }
        if (this.layers[0][y][x] == 22) {
            return 3;
        }
        if (this.layers[0][y][x] == 23) {
            return 3;
        }
        if (this.layers[0][y][x] == 24) {
            return 3;
        }
        if (this.layers[0][y][x] == 34) {
            return 1;
        }
        if (this.layers[0][y][x] == 33) {
            return 7;
        }
        if (this.layers[0][y][x] == 35 || this.layers[0][y][x] == 36) {
            return 4;
        }
        // Layer-1 kinds 2, 3 and 4 give row 2, kinds 6, 7 and 8 give row 8, and kinds 0 and 1,
        // like ground tiles 37 and 38, give row 9. Kind 5 falls through to the later checks.
        if (this.layers[1][y][x] == 4) {
            return 2;
        }
        if (this.layers[1][y][x] == 2) {
            return 2;
        }
        if (this.layers[1][y][x] == 3) {
            return 2;
        }
        if (this.layers[1][y][x] == 6) {
            return 8;
        }
        if (this.layers[1][y][x] == 7) {
            return 8;
        }
        if (this.layers[1][y][x] == 8) {
            return 8;
        }
        if (this.layers[0][y][x] == 37 || this.layers[0][y][x] == 38 || this.layers[1][y][x] == 0 || this.layers[1][y][x] == 1) {
            return 9;
        }
        if (this.layers[0][y][x] == 28) {
            return 1;
        }
        if (this.layers[0][y][x] == 29) {
            return 0;
        }
        if (this.layers[0][y][x] == 18) {
            return 0;
        }
        return 10;
    }
    /**
     * Shows the unit's reach and starts a trail at its cell. moveTrail has one row per reachable
     * cell, so the trail can hold at most that many cells. Example: 12 reachable cells give a
     * 12-row moveTrail with trailLength 1. Passing null clears the reach, highlights, trail and
     * move origin.
     */
    public final void selectUnit(final Unit selectedUnit) {
        this.selectedUnit = selectedUnit;
        if (this.selectedUnit != null) {
            this.movePoints = selectedUnit.moveRange;
            int length = 0;
            this.selectedUnit.refreshReach();
            this.highlightCells = new int[Unit.reachable.size()][2];
            final Enumeration elements = Unit.reachable.elements();
            while (elements.hasMoreElements()) {
                final int[] cell = (int[])elements.nextElement();
                this.highlightCells[length][0] = cell[0];
                this.highlightCells[length++][1] = cell[1];
            }
            this.trailLength = 0;
            this.moveTrail = new int[length][3];
            this.moveTrail[this.trailLength][0] = selectedUnit.x;
            this.moveTrail[this.trailLength][1] = selectedUnit.y;
            ++this.trailLength;
        }
        else {
            GameCanvas.instance.moveFromCol = -1;
            Unit.reachable.removeAllElements();
            this.highlightCells = null;
            this.trailLength = 0;
        }
    }
    /**
     * Edits the drawn trail as the cursor moves to (x, y). Only player-side units not in state 4
     * take part.
     */
    public final void stepSelectedTo(final int x, final int y) {
        if (this.selectedUnit == null || this.selectedUnit.state == 4 || this.selectedUnit.type < 7) {
            return;
        }
        final Unit unitAt;
        // Pointing at an enemy unit only charges the move cost of that cell. The trail is not
        // changed.
        if ((unitAt = this.findUnitAt(x, y)) != null && unitAt.type < 7) {
            this.movePoints -= this.selectedUnit.getMoveCost(x, y);
            return;
        }
        boolean inReach = false;
        int cell = 0;
        while (cell < this.highlightCells.length) {
            if (this.highlightCells[cell][0] == x && this.highlightCells[cell][1] == y) {
                inReach = true;
                break;
            }
            ++cell;
        }
        if (inReach) {
            int step = 0;
            // Moving back onto a trail cell cuts the trail after it. If later cells existed, /10
            // drops that cell's piece digit, so it becomes the newest cell again. Example: 28
            // becomes 2.
            while (step < this.trailLength) {
                if (this.moveTrail[step][0] == x && this.moveTrail[step][1] == y) {
                    if (step + 1 < this.trailLength) {
                        this.moveTrail[step][2] /= 10;
                    }
                    this.trailLength = step;
                    ++this.trailLength;
                    return;
                }
                ++step;
            }
            // An affordable step is appended, and the previous cell is given its straight or
            // corner piece.
            if (this.movePoints >= this.selectedUnit.getMoveCost(x, y)) {
                this.movePoints -= this.selectedUnit.getMoveCost(x, y);
                this.moveTrail[this.trailLength][0] = x;
                this.moveTrail[this.trailLength][1] = y;
                this.moveTrail[this.trailLength][2] = this.trailDirection(x, y);
                ++this.trailLength;
            }
            else {
                // If the step costs too much, the trail is rebuilt from findPath with points reset
                // to moveRange. The cost of every path tile is charged, including the unit's own
                // cell at index 0.
                this.movePoints = this.selectedUnit.moveRange;
                final Vector path = this.findPath(this.selectedUnit.x, this.selectedUnit.y, x, y, this.selectedUnit.type);
                this.trailLength = 0;
                int i = 0;
                while (i < path.size()) {
                    final Tile tile;
                    this.movePoints -= this.selectedUnit.getMoveCost((tile = (Tile)path.elementAt(i)).x, tile.y);
                    this.moveTrail[this.trailLength][0] = tile.x;
                    this.moveTrail[this.trailLength][1] = tile.y;
                    // The first path tile is the unit's own cell, which keeps no direction.
                    if (this.trailLength != 0) {
                        this.moveTrail[this.trailLength][2] = this.trailDirection(tile.x, tile.y);
                    }
                    ++this.trailLength;
                    ++i;
                }
            }
        }
        else {
            // A cell outside the reach only charges its cost.
            this.movePoints -= this.selectedUnit.getMoveCost(x, y);
        }
    }
    // Returns the step direction to (x, y) and marks the previous trail cell as straight or corner piece.
    private int trailDirection(final int x, final int y) {
        int direction;
        // Directions: 2 is toward smaller x, 3 toward larger x, 0 toward smaller y (up on screen),
        // and 1 toward larger y. At least one trail row must exist, since row trailLength - 1 is
        // read.
        if (this.moveTrail[this.trailLength - 1][0] > x) {
            direction = 2;
        }
        else if (this.moveTrail[this.trailLength - 1][0] < x) {
            direction = 3;
        }
        else if (this.moveTrail[this.trailLength - 1][1] > y) {
            direction = 0;
        }
        else {
            direction = 1;
        }
        // The previous cell's [2] becomes previous direction * 10 + piece: 5 is straight along y,
        // 4 is straight along x, 6 to 9 are corners. Example: stepping left (2) then up (0) stores
        // 28, which is drawn with strip column 8. A reversal leaves piece at 0 and the cell
        // unchanged.
        if (this.trailLength > 1) {
            int piece = 0;
            // The previous cell is still the newest one, so its code is a bare direction here.
            if (this.moveTrail[this.trailLength - 1][2] == direction) {
                piece = ((direction < 2) ? 5 : 4);
            }
            if (this.moveTrail[this.trailLength - 1][2] == 0) {
                if (direction == 2) {
                    piece = 7;
                }
                else if (direction == 3) {
                    piece = 6;
                }
            }
            else if (this.moveTrail[this.trailLength - 1][2] == 1) {
                if (direction == 2) {
                    piece = 9;
                }
                else if (direction == 3) {
                    piece = 8;
                }
            }
            else if (this.moveTrail[this.trailLength - 1][2] == 2) {
                if (direction == 0) {
                    piece = 8;
                }
                else if (direction == 1) {
                    piece = 6;
                }
            }
            else if (this.moveTrail[this.trailLength - 1][2] == 3) {
                if (direction == 0) {
                    piece = 9;
                }
                else if (direction == 1) {
                    piece = 7;
                }
            }
            if (piece != 0) {
                this.moveTrail[this.trailLength - 1][2] = this.moveTrail[this.trailLength - 1][2] * 10 + piece;
            }
        }
        return direction;
    }

    /**
     * true starts the player turn, and false ends it. The ending branch runs only while input is
     * enabled, and it disables input itself, so a second false call does nothing.
     */
    public final void setPlayerTurn(boolean startTurn) {
        if (startTurn) {
            System.out.println("step1-------------------");
            Unit unit;
            // nextReadyUnit(false) picks a player unit, usually the one after the current move
            // origin, to center the view on.
            if ((unit = this.nextReadyUnit(false)) != null) {
                GameCanvas.instance.cursorCol = unit.x;
                GameCanvas.instance.cursorRow = unit.y;
                System.out.println("step2-------------------");
                // Places that unit 4 columns from the left and 5 rows from the top, clamped to the
                // map, without scrolling. Example: a unit at (2, 3) gives -2 and -2, which clamp
                // to 0 and 0.
                this.firstCol = unit.x - 4;
                this.firstRow = unit.y - 5;
                this.firstCol = Math.min((this.mapWidth * tileWidth - GameCanvas.screenWidth) / tileWidth, this.firstCol);
                this.firstCol = ((this.firstCol < 0) ? 0 : this.firstCol);
                this.firstRow = Math.min((this.mapHeight * tileHeight - GameCanvas.screenHeight) / tileHeight, this.firstRow);
                this.firstRow = ((this.firstRow < 0) ? 0 : this.firstRow);
                this.cameraX = this.firstCol * tileWidth;
                this.cameraY = this.firstRow * tileHeight;
                GameCanvas.instance.inputEnabled = true;
                System.out.println("step3-------------------");
                this.scrolling = false;
                final Enumeration enumeration = this.units.elements();
                while (enumeration.hasMoreElements()) {
                    this.activeUnit = (Unit)enumeration.nextElement();
                    // Player units not in state 7 return to state 5, which marks them ready for
                    // nextReadyUnit.
                    if (this.activeUnit.type > 6 && this.activeUnit.state != 7) {
                        this.activeUnit.state = 5;
                    }
                }
                System.out.println("step4-------------------");
                playerTurn = true;
                this.healOnMarkers(true);
                GameCanvas.timer = 20;
                GameCanvas.screenState = 109;
            }
            else {
                GameCanvas.instance.inputEnabled = true;
                this.scrolling = false;
                final Enumeration enumeration = this.units.elements();
                while (enumeration.hasMoreElements()) {
                    this.activeUnit = (Unit)enumeration.nextElement();
                    if (this.activeUnit.type > 6 && this.activeUnit.state != 7) {
                        this.activeUnit.state = 5;
                    }
                }
                playerTurn = true;
                this.healOnMarkers(true);
                GameCanvas.instance.attackGauge = 0;
                GameCanvas.instance.attackFrame = 0;
                GameCanvas.screenState = 107;
            }
        }
        else if (GameCanvas.instance.inputEnabled) {
            GameCanvas.instance.inputEnabled = false;
            final Enumeration enumeration = this.units.elements();
            while (enumeration.hasMoreElements()) {
                this.activeUnit = (Unit)enumeration.nextElement();
                // Enemy units are reset to state 5, and turnPhase 0 makes the next draw calls
                // restart the enemy sequence.
                if (this.activeUnit.type < 7 && this.activeUnit.state != 7) {
                    this.activeUnit.state = 5;
                }
            }
            this.turnPhase = 0;
            playerTurn = false;
            GameCanvas.instance.addIncome((byte)1);
            this.healOnMarkers(false);
            GameCanvas.gold[2] = -1;
        }
    }
    /**
     * Heals 20 hp, capped at 99, for each unit standing on a marker its side holds. When playerSide is true
     * the player side is healed on kinds 0, 3 and 7; otherwise the enemy side is healed on kinds
     * 1, 4 and 8. Example: 70 becomes 90, and 85 becomes 99.
     */
    private void healOnMarkers(final boolean playerSide) {
        this.refreshEnum = this.units.elements();
        while (this.refreshEnum.hasMoreElements()) {
            this.refreshUnit = (Unit)this.refreshEnum.nextElement();
            this.refreshMarker = this.findMarkerAt(this.refreshUnit.x, this.refreshUnit.y);
            if (this.refreshMarker != null) {
                if (playerSide) {
                    if (this.refreshUnit.type <= 6) {
                        continue;
                    }
                    if (this.refreshMarker.kind != 0 && this.refreshMarker.kind != 3 && this.refreshMarker.kind != 7) {
                        continue;
                    }
                    // Units below 79 gain 20, and any others are set to 99. Example: 78 becomes
                    // 98, while 79 becomes 99.
                    this.refreshUnit.hp = ((this.refreshUnit.hp < 79) ? (this.refreshUnit.hp + 20) : 99);
                }
                else {
                    if (this.refreshUnit.type >= 7) {
                        continue;
                    }
                    if (this.refreshMarker.kind != 1 && this.refreshMarker.kind != 4 && this.refreshMarker.kind != 8) {
                        continue;
                    }
                    this.refreshUnit.hp = ((this.refreshUnit.hp < 79) ? (this.refreshUnit.hp + 20) : 99);
                }
            }
        }
    }
    /**
     * Returns true when the unit lies inside the range draw paints, including the 2 extra tiles,
     * so a unit just past the screen edge counts as visible. Otherwise it moves the cursor to the
     * unit, sets a scroll target that places the unit 4 columns in and 5 rows down, and returns
     * false. The caller must then set scrolling.
     */
    public final boolean ensureVisible(final Unit unit, final boolean b) {
        if (unit.x >= this.firstCol && unit.x < this.firstCol + GameCanvas.screenWidth / tileWidth + 2 && unit.y >= this.firstRow && unit.y < this.firstRow + GameCanvas.screenHeight / tileHeight + 2) {
            return true;
        }
        GameCanvas.instance.cursorCol = unit.x;
        GameCanvas.instance.cursorRow = unit.y;
        this.targetCol = unit.x - 4;
        this.targetRow = unit.y - 5;
        // The largest top-left column is (mapPixels - screenWidth) / 24 with integer division.
        // Example: a 20-tile map (480 px) on a 240 px screen gives 10, so a unit at x = 18 targets
        // column 14, clamped to 10.
        this.targetCol = Math.min((this.mapWidth * tileWidth - GameCanvas.screenWidth) / tileWidth, this.targetCol);
        this.targetCol = ((this.targetCol < 0) ? 0 : this.targetCol);
        this.targetRow = Math.min((this.mapHeight * tileHeight - GameCanvas.screenHeight) / tileHeight, this.targetRow);
        this.targetRow = ((this.targetRow < 0) ? 0 : this.targetRow);
        this.scrollDx = 0;
        this.scrollDy = 0;
        if (this.firstCol > this.targetCol) {
            this.scrollDx = -1;
        }
        else if (this.firstCol < this.targetCol) {
            this.scrollDx = 1;
        }
        if (this.firstRow > this.targetRow) {
            this.scrollDy = -1;
        }
        else if (this.firstRow < this.targetRow) {
            this.scrollDy = 1;
        }
        return false;
    }

    /**
     * Buys a unit of the type only if the side's spendable gold is strictly above the cost in
     * unitStats[type % 7][0]; an equal amount is not enough. The cost comes out of gold[side], and
     * also out of gold[2] when side is 1. The new unit starts in state 3.
     */
    public final boolean recruitUnit(final Action action, final int type, final int side) {
        // Example: with a cost of 100, spendable gold of 100 fails and 101 succeeds.
        if (GameCanvas.spendableGold((byte)side) > Unit.unitStats[type % 7][0]) {
            GameCanvas.gold[side] -= Unit.unitStats[type % 7][0];
            if (side == 1) {
                GameCanvas.gold[2] -= Unit.unitStats[type % 7][0];
            }
            final Unit unit = new Unit(type, 5, 0, action.x, action.y);
            unit.state = 3;
            this.units.addElement(unit);
            return true;
        }
        return false;
    }
    /**
     * A unit whose stat column 3 is 1 first tries to capture the marker it stands on: kinds 2 and
     * 3 become 4, and kinds 6 and 7 become 8, with layers[1] kept in step. A kind-0 marker enters
     * stage 1. Without a capture, the unit attacks its best target when the score is positive. It
     * ends in state 5, also when a stage change returns first, so that the stage change runs once.
     */
    public final void performUnitAction(final Unit unit) {
        boolean captured = false;
        final Action marker;
        if ((marker = this.findMarkerAt(unit.x, unit.y)) != null && Unit.unitStats[unit.type % 7][3] == 1) {
            if (marker.kind == 2 || marker.kind == 3) {
                captured = true;
                marker.kind = 4;
                this.layers[1][marker.y][marker.x] = 4;
            }
            else if (marker.kind == 6 || marker.kind == 7) {
                captured = true;
                marker.kind = 8;
                this.layers[1][marker.y][marker.x] = 8;
            }
            else if (marker.kind == 0) {
                System.out.println("AI占了我方的营地");
                unit.state = 5;
                GameCanvas.instance.enterStage(1);
                return;
            }
        }
        if (!captured) {
            unit.refreshReach();
            final int[] bestTarget;
            if ((bestTarget = unit.findBestTarget())[2] > 0) {
                // A type-1 unit with a path longer than 1 does not attack and returns in state 5.
                if (unit.type != 1 || unit.path.length <= 1) {
                    final Unit unitAt;
                    if ((unitAt = this.findUnitAt(bestTarget[0], bestTarget[1])) != null) {
                        // Without GameCanvas.autoBattleEnabled the hit is applied at once with the
                        // target's hit animation. With it set, both units go to screen state 116
                        // with playerAttacks false, and no damage is applied here.
                        if (!GameCanvas.autoBattleEnabled) {
                            unitAt.animTick = 0;
                            unitAt.state = 6;
                            unit.attack(unitAt);
                        }
                        else {
                            GameCanvas.screenState = 116;
                            GameCanvas.instance.playerSideUnit = unitAt;
                            GameCanvas.instance.enemySideUnit = unit;
                            GameCanvas.instance.playerAttacks = false;
                            GameCanvas.instance.menuStep = 0;
                        }
                    }
                }
                else {
                    unit.state = 5;
                    return;
                }
            }
        }
        unit.state = 5;
    }
    /**
     * Gives the unit a path toward (x, y), cut to what it can afford and to a cell where it can
     * stop. Trailing tiles holding units are removed first, so an occupied target makes the unit
     * stop beside it. Index 0 is the unit's own cell and costs nothing.
     */
    private void moveAlongPath(final Unit unit, final int x, final int y, final boolean b) {
        Vector path;
        if ((path = this.findPath(unit.x, unit.y, x, y, unit.type)) == null) {
            return;
        }
        // Occupied tiles at the end of the path are dropped, so an occupied target leaves the unit
        // one step short of it.
        while (path.size() > 0) {
            final Tile tile;
            if (this.findUnitAt((tile = (Tile)path.elementAt(path.size() - 1)).x, tile.y) == null) {
                break;
            }
            path.removeElementAt(path.size() - 1);
        }
        // Each step from index 1 costs Unit.terrainCost[terrain row][stat column 2 of the unit's
        // type], and kept becomes the first index that cannot be paid. Example: moveRange 5 with
        // step costs 2, 2, 2 leaves 1 point after tile 2, tile 3 goes to -1, and tiles 0 to 2 are
        // kept.
        int points = unit.moveRange;
        int kept = path.size();
        int i = 1;
        while (i < path.size()) {
            final Tile tile;
            if ((points -= Unit.terrainCost[this.terrainCost((tile = (Tile)path.elementAt(i)).x, tile.y)][Unit.unitStats[unit.type][2]]) < 0) {
                kept = i;
                break;
            }
            ++i;
        }
        // Backs off any occupied tiles at the cut, so the unit stops on an empty cell. Slot [2] of
        // each step stays 0.
        while (kept > 0) {
            final Tile tile;
            if (this.findUnitAt((tile = (Tile)path.elementAt(kept - 1)).x, tile.y) == null) {
                break;
            }
            --kept;
        }
        final int[][] steps = new int[kept][3];
        final Enumeration elements = path.elements();
        int j = 0;
        while (j < kept && elements.hasMoreElements()) {
            final Tile tile = (Tile)elements.nextElement();
            steps[j][0] = tile.x;
            steps[j][1] = tile.y;
            ++j;
        }
        unit.setPath(steps);
    }
    // Best-first search over the grid; returns the tiles from start to target, or null.
    private Vector findPath(final int fromX, final int fromY, final int toX, final int toY, final int unitType) {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        final Tile start = new Tile();
        final Tile goal = new Tile(toX, toY);
        start.x = fromX;
        start.y = fromY;
        // Tile.cost holds the accumulated cost, and Tile.next points back toward the start.
        start.cost = 0;
        averageCost(fromX, fromY, toX, toY, unitType);
        this.openList.addElement(start);
        while (this.openList.size() > 0) {
            int i = 0;
            int best = -1;
            // The lowest accumulated cost is searched linearly, starting from a bound of 90000.
            int bestCost = 90000;
            // The open tile with the lowest cost is taken. Ties go to the tile added first.
            while (i < this.openList.size()) {
                final Tile candidate;
                if ((candidate = (Tile)this.openList.elementAt(i)).cost < bestCost) {
                    best = i;
                    bestCost = candidate.cost;
                }
                ++i;
            }
            final Tile current = (Tile)this.openList.elementAt(best);
            this.openList.removeElement(current);
            // At the goal the chain of next links is walked back, inserting each tile at the
            // front, so index 0 is the start tile and the last index is the goal.
            if (current.samePosition(goal)) {
                Tile step = current;
                final Vector path = new Vector();
                path.addElement(step);
                for (; step.next != null; step = step.next) {
                    path.insertElementAt(step.next, 0);
                }
                this.openList.removeAllElements();
                this.closedList.removeAllElements();
                return path;
            }
            this.closedList.addElement(current);
            this.neighbors.removeAllElements();
            // Neighbors are tried in the order up, down, left, right. A cell counts as passable if
            // Unit.canMoveTo allows it or if it is the target, so a blocked or occupied target can
            // still end the path. Callers trim such ends.
            if (current.y - 1 >= 0 && (Unit.canMoveTo(current.x, current.y - 1, unitType) || (current.x == toX && current.y - 1 == toY))) {
                this.neighbors.addElement(new Tile(current.x, current.y - 1));
            }
            if (current.y + 1 < this.mapHeight && (Unit.canMoveTo(current.x, current.y + 1, unitType) || (current.x == toX && current.y + 1 == toY))) {
                this.neighbors.addElement(new Tile(current.x, current.y + 1));
            }
            if (current.x - 1 >= 0 && (Unit.canMoveTo(current.x - 1, current.y, unitType) || (current.x - 1 == toX && current.y == toY))) {
                this.neighbors.addElement(new Tile(current.x - 1, current.y));
            }
            if (current.x + 1 < this.mapWidth && (Unit.canMoveTo(current.x + 1, current.y, unitType) || (current.x + 1 == toX && current.y == toY))) {
                this.neighbors.addElement(new Tile(current.x + 1, current.y));
            }
            int j = 0;
            while (j < this.neighbors.size()) {
                final Tile neighbor = (Tile)this.neighbors.elementAt(j);
                final Tile open = findNode(this.openList, neighbor);
                // Closed tiles are skipped, so each position is expanded at most once.
                if (!containsNode(this.closedList, neighbor)) {
                    if (open == null) {
                        // The step cost charged is that of the tile being left, read for the
                        // mover's type.
                        neighbor.cost = current.cost + Unit.getMoveCostFor(current.x, current.y, unitType);
                        averageCost(neighbor.x, neighbor.y, toX, toY, unitType);
                        neighbor.next = current;
                        this.openList.addElement(neighbor);
                    }
                    else if (current.cost + Unit.getMoveCostFor(current.x, current.y, unitType) < open.cost) {
                        // A cheaper way to a tile already open updates the open entry itself.
                        open.cost = current.cost + Unit.getMoveCostFor(current.x, current.y, unitType);
                        open.next = current;
                        averageCost(open.x, open.y, toX, toY, unitType);
                    }
                }
                ++j;
            }
        }
        return null;
    }
    // The entry of the list at the tile's grid position, or null.
    private static Tile findNode(final Vector list, final Tile tile) {
        int i = 0;
        while (i < list.size()) {
            if (((Tile)list.elementAt(i)).samePosition(tile)) {
                return (Tile)list.elementAt(i);
            }
            ++i;
        }
        return null;
    }
    private static boolean containsNode(final Vector list, final Tile tile) {
        return findNode(list, tile) != null;
    }

    /**
     * Sums getMoveCostFor over every cell of the rectangle spanned by the two points and divides
     * by their Manhattan distance, with integer division. Example: from (0, 0) to (2, 1) covers 6
     * cells and divides by 3. If the two points are the same, that cell's cost is returned as is.
     */
    private static int averageCost(int x1, int y1, int x2, int y2, int unitType) {
        int sum = 0;
        final int minX = Math.min(x1, x2);
        final int minY = Math.min(y1, y2);
        final int maxX = Math.max(x1, x2);
        final int maxY = Math.max(y1, y2);
        for (int i = minX; i <= maxX; ++i) {
            for (int j = minY; j <= maxY; ++j) {
                sum += Unit.getMoveCostFor(i, j, unitType);
            }
        }
        if (Math.abs(maxY - minY) + Math.abs(maxX - minX) != 0) {
            sum /= Math.abs(maxY - minY) + Math.abs(maxX - minX);
        }
        return sum;
    }

    /**
     * A type above 6 counts player-side units and leads to stage 3; otherwise enemy-side units are
     * counted and lead to stage 4. The stage is entered only when exactly one such unit remains,
     * and a count of zero does nothing. All units are removed before the stage change.
     */
    public final void checkVictory(int type) {
        // The counter is a byte, so it would wrap past 127 units of one side.
        byte count = 0;
        final int stage = (type > 6) ? 3 : 4;
        final Enumeration enumeration = this.units.elements();
        while (enumeration.hasMoreElements()) {
            final Unit unit = (Unit)enumeration.nextElement();
            if (stage == 3 && unit.type > 6) {
                ++count;
            }
            else if (stage == 4 && unit.type < 7) {
                ++count;
            }
        }
        if (count == 1) {
            this.units.removeAllElements();
            GameCanvas.instance.enterStage(stage);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged and
        // unwrapped. The RuntimeException return type lets callers write throw sneakyThrow(t) so
        // the compiler sees the method end.
        throw (T) thrown;
    }
}
