/*
 * Runs one timed unit action as a per-tick state machine: update() is called once per frame,
 * dispatches on mode (0 walk, 1 frame counter, 2 scene switch, 3 attack, 4 explosion, 6 teleport,
 * 7 spell) and returns done, which stays true after the action ends. The walk, scene-switch,
 * attack and spell paths each keep their progress in the shared state byte and read timing from
 * game.time through startTime. Callers fill the fields for the chosen mode before the first
 * update: mover and steps for a walk, leader plus addMember calls for an attack, attacker, target
 * and skill for a spell. All paths act on the static BattleMap game and its effect lists.
 */
import java.util.Vector;

/**
 * Combat/movement action controller for individual units,
 * sequences attack animations, damage display, hit and death effects,
 * spell casting, and multi-hit sequences with timed pauses.
 */
public final class UnitAction
{
    /**
     * Shared by every action and used without a null check, so it must be set before any update or
     * killUnit call.
     */
    public static BattleMap game;

    // ---- Sub-state, frame counter and spell path ----
    byte state = 0;
    /**
     * Frame counter for modes 1 and 4, and the limit mode 1 compares against.
     */
    byte frame, frameLimit;
    /**
     * Ability whose attributes decide in runSpell whether the spell covers an area and how much it
     * does.
     */
    Ability skill;

    // ---- Spell fields ----
    Unit attacker, target;
    /**
     * Filled by runSpell at state 0: the area's units, or just target.
     */
    Unit[] targets;

    // ---- Active mode ----
    byte mode = -1;
    /**
     * Checked at the top of walkSteps and runAttack so calls after completion do nothing.
     */
    public boolean done = false;

    // ---- Position for explode actions ----
    byte startX, startY;

    // ---- Movement fields ----
    Vector steps;               // Vector<byte[]>: the first byte of each entry is a step direction
    /**
     * Step directions copied out of steps at walk start; stepIndex indexes it.
     */
    byte[] directions;
    /**
     * Pixels moved per update; with 16-pixel tiles a speed of 4 takes 4 updates per tile.
     */
    short speed = 4;
    /**
     * When true, the walk does not refresh game.viewState after each move.
     */
    boolean skipUpdate = false;
    /**
     * Disables game input for the walk, re-enables it at the end and moves the cursor onto the
     * mover.
     */
    boolean lockCamera = false;
    /**
     * When false, the walk skips centring the camera and waiting for it and starts moving on the
     * next update.
     */
    boolean pathing = true;
    Unit mover;

    // ---- Scene switch, teleport and walk progress fields ----
    Unit anchor;
    Renderer renderer;
    Unit destination;
    byte stepIndex;
    /**
     * 0 makes the walk centre the view on the mover and set it as game.followedUnit.
     */
    byte kind;

    // ---- Attack fields ----
    Unit leader;       // attacking unit
    Vector members;      // Vector<Unit> of defenders being hit
    Vector memberFlags;     // Vector<Byte>: 1=miss label, 2=hit animation 2, otherwise hit animation 8
    Vector memberDamages; // Vector<Byte>: damage amounts
    Vector memberHps;      // Vector<Byte>: defender hp values shown with the damage numbers
    Vector memberEffectIds;  // Vector<Byte>: effect IDs played on the defenders
    byte extraCount;      // extra damage shown on the leader
    byte extraArg; // value passed with extraCount to showDamage
    boolean critical;              // true if critical hit/special effects

    // ---- Timing ----
    public long startTime;
    /**
     * Set once the attack animation or hit effects finish; the next runAttack call shows all
     * damage numbers once and clears it.
     */
    private boolean needsSetup;
    /**
     * False suppresses the hp bar that showDamage attaches to damage numbers from this action.
     */
    public boolean visible = true;

    // ===========================================================
    //  Construction
    // ===========================================================
    public UnitAction(byte mode)
    {
        this.mode = mode;
    }

    public UnitAction()
    {
        // Mode -1 matches no case in update, so such an action does nothing until mode is set.
        this((byte) -1);
    }

    // ===========================================================
    //  Main update (returns done)
    // ===========================================================
    public final boolean update()
    {
        // Modes without a case leave done unchanged, so update keeps returning its current value.
        switch (mode)
        {
            case 0: // walk
                walkSteps();
                break;

            case 1: // frame counter
                // frameLimit 3 ends on the third update; 0 or less ends on the first.
                if (++frame >= frameLimit) done = true;
                break;

            case 2: // scene switch
                // State 0 centres the view unless screenMode is 20, state 1 waits for the camera
                // and shows renderer, state 2 waits until the canvas is back on game.
                if (state == 0)
                {
                    if (anchor != null && game.screenMode != 20)
                    {
                        game.setViewTile(anchor.tileX, anchor.tileY);
                    }
                    state = 1;
                    break;
                }
                if (state == 1)
                {
                    if (game.cameraReady)
                    {
                        GameCanvas.instance.show(renderer);
                        state = 2;
                    }
                    break;
                }
                if (GameCanvas.instance.screen == game) done = true;
                break;

            case 3: // attack
                runAttack();
                break;

            case 4: // explosion
                // frame starts at 0, so this fires on the first update.
                if (++frame >= 1)
                {
                    game.explodeTile(startX, startY);
                    // Tile to pixel: startX 3 gives x 48.
                    Effect explosion = AnimatedSprite.create(startX * 16, startY * 16, (byte) 40);
                    BattleMap.effects.addElement(explosion);
                    done = true;
                }
                break;

            case 6: // teleport
                // Finishes in a single update.
                game.teleport(leader, destination);
                done = true;
                break;

            case 7: // spell
                runSpell();
                break;
        }
        return done;
    }

    // ===========================================================
    //  Completion helpers
    // ===========================================================
    private final void finish()
    {
        // With kind 0 the mover becomes followedUnit, which the end of walkSteps uses to move the
        // cursor and then clears.
        if (kind == 0) game.followedUnit = mover;
        // State 2 is the moving phase of walkSteps.
        state = 2;
        // Action 1 plays only when there is at least one step; an empty path stops on the next
        // update without it.
        if (directions.length > 0)
        {
            mover.sprite.applyAction(mover, (byte) 1, true);
        }
    }

    // ===========================================================
    //  Walk step animation
    // ===========================================================
    public final void walkSteps()
    {
        if (done) return;

        if (state == 0)
        {
            // Initialization: convert Vector steps to byte array
            directions = new byte[steps.size()];
            for (int i = 0; i < directions.length; i++)
            {
                // Only the first byte of each path node is kept.
                byte[] node = (byte[]) steps.elementAt(i);
                directions[i] = node[0];
            }
            // Dropping steps means a second walk from state 0 would need a new Vector.
            steps = null;

            mover.mode = 1;

            if (lockCamera) game.inputEnabled = false;
            // Without pathing there is no camera wait, so finish moves straight to the moving
            // phase.
            if (!pathing) { finish(); return; }
            if (kind == 0) game.setViewTile(mover.tileX, mover.tileY);
            state = 1;
            return;
        }

        if (state == 1)
        {
            // Moving starts only once the camera has settled on the mover.
            if (game.cameraReady) finish();
            return;
        }

        // Moving phase
        if (stepIndex < directions.length)
        {
            byte tx = mover.tileX;
            byte ty = mover.tileY;
            byte dir = directions[stepIndex];
            byte nextDir = dir;
            // Finds the first direction after the current run of equal ones: {2,2,3} at stepIndex
            // 0 gives dir 2, nextDir 3; a path with no change keeps nextDir equal to dir.
            for (int i = stepIndex; i < directions.length; i++)
            {
                if (directions[i] != dir) { nextDir = directions[i]; break; }
            }

            // 1 right, 2 down, 3 left, 4 up; any other value leaves the target tile equal to the
            // current one.
            switch (dir)
            {
                case 1: tx += 1; break;
                case 2: ty += 1; break;
                case 3: tx -= 1; break;
                case 4: ty -= 1; break;
            }

            // Target pixel position of the next tile, 16 pixels per tile.
            short pixelX = (short)(tx * 16);
            short pixelY = (short)(ty * 16);

            // Move toward the target tile by speed pixels per update
            if (pixelX < mover.sprite.posX)
            {
                mover.sprite.facing = 1;
                mover.sprite.posX -= speed;
                // Clamping stops overshoot: posX 30, target 28, speed 4 gives 26, snapped to 28.
                if (mover.sprite.posX <= pixelX) mover.sprite.posX = pixelX;
            }
            else if (pixelX > mover.sprite.posX)
            {
                mover.sprite.facing = 0;
                mover.sprite.posX += speed;
                if (mover.sprite.posX >= pixelX) mover.sprite.posX = pixelX;
            }
            else if (pixelY < mover.sprite.posY)
            {
                // On vertical moves the sprite turns to face the next horizontal direction ahead,
                // so it already faces the way it will go.
                if (nextDir == 3) mover.sprite.facing = 1;
                else if (nextDir == 1) mover.sprite.facing = 0;

                mover.sprite.posY -= speed;
                if (mover.sprite.posY <= pixelY) mover.sprite.posY = pixelY;
            }
            else if (pixelY > mover.sprite.posY)
            {
                if (nextDir == 3) mover.sprite.facing = 1;
                else if (nextDir == 1) mover.sprite.facing = 0;

                mover.sprite.posY += speed;
                if (mover.sprite.posY >= pixelY) mover.sprite.posY = pixelY;
            }

            if (mover.sprite.posX == pixelX && mover.sprite.posY == pixelY)
            {
                // The unit's tile changes only on arrival, so tileX and tileY lag the sprite
                // during a step.
                mover.tileX = tx;
                mover.tileY = ty;
                stepIndex++;
            }
        }
        else
        {
            // All steps done: the mover's wait is cleared, the idle action 0 plays and stepIndex
            // rewinds.
            mover.wait = 0;
            mover.sprite.applyAction(mover, (byte) 0, true);
            stepIndex = 0;

            if (lockCamera) game.inputEnabled = true;
            // The cursor follows the mover if the walk locked the camera or the mover was being
            // followed.
            if (lockCamera || game.followedUnit == mover)
            {
                game.cursorX = mover.tileX;
                game.cursorY = mover.tileY;
                game.cursor.setPosition(mover.tileX * 16, mover.tileY * 16);
            }
            if (game.followedUnit == mover) game.followedUnit = null;
            done = true;
        }

        // Reapplies the position after every phase so the sprite's drawn place matches posX and
        // posY.
        mover.sprite.setPosition(mover.sprite.posX, mover.sprite.posY);
        if (!skipUpdate) game.viewState = game.updateView(game.viewState);
    }

    // ===========================================================
    //  Attack sequence
    // ===========================================================
    public final void addMember(Unit defender, byte flag, byte damage, byte effectId)
    {
        // Vectors are created lazily, so a fresh action has them null until the first member is
        // added.
        if (members == null) members = new Vector();
        members.addElement(defender);
        if (memberFlags == null) memberFlags = new Vector();
        memberFlags.addElement(new Byte(flag));
        if (memberDamages == null) memberDamages = new Vector();
        if (memberHps == null) memberHps = new Vector();
        memberDamages.addElement(new Byte(damage));
        // The defender's hp at the time of adding is what showDamage later gets as newHp.
        memberHps.addElement(new Byte(defender.hp));
        if (memberEffectIds == null) memberEffectIds = new Vector();
        // An effect id of 0 adds no entry, so memberEffectIds can be shorter than members.
        if (effectId == 0) return;
        memberEffectIds.addElement(new Byte(effectId));
    }

    /**
     * Full attack animation sequence: attacker plays attack anim,
     * hit effects play, then defenders show damage numbers.
     */
    public final void runAttack()
    {
        if (done) return;

        // Runs before the state switch, after the animation or effects set needsSetup, so damage
        // appears in the same call that enters state 4.
        if (needsSetup)
        {
            // Critical hits vibrate for 300 ms.
            if (critical) game.vibrate(300, false);

            for (int i = 0; i < members.size(); i++)
            {
                Unit defender = (Unit) members.elementAt(i);
                // A defender in a different column turns to face away from the leader's facing,
                // i.e. toward the leader; same-column defenders keep their facing.
                if (defender.tileX != leader.tileX)
                {
                    if (leader.sprite.facing == 0) defender.sprite.facing = 1;
                    else defender.sprite.facing = 0;
                }

                byte flag = ((Byte) memberFlags.elementAt(i)).byteValue();
                byte dmg = ((Byte) memberDamages.elementAt(i)).byteValue();
                byte hp = ((Byte) memberHps.elementAt(i)).byteValue();

                if (flag != 1)
                {
                    // Show damage number + play hit animation on defender
                    showDamage(defender, dmg, hp, this, false);
                    defender.sprite.applyAction(defender, (byte) 2, true);

                    if (flag == 2) defender.sprite.kind = 2;
                    else defender.sprite.kind = 8;

                    defender.sprite.loopCount = 1;
                    defender.sprite.shakeTimer = 5;
                }
                else
                {
                    // Miss: show a label above the defender
                    createLabel(defender);
                }
            }

            // The leader gets its own number when extraCount is positive, shown with the critical
            // hit effect.
            if (extraCount > 0) showDamage(leader, extraCount, extraArg, this, true);
            needsSetup = false;
        }

        switch (state)
        {
            case 0: // Init
                game.attackingUnit = leader;
                // The tile below the leader is recorded as the attack tile.
                game.attackTile = game.tileAt(leader.tileX, leader.tileY + 1);

                leader.wait = 0;
                for (int i = 0; i < members.size(); i++)
                {
                    Unit defender = (Unit) members.elementAt(i);
                    defender.wait = 0;
                    if (i == 0)
                    {
                        // Only the first member becomes the defending unit and gets the camera.
                        game.defendingUnit = defender;
                        game.setViewTile(defender.tileX, defender.tileY);
                    }
                }
                game.selectedUnit = null;
                startTime = game.time;
                state = 1;
                return;

            case 1: // Wait for camera
                // Waits without changing startTime until the camera arrives.
                if (!game.cameraReady) return;

                game.inputEnabled = false;
                // Critical attacks use animation 4, others 3.
                int attackAnim = critical ? 4 : 3;
                leader.sprite.applyAction(leader, (byte) attackAnim, true);
                leader.sprite.loopCount = 1;

                // Face the defenders
                for (int i = 0; i < members.size(); i++)
                {
                    Unit defender = (Unit) members.elementAt(i);
                    if (defender.tileX != leader.tileX)
                    {
                        // The last defender outside the leader's column decides which way the
                        // leader faces.
                        if (defender.tileX < leader.tileX) leader.sprite.facing = 1;
                        else leader.sprite.facing = 0;
                    }
                }

                if (critical) game.flash(5, Utils.flashColor);
                startTime = game.time;
                // Attacks go from state 1 straight to 3.
                state = 3;
                return;

            case 3: // Wait for attack animation to finish
                // The animation counts as finished on its last frame or once loopCount reaches 0.
                boolean finished = false;
                byte frame = leader.sprite.currentFrame();
                if (frame >= 0)
                {
                    if (leader.sprite.frameCount() - 1 == frame) finished = true;
                    else if (leader.sprite.loopCount == 0) finished = true;
                }
                else if (leader.sprite.loopCount == 0) finished = true;

                if (!finished) return;

                // With no hit effects queued, damage is shown at once and the return-to-idle wait
                // begins.
                if (memberEffectIds.size() == 0)
                {
                    if (!needsSetup) needsSetup = true;
                    state = 4;
                    return;
                }

                // Spawn hit effects on defenders
                for (int i = 0; i < members.size(); i++)
                {
                    Unit defender = (Unit) members.elementAt(i);
                    byte effectId = ((Byte) memberEffectIds.elementAt(i)).byteValue();
                    // effectId is used both as a sound id and as the kind for the effect frame.
                    SoundPlayer.play(effectId);

                    AnimatedSprite deathEffect = AnimatedSprite.create(defender.sprite.posX, defender.sprite.posY, (byte) 0);
                    int baseFrame = deathEffect.getFrameForKind(effectId, critical);
                    deathEffect.active = true;
                    deathEffect.setFrame(baseFrame);
                    deathEffect.loopCount = 1;
                    deathEffect.setPosition(defender.sprite.posX + 8, defender.sprite.posY + 16);
                    deathEffect.positioned = true;
                    // Stored on the defender so state 6 can poll whether it has finished.
                    defender.companion = deathEffect;
                }
                state = 6;
                return;

            case 4: // Wait before return-to-idle
                // Critical attacks also wait until the blocking effects list is empty.
                if (critical && BattleMap.blockingEffects.size() != 0) return;
                if (leader.sprite.loopCount > 0) return;
                // startTime was last set when the attack animation began, so the 650 ms count
                // includes the animation. A critical attack waits for blocking effects instead of
                // the timer.
                if (!critical && game.time - startTime < 650L) return;

                startTime = game.time;
                leader.sprite.applyAction(leader, (byte) 0, true);
                // loopCount -1 makes the idle animation run with no loop limit.
                leader.sprite.loopCount = -1;
                state = 5;
                startTime = game.time;
                return;

            case 5: // Wait before completion
                // Completion waits for blocking effects to empty and 150 ms to pass.
                if (BattleMap.blockingEffects.size() != 0) return;
                if (game.time - startTime < 150L) return;

                // The canvas is told the action ended before the attack references on game are
                // cleared.
                GameCanvas.instance.onActionDone();
                game.attackingUnit = null;
                game.defendingUnit = null;
                game.attackTile = null;
                done = true;
                return;

            case 6: // Wait for hit effects to finish
                // allDone stays true only when every defender's effect is missing or finished.
                boolean allDone = true;
                for (int i = 0; i < members.size(); i++)
                {
                    Unit defender = (Unit) members.elementAt(i);
                    if (defender.companion == null) continue;

                    // Reuses the frame local from case 3, as a switch shares one scope.
                    frame = defender.companion.currentFrame();
                    if (frame >= 0)
                    {
                        if (defender.companion.frameCount() - 1 != frame && defender.companion.loopCount != 0) allDone = false;
                    }
                    else if (defender.companion.loopCount != 0) allDone = false;
                }
                if (!allDone) return;

                // Hit effects are over, so the next call shows damage and enters state 4.
                if (!needsSetup) needsSetup = true;
                state = 4;
                return;
        }
    }

    // ===========================================================
    //  Label/effect creation
    // ===========================================================
    public final TextEffect createLabel(Unit target)
    {
        // sprite.posX + 8 centres the label on the 16-pixel tile: at x 32 with a 20-pixel label it
        // starts at 30. It sits 12 pixels plus its own height above the sprite.
        int labelX = target.sprite.posX + 8 - (game.missLabel.width >> 1);
        int labelY = target.sprite.posY - 12 - game.missLabel.height;

        // The label is added through BattleMap.spawnLabel with style 6.
        TextEffect label = BattleMap.spawnLabel(game.missLabel, labelX, labelY, 0, 0, -1, 0, (byte) 6);
        // Negative speed makes the label drift by 2 each update.
        label.speed = -2;
        return label;
    }

    /**
     * Creates a floating number on a target.
     * Style 2 with a "+" prefix for positive values, otherwise style 1.
     */
    public static final TextEffect showDamage(Unit target, byte damage, byte newHp, UnitAction self, boolean critical)
    {
        // Positive values become "+5" in style 2; zero or negative stay "0" or "-3" in style 1.
        String text = String.valueOf(damage);
        int colour = 1;
        if (damage > 0)
        {
            text = "+" + text;
            colour = 2;
        }

        TextEffect numEffect = TextEffect.create(text, 0, -3, (byte) colour);
        // Placed at the tile's horizontal centre, 12 pixels above the sprite.
        numEffect.setPosition(target.sprite.posX + 8, target.sprite.posY - 12);

        // Damage is already applied, so the old hp is rebuilt: newHp 12 and damage -3 give 15.
        byte oldHp = (byte)(newHp - damage);
        if (self == null || self.visible)
        {
            // stats[6] serves as the bar's maximum; self null, as in spell damage, always gets a
            // bar.
            TextEffect.attachBar(numEffect, oldHp, newHp, target.stats[6]);
        }
        BattleMap.effects.addElement(numEffect);

        // The critical flag adds hit effect 37 over the target.
        if (critical)
        {
            Effect hitEffect = AnimatedSprite.create(target.sprite.posX, target.sprite.posY, (byte) 37);
            BattleMap.effects.addElement(hitEffect);
        }

        return numEffect;
    }

    /**
     * Plays the death effect on a unit and counts it when its team is 0.
     */
    public static final void killUnit(Unit unit)
    {
        // A null unit is ignored with no effect and no event.
        if (unit == null) return;

        AnimatedSprite explosion = AnimatedSprite.create(unit.sprite.posX, unit.sprite.posY, (byte) 40);
        BattleMap.effects.addElement(explosion);
        // Kept on the unit so later code can tell when its death effect is running.
        unit.deathSprite = explosion;

        if (unit.team == 0)
        {
            // Team 0 deaths are counted up to a cap of 100.
            if (game.killCount < 100) game.killCount++;
        }
        // Units whose species type is 5 use variant 3 of the explosion.
        if (unit.species.type == 5) explosion.variant = 3;
        // Event 51 is raised for every unit killed here, whatever its team.
        Scene.notifyEvent((byte) 51);
    }

    // ===========================================================
    //  Spell animation
    // ===========================================================
    public final void runSpell()
    {
        // Unlike walkSteps and runAttack, there is no done guard; state 5 runs again on each extra
        // call.
        switch (state)
        {
            case 0: // Init
                attacker.wait = 0;
                game.selectedUnit = null;
                game.castingUnit = attacker;
                game.setViewTile(target.tileX, target.tileY);

                // A nonzero attribute 7 makes an area spell that resets and marks the area map;
                // area spells keep whatever critical already holds.
                if (Unit.getCardValue(skill, 7) != 0)
                {
                    // The area is found around target with mode 2 and the skill's reach; areaMap
                    // is cleared to 0 before the attacker marks it.
                    targets = game.unitsInArea(target, -1, -1, (byte) 2, skill);
                    game.fillMap(game.areaMap, 0);
                    attacker.markRange(game.areaMap, target.tileX, target.tileY, -1, -1, skill);
                }
                else
                {
                    // Only single-target spells roll critical, against attacker.stats[5].
                    critical = Utils.random(100) < attacker.stats[5];
                    targets = new Unit[1];
                    targets[0] = target;
                }

                startTime = game.time;
                state = 1;
                return;

            case 1: // Wait for camera
                if (!game.cameraReady)
                {
                    // startTime is reset on each update until the camera is ready, so the 300 ms
                    // delay counts from arrival.
                    startTime = game.time;
                    return;
                }
                if (game.time - startTime < 300L) return;
                // Scrolling stays off for the rest of the spell; nothing here turns it back on.
                game.scrollEnabled = false;
                state = 2;
                return;

            case 2: // Play spell cast animation
                game.inputEnabled = false;
                // Cast animation 24 for critical, 23 otherwise, found by findIndex and set
                // directly rather than through applyAction.
                int castAnim = critical ? 24 : 23;
                attacker.sprite.setFrame((int) attacker.sprite.findIndex(castAnim));
                attacker.sprite.loopCount = 1;
                attacker.sprite.kind = 8;

                if (critical) game.flash(5, Utils.flashColor);
                state = 3;
                return;

            case 3: // Wait for cast animation to finish
                boolean finished = false;
                byte frame = attacker.sprite.currentFrame();
                if (frame >= 0)
                {
                    if (attacker.sprite.frameCount() - 1 == frame) finished = true;
                    else if (attacker.sprite.loopCount == 0) finished = true;
                }
                else if (attacker.sprite.loopCount == 0) finished = true;

                if (!finished) return;

                // Apply spell damage
                for (int i = 0; i < targets.length; i++)
                {
                    // Damage is computed separately for each target with no defender card.
                    int spellDmg = Unit.computeAttackDamage(attacker, skill, null, critical);
                    // Only the upper bound stats[6] is enforced: hp 18, cap 20 and damage 5
                    // give damage 2 and hp 20. Sums below zero are not clamped.
                    if (targets[i].hp + spellDmg > targets[i].stats[6])
                    {
                        spellDmg = targets[i].stats[6] - targets[i].hp;
                    }
                    targets[i].hp = (byte)(targets[i].hp + spellDmg);
                    // Each number is shown with its hit effect and with a bar, as self is null.
                    showDamage(targets[i], (byte) spellDmg, targets[i].hp, null, true);
                }
                state = 4;
                return;

            case 4: // Wait for damage numbers + return to idle
                // Waits for all blocking effects, including the damage numbers, to clear.
                if (BattleMap.blockingEffects.size() != 0) return;

                attacker.sprite.applyAction(attacker, (byte) 0, true);
                attacker.sprite.loopCount = -1;
                state = 5;
                return;

            case 5: // Finish
                // Only the primary target is refreshed, not every unit in an area.
                game.refreshUnit(target);
                // The attacker's turn ends before game.endAction closes out the action.
                attacker.endTurn();
                game.endAction();
                done = true;
                return;
        }
    }
}
