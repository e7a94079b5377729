import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen: the map and its units, the camera, the cursor, effects and text boxes, and
 * the state that the battle scripts read and set. Each update runs the active scenes' current
 * commands (they wait while the map's box is shown), the standalone move queue, the units and the
 * effects.
 */
public final class BattleMap extends Renderer {
    public static final int CAMERA_SPEED = 8;
    public static Vector effects = new Vector();
    /**
     * The active effects that an action waits for, gathered on every update.
     */
    public static Vector blockingEffects = new Vector();

    // ---- Map and units ----
    public byte[][] tileMap;
    public byte[][] moveGrid;
    public byte[][] areaMap;
    public int mapCols;
    public int mapRows;
    public byte[] teamSides = new byte[3];
    public byte[] battleType = new byte[2];
    public Vector units = new Vector();

    // ---- Camera and screen ----
    public int camX;
    public int camY;
    public Sprite cameraSprite = new Sprite(null, 0);
    public boolean cameraReady = true;
    public int viewState;
    public boolean scrollEnabled = true;
    public boolean autoScroll = true;
    public int screenWidth;
    public int screenHeight;
    public int boardWidthPx;

    // ---- Turn and action ----
    public long time;
    public int currentTurn;
    public Unit selectedUnit;
    public Unit targetUnit;
    public Unit attackingUnit;
    public Unit defendingUnit;
    public Unit castingUnit;
    public Unit followedUnit;
    public Tile attackTile;
    public Sprite cursor;
    public byte cursorX;
    public byte cursorY;
    public boolean inputEnabled = true;
    public int killCount;
    public boolean blockingUnit;

    // ---- Effects ----
    public Sprite missLabel;
    public boolean flashEnabled;
    public int flashTimer;
    public int flashColour;
    public boolean cooldownActive;
    public long quakeEnd;

    // ---- Boxes and icons ----
    public TextEffect overlay;
    public TextEffect extraBox;
    public Sprite itemSprites;
    public Sprite[] highlightIcons;
    public Sprite[] normalIcons;

    // ---- Script state ----
    /**
     * 0 while the battle is idle; conditions that read the map wait until it is 0 again.
     */
    public int screenMode;
    public boolean autoPlay = true;
    public boolean ready;
    public boolean defeatRequested;
    /**
     * Set once a turn has ended; turn conditions (opcode 35) wait for it.
     */
    public boolean finished;
    public boolean closing;
    public byte column;
    public byte markCursor;
    public int difficulty2;

    public BattleMap(int width, int height) {
        Unit.game = this;
        UnitAction.game = this;
        ScriptCommand.gameClient = this;
        Tile.map = this;
        effects = new Vector();
        blockingEffects = new Vector();
        this.screenWidth = width;
        this.screenHeight = height;
        this.boardWidthPx = width - 8;
    }

    /**
     * Reads the battle resource through each class's reader: tile properties and tiles, card
     * definitions and their keyed groups, boards, actor templates, species, classes, the map, the
     * units and the scenes. Each section starts with its count byte.
     */
    public static final BattleMap load(String name, int width, int height) {
        BattleMap map = new BattleMap(width, height);
        try {
            ImageCache.clips = Utils.readResource("clips.bin");
            ImageCache.loadAll(4);
            map.cursor = new Sprite(ImageCache.images[4], 0);
            map.missLabel = new Sprite(ImageCache.images[5], 0);
            map.itemSprites = new Sprite(ImageCache.images[6], 16);
            map.normalIcons = new Sprite(ImageCache.images[7], 16).split();
            map.highlightIcons = new Sprite(ImageCache.images[8], 16).split();
            Scene.scenes.removeAllElements();
            ScriptCommand.pendingQueue.removeAllElements();
            DataInputStream in = new DataInputStream(Utils.openResource(name));
            int n;
            for (n = in.readByte(); n > 0; n--) Tile.readProperties(in);
            for (n = in.readByte(); n > 0; n--) Tile.readTile(in);
            for (n = in.readByte(); n > 0; n--) UnitType.read(in);
            for (n = in.readByte(); n > 0; n--) UnitType.readItemGroup(in);
            for (n = in.readByte(); n > 0; n--) UnitType.readSkillGroup(in);
            for (n = in.readByte(); n > 0; n--) Board.read(in);
            for (n = in.readByte(); n > 0; n--) Board.readGroup(in);
            for (n = in.readByte(); n > 0; n--) ActorTemplate.read(in);
            for (n = in.readByte(); n > 0; n--) Entity.read(in);
            for (n = in.readByte(); n > 0; n--) Profile.read(in);
            for (n = in.readByte(); n > 0; n--) Profile.readGrowth(in);
            map.mapCols = in.readByte();
            map.mapRows = in.readByte();
            map.tileMap = new byte[map.mapRows][map.mapCols];
            for (int y = 0; y < map.mapRows; y++) {
                in.readFully(map.tileMap[y]);
            }
            map.moveGrid = new byte[map.mapRows][map.mapCols];
            map.areaMap = new byte[map.mapRows][map.mapCols];
            in.readFully(map.teamSides);
            in.readFully(map.battleType);
            for (n = in.readByte(); n > 0; n--) {
                // the record is read whole; a unit that createUnit refuses is left out
                Unit unit = Unit.createUnit(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
                byte rank = in.readByte();
                for (int cards = in.readByte(); cards > 0; cards--) {
                    byte cardId = in.readByte();
                    if (unit != null) unit.addNewCard(cardId, (byte)-1);
                }
                if (unit == null) continue;
                unit.rank = rank;
                // after the cards, so that the growth boosts of held cards count
                unit.recomputeStats();
                Unit.refreshAndSelect(unit);
            }
            for (n = in.readByte(); n > 0; n--) Scene.read(in);
            in.close();
        }
        catch (Exception e) {
            Utils.log("load " + name + ": " + e);
        }
        return map;
    }

    // ==========================================================
    //  Loop
    // ==========================================================
    public final void update() {
        this.time += GameCanvas.TICK;
        this.moveCamera();
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        this.flashEnabled = this.flashTimer > 0;
        if (this.cooldownActive && this.time >= this.quakeEnd) {
            this.cooldownActive = false;
        }
        for (int i = 0; this.overlay == null && i < Scene.scenes.size(); i++) {
            ((Scene)Scene.scenes.elementAt(i)).update();
        }
        ScriptCommand.runNext();
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit)this.units.elementAt(i)).updateUnit();
        }
        blockingEffects.removeAllElements();
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect effect = (Effect)effects.elementAt(i);
            effect.update();
            if (!effect.active) {
                effects.removeElementAt(i);
            }
            else if (effect.blocking) {
                blockingEffects.addElement(effect);
            }
        }
        if (this.overlay != null) {
            this.overlay.update();
            if (!this.overlay.active) {
                this.overlay = null;
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int offsetX = -this.camX;
        int offsetY = -this.camY;
        if (this.cooldownActive) {
            offsetX += (this.time / GameCanvas.TICK & 1) == 0 ? -2 : 2;
        }
        Image tiles = ImageCache.images == null ? null : ImageCache.images[0];
        for (int y = 0; y < this.mapRows; y++) {
            for (int x = 0; x < this.mapCols; x++) {
                int tile = this.tileMap[y][x] & 0xFF;
                if (tiles != null && (tile + 1) * 16 <= tiles.getWidth()) {
                    graphics.drawRegion(tiles, tile * 16, 0, 16, 16, 0, x * 16 + offsetX, y * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.areaMap[y][x] > 0) {
                    graphics.setColor(0x4080FF);
                    graphics.drawRect(x * 16 + offsetX, y * 16 + offsetY, 15, 15);
                }
            }
        }
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit)this.units.elementAt(i)).drawIfVisible(graphics, offsetX, offsetY);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((Effect)effects.elementAt(i)).draw(graphics, offsetX, offsetY);
        }
        if (this.inputEnabled && this.cursor != null) {
            this.cursor.draw(graphics, this.cursor.x + offsetX, this.cursor.y + offsetY + 16, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.flashEnabled && (this.flashTimer & 1) == 1) {
            graphics.setColor(this.flashColour);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.overlay != null) {
            this.overlay.drawOnScreen(graphics, this.screenHeight);
        }
    }

    // ==========================================================
    //  Camera
    // ==========================================================
    private final int clamp(int value, int size, int screen) {
        int max = size * 16 - screen;
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * Scrolls the camera until the tile is centred (as far as the map edges allow).
     */
    public final void setViewTile(int x, int y) {
        this.cameraSprite.setPosition(this.clamp(x * 16 + 8 - (this.screenWidth >> 1), this.mapCols, this.screenWidth), this.clamp(y * 16 + 8 - (this.screenHeight >> 1), this.mapRows, this.screenHeight));
    }

    /**
     * Centres the camera on the tile at once.
     */
    public final void setTilePosition(int x, int y) {
        this.setViewTile(x, y);
        this.camX = this.cameraSprite.x;
        this.camY = this.cameraSprite.y;
        this.cameraReady = true;
    }

    private final void moveCamera() {
        if (this.scrollEnabled) {
            this.camX += Math.max(-CAMERA_SPEED, Math.min(CAMERA_SPEED, this.cameraSprite.x - this.camX));
            this.camY += Math.max(-CAMERA_SPEED, Math.min(CAMERA_SPEED, this.cameraSprite.y - this.camY));
        }
        this.cameraReady = this.camX == this.cameraSprite.x && this.camY == this.cameraSprite.y;
    }

    /**
     * After units moved: keeps the camera on the followed unit and the units in drawing order.
     * Returns the next view state.
     */
    public final int updateView(int state) {
        if (this.followedUnit != null) {
            this.setViewTile((this.followedUnit.sprite.posX + 8) >> 4, (this.followedUnit.sprite.posY + 8) >> 4);
        }
        this.units = this.sortByPriority(this.units);
        return state + 1;
    }

    public final boolean isVisible(AnimatedSprite sprite, int offsetX, int offsetY) {
        int x = sprite.posX + offsetX;
        int y = sprite.posY + offsetY;
        return x > -32 && x < this.screenWidth + 16 && y > -32 && y < this.screenHeight + 16;
    }

    // ==========================================================
    //  Units and tiles
    // ==========================================================
    /**
     * Units in drawing order: top rows first, then left to right.
     */
    public final Vector sortByPriority(Vector list) {
        Vector sorted = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Unit unit = (Unit)list.elementAt(i);
            int at = sorted.size();
            while (at > 0 && drawOrder((Unit)sorted.elementAt(at - 1)) > drawOrder(unit)) {
                at--;
            }
            sorted.insertElementAt(unit, at);
        }
        return sorted;
    }

    private static final int drawOrder(Unit unit) {
        return unit.sprite == null ? 0 : (unit.sprite.posY << 12) + unit.sprite.posX;
    }

    /**
     * The shown unit standing on the tile, or null.
     */
    public final Unit unitAt(int x, int y) {
        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = (Unit)this.units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y && unit.mode != 4 && !unit.hasStatus((byte)1)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The unit whose species has the kind id.
     */
    public final Unit findUnitByType(byte id) {
        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = (Unit)this.units.elementAt(i);
            if (unit.species != null && unit.species.kindId == id) {
                return unit;
            }
        }
        return null;
    }

    public final Tile tileAt(int x, int y) {
        try {
            return Tile.getTile(this.tileMap[y][x]);
        }
        catch (Exception e) {
            return null;
        }
    }

    public final void fillMap(byte[][] map, int value) {
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                map[y][x] = (byte)value;
            }
        }
    }

    /**
     * Shown units inside the ability's area around the centre unit (Unit.markRange): side 2 takes
     * the centre's side, any other value the other sides.
     */
    public final Unit[] unitsInArea(Unit center, int minRange, int maxRange, byte side, Ability ability) {
        byte[][] area = new byte[this.mapRows][this.mapCols];
        center.markRange(area, center.tileX, center.tileY, minRange, maxRange, ability);
        Vector found = new Vector();
        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = (Unit)this.units.elementAt(i);
            if (unit.hasStatus((byte)1) || unit.mode == 4 || area[unit.tileY][unit.tileX] <= 0) {
                continue;
            }
            if ((this.teamSides[unit.team] == this.teamSides[center.team]) == (side == 2)) {
                found.addElement(unit);
            }
        }
        Unit[] result = new Unit[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * A breakable tile (attribute 0 is 2) turns into the tile named by its attribute 1.
     */
    public final void explodeTile(int x, int y) {
        if (Tile.getAttribute(x, y, (byte)0) == 2) {
            this.tileMap[y][x] = Tile.getAttribute(x, y, (byte)1);
        }
    }

    public final void teleport(Unit unit, Unit destination) {
        unit.setTile(destination.tileX, destination.tileY);
    }

    public final void refreshUnit(Unit unit) {
        unit.selectPlayableCard();
    }

    /**
     * The current unit's action is over: input, scrolling and the area marks are reset.
     */
    public final void endAction() {
        this.castingUnit = null;
        this.selectedUnit = null;
        this.targetUnit = null;
        this.scrollEnabled = true;
        this.fillMap(this.areaMap, 0);
        GameCanvas.instance.onActionDone();
    }

    /**
     * Gives the card to the unit and says so; a unit with six cards gets nothing.
     */
    public final void tryAttack(Unit unit, Ability ability) {
        if (ability != null && unit.addCard(ability)) {
            this.showDialog(GameCanvas.getString(51), ability.def.name, unit, this.itemSprites.images[Unit.getCardType(ability)], Utils.highlightColor, -1);
        }
    }

    // ==========================================================
    //  Screen effects
    // ==========================================================
    /**
     * Flashes the screen in the colour for the given number of updates.
     */
    public final void flash(int duration, int colour) {
        this.flashTimer = duration;
        this.flashColour = colour;
        this.flashEnabled = duration > 0;
    }

    /**
     * Shakes the map for the given milliseconds. vibrateDevice is not supported and is ignored.
     */
    public final void vibrate(int millis, boolean vibrateDevice) {
        this.quakeEnd = this.time + millis;
        this.cooldownActive = millis > 0;
    }

    /**
     * A label image at (x, y) that drifts by (velocityX, velocityY); life counts steps of 4
     * updates.
     */
    public static final TextEffect spawnLabel(Sprite label, int x, int y, int velocityX, int velocityY, int loopCount, int phaseStep, byte life) {
        TextEffect effect = new TextEffect(x, y);
        effect.label = label;
        effect.velocityX = velocityX;
        effect.speed = velocityY;
        effect.loopCount = loopCount;
        effect.phaseStep = phaseStep;
        effect.life = life * 4;
        effects.addElement(effect);
        return effect;
    }

    // ==========================================================
    //  Boxes
    // ==========================================================
    private static final String nameOf(Unit unit) {
        if (unit == null || unit.species == null) {
            return null;
        }
        String name = ActorTemplate.getName(unit.species.kindId);
        return name.length() == 0 ? null : name;
    }

    public final TextEffect addRow(String title, String text, int width, int colour) {
        return TextEffect.createBox(title, text, null, width, colour, -1);
    }

    private final TextEffect showBox(String title, String text, Image icon, int colour, int life) {
        this.overlay = TextEffect.createBox(title, text, icon, this.boardWidthPx, colour, life);
        return this.overlay;
    }

    /**
     * A unit's speech, titled with its actor name.
     */
    public final void showText(String text, Unit unit) {
        this.showBox(nameOf(unit), text, null, -1, -1);
    }

    /**
     * Speech of a species that has no unit on the map; speaker -1 is the narrator. Mode 1 shows
     * it in the loss colour.
     */
    public final void showText(String text, byte speaker, int mode) {
        String name = speaker < 0 ? null : ActorTemplate.getName(speaker);
        this.showBox(name == null || name.length() == 0 ? null : name, text, null, -1, -1).colour = (byte)(mode == 1 ? 1 : 0);
    }

    public final void showMessage(Unit unit, String text) {
        this.showBox(nameOf(unit), text, null, -1, -1);
    }

    /**
     * Without a title the unit's actor name heads the box.
     */
    public final void showDialog(String title, String text, Unit unit, Image icon, int colour, int life) {
        this.showBox(title != null ? title : nameOf(unit), text, icon, colour, life);
    }

    public final void showDialog(String title, String text) {
        this.showBox(title, text, null, -1, -1);
    }

    public final void drawIcon(Graphics graphics, int index, int x, int y, int anchor) {
        graphics.drawImage(this.itemSprites.images[index], x, y, anchor);
    }

    public final void drawHpBar(Graphics graphics, Unit unit, int hp, int x, int y, int width) {
        graphics.setColor(0x400000);
        graphics.fillRect(x, y, width, 3);
        graphics.setColor(0x40FF40);
        graphics.fillRect(x, y, unit.stats[6] > 0 ? width * Math.max(0, hp) / unit.stats[6] : 0, 3);
    }

    // ==========================================================
    //  Script state
    // ==========================================================
    public final byte[] getBattleType() {
        return this.battleType;
    }

    /**
     * The map's closing message has been shown: the map is done.
     */
    public final void finishMap() {
        this.ready = true;
    }

    /**
     * Ends the battle: every scene stops and input stays off.
     */
    public final void endMatch() {
        for (int i = 0; i < Scene.scenes.size(); i++) {
            ((Scene)Scene.scenes.elementAt(i)).active = false;
        }
        this.inputEnabled = false;
    }

    /**
     * The next turn: every unit may act again and paused scripts check their conditions.
     */
    public final void requestEndTurn() {
        this.currentTurn++;
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit)this.units.elementAt(i)).active = true;
        }
        this.finished = true;
        Scene.resumeAll();
    }

    public final void requestDefeat() {
        this.defeatRequested = true;
    }

    public final void startScene(byte id) {
        Scene scene = Scene.find(id);
        if (scene != null) {
            scene.start();
        }
    }

    /**
     * Starts the scenes waiting for the script action event (47).
     */
    public final void triggerScriptAction() {
        Scene.notifyEvent((byte)47);
    }
}
