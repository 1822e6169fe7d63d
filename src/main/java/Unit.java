/*
 * Holds one battlefield unit's position, state and health, plus static rule tables and search
 * vectors that every unit shares. A type splits into a class, type % 7, which indexes unitStats,
 * damageTable and the terrainCost columns, and a group, below 7 or 7 and up, which getMoveCost and
 * the target searches compare. refreshReach fills the static reachable vector with a cost-limited
 * flood fill; getTargets, findBestAttackTile, canReachGuardPost and getBestReachable read that
 * vector, so it must first be refreshed for the acting unit. setPath puts a unit in state 4, after
 * which draw walks it along the path one frame at a time; attack and calcAttackScore use one
 * damage formula.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Strip images indexed as type * 3 plus 0, 1 or 2, as draw computes them; frames sit side by
     * side, each 24 pixels wide.
     */
    public static Image[] sprites = new Image[42];
    /**
     * Indexed [defender class][attacker class]; the entry is multiplied by attacker hp and a
     * terrain factor, then divided by 1000.
     */
    public static int[][] damageTable;
    /**
     * One row per class: column 0 weights damage in calcAttackScore, column 1 becomes moveRange,
     * column 2 picks the terrainCost column.
     */
    public static short[][] unitStats;
    public boolean finished;
    /**
     * Read once at class initialization, so GameCanvas.instance.battlefield must be set before
     * Unit is first used.
     */
    private static BattleMap game = GameCanvas.instance.battlefield;
    private static short[][] startPositions = {{10, 162}, {26, 136}, {61, 151}, {126, 58}, {110, 32}, {75, 47}};
    /**
     * Indexed [terrain value from BattleMap.terrainCost][movement column]; canMoveTo treats 1000
     * as blocked, and column 0 is subtracted from 10 to scale damage dealt to a unit on that
     * terrain.
     */
    public static int[][] terrainCost;
    public int type;
    /**
     * Values 0 to 2 use pixel coordinates and the last branch of draw; 3 and up use grid tiles,
     * where 4 walks the path, 6 plays a 5-draw overlay and 7 removes the unit on its 4th draw.
     */
    public int state;
    public int x;
    public int y;
    /**
     * Pixel offset from the current tile while walking, stepped by 4 and reset once either axis
     * reaches 24 or -24.
     */
    private byte offsetX;
    private byte offsetY;
    private int frameIndex;
    private int frameCount;
    private int attackTimer;
    public short moveRange;
    public int hp;
    /**
     * Rows start with column and row; draw walks from index 1.
     */
    public int[][] path;
    private int pathIndex;
    /**
     * Entries are [column, row, points] from the last refreshReach, whichever unit made it.
     */
    public static Vector reachable;
    private static Vector attackable;
    /**
     * Work array reused by the search methods; findBestTarget writes into it, so it must already
     * hold an array.
     */
    private int[] scratch;
    public byte animTick;
    private static Unit tileUnit;
    /**
     * Scratch results of calcAttackScore; score and counterDamage are also borrowed by draw.
     */
    private int score;
    private int damage;
    private int counterDamage;
    private byte slot;

    public Unit(int type, int state, int heroIndex, int gridX, int gridY) {
        this.finished = false;

        this.type = type;
        this.state = state;
        // Above state 2 the grid cell is used; otherwise x and y are pixels, 20 right and 40 down
        // from startPositions[0], so draw's 40-by-40 clip at x - 20, y - 40 lands on (10, 162).
        if (this.state > 2) {
            this.x = gridX;
            this.y = gridY;
        } else {
            this.x = 20 + this.startPositions[0][0];
            this.y = 40 + this.startPositions[0][1];
        }

        this.slot = 0;
        this.moveRange = this.unitStats[this.type % 7][1];
        this.hp = 99;
        // Each construction replaces the shared reachable and attackable vectors, dropping their
        // earlier contents.
        reachable = new Vector();
        new Vector();
        attackable = new Vector();
    }

    public final void draw(Graphics g, int animFrame, Image[] hudImages) {
        if (this.state > 2) {
            if (this.state == 4) {
                // Each draw moves 4 pixels toward the next path node on every axis where the two
                // differ.
                if (this.pathIndex < this.path.length) {
                    if (this.path[this.pathIndex][0] > this.x) {
                        this.offsetX += 4;
                    } else if (this.path[this.pathIndex][0] < this.x) {
                        this.offsetX = (byte) (this.offsetX - 4);
                    }
                    if (this.path[this.pathIndex][1] > this.y) {
                        this.offsetY += 4;
                    } else if (this.path[this.pathIndex][1] < this.y) {
                        this.offsetY = (byte) (this.offsetY - 4);
                    }
                    // At 24 pixels, one tile, the unit snaps onto the node and aims at the next,
                    // so each step takes 6 draws.
                    if (this.offsetX == -24 || this.offsetX == 24 || this.offsetY == -24
                            || this.offsetY == 24) {
                        this.offsetX = (byte) 0;
                        this.offsetY = (byte) 0;
                        this.x = this.path[this.pathIndex][0];
                        this.y = this.path[this.pathIndex][1];
                        this.pathIndex++;
                    }
                } else if (this.type > 6) {
                    this.state = 5;
                    this.finished = true;
                } else {
                    this.game.performUnitAction(this);
                }
            } else {
                this.offsetY = (byte) 0;
                this.offsetX = (byte) 0;
            }

            if (this.state < 6) {
                // counterDamage is reused here as the sprite index
                this.counterDamage = this.type * 3 + this.state - 3;
                // For example type 2 in state 4 uses index 7; types below 7 in state 3 use the
                // state-5 image, index type * 3 + 2.
                if (this.type < 7 && this.state == 3) {
                    this.counterDamage = this.type * 3 + 5 - 3;
                }
                // A 72-pixel-wide sprite has 3 frames, and animFrame 17 picks 17 / 5 % 3 = 0.
                this.frameCount = this.sprites[this.counterDamage].getWidth() / 24;
                this.frameIndex = animFrame / 5 % this.frameCount;
                // The 24-by-24 clip shows one cell while the strip is shifted left by frameIndex
                // cells.
                g.setClip(this.x * 24 + this.offsetX, this.y * 24 + this.offsetY, 24, 24);
                g.drawImage(this.sprites[this.counterDamage], this.x * 24 - this.frameIndex * 24 + this.offsetX,
                        this.y * 24 + this.offsetY, 20);
                // The 7-by-7 clip below the sprite shows cell (hp + 9) / 10 of hudImages[4]: hp 99
                // shifts it 70 pixels, hp 45 shifts 35, hp 1 shifts 7.
                g.setClip(this.x * 24 + this.offsetX, this.y * 24 + this.offsetY + 17, 7, 7);
                g.drawImage(hudImages[4], this.x * 24 + this.offsetX - 7 * ((this.hp + 9) / 10),
                        this.y * 24 + this.offsetY + 17, 20);
            } else if (this.state == 6) {
                // After 5 draws types above 6 return to state 3 and others go to state 5.
                this.animTick = (byte) (this.animTick + 1);
                if (this.animTick == 5) {
                    this.animTick = (byte) 0;
                    if (this.type > 6) {
                        this.state = 3;
                    } else {
                        this.state = 5;
                    }
                }
                this.frameCount = this.sprites[this.type * 3].getWidth() / 24;
                this.frameIndex = animFrame / 5 % this.frameCount;
                g.setClip(this.x * 24 + this.offsetX, this.y * 24 + this.offsetY, 24, 24);
                g.drawImage(this.sprites[this.type * 3], this.x * 24 - this.frameIndex * 24 + this.offsetX,
                        this.y * 24 + this.offsetY, 20);
                // hudImages[3] is drawn over the sprite, switching between its first two 24-pixel
                // cells every 5 frames.
                g.drawImage(hudImages[3], this.x * 24 + this.offsetX - animFrame / 5 % 2 * 24,
                        this.y * 24 + this.offsetY, 20);
                g.setClip(this.x * 24 + this.offsetX, this.y * 24 + this.offsetY + 17, 7, 7);
                g.drawImage(hudImages[4], this.x * 24 + this.offsetX - 7 * ((this.hp + 9) / 10),
                        this.y * 24 + this.offsetY + 17, 20);
            } else if (this.state == 7) {
                this.animTick = (byte) (this.animTick + 1);
                if (this.animTick == 4) {
                    this.animTick = (byte) 0;
                    // attack sets state 7 with animTick 0, so the unit leaves game.units on its
                    // 4th draw in that state.
                    this.game.units.removeElement(this);
                } else {
                    this.frameCount = hudImages[2].getWidth() / 24;
                    this.frameIndex = animFrame / 5 % this.frameCount;
                    g.setClip(this.x * 24 + this.offsetX, this.y * 24 + this.offsetY, 24, 24);
                    g.drawImage(hudImages[2], this.x * 24 - this.frameIndex * 24 + this.offsetX,
                            this.y * 24 + this.offsetY, 20);
                }
            }
        } else {
            // Alternates every 3 frames between 0 and the state value.
            this.frameIndex = animFrame / 3 % 2;
            if (this.frameIndex == 1) {
                this.frameIndex = this.state;
            }
            if (this.state == 2 && this.attackTimer > 8 && this.frameIndex == 2) {
                this.frameIndex = 0;
            }
            if (this.state != 2 || this.attackTimer < 13) {
                if (this.type % 7 != 0) {
                    g.setClip(this.x - 20 + (1 - this.type / 7) * 6, this.y - 40 + 30, 34, 10);
                }
                g.setClip(this.x - 20, this.y - 40, 40, 40);
                if (this.type % 7 == 3 || this.type % 7 == 4) {
                    // score holds the clip's left offset: 40 when type / 7 is not 1, 49 when it
                    // is.
                    this.score = 1 - this.type / 7 != 0 ? 40 : 49;
                    g.setClip(this.x + 20 - this.score, this.y - 16, 49, 16);
                }
            }
            if (this.state != 1 && this.state == 2) {
                if (this.attackTimer > 8 && this.attackTimer < 21) {
                    g.setClip(this.x - 23, this.y - 36, 46, 31);
                } else if (this.attackTimer == 21) {
                    // At attackTimer 21 this unit's entry at index slot in
                    // GameCanvas.instance.units is cleared.
                    GameCanvas.instance.units[this.slot] = null;
                }
            }
        }
    }

    /**
     * Matches map objects on reachable tiles and orders them by kind: kinds 2 and 6 are appended
     * for both sides; for allies kind 0 leads, kind 7 follows, kind 3 is appended; otherwise kind
     * 1 leads, kind 8 follows, kind 4 is appended. Returns null when nothing matches.
     */
    public final Vector getTargets(Vector mapObjects, boolean isAlly) {
        Vector targets = new Vector();
        Enumeration reachTiles = reachable.elements();
        while (reachTiles.hasMoreElements()) {
            // The reachable entry itself goes into the result and takes the kind in slot 2,
            // replacing its points value.
            this.scratch = (int[]) reachTiles.nextElement();
            Enumeration objs = mapObjects.elements();
            while (objs.hasMoreElements()) {
                Action obj = (Action) objs.nextElement();
                if (obj.x == this.scratch[0] && obj.y == this.scratch[1]) {
                    if (obj.kind == 2 || obj.kind == 6) {
                        this.scratch[2] = obj.kind;
                        targets.addElement(this.scratch);
                    }
                    if (isAlly) {
                        if (obj.kind == 0) {
                            this.scratch[2] = obj.kind;
                            targets.insertElementAt(this.scratch, 0);
                        } else if (obj.kind == 7) {
                            this.scratch[2] = obj.kind;
                            // Kind 7 is placed second only when a kind 0 entry already leads,
                            // keeping kind 0 in front.
                            if (targets.size() > 0 && ((int[]) targets.elementAt(0))[2] == 0) {
                                targets.insertElementAt(this.scratch, 1);
                            } else {
                                targets.insertElementAt(this.scratch, 0);
                            }
                        } else if (obj.kind == 3) {
                            this.scratch[2] = obj.kind;
                            targets.addElement(this.scratch);
                        }
                    } else if (obj.kind == 1) {
                        this.scratch[2] = obj.kind;
                        targets.insertElementAt(this.scratch, 0);
                    } else if (obj.kind == 8) {
                        this.scratch[2] = obj.kind;
                        // Same placement rule for kind 8 behind a leading kind 1.
                        if (targets.size() > 0 && ((int[]) targets.elementAt(0))[2] == 1) {
                            targets.insertElementAt(this.scratch, 1);
                        } else {
                            targets.insertElementAt(this.scratch, 0);
                        }
                    } else if (obj.kind == 4) {
                        this.scratch[2] = obj.kind;
                        targets.addElement(this.scratch);
                    }
                }
            }
        }
        if (targets.size() == 0) {
            return null;
        }
        return targets;
    }

    /**
     * Lists units of type below 7 that this unit can hit from its current tile, or null when there
     * are none.
     */
    public final Vector getEnemyTargets(boolean isAlly) {
        Vector targets = new Vector();
        Enumeration unitEnum = this.game.units.elements();
        while (unitEnum.hasMoreElements()) {
            Unit u = (Unit) unitEnum.nextElement();
            if (u.type < 7 && this.canAttack(u)) {
                targets.addElement(u);
            }
        }
        if (targets.size() == 0) {
            return null;
        }
        return targets;
    }

    /**
     * Scores each unit above type 6 in range of the current tile and returns [x, y, score] of the
     * best; all three stay 0 when nothing scores above 0.
     */
    public final int[] findBestTarget() {
        int[] bestTarget = new int[3];
        Enumeration unitEnum = this.game.units.elements();
        while (unitEnum.hasMoreElements()) {
            Unit u = (Unit) unitEnum.nextElement();
            if (u.type > 6 && this.canAttack(u)) {
                this.scratch[2] = this.calcAttackScore(u);
                if (this.scratch[2] > bestTarget[2]) {
                    bestTarget[0] = u.x;
                    bestTarget[1] = u.y;
                    bestTarget[2] = this.scratch[2];
                }
            }
        }
        return bestTarget;
    }

    public final int[] findBestAttackTile(Vector enemies) {
        int[] bestTile;
        int savedX;
        int savedY;
        // A class 1 unit that can already score above 0 from here gets that target's position
        // back, with -1000 in slot 2 instead of a tile search.
        if (this.type % 7 == 1 && (bestTile = this.findBestTarget())[2] > 0) {
            bestTile[2] = -1000;
            return bestTile;
        }
        savedX = this.x;
        savedY = this.y;
        int[] result = new int[3];
        // Starting at -5000 lets any scored attack win, even a negative one; with no option the
        // result stays [0, 0, -5000].
        result[2] = -5000;
        Enumeration tileEnum = reachable.elements();
        while (tileEnum.hasMoreElements()) {
            this.scratch = (int[]) tileEnum.nextElement();
            if (this.game.findUnitAt(this.scratch[0], this.scratch[1]) == null) {
                Enumeration enemyEnum = enemies.elements();
                while (enemyEnum.hasMoreElements()) {
                    Unit enemy = (Unit) enemyEnum.nextElement();
                    if (enemy.type > 6) {
                        // x and y move onto the candidate tile so canAttack and calcAttackScore
                        // measure from there; both are restored after the loop.
                        this.x = this.scratch[0];
                        this.y = this.scratch[1];
                        if (this.canAttack(enemy)) {
                            this.scratch[2] = this.calcAttackScore(enemy);
                            if (this.scratch[2] > result[2]) {
                                result[0] = this.scratch[0];
                                result[1] = this.scratch[1];
                                result[2] = this.scratch[2];
                            }
                        }
                    }
                }
            }
        }
        this.x = savedX;
        this.y = savedY;
        return result;
    }

    /**
     * True only when BattleMap.guardCol and guardRow name a reachable tile that holds no unit.
     */
    public final boolean canReachGuardPost() {
        Enumeration tileEnum = reachable.elements();
        while (true) {
            if (!tileEnum.hasMoreElements()) {
                return false;
            }
            this.scratch = (int[]) tileEnum.nextElement();
            if (BattleMap.guardCol == this.scratch[0] && BattleMap.guardRow == this.scratch[1]) {
                break;
            }
        }
        // After the break, scratch holds the matching guard tile.
        if (this.game.findUnitAt(this.scratch[0], this.scratch[1]) == null) {
            return true;
        }
        return false;
    }

    public final void setPath(int[][] newPath) {
        this.finished = false;
        this.path = new int[newPath.length][3];
        // Rows are copied as references, so later changes to newPath's rows also show in path.
        System.arraycopy(newPath, 0, this.path, 0, newPath.length);
        this.offsetX = (byte) 0;
        this.offsetY = (byte) 0;
        // Walking starts toward entry 1, and state 4 makes draw advance the unit.
        this.pathIndex = 1;
        this.state = 4;
    }

    public final void refreshReach() {
        reachable.removeAllElements();
        // Adding the start tile's cost cancels the charge markReachable takes on leaving it, so
        // the first step gets the full moveRange.
        this.markReachable(this.x, this.y, this.moveRange + this.getMoveCost(this.x, this.y));
    }

    /**
     * Cost is charged on leaving a tile, and a tile is entered only if the points left cover its
     * own cost. With moveRange 3 and a start costing 1, neighbours get 3; a cost-2 neighbour is
     * kept with 3 and passes on 1, too few to enter another cost-2 tile.
     */
    private void markReachable(int tileX, int tileY, int remainPoints) {
        if (remainPoints - this.getMoveCost(tileX, tileY) < 0) {
            return;
        }
        for (int i = 0; i < reachable.size(); i++) {
            this.scratch = (int[]) reachable.elementAt(i);
            // A tile already held with at least as many points stops the fill; a better arrival
            // replaces the old entry and explores again.
            if (this.scratch[0] == tileX && this.scratch[1] == tileY) {
                if (this.scratch[2] >= remainPoints) {
                    return;
                }
                reachable.removeElementAt(i);
            }
        }
        this.scratch = new int[3];
        this.scratch[0] = tileX;
        this.scratch[1] = tileY;
        this.scratch[2] = remainPoints;
        reachable.addElement(this.scratch);
        // Each neighbour inside the map gets the points minus this tile's cost; a tile holding an
        // opposing unit costs 1000, so the fill never enters it.
        if (tileY - 1 >= 0) {
            this.markReachable(tileX, tileY - 1, remainPoints - this.getMoveCost(tileX, tileY));
        }
        if (tileY + 1 < this.game.mapHeight) {
            this.markReachable(tileX, tileY + 1, remainPoints - this.getMoveCost(tileX, tileY));
        }
        if (tileX - 1 >= 0) {
            this.markReachable(tileX - 1, tileY, remainPoints - this.getMoveCost(tileX, tileY));
        }
        if (tileX + 1 < this.game.mapWidth) {
            this.markReachable(tileX + 1, tileY, remainPoints - this.getMoveCost(tileX, tileY));
        }
    }

    /**
     * Returns 1000 for a tile held by a unit of the other group; otherwise the terrainCost entry
     * for that terrain and this class's movement column.
     */
    public final int getMoveCost(int tileX, int tileY) {
        tileUnit = this.game.findUnitAt(tileX, tileY);
        if (tileUnit != null) {
            if ((tileUnit.type < 7 && this.type > 6) || (tileUnit.type > 6 && this.type < 7)) {
                return 1000;
            }
        }
        return this.terrainCost[this.game.terrainCost(tileX, tileY)][this.unitStats[this.type % 7][2]];
    }

    /**
     * Same lookup as getMoveCost, but for a bare unit type.
     */
    public static int getMoveCostFor(int tileX, int tileY, int unitType) {
        tileUnit = game.findUnitAt(tileX, tileY);
        if (tileUnit != null) {
            if ((tileUnit.type < 7 && unitType > 6) || (tileUnit.type > 6 && unitType < 7)) {
                return 1000;
            }
        }
        return terrainCost[game.terrainCost(tileX, tileY)][unitStats[unitType % 7][2]];
    }

    /**
     * True when the tile is empty or held by the same group and its terrain entry is not 1000.
     */
    public static boolean canMoveTo(int tileX, int tileY, int unitType) {
        tileUnit = game.findUnitAt(tileX, tileY);
        if ((tileUnit == null || (tileUnit.type > 6 && unitType > 6) || (tileUnit.type < 7 && unitType < 7))
                && terrainCost[game.terrainCost(tileX, tileY)][unitStats[unitType % 7][2]] != 1000) {
            return true;
        }
        return false;
    }

    /**
     * Range is Manhattan distance: classes 0, 3, 4, 5 and 6 reach only adjacent tiles, class 2
     * reaches 2 to 3, class 1 reaches 3 to 5 and never hits class 0. A class 2 unit at (4, 4)
     * reaches (6, 5), distance 3, but not (5, 4).
     */
    public final boolean canAttack(Unit target) {
        if (this.type % 7 == 1 && target.type % 7 == 0) {
            return false;
        }
        if ((this.type % 7 == 5 || this.type % 7 == 6) || this.type % 7 == 3 || this.type % 7 == 4
                || this.type % 7 == 0) {
            if (Math.abs(this.x - target.x) + Math.abs(this.y - target.y) == 1) {
                return true;
            }
        } else if (this.type % 7 == 2) {
            if (Math.abs(this.x - target.x) + Math.abs(this.y - target.y) >= 2
                    && Math.abs(this.x - target.x) + Math.abs(this.y - target.y) <= 3) {
                return true;
            }
        } else if (this.type % 7 == 1
                && Math.abs(this.x - target.x) + Math.abs(this.y - target.y) >= 3
                && Math.abs(this.x - target.x) + Math.abs(this.y - target.y) <= 5) {
            return true;
        }
        return false;
    }

    /**
     * Scans x-5..x+5 and y-5..y+5 without clamping to the map. The shared vector returned is
     * refilled on the next call.
     */
    public final Vector getAttackableTiles() {
        attackable.removeAllElements();
        for (int i = this.x - 5; i <= this.x + 5; i++) {
            for (int j = this.y - 5; j <= this.y + 5; j++) {
                boolean canHit;
                // Same ranges as canAttack, without the class 1 rule about target class; slot 2 of
                // each new entry stays 0.
                if ((this.type % 7 == 5 || this.type % 7 == 6) || this.type % 7 == 3
                        || this.type % 7 == 4 || this.type % 7 == 0) {
                    if (Math.abs(this.x - i) + Math.abs(this.y - j) == 1) {
                        canHit = true;
                    } else {
                        canHit = false;
                    }
                } else if (this.type % 7 == 2) {
                    if (Math.abs(this.x - i) + Math.abs(this.y - j) >= 2
                            && Math.abs(this.x - i) + Math.abs(this.y - j) <= 3) {
                        canHit = true;
                    } else {
                        canHit = false;
                    }
                } else if (this.type % 7 == 1
                        && Math.abs(this.x - i) + Math.abs(this.y - j) >= 3
                        && Math.abs(this.x - i) + Math.abs(this.y - j) <= 5) {
                    canHit = true;
                } else {
                    canHit = false;
                }
                if (canHit) {
                    this.scratch = new int[3];
                    this.scratch[0] = i;
                    this.scratch[1] = j;
                    attackable.addElement(this.scratch);
                }
            }
        }
        return attackable;
    }

    /**
     * Picks the empty reachable tile with the highest terrainCost column 0 value; ties keep the
     * earlier tile, and result[0] stays -1 when no tile is empty.
     */
    public static int[] getBestReachable() {
        int[] result = new int[3];
        result[0] = -1;
        Enumeration tileEnum = reachable.elements();
        while (tileEnum.hasMoreElements()) {
            int[] tile = (int[]) tileEnum.nextElement();
            if (game.findUnitAt(tile[0], tile[1]) == null) {
                if (result[0] == -1) {
                    System.arraycopy(tile, 0, result, 0, 3);
                } else if (terrainCost[game.terrainCost(tile[0], tile[1])][0] > terrainCost[game.terrainCost(result[0],
                        result[1])][0]) {
                    System.arraycopy(tile, 0, result, 0, 3);
                }
            }
        }
        return result;
    }

    private int calcAttackScore(Unit defender) {
        this.score = 0;
        this.counterDamage = 0;
        // Entry 50, hp 99 and terrain value 2 under the defender give 50 * 99 * 8 / 1000 = 39.
        this.damage = this.damageTable[defender.type % 7][this.type % 7] * this.hp
                * (10 - this.terrainCost[this.game.terrainCost(defender.x, defender.y)][0]) / 1000;
        // A kill caps damage at the defender's hp, adds 1000000000 and gets no counter.
        if (defender.hp - this.damage <= 0) {
            this.damage = defender.hp;
            this.score = 1000000000;
        } else if (defender.canAttack(this)) {
            this.counterDamage = this.damageTable[this.type % 7][defender.type % 7] * (defender.hp - this.damage)
                    * (10 - this.terrainCost[this.game.terrainCost(this.x, this.y)][0]) / 1000;
        }
        // score is nonzero here only after a kill, so a kill counts the damage term here and again
        // below.
        if (this.score != 0) {
            this.score += this.damage * this.unitStats[defender.type % 7][0] / 100;
        }
        // Surviving the counter adds 10000; otherwise the loss is capped at this unit's hp.
        if (this.hp - this.counterDamage > 0) {
            this.score += 10000;
        } else {
            this.counterDamage = this.hp;
        }
        // A kill on a 30-hp defender whose column 0 value is 100 scores 1000000000 + 30 + 10000 +
        // 30 = 1000010060.
        this.score += this.damage * this.unitStats[defender.type % 7][0] / 100
                - this.counterDamage * this.unitStats[this.type % 7][0] / 100;
        return this.score;
    }

    /**
     * The hit uses the terrain under the target; a target at 0 hp or less enters state 7,
     * checkVictory gets its type, and no counter follows.
     */
    public final void attack(Unit target) {
        int damage = this.damageTable[target.type % 7][this.type % 7] * this.hp
                * (10 - this.terrainCost[this.game.terrainCost(target.x, target.y)][0]) / 1000;
        target.hp -= damage;
        if (target.hp <= 0) {
            target.animTick = 0;
            target.state = 7;
            this.game.checkVictory(target.type);
            return;
        }
        // Only a surviving target in range hits back, using its reduced hp and the terrain under
        // this unit.
        if (target.canAttack(this)) {
            int counterDmg = this.damageTable[this.type % 7][target.type % 7] * target.hp
                    * (10 - this.terrainCost[this.game.terrainCost(this.x, this.y)][0]) / 1000;
            this.hp -= counterDmg;
            if (this.hp <= 0) {
                this.animTick = 0;
                this.state = 7;
                this.game.checkVictory(this.type);
            }
        }
    }

    /**
     * With isDefender, returns the defender's hp after a hit dealt with atkHp; otherwise the
     * attacker's hp after a counter dealt with defHp, or atkHp unchanged when the defender is out
     * of range. Results can fall below zero.
     */
    public static int predictDamage(Unit attacker, Unit defender, int atkHp, int defHp, boolean isDefender) {
        if (isDefender) {
            return defHp
                    - damageTable[defender.type % 7][attacker.type % 7] * atkHp
                    * (10 - terrainCost[game.terrainCost(defender.x, defender.y)][0]) / 1000;
        }
        if (defender.canAttack(attacker)) {
            return atkHp
                    - damageTable[attacker.type % 7][defender.type % 7] * defHp
                    * (10 - terrainCost[game.terrainCost(attacker.x, attacker.y)][0]) / 1000;
        }
        return atkHp;
    }
}
