/*
 * Models one unit on the tactical battle map and holds the combat, card and movement rules built
 * around it. Each Unit keeps a tile position, eight stats plus current hp, up to six Ability cards
 * with one active, its sprites, a team and status bits. Static fields share the BattleMap, the
 * gold pool and the selection across all units. Card selection through selectPlayableCard and
 * canUseCard decides which card the combat formulas read; those formulas feed getPower, which
 * drives findNearbyMoveCost and computeTileScore. Movement either fills a budget grid with
 * floodFill and walks it back with findPath, or builds a straight path in planMoveTo, so Unit.game
 * must be set before units register or any map-reading method runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Shared battle map that supplies the unit list, map size, team sides, current turn, move grid
     * and dialogs. It must be assigned before a unit is constructed with registration or before
     * range, path or combat helpers run, because they dereference it directly.
     */
    public static BattleMap game;
    public static Unit selected;
    /**
     * Single gold pool for the whole game. The static initializer sets it to 5000, and addGold
     * keeps it within 0..9999999.
     */
    public static int gold;
    public byte kind;
    /**
     * Eight stat entries indexed 0-7. Entry 6 is the hp ceiling, since setCurrentHp and both
     * refresh methods clamp or reset hp to it, and entry 7 sets the flood-fill budget in
     * markVisibleArea. getMaxStat caps entries 0-5 at 60, entry 6 at 99 and entry 7 at 10.
     * summonUnit assigns the summoner's array to the summoned unit, so both units then read and
     * write the same entries.
     */
    public byte[] stats = new byte[8];
    /**
     * Current hit points, kept by setCurrentHp within 0..stats[6].
     */
    public byte hp;
    public byte tileX;
    public byte tileY;
    /**
     * Destination tile recorded by planMoveTo when a move is planned.
     */
    public byte targetX;
    public byte targetY;
    /**
     * Zero-based rank. rank + 1 is compared with a card's required level, multiplies growth in
     * recomputeStats and selects the table row in findNearbyMoveCost.
     */
    public byte rank;
    public Entity species;
    /**
     * Card currently in play, read by most formulas. Value 4 and value 5 give the minimum and
     * maximum range, 1 to 3 adjust evasion, defense and cost, 6 and flag 8 choose ranged use, 7 is
     * an area type, and 8 feeds the element cycle in hasAdvantageOver.
     */
    public Ability activeCard;
    public Ability pendingCard;
    /**
     * Holds Ability objects. addCard refuses a seventh card, and selectPlayableCard moves the
     * chosen card to index 0 so that later scans try it first.
     */
    public Vector cards = new Vector();
    public byte slot;
    public Profile profile;
    public byte team;
    /**
     * Bit set in which status s occupies bit s-1. Status 1 hides the unit in drawUnit and stops
     * sprite updates in updateUnit.
     */
    public byte statusFlags;
    /**
     * 0 and 1 let updateUnit advance the sprite; planMoveTo sets 1, setActive sets 2 so drawUnit
     * adds the cursor, endTurn resets to 0, and placeholder units from findUnitsInRange get 4,
     * which drawUnit skips.
     */
    public byte mode;
    /**
     * Counts consumeCard calls up to 800; getAgeBonus converts it into a defense bonus of ticks /
     * 10.
     */
    public short ticks;
    public AnimatedSprite sprite;
    /**
     * Extra sprite updated and drawn with the unit; updateUnit drops it once its active flag turns
     * false.
     */
    public AnimatedSprite companion;
    /**
     * When set, the next updateUnit outside GameState.busy either revives the unit through a
     * type-0 effect card or gives it status 1, and then clears this field.
     */
    public AnimatedSprite deathSprite;
    public static boolean paused;
    /**
     * Set by both constructors and cleared by endTurn; canAttack refuses while it is false.
     */
    public boolean active;
    public int age;
    /**
     * Set to 0 by UnitAction when the unit starts or ends an action.
     */
    public byte wait;
    /**
     * Every method compares checkKeyA with GuardTable.keys[18], or checkKeyB with
     * GuardTable.keys[19], before doing any work. On a mismatch it returns 0, false, null or
     * nothing, so changing either field or those table entries turns the whole class inert.
     */
    public static int checkKeyA = 41161;
    public static int checkKeyB = 51791;

    /**
     * Returns 25 when the guard passes and 0 otherwise.
     */
    public static final byte getDefaultRange() {
        if (checkKeyB != GuardTable.keys[19]) return (byte)0;
        byte defaultRange = 0;
        defaultRange = 25;
        return defaultRange;
    }

    /**
     * Negative amounts subtract. The result is clamped, so gold 100 plus -300 gives 0, and 9999990
     * plus 50 gives 9999999.
     */
    public static final void addGold(final int amount) {
        if (checkKeyA != GuardTable.keys[18]) return;
        Unit.gold += amount;
        if (Unit.gold < 0) {
            Unit.gold = 0;
        }
        if (Unit.gold >= 9999999) {
            Unit.gold = 9999999;
        }
    }

    /**
     * A missing species or a tier of 0 or below both give -1; isCorpse relies on that negative
     * value.
     */
    public final byte getTier() {
        if (checkKeyA != GuardTable.keys[18]) return (byte)0;
        if (this.species == null) return -1;
        if (this.species.tier <= 0) return -1;
        return this.species.tier;
    }

    public final byte getKind() {
        if (checkKeyA != GuardTable.keys[18]) return (byte)0;
        return this.species.kindId;
    }

    /**
     * A null card, definition or values array gives 0, so callers can ask for the range or
     * adjustments of an absent card. The index n is not checked against the array length.
     */
    public static final byte getCardValue(final Ability activeCard, final int n) {
        if (checkKeyA != GuardTable.keys[18]) return (byte)0;
        if (activeCard == null) return 0;
        if (activeCard.def == null) return 0;
        if (activeCard.def.values == null) return 0;
        return activeCard.def.values[n];
    }

    /**
     * Gives 0 for the same missing cases as getCardValue. applyCard reads index 0 as a stat index,
     * 1 as the amount added to it, 2 as a heal amount, and 3-4 as a gold range in hundreds.
     */
    public static final byte getCardBonus(final Ability ability, final int n) {
        if (checkKeyB != GuardTable.keys[19]) return (byte)0;
        if (ability == null) return 0;
        if (ability.def == null) return 0;
        if (ability.def.bonuses == null) return 0;
        return ability.def.bonuses[n];
    }

    public final byte getProfileId() {
        if (checkKeyA != GuardTable.keys[18]) return (byte)0;
        return this.profile.unitClass;
    }

    /**
     * Restores hp to stats[6] and then picks a playable card; summonUnit calls it to ready a new
     * unit.
     */
    public static final void refreshAndSelect(final Unit unit) {
        if (checkKeyA != GuardTable.keys[18]) return;
        unit.hp = unit.stats[6];
        unit.selectPlayableCard();
    }

    /**
     * Restores full hp, clears every status bit and resets mode to 0, leaving the cards untouched.
     */
    public static final void refreshAndClear(final Unit unit) {
        if (checkKeyA != GuardTable.keys[18]) return;
        unit.hp = unit.stats[6];
        unit.statusFlags = 0;
        unit.mode = 0;
    }

    /**
     * Scans the cards in list order and takes the first one that canUseCard accepts in context 2.
     * It moves that card to index 0 and refreshes the sprite for it. When nothing qualifies,
     * activeCard stays null, which the combat formulas treat as no card, giving 0 or no bonus.
     */
    public final boolean selectPlayableCard() {
        if (checkKeyB != GuardTable.keys[19]) return false;
        this.activeCard = null;
        if (this.cards.size() <= 0) {
            return false;
        }
        for (int i = 0; i < this.cards.size(); ++i) {
            final Ability ability = (Ability)this.cards.elementAt(i);
            if (canUseCard(this, ability, (byte)2)) {
                this.activeCard = ability;
                this.cards.removeElement(ability);
                this.cards.insertElementAt(ability, 0);
                if (this.sprite != null) {
                    this.sprite.applyAction(this, (byte)0, false);
                    this.sprite.update();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the card to the front and then reselects. Because selection takes the first playable
     * card, the promoted card wins if it is playable; otherwise another card is chosen. The call
     * is refused for a null card or when more than six cards are held.
     */
    public final boolean promoteCard(final Ability ability) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (ability == null) {
            return false;
        }
        if (this.cards.size() > 6) {
            return false;
        }
        this.cards.removeElement(ability);
        this.cards.insertElementAt(ability, 0);
        return this.selectPlayableCard();
    }

    /**
     * ticks grows on every call, even when no use is spent. While the unit holds a card UnitType.findEffect
     * returns for flag 11, uses are not decremented. b both allows removal at zero uses and makes
     * removeCard reselect the active card.
     */
    public final void consumeCard(final Ability ability, final boolean b) {
        if (checkKeyA != GuardTable.keys[18]) return;
        if (ability == null) {
            return;
        }
        // The tick count rises before the effect check, so even a use that is not spent still ages
        // the unit.
        ++this.ticks;
        if (this.ticks > 800) {
            this.ticks = 800;
        }
        boolean b2 = false;
        if (UnitType.findEffect(this, (byte)11) != null) {
            b2 = true;
        }
        if (b2) {
            return;
        }
        // When uses reach zero with b false, the card stays in the list. applyCard then refuses it
        // because its uses are no longer positive.
        --ability.uses;
        if (ability.uses <= 0 && b) {
            this.removeCard(ability, b, false);
        }
    }

    /**
     * Resolves a consumable card in fixed priority: a gold range from bonuses 3-4, else flag 3
     * heals by value 0, else flag 6 heals to full, else bonus 2 heals, else bonus 1 is added to
     * the stat named by bonus 0. Only a heal on a unit already at full hp aborts without spending
     * a use. Every other branch, including the one where bonus 1 is zero and nothing changes,
     * spends one use and removes the card at zero uses, with a notice when b is set.
     */
    public static final boolean applyCard(final Unit unit, final Ability ability, final boolean b) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (unit == null) {
            return false;
        }
        if (ability == null) {
            return false;
        }
        if (ability.uses <= 0) {
            return false;
        }
        // Bonuses are in hundreds: bonus 3 = 2 and bonus 4 = 5 ask Utils.randomBetween for an
        // amount between 200 and 500, which is then added to the shared gold and announced.
        final int n = getCardBonus(ability, 3) * 100;
        final int n2 = getCardBonus(ability, 4) * 100;
        if (n != 0 || n2 != 0) {
            final int a = Utils.randomBetween(n, n2);
            addGold(a);
            unit.game.showDialog(GameCanvas.getString(51), new StringBuffer().append(a).append(GameCanvas.getString(52)).toString(), unit, null, Utils.highlightColor, -1);
        }
        else if (ability.def.hasFlag(3)) {
            if (!tryAddHealth(unit, getCardValue(ability, 0))) {
                return false;
            }
        }
        else if (ability.def.hasFlag(6)) {
            // Heals exactly the missing amount; with stats[6] = 30 and hp = 12 it adds 18.
            if (!tryAddHealth(unit, (byte)(unit.stats[6] - unit.hp))) {
                return false;
            }
        }
        else {
            final byte cardBonus = getCardBonus(ability, 2);
            if (cardBonus != 0) {
                if (!tryAddHealth(unit, cardBonus)) {
                    return false;
                }
            }
            else {
                final byte cardBonus2 = getCardBonus(ability, 0);
                final byte cardBonus3 = getCardBonus(ability, 1);
                if (cardBonus3 != 0) {
                    // setStat clamps the result, so raising entry 0 from 58 by 5 stores 60.
                    setStat(unit, cardBonus2, (byte)(unit.stats[cardBonus2] + cardBonus3));
                    unit.game.showDialog(null, new StringBuffer().append(ability.def.name).append(GameCanvas.getString(48)).toString(), unit, unit.game.itemSprites.images[getCardType(ability)], Utils.highlightColor, -1);
                }
            }
        }
        --ability.uses;
        if (ability.uses <= 0) {
            unit.removeCard(ability, false, b);
        }
        return true;
    }

    /**
     * Fails with a message when hp already equals stats[6]. Otherwise it applies n through
     * setCurrentHp, so overhealing is clipped and the shown number is the real gain: hp 25 of 30
     * plus 10 shows +5. game.targetUnit is cleared before the damage display.
     */
    public static final boolean tryAddHealth(final Unit unit, final int n) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (unit.hp == unit.stats[6]) {
            unit.game.showDialog(null, GameCanvas.getString(88), unit, null, -1, -1);
            return false;
        }
        final byte oldHp = unit.hp;
        setCurrentHp(unit, (byte)(unit.hp + n));
        final byte newHp = unit.hp;
        unit.game.targetUnit = null;
        UnitAction.showDamage(unit, (byte)(newHp - oldHp), newHp, null, true);
        return true;
    }

    /**
     * Tiles are 16 pixels square; the sprite position is moved to match, so tile (3, 2) puts the
     * sprite at (48, 32).
     */
    public final void setTile(final int n, final int n2) {
        if (checkKeyA != GuardTable.keys[18]) return;
        this.tileX = (byte)n;
        this.tileY = (byte)n2;
        if (this.sprite != null) {
            this.sprite.posX = (short)(this.tileX * 16);
            this.sprite.posY = (short)(this.tileY * 16);
        }
    }

    /**
     * Species and profile are assigned before the sprite is built, because getDisplayOrder and
     * isCorpse read them. The sprite gets 1 as its second argument when isCorpse holds and 0
     * otherwise. With b2 set, the unit is appended to game.units, which requires Unit.game to be
     * set.
     */
    public Unit(final byte kind, final byte b, final byte team, final int n, final int n2, final boolean b2) {
        this.active = true;
        this.species = Entity.get(kind);
        this.profile = Profile.get(b);
        this.team = team;
        this.tileX = (byte)n;
        this.tileY = (byte)n2;
        this.sprite = new AnimatedSprite(String.valueOf(this.getDisplayOrder()), this.isCorpse() ? ((byte)1) : ((byte)0));
        this.sprite.setPosition(this.tileX * 16, this.tileY * 16);
        this.sprite.applyAction(this, (byte)0, true);
        this.sprite.target = this;
        if (b2) {
            Unit.game.units.addElement(this);
        }
    }

    /**
     * Bare unit with only a tile position: no species, profile or sprite, and stats left at zero.
     * findUnitsInRange uses it as a mode-4 target for empty tiles; methods that read species,
     * profile or sprite would throw on it.
     */
    public Unit(final int n, final int n2) {
        this.active = true;
        this.tileX = (byte)n;
        this.tileY = (byte)n2;
    }

    /**
     * Sprite id is 200 + tier for a tiered species and 100 + profile id otherwise, so tier 3 gives
     * 203 and profile 7 gives 107.
     */
    public final int getDisplayOrder() {
        if (checkKeyB != GuardTable.keys[19]) return 0;
        int n = 0;
        if (this.species.tier > 0) {
            n = 200 + this.species.tier;
        }
        else {
            n = 100 + this.profile.id;
        }
        return n;
    }

    /**
     * Returns null unless screenMode is 20. b selects the highlighted icon set, indexed by the
     * profile's unitClass.
     */
    public final Sprite getIcon(final boolean b) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        if (Unit.game.screenMode != 20) {
            return null;
        }
        if (b) {
            return Unit.game.highlightIcons[this.profile.unitClass];
        }
        return Unit.game.normalIcons[this.profile.unitClass];
    }

    /**
     * True only for a team-2 unit whose getTier is negative, meaning no species or a tier of 0 or
     * below.
     */
    public final boolean isCorpse() {
        if (checkKeyA != GuardTable.keys[18]) return false;
        return this.team == 2 && this.getTier() < 0;
    }

    /**
     * Creates and registers a unit through spawnUnit; any exception is logged and turned into a
     * null result.
     */
    public static final Unit createUnit(final byte b, final byte b2, final byte b3, final int n, final int n2) {
        if (checkKeyA != GuardTable.keys[18]) return null;
        Unit spawnUnit = null;
        try {
            spawnUnit = spawnUnit(b, b2, b3, n, n2, true);
        }
        catch (Exception ex) {
            Utils.log(new StringBuffer().append("createPlayer() error: ").append(ex).toString());
            return null;
        }
        return spawnUnit;
    }

    public static final Unit spawnUnit(final byte b, final byte b2, final byte b3, final int n, final int n2, final boolean b4) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        return new Unit(b, b2, b3, n, n2, b4);
    }

    /**
     * Advances the companion, resolves a pending death, then advances the sprite. Death resolution
     * runs before the status-1 check, so a unit that has just received status 1 stops updating in
     * the same call.
     */
    public final void updateUnit() {
        if (checkKeyB != GuardTable.keys[19]) return;
        if (this.companion != null) {
            this.companion.update();
            if (!this.companion.active) {
                this.companion = null;
            }
        }
        if (this.deathSprite != null && !GameState.busy) {
            // A type-0 effect card acts as a revive: hp returns to stats[6], and the card is
            // removed without reselection or a message.
            final Ability a = UnitType.findEffect(this, (byte)0);
            if (a == null) {
                this.setStatus((byte)1);
            }
            else {
                this.hp = this.stats[6];
                this.removeCard(a, false, false);
            }
            this.deathSprite = null;
        }
        if (this.hasStatus((byte)1)) {
            return;
        }
        if (this.mode == 0 || this.mode == 1) {
            this.sprite.update();
        }
    }

    /**
     * The unit has acted: it stays inactive, so canAttack refuses it, until
     * BattleMap.requestEndTurn starts the next turn.
     */
    public final void endTurn() {
        if (checkKeyA != GuardTable.keys[18]) return;
        this.active = false;
        this.mode = 0;
    }

    /**
     * Removes the unit from game.units; its fields stay as they were.
     */
    public final void unregister() {
        if (checkKeyA != GuardTable.keys[18]) return;
        Unit.game.units.removeElement(this);
    }

    /**
     * Species base stats take precedence; the profile's base stats are used only when the species
     * defines none.
     */
    private final byte[] getBaseStats() {
        if (checkKeyA != GuardTable.keys[18]) return null;
        byte[] f = null;
        if (this.species.baseStats != null) {
            f = this.species.baseStats;
        }
        else {
            f = this.profile.baseStats;
        }
        return f;
    }

    /**
     * Growth rates are a copy of the species' own, or else of the profile default. A type-9 card
     * adds 10 to entries 0-3, and a type-10 card adds 10 to entries 4-6.
     */
    public final byte[] getGrowthRates() {
        if (checkKeyA != GuardTable.keys[18]) return null;
        byte[] g = null;
        if (this.species.growthRates != null) {
            // The species branch copies the rates into a new array, so the +10 bonuses below do
            // not change the species table between calls.
            g = new byte[8];
            System.arraycopy(this.species.growthRates, 0, g, 0, 8);
        }
        else {
            g = Profile.defaultGrowth(this.getProfileId());
        }
        final Ability a = UnitType.findEffect(this, (byte)9);
        final Ability a2 = UnitType.findEffect(this, (byte)10);
        if (a != null) {
            g[0] += 10;
            g[1] += 10;
            g[2] += 10;
            g[3] += 10;
        }
        if (a2 != null) {
            g[4] += 10;
            g[5] += 10;
            g[6] += 10;
        }
        return g;
    }

    /**
     * Each output entry is 1 when Utils.random(100) falls below the input entry and 0 otherwise.
     * The result has the input's length and is freshly allocated.
     */
    public static final byte[] randomizeBytes(final byte[] array) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        final byte[] array2 = new byte[array.length];
        for (int i = 0; i < array.length; ++i) {
            if (Utils.random(100) < array[i]) {
                array2[i] = 1;
            }
        }
        return array2;
    }

    /**
     * Each stat is base + growth * (rank + 1) / 100 in integer arithmetic; base 8, growth 45 and
     * rank 2 give 8 + 135 / 100 = 9. The result is cast to byte without getMaxStat clamping.
     */
    public final void recomputeStats() {
        if (checkKeyB != GuardTable.keys[19]) return;
        final byte[] baseStats = this.getBaseStats();
        final byte[] growthRates = this.getGrowthRates();
        for (int i = 0; i < 8; ++i) {
            this.stats[i] = (byte)(baseStats[i] + (growthRates[i] * (this.rank + 1)) / 100);
        }
    }

    /**
     * Builds the card with Ability.create and adds it; this fails when six cards are already held
     * or the created card is null.
     */
    public final boolean addNewCard(final byte b, final byte b2) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        return this.addCard(Ability.create(b, b2));
    }

    /**
     * The six-card limit is checked here, so every path that adds a card through addCard respects
     * it.
     */
    public final boolean addCard(final Ability ability) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (this.cards.size() < 6 && ability != null) {
            this.cards.addElement(ability);
            return true;
        }
        return false;
    }

    /**
     * Clears activeCard and pendingCard if either refers to the removed card, so neither keeps
     * pointing at it. b reselects a playable card, and b2 shows a removal notice with the card's
     * category icon.
     */
    public final void removeCard(final Ability ability, final boolean b, final boolean b2) {
        if (checkKeyB != GuardTable.keys[19]) return;
        if (ability == null) {
            return;
        }
        this.cards.removeElement(ability);
        if (this.activeCard == ability) {
            this.activeCard = null;
        }
        if (this.pendingCard == ability) {
            this.pendingCard = null;
        }
        if (b) {
            this.selectPlayableCard();
        }
        if (b2) {
            this.game.showDialog(null, new StringBuffer().append(ability.def.name).append(GameCanvas.getString(56)).toString(), this, this.game.itemSprites.images[getCardType(ability)], -1, -1);
        }
    }

    /**
     * Two gates apply in every context: rank + 1 must reach def.level, and game.currentTurn must
     * be a multiple of def.tier, so tier 3 allows turns 0, 3, 6 and so on. def.tier must be
     * nonzero, because a remainder by zero throws. Context 0 needs flag 21. Context 1 accepts
     * types above 5 outright and otherwise needs the skill. Contexts 2 and 3 need the skill, and
     * for type 2 also flag 27. Context 4 needs flag 28, and any other context passes.
     */
    public static final boolean canUseCard(final Unit unit, final Ability ability, final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return false;
        if (unit == null || ability == null) {
            return false;
        }
        if (unit.rank + 1 < ability.def.level) {
            return false;
        }
        if (Unit.game.currentTurn % ability.def.tier != 0) {
            return false;
        }
        boolean b2 = true;
        switch (b) {
            case 0: {
                if (!ability.def.hasFlag(21)) {
                    b2 = false;
                    break;
                }
                break;
            }
            case 1: {
                final byte type = ability.getType();
                if (type > 5) {
                    return true;
                }
                if (!unit.hasSkill(type)) {
                    b2 = false;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                if (!unit.hasSkill(ability.getType())) {
                    b2 = false;
                    break;
                }
                if (ability.getType() == 2 && !ability.def.hasFlag(27)) {
                    b2 = false;
                    break;
                }
                break;
            }
            case 4: {
                if (!ability.def.hasFlag(28)) {
                    b2 = false;
                    break;
                }
                break;
            }
        }
        return b2;
    }

    /**
     * Maps card types 0-5 to profile.skillMask bits 1, 2, 8, 4, 16 and 32, so types 2 and 3 use
     * swapped bit positions. Any other type counts as no skill.
     */
    public final boolean hasSkill(final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return false;
        int n = 0;
        switch (b) {
            case 0: {
                n = 1;
                break;
            }
            case 1: {
                n = 2;
                break;
            }
            case 2: {
                n = 8;
                break;
            }
            case 3: {
                n = 4;
                break;
            }
            case 4: {
                n = 16;
                break;
            }
            case 5: {
                n = 32;
                break;
            }
            default: {
                return false;
            }
        }
        return (this.profile.skillMask & n) != 0x0;
    }

    /**
     * Per-entry ceiling used by setStat and getEffectiveStat; indices outside 0-7 give 0.
     */
    public static final int getMaxStat(final byte b) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        switch (b) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return 60;
            }
            case 6: {
                return 99;
            }
            case 7: {
                return 10;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Starts from stats[b] and applies bonus and penalty from each card that is active or carries
     * flag 24, then clamps to 0..getMaxStat(b). For example, stat 0 at 50 with an active +15 card
     * gives 65, which is clamped to 60. A null unit or an index outside the stats array gives 0.
     */
    public static final int getEffectiveStat(final Unit unit, final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return 0;
        if (unit == null) {
            return 0;
        }
        if (b < 0) {
            return 0;
        }
        if (b >= unit.stats.length) {
            return 0;
        }
        int n = unit.stats[b];
        for (int i = 0; i < unit.cards.size(); ++i) {
            final Ability activeCard = (Ability)unit.cards.elementAt(i);
            if (activeCard == unit.activeCard || activeCard.def.hasFlag(24)) {
                if (activeCard.def.bonusStat == b) {
                    n += activeCard.def.bonusAmount;
                }
                if (activeCard.def.penaltyStat == b) {
                    n -= activeCard.def.penaltyAmount;
                }
            }
        }
        final int maxStat = getMaxStat(b);
        if (n > maxStat) {
            n = maxStat;
        }
        if (n < 0) {
            n = 0;
        }
        return n;
    }

    /**
     * Stores b2 and clamps it to 0..getMaxStat(b); an index outside the array leaves the unit
     * unchanged.
     */
    public static final void setStat(final Unit unit, final byte b, final byte b2) {
        if (checkKeyA != GuardTable.keys[18]) return;
        if (unit == null) {
            return;
        }
        if (b < 0) {
            return;
        }
        if (b >= unit.stats.length) {
            return;
        }
        unit.stats[b] = b2;
        final int maxStat = getMaxStat(b);
        if (unit.stats[b] > maxStat) {
            unit.stats[b] = (byte)maxStat;
        }
        if (unit.stats[b] < 0) {
            unit.stats[b] = 0;
        }
    }

    /**
     * Clamps to 0..stats[6]; tryAddHealth relies on this to report only the real gain.
     */
    public static final void setCurrentHp(final Unit unit, final byte hp) {
        if (checkKeyB != GuardTable.keys[19]) return;
        if (unit == null) {
            return;
        }
        unit.hp = hp;
        if (unit.hp >= unit.stats[6]) {
            unit.hp = unit.stats[6];
        }
        if (unit.hp < 0) {
            unit.hp = 0;
        }
    }

    /**
     * Damage is clamped to 1..99; a card without values contributes nothing beyond the modifiers.
     * Example: value 0 = 5 and stat 0 = 20 give 25; a type advantage makes 26; a counter of 10
     * leaves 16; a listed target class doubles this to 32; and b doubles it again to 64.
     */
    public static final int computeAttackDamage(final Unit unit, final Ability ability, final Unit unit2, final boolean b) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        if (ability == null) {
            return 0;
        }
        int n = 0;
        final byte cardValue = getCardValue(ability, 0);
        if (ability.def.hasValues()) {
            int n2 = 0;
            final boolean a = ability.def.hasFlag(8);
            if (a) {
                // With flag 8, use counts as ranged only when a target stands more than one
                // Manhattan tile away. Without flag 8, value 6 equal to 1 makes it ranged. Ranged
                // use adds stat 4 and melee use adds stat 0.
                if (unit2 != null && Math.abs(unit.tileX - unit2.tileX) + Math.abs(unit.tileY - unit2.tileY) > 1) {
                    n2 = 1;
                }
            }
            else if (ability.def.values[6] == 1) {
                n2 = 1;
            }
            if (n2 != 0) {
                n = cardValue + getEffectiveStat(unit, (byte)4);
            }
            else {
                n = cardValue + getEffectiveStat(unit, (byte)0);
            }
        }
        if (unit2 != null) {
            if (hasAdvantageOver(unit, unit2)) {
                ++n;
            }
            else if (hasAdvantageOver(unit2, unit)) {
                --n;
            }
        }
        if (ability.def.hasFlag(12)) {
            n += unit.stats[3];
        }
        if (unit2 != null) {
            if (ability.def.hasFlag(17)) {
                // Flag 17 adds this unit's missing hp, and flag 15 adds the uses already spent
                // (cost minus uses), so both grow as the fight wears on.
                n += unit.stats[6] - unit.hp;
            }
            if (ability.def.hasFlag(15)) {
                n += ability.def.cost - ability.uses;
            }
            if (!ability.def.hasFlag(5)) {
                // The target's counter is computed with the target as defender and this unit as
                // attacker; flag 5 skips it entirely.
                n -= computeCounterBonus(unit2, unit);
            }
            if (ability.def.hasUnitClass(unit2.profile.unitClass) && !ability.def.hasFlag(22)) {
                n *= 2;
            }
            if (b) {
                n *= 2;
            }
        }
        if (n <= 0) {
            n = 1;
        }
        if (n >= 99) {
            n = 99;
        }
        return n;
    }

    /**
     * Defensive reduction of the defender unit against the attacker unit2, decided by the
     * attacker's active card. Ranged use gives half of the defender's stat 4 plus its type-4 skill
     * bonus. Melee use gives stat 3, zeroed when the defender's own active card has flag 12, plus
     * its type-3 skill bonus. The tile value under the defender is then added, and the total is
     * floored at 0.
     */
    private static final int computeCounterBonus(final Unit unit, final Unit unit2) {
        if (checkKeyB != GuardTable.keys[19]) return 0;
        int n = 0;
        final Ability activeCard = unit2.activeCard;
        if (activeCard == null) {
            return 0;
        }
        // A type-2 card between units of the same side meets no counter at all, not even the tile
        // term.
        if (activeCard.getType() == 2 && Unit.game.teamSides[unit.team] == Unit.game.teamSides[unit2.team]) {
            return 0;
        }
        if (activeCard.def.hasValues()) {
            int n2 = 0;
            final boolean a = activeCard.def.hasFlag(8);
            if (a) {
                if (unit2 != null && Math.abs(unit.tileX - unit2.tileX) + Math.abs(unit.tileY - unit2.tileY) > 1) {
                    n2 = 1;
                }
            }
            else if (activeCard.def.values[6] == 1) {
                n2 = 1;
            }
            if (n2 != 0) {
                // Example: stat 4 = 15 halves to 7; a skill bonus of 2 and a tile value of 1 then
                // give a counter of 10.
                n = getEffectiveStat(unit, (byte)4) >> 1;
                final Ability b = UnitType.findSkillEffect(unit, (byte)4);
                if (b != null) {
                    n += b.def.bonusAmount;
                }
            }
            else {
                n = getEffectiveStat(unit, (byte)3);
                if (unit.activeCard != null && unit.activeCard.def.hasFlag(12)) {
                    n = 0;
                }
                final Ability b2 = UnitType.findSkillEffect(unit, (byte)3);
                if (b2 != null) {
                    n += b2.def.bonusAmount;
                }
            }
        }
        int n3 = n + Tile.getMoveCost(unit.tileX, unit.tileY);
        if (n3 < 0) {
            n3 = 0;
        }
        return n3;
    }

    /**
     * The sum of stat 1, value 2 and the age bonus, plus the missing hp when flag 16 is set,
     * capped at 99 with no floor. ability must be non-null, because the flag 16 check reads
     * ability.def directly. When an opponent is given and either side has a type-7 effect, the
     * result is 0.
     */
    public static final int computeDefense(final Unit unit, final Ability ability, final Unit unit2) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int effectiveStat = getEffectiveStat(unit, (byte)1);
        if (ability != null && ability.def.values != null) {
            effectiveStat += ability.def.values[2];
        }
        int n = effectiveStat + getAgeBonus(unit);
        if (ability.def.hasFlag(16)) {
            n += unit.stats[6] - unit.hp;
        }
        if (unit2 != null) {
            final Ability a = UnitType.findEffect(unit, (byte)7);
            final Ability a2 = UnitType.findEffect(unit2, (byte)7);
            if (a != null || a2 != null) {
                return 0;
            }
        }
        if (n > 99) {
            n = 99;
        }
        return n;
    }

    /**
     * Three times stat 1 plus value 1, plus or minus 15 for advantage, plus 20 for species
     * category 5, then kept in 0..200. Against an opponent, the opponent's initiative is
     * subtracted and the result is kept in 0..100. Example: stat 1 = 10 and value 1 = 5 give 35,
     * advantage makes 50, and an initiative of 20 leaves 30.
     */
    public static final int computeEvasion(final Unit unit, final Ability ability, final Unit unit2) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n = getEffectiveStat(unit, (byte)1) * 3;
        if (ability != null && ability.def.values != null) {
            n += ability.def.values[1];
        }
        if (unit2 != null) {
            if (hasAdvantageOver(unit, unit2)) {
                n += 15;
            }
            else if (hasAdvantageOver(unit2, unit)) {
                n -= 15;
            }
        }
        if (unit.species.category == 5) {
            n += 20;
        }
        if (n < 0) {
            n = 0;
        }
        if (n > 200) {
            n = 200;
        }
        if (unit2 != null) {
            n -= computeInitiative(unit2, unit2.activeCard, unit);
            if (n < 0) {
                n = 0;
            }
            if (n > 100) {
                n = 100;
            }
        }
        return n;
    }

    /**
     * ticks / 10 with a ceiling of 99. Because consumeCard stops ticks at 800, growth through that
     * path stops at 80.
     */
    public static final int getAgeBonus(final Unit unit) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n = unit.ticks / 10;
        if (n >= 99) {
            n = 99;
        }
        return n;
    }

    /**
     * Twice the card cost, plus stat 5, plus the tile speed, clamped to 0..200. Cost 12, stat 5 =
     * 9 and speed 2 give 35.
     */
    public static final int computeInitiative(final Unit unit, final Ability ability, final Unit unit2) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n = unit.getCardCost(ability) * 2 + getEffectiveStat(unit, (byte)5) + Tile.getSpeed(unit.tileX, unit.tileY);
        if (n > 200) {
            n = 200;
        }
        if (n <= 0) {
            n = 0;
        }
        return n;
    }

    /**
     * True when the first unit's card cost exceeds the second's by 5 or more; costs 14 and 9
     * qualify, 13 and 9 do not.
     */
    public static final boolean isMoreUrgent(final Unit unit, final Unit unit2) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        return unit.getCardCost(unit.activeCard) - unit2.getCardCost(unit2.activeCard) >= 5;
    }

    /**
     * Stat 2 minus the card's value 3. The result can go negative, and it enters the (cost + 100)
     * / 100 factors in getCounterPower and getDefense.
     */
    public final int getCardCost(final Ability ability) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n = getEffectiveStat(this, (byte)2);
        if (ability != null && ability.def.values != null) {
            n -= ability.def.values[3];
        }
        return n;
    }

    /**
     * Returns a value in 1..100, or 1 outright when b2 is false. Without b or without a unit, it
     * uses a rank table plus 3 for the same team. Otherwise it scales with the power gap: 40 + gap
     * / 3, at least 30, against category 5, and 30 + gap / 3, at least 10, for others. For others
     * the value is also divided by this.rank - unit.rank - 1 when that is positive. b3 halves the
     * result, flag 2 on this unit's active card doubles it, and the final clamp applies last.
     */
    public final int findNearbyMoveCost(final Unit unit, boolean b, final boolean b2, final boolean b3) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        if (!b2) {
            return 1;
        }
        int n = 0;
        if (!b || unit == null) {
            b = false;
            // rank + 1 from 1 to 3 gives 12, and each further three ranks give one less, down to 5
            // at 22-24. Ranks 25-26 give 4, 27 gives 3, 28 gives 2, and anything else, including
            // values below 1, gives 1.
            switch (this.rank + 1) {
                case 1: {
                    n = 12;
                    break;
                }
                case 2: {
                    n = 12;
                    break;
                }
                case 3: {
                    n = 12;
                    break;
                }
                case 4: {
                    n = 11;
                    break;
                }
                case 5: {
                    n = 11;
                    break;
                }
                case 6: {
                    n = 11;
                    break;
                }
                case 7: {
                    n = 10;
                    break;
                }
                case 8: {
                    n = 10;
                    break;
                }
                case 9: {
                    n = 10;
                    break;
                }
                case 10: {
                    n = 9;
                    break;
                }
                case 11: {
                    n = 9;
                    break;
                }
                case 12: {
                    n = 9;
                    break;
                }
                case 13: {
                    n = 8;
                    break;
                }
                case 14: {
                    n = 8;
                    break;
                }
                case 15: {
                    n = 8;
                    break;
                }
                case 16: {
                    n = 7;
                    break;
                }
                case 17: {
                    n = 7;
                    break;
                }
                case 18: {
                    n = 7;
                    break;
                }
                case 19: {
                    n = 6;
                    break;
                }
                case 20: {
                    n = 6;
                    break;
                }
                case 21: {
                    n = 6;
                    break;
                }
                case 22: {
                    n = 5;
                    break;
                }
                case 23: {
                    n = 5;
                    break;
                }
                case 24: {
                    n = 5;
                    break;
                }
                case 25: {
                    n = 4;
                    break;
                }
                case 26: {
                    n = 4;
                    break;
                }
                case 27: {
                    n = 3;
                    break;
                }
                case 28: {
                    n = 2;
                    break;
                }
                default: {
                    n = 1;
                    break;
                }
            }
            if (unit != null && unit.team == this.team) {
                n += 3;
            }
        }
        else if (unit.species.category == 5) {
            final int power = getPower(unit);
            final int power2 = getPower(this);
            if (b) {
                n = Math.max(40 + (power - power2) / 3, 30);
            }
        }
        else {
            final int power3 = getPower(unit);
            final int power4 = getPower(this);
            if (b) {
                // Example: powers 120 against 90 give 30 + 10 = 40; ranks 5 and 2 make the divisor
                // 2, giving 20; b3 then halves it to 10.
                n = Math.max(30 + (power3 - power4) / 3, 10);
                final int n4 = this.rank - unit.rank - 1;
                if (n4 > 0) {
                    n /= n4;
                }
            }
        }
        if (b) {
            if (b3) {
                n /= 2;
            }
        }
        if (this.activeCard != null && this.activeCard.def.hasFlag(2)) {
            n *= 2;
        }
        if (n > 100) {
            n = 100;
        }
        if (n <= 0) {
            n = 1;
        }
        return n;
    }

    /**
     * Sums hp ceiling, offensive score, defensive score and stat 7; species category 5 adds 1000,
     * which dominates the power gaps in findNearbyMoveCost.
     */
    public static final int getPower(final Unit unit) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n = unit.stats[6] + getCounterPower(unit) + getDefense(unit) + unit.stats[7];
        if (unit.species.category == 5) {
            n += 1000;
        }
        return n;
    }

    /**
     * Each factor is applied left to right with integer division after it, so truncation
     * compounds. Example: damage 20 gives 60; evasion 40 gives ×70/100 = 42; cost 10 gives
     * ×110/100 = 46; type 5, rarity above 1 and flag 1 would add ×1.2, ×1.3 and ×1.5; defense 30
     * gives ×130/100 = 59. Damage is computed before the type check, but type-2 cards still score
     * 0.
     */
    public static final int getCounterPower(final Unit unit) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        if (unit.activeCard == null) {
            return 0;
        }
        int computeAttackDamage = 0;
        computeAttackDamage = computeAttackDamage(unit, unit.activeCard, null, false);
        if (unit.activeCard.getType() == 2) {
            return 0;
        }
        return (computeAttackDamage * 3 * (computeEvasion(unit, unit.activeCard, null) / 2 + 50) / 100 * (unit.getCardCost(unit.activeCard) + 100) / 100 * ((unit.activeCard.getType() == 5) ? 12 : 10) / 10 * ((unit.activeCard.def.rarity > 1) ? 13 : 10) / 10 * (unit.activeCard.def.hasFlag(1) ? 15 : 10) / 10 * (computeDefense(unit, unit.activeCard, null) + 100) / 100);
    }

    /**
     * (stat 3 + stat 4) × 3, scaled by (initiative / 2 + 100) / 100 and (cost + 100) / 100.
     * Example: stats 10 and 6 give 48; initiative 40 gives 57; cost 10 gives 62.
     */
    public static final int getDefense(final Unit unit) {
        if (checkKeyB != GuardTable.keys[19]) return 0;
        return (getEffectiveStat(unit, (byte)3) + getEffectiveStat(unit, (byte)4)) * 3 * (computeInitiative(unit, unit.activeCard, null) / 2 + 100) / 100 * (unit.getCardCost(unit.activeCard) + 100) / 100;
    }

    /**
     * Accepts only when this unit is still active and stands on the opposite side from the target.
     * The card must be present with value 7 equal to 0, and the target's active card must also
     * have value 7 equal to 0. A type-2 card additionally needs flag 27, and with flag 22 the
     * target's class must be listed. The Manhattan distance is measured from this unit to (n, n2),
     * not to the target's own tile, and must lie between values 4 and 5. Any exception, such as a
     * card without a values array, yields false.
     */
    public final boolean canAttack(final Ability ability, final Unit unit, final int n, final int n2, final boolean b) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        try {
            if (!this.active) {
                return false;
            }
            if (Unit.game.teamSides[unit.team] == Unit.game.teamSides[this.team]) {
                return false;
            }
            if (ability == null) {
                return false;
            }
            if (ability.def.values[7] != 0) {
                return false;
            }
            if (unit.activeCard != null && unit.activeCard.def.values[7] != 0) {
                return false;
            }
            if (ability.getType() == 2) {
                if (!ability.def.hasFlag(27)) {
                    return false;
                }
                if (ability.def.hasFlag(22) && !ability.def.hasUnitClass(unit.profile.unitClass)) {
                    return false;
                }
            }
            final byte minRange = getCardValue(ability, 4);
            final byte maxRange = getCardValue(ability, 5);
            final int abs = Math.abs(this.tileX - n);
            if (abs + Math.abs(this.tileY - n2) < minRange) {
                return false;
            }
            if (abs + Math.abs(this.tileY - n2) > maxRange) {
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Needs an active card on both sides. The type cycle 0 beats 3, 3 beats 1 and 1 beats 0 is
     * tested first. Otherwise the value-8 cycle applies: 2 beats 1, 1 beats 3 and 3 beats 2. A
     * type disadvantage does not block an advantage from the second cycle.
     */
    public static final boolean hasAdvantageOver(final Unit unit, final Unit unit2) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (unit == null || unit2 == null) {
            return false;
        }
        if (unit.activeCard == null || unit2.activeCard == null) {
            return false;
        }
        final byte a = unit.activeCard.getType();
        final byte a2 = unit2.activeCard.getType();
        if (a == 0 && a2 == 3) {
            return true;
        }
        if (a == 3 && a2 == 1) {
            return true;
        }
        if (a == 1 && a2 == 0) {
            return true;
        }
        final byte element = getCardValue(unit.activeCard, 8);
        final byte element2 = getCardValue(unit2.activeCard, 8);
        if (element == 2 && element2 == 1) {
            return true;
        }
        if (element == 1 && element2 == 3) {
            return true;
        }
        if (element == 3 && element2 == 2) {
            return true;
        }
        return false;
    }

    /**
     * Category of the card's definition, or -1 for a missing card or definition; removal and stat
     * notices use it to index game.itemSprites.images.
     */
    public static final byte getCardType(final Ability ability) {
        if (checkKeyB != GuardTable.keys[19]) return (byte)0;
        if (ability == null) {
            return -1;
        }
        if (ability.def == null) {
            return -1;
        }
        return ability.def.category;
    }

    /**
     * Status s is bit s-1, so status 1 tests the value 1 and status 3 tests the value 4.
     */
    public final boolean hasStatus(final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return false;
        if ((this.statusFlags & 1 << b - 1) != 0x0) {
            return true;
        }
        return false;
    }

    public final void setStatus(final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return;
        this.statusFlags |= 1 << b - 1;
    }

    public final void clearStatus(final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return;
        this.statusFlags &= ~(1 << b - 1);
    }

    /**
     * Mode 2 makes drawUnit draw the cursor over this unit, and the map's selectedUnit points
     * here.
     */
    public final void setActive() {
        if (checkKeyA != GuardTable.keys[18]) return;
        this.mode = 2;
        Unit.game.selectedUnit = this;
    }

    /**
     * Lays out from x = n to the right: an optional icon that takes 28 pixels, then optional
     * "b/stats[6]" text, with b as the hp shown. It returns the width used, at least n4. The hp
     * bar starts at x = n, 15 pixels below n2, and spans that width.
     */
    public final int drawStats(final Graphics graphics, final int n, final int n2, final int n3, final byte b, final int n4, final boolean b2, final boolean b3, final boolean b4) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        int n5 = n;
        final int n6 = n2;
        if (b2) {
            Unit.game.drawIcon(graphics, 0, n, n2, n3);
            n5 += 28;
        }
        if (b4) {
            final String string = new StringBuffer().append(b).append("/").append(this.stats[6]).toString();
            final int a = Utils.stringWidth((byte)0, string);
            Utils.drawString(graphics, string, n5, n6 + 6, 0, Graphics.VCENTER | Graphics.LEFT);
            n5 += a;
        }
        int n7 = n5 - n;
        if (n7 < n4) {
            n7 = n4;
        }
        final int n8 = n6 + 13 + 2;
        final int n9 = n;
        if (b3) {
            Unit.game.drawHpBar(graphics, this, b, n9, n8, n7);
        }
        return n7;
    }

    /**
     * Culls against the view first, then draws the unit and its companion with the same offsets.
     */
    public final void drawIfVisible(final Graphics graphics, final int n, final int n2) {
        if (checkKeyB != GuardTable.keys[19]) return;
        if (!Unit.game.isVisible(this.sprite, n, n2)) {
            return;
        }
        this.drawUnit(graphics, n, n2, false);
        if (this.companion != null) {
            this.companion.draw(graphics, n, n2);
        }
    }

    /**
     * Skips placeholder units in mode 4 and units with status 1. The sprite is drawn offset by (8,
     * 16) from the given origin. The clip is reset to the full screen before the cursor is drawn,
     * for a forced cursor or for a selected unit in mode 2.
     */
    public final void drawUnit(final Graphics graphics, final int n, final int n2, final boolean b) {
        if (checkKeyB != GuardTable.keys[19]) return;
        if (this.mode == 4) {
            return;
        }
        if (this.hasStatus((byte)1)) {
            return;
        }
        this.sprite.draw(graphics, n + 8, n2 + 16);
        if (b || this.mode == 2) {
            graphics.setClip(0, 0, Unit.game.screenWidth, Unit.game.screenHeight);
            Unit.game.cursor.draw(graphics, n + this.sprite.posX, n2 + this.sprite.posY + 16 - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Seeds floodFill at this tile with a budget of stats[7] + 1, no blocked direction and no
     * early stop, using the profile's class for terrain costs.
     */
    public final void markVisibleArea(final byte[][] array) {
        if (checkKeyB != GuardTable.keys[19]) return;
        floodFill(array, this.tileX, this.tileY, this.stats[7] + 1, -1, this.profile.unitClass, this.team, false, this.profile.id);
    }

    /**
     * Stores in array[row][col] the largest remaining budget that reaches each tile, then spreads
     * to the four neighbours, paying getMoveCost for the tile entered. A tile is re-entered only
     * with a strictly larger budget, which bounds the recursion. Off-map neighbours cost 10000, so
     * their budget goes negative and they are never entered. For example, budget 5 entering a
     * cost-2 tile stores 3 there. With b3 set, the search stops as soon as it reaches a tile with
     * no unit, including the start tile.
     */
    public static final boolean floodFill(final byte[][] array, final int n, final int n2, final int n3, final int n4, final byte b, final byte b2, final boolean b3, final byte b4) {
        if (checkKeyA != GuardTable.keys[18]) return false;
        if (n3 <= array[n2][n]) {
            return false;
        }
        array[n2][n] = (byte)n3;
        if (b3 && Unit.game.unitAt(n, n2) == null) {
            return true;
        }
        // n4 is the code of the step that would lead straight back. Going up passes 2, which skips
        // the down step; going down passes 1; going left passes 8; going right passes 4.
        if (n4 != 1) {
            final int n5 = n3 - getMoveCost(n, n2 - 1, b, b2, b4);
            if (n5 >= 0 && floodFill(array, n, n2 - 1, n5, 2, b, b2, b3, b4) && b3) {
                return true;
            }
        }
        if (n4 != 2) {
            final int n6 = n3 - getMoveCost(n, n2 + 1, b, b2, b4);
            if (n6 >= 0 && floodFill(array, n, n2 + 1, n6, 1, b, b2, b3, b4) && b3) {
                return true;
            }
        }
        if (n4 != 4) {
            final int n7 = n3 - getMoveCost(n - 1, n2, b, b2, b4);
            if (n7 >= 0 && floodFill(array, n - 1, n2, n7, 8, b, b2, b3, b4) && b3) {
                return true;
            }
        }
        if (n4 != 8) {
            final int n8 = n3 - getMoveCost(n + 1, n2, b, b2, b4);
            if (n8 >= 0 && floodFill(array, n + 1, n2, n8, 4, b, b2, b3, b4) && b3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coordinates outside the map cost 10000, and a tile held by a unit of another side costs
     * 1000. Any other tile takes its cost from Tile.getProperty for class b.
     */
    public static final int getMoveCost(final int n, final int n2, final byte b, final byte b2, final byte b3) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        if (n < 0 || n2 < 0 || n >= Unit.game.mapCols || n2 >= Unit.game.mapRows) {
            return 10000;
        }
        final Unit unitAt = Unit.game.unitAt(n, n2);
        if (unitAt != null && Unit.game.teamSides[unitAt.team] != Unit.game.teamSides[b2]) {
            return 1000;
        }
        return Tile.getProperty(b, n, n2);
    }

    /**
     * Walks backwards from the destination (n3, n4) to the start (n, n2) over game.moveGrid. At
     * each tile it steps to the neighbour holding the largest budget, trying up, down, left and
     * right in that order when tied. Each frame appends the code of the step leading into its tile
     * while the recursion unwinds, so the vector lists steps from start to destination. Codes are
     * 1 right, 2 down, 3 left and 4 up. The grid must already hold budgets that rise toward the
     * start, as floodFill leaves them.
     */
    public static final Vector findPath(final int n, final int n2, final int n3, final int n4, final byte b) {
        if (checkKeyA != GuardTable.keys[18]) return null;
        Vector findPath = null;
        final byte[] array = { b };
        // Base case: the start is reached. The top-level call passes 0, so a path of zero length
        // is an empty vector.
        if (n == n3 && n2 == n4) {
            final Vector<byte[]> vector = new Vector<byte[]>();
            if (b != 0) {
                vector.addElement(array);
            }
            return vector;
        }
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        byte b5 = 0;
        if (n4 > 0) {
            b2 = Unit.game.moveGrid[n4 - 1][n3];
        }
        if (n4 < Unit.game.mapRows - 1) {
            b3 = Unit.game.moveGrid[n4 + 1][n3];
        }
        if (n3 > 0) {
            b4 = Unit.game.moveGrid[n4][n3 - 1];
        }
        if (n3 < Unit.game.mapCols - 1) {
            b5 = Unit.game.moveGrid[n4][n3 + 1];
        }
        final int max = Math.max(Math.max((int)b2, (int)b3), Math.max((int)b4, (int)b5));
        // Example: from start (2,2) to destination (3,2), the left neighbour (2,2) holds the most
        // budget. The recursion returns with code 1, giving a single rightward step.
        if (max == b2) {
            findPath = findPath(n, n2, n3, n4 - 1, (byte)2);
        }
        else if (max == b3) {
            findPath = findPath(n, n2, n3, n4 + 1, (byte)4);
        }
        else if (max == b4) {
            findPath = findPath(n, n2, n3 - 1, n4, (byte)1);
        }
        else if (max == b5) {
            findPath = findPath(n, n2, n3 + 1, n4, (byte)3);
        }
        if (b != 0) {
            findPath.addElement(array);
        }
        return findPath;
    }

    /**
     * Plans a move without stepping aside from an occupied target.
     */
    public final Vector planMove(final int n, final int n2, final boolean b) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        return this.planMoveTo(n, n2, b, false);
    }

    /**
     * With b set, it follows the budget grid through findPath from the current tile. Otherwise it
     * builds a straight path that ignores terrain, with all horizontal steps first and then all
     * vertical ones. Moving from (2,5) to (4,3) gives 1, 1, 4, 4. Either way it records the target
     * and sets mode 1.
     */
    public final Vector planMoveTo(final int n, final int n2, final boolean b, final boolean b2) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        int n3 = n;
        int n4 = n2;
        Vector findPath;
        if (b) {
            findPath = findPath(this.tileX, this.tileY, n3, n4, (byte)0);
        }
        else {
            if (b2 && Unit.game.unitAt(n3, n4) != null) {
                // Step aside to a free neighbouring tile when the target tile is occupied
                int n5 = 0;
                for (int n6 = n3 - 1; n6 <= n3 + 1; ++n6) {
                    for (int n7 = n4 - 1; n7 <= n4 + 1; ++n7) {
                        if ((((n6 != n3 || n7 != n4) && n6 == n3) || n7 == n4) && Unit.game.unitAt(n6, n7) == null && n6 >= 0 && n6 < Unit.game.mapCols && n7 >= 0 && n7 < Unit.game.mapRows) {
                            n3 = n6;
                            n4 = n7;
                            n5 = 1;
                            break;
                        }
                    }
                    if (n5 != 0) {
                        break;
                    }
                }
            }
            findPath = new Vector<byte[]>();
            final int abs = Math.abs(n3 - this.tileX);
            if (abs > 0) {
                byte b3 = 3;
                if (n3 > this.tileX) {
                    b3 = 1;
                }
                for (int i = 0; i < abs; ++i) {
                    findPath.addElement(new byte[] { b3 });
                }
            }
            final int abs2 = Math.abs(n4 - this.tileY);
            if (abs2 > 0) {
                byte b4 = 4;
                if (n4 > this.tileY) {
                    b4 = 2;
                }
                for (int j = 0; j < abs2; ++j) {
                    findPath.addElement(new byte[] { b4 });
                }
            }
        }
        this.targetX = (byte)n3;
        this.targetY = (byte)n4;
        this.mode = 1;
        return findPath;
    }

    /**
     * Searches around (n, n2) using the active card's minimum and maximum range.
     */
    public final Unit[] findNearbyUnits(final int n, final int n2, final byte b) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        return findUnitsInRange(this.activeCard, n, n2, getCardValue(this.activeCard, 4), getCardValue(this.activeCard, 5), b);
    }

    /**
     * Scans the square of half-size n4 around (n, n2), clipped to the map, and keeps tiles whose
     * Manhattan distance lies in n3..n4. With b = 0 it collects units of the other side, skipping
     * classes a flag-22 card does not list. An empty tile whose attribute 0 equals 2 yields a
     * mode-4 placeholder when a non-type-2 card is given. With b = 2 it collects same-side units,
     * which can include this unit. Any other b returns an empty array.
     */
    public final Unit[] findUnitsInRange(final Ability ability, int n, int n2, final int n3, final int n4, final byte b) {
        if (checkKeyA != GuardTable.keys[18]) return null;
        final Vector vector = new Vector();
        final int n5 = n;
        final int n6 = n2;
        n -= n4;
        if (n < 0) {
            n = 0;
        }
        n2 -= n4;
        if (n2 < 0) {
            n2 = 0;
        }
        int n7 = n5 + n4;
        if (n7 >= Unit.game.mapCols) {
            n7 = Unit.game.mapCols - 1;
        }
        int n8 = n6 + n4;
        if (n8 >= Unit.game.mapRows) {
            n8 = Unit.game.mapRows - 1;
        }
        for (int i = n; i <= n7; ++i) {
            for (int j = n2; j <= n8; ++j) {
                final int n9 = Math.abs(i - n5) + Math.abs(j - n6);
                if (n9 >= n3 && n9 <= n4) {
                    if (b == 0) {
                        final Unit unitAt = Unit.game.unitAt(i, j);
                        if (unitAt != null) {
                            if (Unit.game.teamSides[unitAt.team] != Unit.game.teamSides[this.team]) {
                                if (ability != null && ability.def.hasFlag(22) && !ability.def.hasUnitClass(unitAt.profile.unitClass)) {
                                    continue;
                                }
                                vector.addElement(unitAt);
                            }
                        }
                        else {
                            if (Tile.getAttribute(i, j, (byte)0) != 2) {
                                continue;
                            }
                            if (ability == null) {
                                continue;
                            }
                            if (ability.getType() == 2) {
                                continue;
                            }
                            final Unit unit = new Unit(i, j);
                            unit.mode = 4;
                            vector.addElement(unit);
                        }
                    }
                    else {
                        if (b != 2) {
                            continue;
                        }
                        final Unit unitAt2 = Unit.game.unitAt(i, j);
                        if (unitAt2 == null) {
                            continue;
                        }
                        if (Unit.game.teamSides[unitAt2.team] != Unit.game.teamSides[this.team]) {
                            continue;
                        }
                        vector.addElement(unitAt2);
                    }
                }
            }
        }
        final Unit[] array = new Unit[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Writes Byte.MAX_VALUE into array[row][col] for tiles around (n, n2) and leaves tiles that
     * already hold a positive value unchanged. The range comes from the active card's values 4 and
     * 5, replaced by n3 or n4 unless either is -1. For the given ability, area types 1-2 force a
     * range of 0..1 and types 3-4 force 0..2. Types 2 and 4 mark the whole square instead of the
     * distance ring: type 4 at (5,5) marks columns and rows 3 to 7.
     */
    public final void markRange(final byte[][] array, final int n, final int n2, final int n3, final int n4, final Ability ability) {
        if (checkKeyA != GuardTable.keys[18]) return;
        int minRange = getCardValue(this.activeCard, 4);
        int maxRange = getCardValue(this.activeCard, 5);
        if (n3 != -1) {
            minRange = n3;
        }
        if (n4 != -1) {
            maxRange = n4;
        }
        final byte areaType = getCardValue(ability, 7);
        if (ability != null) {
            if (areaType == 1 || areaType == 2) {
                minRange = 0;
                maxRange = 1;
            }
            if (areaType == 3 || areaType == 4) {
                minRange = 0;
                maxRange = 2;
            }
        }
        final int n5 = n;
        final int n6 = n2;
        int n7 = n5 - maxRange;
        if (n7 < 0) {
            n7 = 0;
        }
        int n8 = n6 - maxRange;
        if (n8 < 0) {
            n8 = 0;
        }
        int n9 = n5 + maxRange;
        if (n9 >= Unit.game.mapCols) {
            n9 = Unit.game.mapCols - 1;
        }
        int n10 = n6 + maxRange;
        if (n10 >= Unit.game.mapRows) {
            n10 = Unit.game.mapRows - 1;
        }
        for (int i = n7; i <= n9; ++i) {
            for (int j = n8; j <= n10; ++j) {
                if (ability != null && (areaType == 2 || areaType == 4)) {
                    if (array[j][i] > 0) {
                        continue;
                    }
                    array[j][i] = Byte.MAX_VALUE;
                }
                else {
                    final int n11 = Math.abs(i - n5) + Math.abs(j - n6);
                    if (n11 < minRange || n11 > maxRange) {
                        continue;
                    }
                    if (array[j][i] > 0) {
                        continue;
                    }
                    array[j][i] = Byte.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Scores a tile as the unit's power plus half the tile's cooldown value, or 0 for a null unit.
     */
    public static final int computeTileScore(final Unit unit, final int n, final int n2, final Unit unit2) {
        if (checkKeyB != GuardTable.keys[19]) return 0;
        if (unit == null) {
            return 0;
        }
        return getPower(unit) + (Tile.getCooldown(n, n2) >> 1);
    }

    public static final Unit pickUnit(final Unit unit, final boolean b) {
        if (checkKeyA != GuardTable.keys[18]) return null;
        return null;
    }

    /**
     * Scans Entity.table for entries of category b. It returns the kind id of the first entry with
     * no unit on the map. If the entry's unit has status 1 and hp of 0 or less, it unregisters
     * that unit and returns the table index instead. It returns -1 when neither case occurs.
     */
    private static final int findFreeSlot(final byte b) {
        if (checkKeyA != GuardTable.keys[18]) return 0;
        for (int length = Entity.table.length, i = 0; i < length; ++i) {
            if (Entity.table[i] != null) {
                if (Entity.table[i].category == b) {
                    final Unit unitById = Unit.game.findUnitByType(Entity.table[i].kindId);
                    if (unitById == null) {
                        return Entity.table[i].kindId;
                    }
                    if (unitById.hasStatus((byte)1) && unitById.hp <= 0) {
                        unitById.unregister();
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Spawns a registered unit of a free kind from category b on the summoner's tile, with the
     * summoner's profile and team b2. The new unit starts with status 1, so it stays hidden and
     * its sprite is not advanced until that status is cleared. It copies the rank, shares the
     * stats array, receives new cards of the same type ids, and gets full hp and a selected card.
     * Returns null for a null summoner or when no kind is free.
     */
    public static final Unit summonUnit(final Unit unit, final byte b, final byte b2) {
        if (checkKeyB != GuardTable.keys[19]) return null;
        if (unit == null) {
            return null;
        }
        final int freeSlot = findFreeSlot(b);
        if (freeSlot == -1) {
            return null;
        }
        final Unit spawnUnit = spawnUnit((byte)freeSlot, unit.profile.id, b2, unit.tileX, unit.tileY, true);
        spawnUnit.setStatus((byte)1);
        spawnUnit.rank = unit.rank;
        spawnUnit.stats = unit.stats;
        for (int i = 0; i < unit.cards.size(); ++i) {
            final Ability ability = (Ability)unit.cards.elementAt(i);
            if (ability != null) {
                spawnUnit.addNewCard(ability.def.typeId, (byte)(-1));
            }
        }
        refreshAndSelect(spawnUnit);
        return spawnUnit;
    }

    static {
        // Starting gold for the shared pool.
        Unit.gold = 5000;
    }
}
