/*
 * Runs each tick's behavior for several kinds of enemy and projectile, picked on every update by
 * ObjectTypes.codes[typeId]: a walking fighter driven by weighted random choices, a hovering
 * shooter, a charging and strafing boss with a health bar, a homing flyer, a hazard that switches
 * between two actions, a spawner working past the view edges, and a projectile. Most branches
 * first handle flag 1074266112 with one-time setup from getParam values, then flag 1074790400 by
 * choosing a dying or hurt behavior, then step the current behavior and move. enterBehavior maps
 * behavior numbers to animation actions through stateTable, and think picks the fighter's next
 * behavior from one random roll. The branches share the inherited data, stats, timer and rect
 * fields, and GameCanvas.levelPlayer is the usual target. resolveGrabs pairs a temporary velocity
 * bonus with grab to hold on to or let go of nearby actors.
 */
package unnamed;

import game.Collision;
import game.GameCanvas;

public final class Monster extends Entity {

/**
 * When true, update returns false right after super.update, so no type logic or movement runs for
 * any Monster.
 */
public static boolean paused;

/**
 * Cut-offs against one 0-100 roll in think; A, B and C are tested in that order, so each must be
 * larger than the one before it to ever win.
 */
private short chanceAttackA;
private short chanceAttackB;
private short chanceAttackC;

/**
 * Tested only when no attack cut-off matched; the roll then already exceeds every attack cut-off,
 * so an idle cut-off at or below the largest attack one can never be chosen.
 */
private short chanceIdleA;
private short chanceIdleB;
private short chanceIdleC;
private short chanceIdleD;
private short chanceIdleE;

/**
 * Chance passed to roll after the last hurt action, tried only when the retreat test did not
 * succeed.
 */
private short chanceFlee;

/**
 * Chance used by think to turn around and walk when the player is outside both ranges; 40 applies
 * until type 100 setup reads param 16424.
 */
private short fleeThreshold = 40;

/**
 * Behavior 11 needs both a roll within chanceRetreat and health stats[0] at or below
 * retreatHealth.
 */
private short chanceRetreat;
private short retreatHealth;

/**
 * Chance, rolled once per hurt sequence while the hurt action is 0 or 1, to counter at once with
 * an attack.
 */
private short chanceRush;

/**
 * Wait limits for behaviors 1 (A), 9 (B), 2 (C) and 0 (D). Timer grows by getSpeed and the limit
 * is scaled by the same speed, so the count of updates does not depend on speed: waitTicksD 30 at
 * speed 2 ends idle after 30 updates from a timer of 0, at timer 60.
 */
private short waitTicksA;
private short waitTicksB;
private short waitTicksC;
private short waitTicksD;

/**
 * Attack picked by think (0 to 2); enterBehavior reads it to choose the action from stateTable row
 * 3, and a rush attack reuses the last value.
 */
private short attackIndex;
/**
 * Reach passed to inRange for the picked attack, copied from attackReachA, B or C by
 * selectAttackReach.
 */
private short attackReach;
private short attackReachA;
private short attackReachB;
private short attackReachC;

/**
 * rangeNear gates turning toward the player and choices 2 and 9 in think; rangeFar diverts walk
 * choices 1 and 2 into behavior 9.
 */
private short rangeNear;
private short rangeFar;

/**
 * Actions indexed by behavior: most rows hold the single action enterBehavior sets, row 3 the
 * three attack actions, row 4 the two death stages and row 5 the hurt actions and their
 * follow-ups. No case of enterBehavior reads the empty row 6.
 */
private static int stateTable[][] = {
	{ 4, 5 }, { 6 }, { 7 }, { 8, 9, 10 }, { 21, 23 }, { 0, 1, 2, 18, 20 },
	{ }, { 14 }, { 19 }, { 6 }, { -1 }
};

/**
 * Limits the rush roll in the hurt behavior to one per sequence; cleared on the roll and set again
 * when the hurt animation ends.
 */
private boolean rushReady = true;

public static short slotIdle = 0;
/**
 * data index holding the id of an actor with type code 306 that a category 49 projectile passes
 * through.
 */
public static short slotParent = 1;

/**
 * data indices used by type 105: which pass to fly, how many shots were dropped this pass, and how
 * many hurts have happened since the last pass.
 */
private static int slotPass = 0;
private static int slotDrops = 1;
private static int slotHurts = 2;

/**
 * With attribute 8 the monster starts hidden and stopped with extra flag bits set; stats are
 * zeroed before super.init runs.
 */
public final void init() {
	if(hasAttribute(8)) {
		hide();
		stop();
		flags |= 0x1000001;
	}
	for(int i = 0; i < stats.length; i++)
		stats[i] = 0;
	super.init();
}

/**
 * Changes behavior without the action lookup of enterBehavior; always returns false.
 */
public final boolean setBehavior(int behavior) {
	super.setBehavior(behavior);
	return false;
}

/**
 * Returns false when super.update refuses the tick or while paused; otherwise runs the branch for
 * this type code, clears dirty and returns true. Breaking out of dispatch from a nested loop skips
 * the rest of that branch but still reaches these last steps.
 */
public final boolean update() {
	if(!super.update())
		return false;
	
	if(paused)
		return false;
	
	dispatch:
	switch(ObjectTypes.codes[typeId]) {
	case 100:
	{
		// Setup: health scaling uses the player's stats[19] when GameCanvas flag 16 is set, else
		// param 16410, and every AI parameter is read before think picks the first behavior.
		if(testFlag(1074266112)) {
			clearFlag(1074266112);
			prepare();
			int percent = GameCanvas.hasFlag((byte) 16) ? GameCanvas.levelPlayer.stats[19] : getParam(16410);
			stats[37] = getParam(16411);
			scaleStats(percent);
			chanceAttackA = getParam(16412);
			chanceAttackB = getParam(16413);
			chanceAttackC = getParam(16414);
			chanceIdleA = getParam(16415);
			chanceIdleB = getParam(16416);
			chanceIdleC = getParam(16417);
			chanceIdleD = getParam(16418);
			chanceIdleE = getParam(16419);
			attackRange = getParam(16420);
			chanceRush = getParam(16421);
			chanceFlee = getParam(16422);
			chanceRetreat = getParam(16423);
			fleeThreshold = getParam(16424);
			retreatHealth = getParam(16425);
			waitTicksA = getParam(16426);
			waitTicksB = getParam(16427);
			waitTicksC = getParam(16428);
			waitTicksD = getParam(16429);
			rangeNear = getParam(16430);
			attackReachA = getParam(16431);
			attackReachB = getParam(16432);
			attackReachC = getParam(16433);
			rangeFar = getParam(16434);
			hitCounts[0] = getParam(16436);
			sharedValue = getParam(16435);
			think();
			
			// These categories get the boss health bar, sized from stats[1].
			if(category == 12 || category == 13
				|| category == 15 || category == 16
				|| category == -1)
			{
				Hud.showBossBar(stats[1]);
			}
		}
		else {
			// Hit reaction: no health left starts the two-stage death, a set retreating field
			// switches to behavior 7, and otherwise behavior 5 keeps the current action.
			if(testFlag(1074790400)) {
				if(stats[0] <= 0) {
					enterBehavior(4, true);
					// A positive param 16437 flashes the screen red for 16 ticks and sets the
					// dialog flag, which the second death stage clears again.
					if(getParam(16437) > 0) {
						GameCanvas.flashTimer = 16;
						GameCanvas.flashInterval = 3;
						GameCanvas.flashColor = 0xff0000;
						GameFlags.dialogOpen = true;
					}
				} else if(retreating) {
					retreating = false;
					enterBehavior(7, true);
				}
				else
					super.setBehavior(5);
				
				clearFlag(1074790400);
				// Animation bit 4 is cleared so the new state waits for it afresh, and the monster
				// turns to face the player.
				animation.clear(4);
				animation.set(8);
				
				if((!isFacing(GameCanvas.levelPlayer))) {
					turnAround();
				}
			}
			
			if(category == 12 || category == 13
				|| category == 15 || category == 16
				|| category == -1) {
				Hud.updateBossBar(stats[0]);
			}
			
			animate(0);
			switch(behavior) {
			case 0:
				// Idle turns toward a player within rangeNear, then thinks after waitTicksD scaled
				// ticks.
				timer += getSpeed();
				if(!isFacing(GameCanvas.levelPlayer) && inRange(rangeNear, false))
					turnAround();
				if(timer >= waitTicksD * getSpeed())
					think();
				break;
			case 1:
				timer += getSpeed();
				// The walk behaviors turn around wherever atEdge reports an edge and think again
				// after their wait.
				if(atEdge())
					turnAround();
				if(timer >= waitTicksA * getSpeed())
					think();
				break;
			case 2:
				timer += getSpeed();
				if(atEdge())
					turnAround();
				if(timer >= waitTicksC * getSpeed())
					think();
				break;
			// Attack: fires the attack event on frame 5
			case 3:
				// Thinks once animation bit 4 is set. With a projectile type in param 16438 only
				// key frames act: frame 5 spawns the projectile at the corner of box 2 carrying
				// this monster's stats with stats[0] and stats[6] zeroed, and other key frames
				// call endAttack. A negative param calls endAttack on every tick.
				if(animation.isSet(4)) {
					think();
				}
				if(getParam(16438) >= 0) {
					if(!atKeyFrame())
						break;
					if(getFrame() == 5) {
						getBox(2, rect);
						Entity e = spawn(getParam(16438), rect[0] << 8, rect[1] << 8, getDirection() == -1);
						if(e != null) {
							System.arraycopy(stats, 0, e.stats, 0, stats.length);
							e.stats[6] = 0;
							e.stats[0] = 0;
						}
						break;
					}
				}
				endAttack();
				break;
			case 4:
				if(animation.isSet(4)) {
					// First death stage (action 21) moves on to action 23, sets flag bits and
					// calls Hud.setBar(0, 14); the end of any later animation removes the monster.
					if(action == stateTable[4][0]) {
							
						setAction(stateTable[4][1]);
						setFlag(1075838976);
						if(category == 12 || category == 13
							|| category == 15 || category == 16
							|| category == -1)
						{
							Hud.setBar(0, 14);
						}
							
						if(getParam(16437) > 0) {
							GameFlags.dialogOpen = false;
						}
					}
					else
						remove(false);
				}
				break;
			case 5:
				// Hurt actions 0 and 1 may turn into an immediate counter: stun 10 and behavior 3
				// with the last attackIndex, rolled once per sequence through rushReady.
				if(action == stateTable[5][0]
					|| action == stateTable[5][1]) {
					boolean rush = false;
					if(rushReady) {
						rushReady = false;
						if(Collision.random(0,100) <= chanceRush) {
							rush = true;
							stun = 10;
						}
					}
							
					if(rush) {
						enterBehavior(3, true);
						break;
					}
				}
						
				// When the hurt animation ends, actions 0 and 1 return to idle, while action 2
				// chains through 20 to 18; after 18 the monster retreats (11), flees (8) or idles.
				// The retreat roll is taken even when health is above retreatHealth.
				if(animation.isSet(4)) {
					rushReady = true;
					if(action == stateTable[5][0]
						|| action == stateTable[5][1]
						)
					{
						enterBehavior(0, true);
						animation.clear(8);
					} else if(action == stateTable[5][2]) {
						setAction(stateTable[5][4]);
					} else if(action == stateTable[5][4]) {
						setAction(stateTable[5][3]);
					} else if(action == stateTable[5][3]) {
						if(roll(chanceRetreat) && stats[0] <= retreatHealth)
							enterBehavior(11, true);
						else if(roll(chanceFlee))
							enterBehavior(8, true);
						else
							enterBehavior(0, true);
					}
				}
				break;
			case 7:
				// Behavior 7 waits for its animation bit, then thinks.
				if(animation.isSet(4)) {
					think();
				}
				break;
			case 8:
				// Thinks on the first tick that timer is 0 or more.
				timer++;
				if(timer >= 0) {
					think();
				}
				break;
			case 9:
				// Waits waitTicksB scaled ticks, but ends early as soon as the monster is grounded
				// or defrosting.
				timer += getSpeed();
				if(timer < (waitTicksB * getSpeed()) && !defrosting && !grounded)
					break;
				think();
				break;
			case 11:
				// Retreat ends in removal once the box from targetRect(sightBox) no longer
				// overlaps the camera view.
				boolean over = Collision.rectsOverlap(Camera.viewRect, targetRect(sightBox, rect));
				
				if(!over) {
					remove(false);
				}
				break;
			}
			
			// move is skipped while testFlag(-2147483520) holds; a locked camera keeps the monster
			// inside Camera.bounds.
			if(!testFlag(-2147483520))
				move();
				
			if(Camera.locked && !testFlag(-2147483520))
				clampTo(Camera.bounds);
		}
	}
	break;
	case 102:
	{
		// Action 6 is a spawned shot: after skipping its setup tick it flies on velX and velY plus
		// acceleration, and on touching the player deals stats[4] and removes itself.
		if(action == 6) {
			if(testFlag(1074266112)) {
				clearFlag(1074266112);
				break;
			}
			
			velX += accX;
			velY += accY;
			posX += velX;
			posY += velY;
			
			if((collides(GameCanvas.levelPlayer))) {
				if(GameCanvas.levelPlayer.takeDamage(stats[4])) {
					GameCanvas.levelPlayer.setAction(0);
				}
				remove(false);
			}
		} else {
			// Setup scales stats like type 100, starts behavior 0 and picks a hover offset.
			if(testFlag(1074266112)) {
				int percent = GameCanvas.hasFlag((byte) 16) ? GameCanvas.levelPlayer.stats[19] : getParam(16410);
				stats[37] = getParam(16411);
				scaleStats(percent);
				clearFlag(1074266112);
				super.setBehavior(0);
				randomizeOffset();
				break;
			}
			
			// A lethal hit starts behavior 4 with action 5; a non-lethal hit changes nothing here.
			if(testFlag(1074790400)) {
				if(stats[0] <= 0) {
					super.setBehavior(4);
					setAction(5);
				}
				clearFlag(1074790400);
			}
			
			Entity t = GameCanvas.levelPlayer;
			t.getBox(1, rect);
			// Player box 1 is converted to position units by shifting left 8. The target sits
			// data[2] units to this monster's side of the player's center and data[3] above the
			// box bottom; with data[2] 70 and the monster left of center, targetX is centerX minus
			// 17920.
			int centerX = (rect[0] + rect[2]) / 2 << 8;
			int centerY = (rect[1] + rect[3]) / 2 << 8;
			int bottom = rect[3] << 8;
			// Hover point beside the player, offset by the randomized slots
			int targetX = centerX + ((posX <= centerX ? -data[2] : data[2]) << 8);
			int targetY = bottom - (data[3] << 8);
			setFlag(-2147483392);
			
			if(stats[0] > 0)
				face(t);
			
			timer++;
			
			// While isOffScreen(80, 80) holds, no behavior step or movement runs, so the monster
			// stays where it is.
			if(!isOffScreen(80, 80)) {
				switch(behavior)
				{
					case 0:
					{
						// Flies at speed 4 toward the target while farther than one step plus 256,
						// except that it holds still while the player's posY is greater than its
						// own and the player's velY is negative. Once close, with the player alive
						// and timer at 20 or more, it stops and enters behavior 9.
						if(Collision.distance(targetX - posX, targetY - posY) > Collision.distance(velX, velY) + 256) {
							if(t.posY > posY && t.velY < 0) {
								accX = 0;
								velX = 0;
								accY = 0;
								velY = 0;
								break;
							}
							int angle = Collision.angle(targetX - posX, targetY - posY);
							velX = Collision.cos(4, angle) << 8;
							velY = Collision.sin(4, angle) << 8;
							break;
						}
						if(t.stats[0] > 0 && timer >= 20) {
							super.setBehavior(9);
							velY = 0;
							velX = 0;
							accY = 0;
							accX = 0;
						}
					}
					break;
					case 3:
					{
						// While box 2 is not empty, every tick spawns a shot from its corner aimed
						// at the player's center at speed 17 with a 100-tick life; when the
						// animation ends it returns to behavior 0 with a new offset.
						getBox(2, rect);
						if(rect[0] != rect[2] && rect[1] != rect[3]) {
							int angle = Collision.angle(centerX - (rect[0] << 8), centerY - (rect[1] << 8));
							Entity e = spawn(getParam(16438), rect[0] << 8, rect[1] << 8, getDirection() == -1);
							if(e != null) {
								e.velX = Collision.cos(17, angle)  << 8;
								e.velY = Collision.sin(17, angle)  << 8;
								e.lifeTicks = 100;
								System.arraycopy(stats, 0, e.stats, 0, stats.length);
								e.stats[6] = 0;
								e.stats[0] = 0;
							}
						}
						if(animation.isSet(4)) {
							super.setBehavior(0);
							setAction(3);
							randomizeOffset();
						}
					}
					break;
					case 4:
						// Removed when the animation ends or isOffScreen(10, 10); only the
						// off-screen case skips the position update below.
						if(animation.isSet(4))
							remove(false);
						if(isOffScreen(10, 10)) {
							remove(false);
							break dispatch;
						}
					break;
					case 9:
						// Starts firing (behavior 3, action 4) once timer reaches 15.
						if(timer >= 15) {
							super.setBehavior(3);
							setAction(4);
						}
					break;
				}
				
				velX += accX;
				velY += accY;
				posX += velX;
				posY += velY;
			}
		}
	}
	break;
	case 105:
	{
		Player t = GameCanvas.levelPlayer;
		if (action == 33)
		{
			if (testFlag(1074266112)) {
				clearFlag(1074266112);
				break;
			}
			if (collides(t) && t.takeDamage(stats[4])) t.setAction(0);
			move();
			if (landed) remove(false);
			break;
		}
		if (action == 32)
		{
			if (testFlag(1074266112)) {
				clearFlag(1074266112);
				break;
			}
			if (collides(t) && t.takeDamage(stats[4])) t.setAction(0);
			move();
			getBox(1, rect);
			if (!landed && !collided) break;
			remove(false);
			break;
		}
		
		if (testFlag(1074266112)) {
			int percent = getParam(16410);
			stats[37] = getParam(16411);
			scaleStats(percent);
			
			clearFlag(1074266112);
			super.setBehavior(0);
			flags &= ~1;
			prepare();
			Hud.showBossBar(stats[1]);
			break;
		}
		
		if (testFlag(1074790400))
		{
			if (stats[0] <= 0)
			{
				super.setBehavior(4);
				setAction(21);

				if (getParam(16437) > 0) {
					GameCanvas.flashTimer = 16;
					GameCanvas.flashInterval = 3;
					GameCanvas.flashColor = 0xff0000;
					GameFlags.dialogOpen = true;
				}
			} else {
				super.setBehavior(5);
			}
			clearFlag(1074790400);
		}

		boolean allowAI = animation.isSet(4);
		timer++;
		Hud.updateBossBar(stats[0]);
		switch (behavior)
		{
			case 0:
			// Facing the player, one 0-100 roll charges below 35, starts a pass below 80, and
			// otherwise clears bit 4 so allowAI stays false until it is set again. A second roll
			// above 50 picks pass 0 with its drop count reset; rolls of 50 then 60 start pass 0.
			if (allowAI)
			{
				if (!isFacing(t)) turnAround();
				int a = Collision.random(0, 100);
				if (a < 35)
				{
					super.setBehavior(1);
					setAction(6);
				}
				else if (a < 80)
				{
					super.setBehavior(10);
					resetTimer();
					face(t);
					setAction(25);
					data[slotHurts] = 0;
					
					a = Collision.random(0, 100);
					if (a > 50)
					{
						// data[slotPass] picks the pass. A value of 0 chases the player and drops shots
						// (action 28), and 1 flies toward cameraX and fires an aimed shot (action
						// 8).
						data[slotPass] = 0;
						data[slotDrops] = 0;
					}
					else
					{
						data[slotPass] = 1;
					}
				}
				else
				{
					animation.clear(4);
				}
			}
			break;
			
			case 1:
			// Contact damage each tick; once no longer facing the player it brakes in behavior 9
			// with accX = -velX / 15, so velX 1792 gives accX -119.
			stun = 1;
			if (collides(t)) {
				if (t.takeDamage(stats[4])) t.setAction(0);
			}
			if(!isFacing(t))
			{
				super.setBehavior(9);
				accX = -velX / 15;
			}
			break;
			
			case 4:
			if (allowAI)
			{
				if (action == 21) {
					setAction(34);
					setFlag(1075838976);
					Hud.setBar(0, 14);
						if (getParam(16437) > 0) {
							GameFlags.dialogOpen = false;
						}
				} else {
					remove(false);
				}
			}
			break;
			
			case 5:
			// Action 2 chains to 20; finishing 20, or any hurt after three counted ones, starts a
			// new pass. Other hurts return to idle and add one to the count, so the fourth such
			// hurt in a row starts a pass.
			if (allowAI)
			{
				if (action == 2) {
					setAction(20);
				}
				else if(action == 20 || data[slotHurts] >= 3)
				{
					super.setBehavior(10);
					resetTimer();
					setAction(25);
					data[slotHurts] = 0;
					
					int a = Collision.random(0, 100);
					if (a > 50)
					{
						data[slotPass] = 0;
						data[slotDrops] = 0;
					}
					else
					{
						data[slotPass] = 1;
					}
				}
				else
				{
					super.setBehavior(0);
					setAction(4);
					data[slotHurts]++;
				}
			}
			break;

			
			case 9:
			// Braking lasts until |velX| falls to 300 or the boss is grounded.
			if (Math.abs(velX) > 300 && !grounded) {
				break;
			}
			super.setBehavior(0);
			setAction(4);
			break;
			
			case 10:
			stun = 1;
				
			// Windup: action 25 until bit 4, then 26 for 23 ticks, then behavior 11 with action 27
			// and the first steering step of the chosen pass.
			if (action == 25)
			{
				if (allowAI)
				{
					setAction(26);
					timer = 0;
				}
			}
			else if (action == 26)
			{
				if (timer >= 23)
				{
					super.setBehavior(11);
					
					setAction(27);
					if (data[slotPass] == 0)
					{
						// Pass 0 steers at 7 << 8 toward the player's x until the gap is within
						// velX, then drops shots; pass 1 compares Camera.x with posX >> 8, both in
						// unshifted units, and fires action 8 once within 15.
						int diff = t.posX - posX;
						if (Math.abs(diff) > velX) {
							if (diff > 0) velX = 7 << 8; else velX = -7 << 8;
							break;
						}
						setAction(28);
					}
					else
					{
						int diff = (Camera.x - (posX >> 8));
						if (Math.abs(diff) < 15) {
							setAction(8);
							break;
						}
						if (diff > 0) velX = 7 << 8; else velX = -7 << 8;
					}
				}
			}
			break;

			case 11:
			stun = 1;
			if (action == 27)
			{
				// Pass 1 also fires once timer passes 60, counted from the start of action 26,
				// even if it never came within 20 of Camera.x.
				if (data[slotPass] == 0)
				{
					int diff = t.posX - posX;
					if (Math.abs(diff) > velX) {
						if (diff > 0) velX = 7 << 8; else velX = -7 << 8;
						break;
					}
					setAction(28);
				}
				else
				{
					int diff = (Camera.x - (posX >> 8));
					if (Math.abs(diff) < 20 || timer > 60) {
						setAction(8);
					}
				}
			}
			else if (action == 28)
			{
				// Each key frame of action 28 drops a shot with action 33 falling at 4352, which
				// equals 17 << 8. After four drop animations the pass ends in behavior 12 with
				// action 29; until then it returns to chasing with action 27.
				if (atKeyFrame())
				{
					getBox(2, rect);
					Entity e = spawn(getParam(16438), rect[0] << 8, rect[1] << 8, false);
					if (e != null) {
						e.setAction(33);
						e.velY = 4352;
						System.arraycopy(stats, 0, e.stats, 0, stats.length);
						e.stats[6] = 0;
						e.stats[0] = 0;
					}
				}
				if (allowAI)
				{
					data[slotDrops]++;
					if (data[slotDrops] >= 4) {
						super.setBehavior(12);
						face(t);
						setAction(29);
						break;
					}
					setAction(27);
				}
			}
			else if (action == 8)
			{
				// Each key frame of action 8 fires one shot at speed 18 aimed 7680 above the
				// player's posY, then the boss lands through behavior 12 with action 30.
				if (atKeyFrame())
				{
					getBox(2, rect);
					Entity e = spawn(getParam(16438), rect[0] << 8, rect[1] << 8, false);
					if (e != null) {
						e.setAction(32);
						int angle = Collision.angle(t.posX - posX, t.posY - 7680 - posY);
						e.velX = Collision.cos(18, angle)  << 8;
						e.velY = Collision.sin(18, angle)  << 8;
						System.arraycopy(stats, 0, e.stats, 0, stats.length);
						e.stats[6] = 0;
						e.stats[0] = 0;
					}
				}
				if (allowAI)
				{
					super.setBehavior(12);
					face(t);
					setAction(30);
				}
			}
			break;

			case 12:
			stun = 1;
			// Landing sequence: action 29 until bit 4, 30 until landed, 31 until bit 4, then idle
			// with action 4.
			if (action == 29)
			{
				if (allowAI)
				{
					setAction(30);
				}
			}
			else if (action == 30)
			{
				if (landed)
				{
					setAction(31);
				}
			}
			else if (action == 31)
			{
				if (allowAI)
				{
					super.setBehavior(0);
					setAction(4);
				}
			}
			break;
		}
		
		if(!testFlag(-2147483520))
			move();
	}
	break;
	case 106:
	{
		// Setup reads params 16408 and 16409 instead of 16410 and 16411; with a sightBox it clears
		// flag -2147483640 so behavior 0 waits for canSee.
		if (testFlag(1074266112)) {
			int percent = GameCanvas.hasFlag((byte) 16) ? GameCanvas.levelPlayer.stats[19] : getParam(16408);
			stats[37] = getParam(16409);
			scaleStats(percent);
			clearFlag(1074266112);
			super.setBehavior(0);
			clearFlag(1074266112);
			setAction(3);
			if (sightBox >= 0)
				clearFlag(-2147483640);
			break;
		}
		
		if (testFlag(1074790400))
		{
			if (stats[0] <= 0) {
				super.setBehavior(4);
				setAction(5);
			} else {
				super.setBehavior(5);
			}
			clearFlag(1074790400);
		}
		setFlag(-2147483392);
		
		Player t = GameCanvas.levelPlayer;
		
		timer++;

		// Faces the player on every tick, even while dying.
		face(t);
		
		switch (behavior)
		{
			case 0:
			{
				// While the flag is clear and sightBox >= 0, the monster stays put until canSee
				// finds the player.
				if (!testFlag(-2147483640) && sightBox >= 0) {
					if (canSee(t)) {
						setFlag(-2147483640);
						setAction(3);
					}
					break;
				}
				if (action == 3) {
					if (animation.isSet(4))
						setAction(4);
					break;
				}
				// Flies at speed 3 toward the player's box center. On contact it reverses and
				// triples its velocity and sets acceleration to a fifteenth of that in the
				// opposite direction: velX 768 becomes -2304 with accX 153.
				t.getBox(1, rect);
				int centerX = (rect[0] + rect[2]) / 2 << 8;
				int centerY = (rect[1] + rect[3]) / 2 << 8;
				int angle = Collision.angle(centerX - posX, centerY - posY);
				velX = Collision.cos(3, angle) << 8;
				velY = Collision.sin(3, angle) << 8;
				if (collides(t)) {
					if (t.takeDamage(stats[4])) {
						t.setAction(0);
					}
					// Bounce back off the player and slow down again
					super.setBehavior(9);
					velX = -velX * 3;
					velY = -velY * 3;
					accX = -velX / 15;
					accY = -velY / 15;
				}
			}
			break;
			case 4:
				if (animation.isSet(4))
					remove(false);
			break;
			case 5:
				if (animation.isSet(4)) {
					setAction(4);
					super.setBehavior(0);
				}
			break;
			case 9:
				// The bounce ends once, on either axis, the acceleration no longer opposes a
				// nonzero velocity, such as velX turning positive while accX is positive; an axis
				// with zero velocity never ends it.
				if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0 || velX < 0 && accX <= 0
						|| velX > 0 && accX >= 0) {
					super.setBehavior(0);
					accX = 0;
					accY = 0;
				}
			break;
		}
		
		// Integrates on every tick without calling move.
		velX += accX;
		velY += accY;
		posX += velX;
		posY += velY;
	}
	break;
	case 300:
	{
		// Alternates actions 0 and 1 each time bit 4 sets; only action 1 damages a touching
		// player, by param 16399.
		if(action == 0) {
			if(animation.isSet(4)) {
				setAction(1);
			}
		} else if(action == 1) {
			if(collides(GameCanvas.levelPlayer)) {
				if(GameCanvas.levelPlayer.takeDamage(getParam(16399))) {
					GameCanvas.levelPlayer.setAction(0);
				}
			}
			if(animation.isSet(4)) {
				setAction(0);
			}
		}
	}
	break;
	case 410:
	{
		if(testFlag(1074266112)) {
			clearFlag(1074266112);
			break;
		}
		
		timer++;
		// After param 16400 ticks, and while data[0] is below param 16401, spawns type param 16399
		// 30 units past the left and/or right edge of the view at this posY. The timer resets even
		// when spawn returns null, and two spawns in one tick can lift data[0] one past the cap,
		// from 4 to 6 with a cap of 5.
		if(timer >= getParam(16400) && data[0] < getParam(16401)) {
			if(getParam(16402) > 0) {
				Entity temp = spawn(getParam(16399), (Camera.viewRect[0] - 30) << 8, posY, getDirection() == -1);
				timer = 0;
				if(temp != null)
					data[0]++;
			}
			if(getParam(16403) > 0) {
				Entity temp = spawn(getParam(16399), (Camera.viewRect[2] + 30)  << 8, posY, getDirection() == -1);
				timer = 0;
				if(temp != null)
					data[0]++;
			}
		}
	}
	break;
	case 500:
	{
		Entity t = GameCanvas.levelPlayer;

		if (testFlag(1074266112)) {
			clearFlag(1074266112);
			break;
		}
		
		// Actions 4 and 15 only wait for the animation before removal.
		if (action == 4 || action == 15) {
			if (animation.isSet(4)) {
				remove(false);
			}
			break;
		}

		// Nonzero data[0]: the shot tests every active actor. Code 406 at action 0 and code 306
		// are flagged and stop shots below action 11; codes 305 and 301 stop actions 9 and 10, and
		// 304 does the same and is also flagged.
		if (data[0] != 0) {
			for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
				Entity b = GameCanvas.actors[i];
				if (ObjectTypes.codes[b.typeId] == 406) {
					if (b.action == 0 && collides(b) && action < 11) {
						b.setFlag(1074790400);
						setAction(4);
						break dispatch;
					}
				} else if (ObjectTypes.codes[b.typeId] == 305 || ObjectTypes.codes[b.typeId] == 301) {
					if (action == 9 || action == 10) {
						if (collides(b)) {
							setAction(4);
							break dispatch;
						}
					}
				} else if (ObjectTypes.codes[b.typeId] == 304) {
					if (action == 9 || action == 10) {
						if (collides(b)) {
							b.setFlag(1074790400);
							setAction(4);
							break dispatch;
						}
					}
				} else if (ObjectTypes.codes[b.typeId] == 306) {
					if (collides(b) && action < 11) {
						b.setFlag(1074790400);
						setAction(4);
						break dispatch;
					}
				}
				// Actors with mask bit 1 that are alive, have stun at 0 or less and pass
				// testFlag(-2147483640) take stats[4]. Actions below 4 and 9 or 10 stagger the
				// target and end at impact 4, actions 11 to 14 end at 15, and other actions keep
				// flying. This break leaves only the loop, so movement below still runs.
				if ((ObjectTypes.masks[b.typeId] & 1) != 0) {
					if (b.stats[0] > 0 && b.stun <= 0 && b.testFlag(-2147483640)) {
						if (collides(b)) {
							if (b.takeDamage(stats[4])) {
								if (action >= 11 && action <= 14) {
									boolean hasHit = canHit(b, 0);
									if (!hasHit) {
										if (!b.checked[0]) b.setAction(0);
									}
								}

								if (action < 4 || action == 9 || action == 10) {
									b.stagger(0);
									b.setAction(0);
								}
							}

							if (action < 4 || action == 9 || action == 10) {
								setAction(4);
								break;
							}

							if (action >= 11 && action <= 14) {
								setAction(15);
								break;
							}
						}
					}
				}
			}
		} else {
			// Zero data[0]: a shot touching the player damages it and is removed. A category 49
			// shot hits any code 306 except the one whose id is data[slotParent] and ends on code
			// 305, the ground or a side wall; other shots end on codes 305 and 301 or the ground.
			if (collides(t)) {
				if (t.takeDamage(stats[4])) t.setAction(0);
				remove(false);
				break;
			}
			int i = GameCanvas.firstActive;
			if (category == 49) {
				for (i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
					Entity b = GameCanvas.actors[i];
					if (ObjectTypes.codes[b.typeId] == 306) {
						// A 306 whose id matches data[slotParent] is passed through.
						if (b.id != data[slotParent]) {
							if (collides(b)) {
								b.setFlag(1074790400);
								remove(false);
								break dispatch;
							}
						}
					} else if (ObjectTypes.codes[b.typeId] == 305) {
						if (collides(b)) {
							remove(false);
							break dispatch;
						}
					}
				}
				move();
				if (grounded || hitLeft || hitRight) {
					remove(false);
					break;
				}
			} else {
				for (; i != -1; i = GameCanvas.nextActor[i]) {
					Entity a = GameCanvas.actors[i];
					if (ObjectTypes.codes[a.typeId] == 305 || ObjectTypes.codes[a.typeId] == 301) {
						if (collides(a)) {
							remove(false);
							break dispatch;
						}
					}
				}

				move();
				if (grounded) {
					remove(false);
				}
			}
		}

		// Actions 9 and 10 use move and turn into impact 4 when grounded or trapped; every other
		// action integrates velocity directly.
		if (action == 9 || action == 10) {
			move();
			if (grounded || trapped) {
				setAction(4);
				break;
			}
		} else {
			velX += accX;
			velY += accY;
			posX += velX;
			posY += velY;
		}

		// Shots for which isOffScreen(15, 15) holds are removed.
		if (isOffScreen(15, 15)) {
			remove(false);
		}
	}
	break;
	}
	
	dirty = false;
	return true;
}

/**
 * Sets the behavior and the action stateTable lists for it. Behaviors 5, 6 and 11 have no case, so
 * the action stays as it was; force is not read.
 */
public final boolean enterBehavior(int state, boolean force) {
	super.setBehavior(state);
	switch(behavior) {
	case 0:
		setAction(stateTable[0][0]);
		break;
	case 1:
		setAction(stateTable[1][0]);
	break;
	case 2:
		setAction(stateTable[2][0]);
	break;
	// Attack: one of three animations
	case 3:
		// An attackIndex outside 0 to 2 leaves the action unchanged.
		if(attackIndex == 0) {
			setAction(stateTable[3][0]);
		} else if(attackIndex == 1) {
			setAction(stateTable[3][1]);
		} else if(attackIndex == 2) {
			setAction(stateTable[3][2]);
		}
		break;
	case 4:
		setAction(stateTable[4][0]);
	break;
	case 7:
		setAction(stateTable[7][0]);
		break;
	case 8:
		setAction(stateTable[8][0]);
		break;
	case 9:
		setAction(stateTable[9][0]);
		// Behavior 9 also reverses horizontal velocity.
		velX = -velX;
		break;
	case 10:
		setAction(stateTable[10][0]);
		break;
	}
		
	return true;
}

/**
 * One roll serves every chance. The chances act as rising cut-offs checked in order, and the first
 * one the roll does not exceed wins. For example, with chanceAttackA=10 and chanceAttackB=25, a
 * roll of 18 picks attack B. If no cut-off matches, choice stays -1 and neither behavior nor action
 * changes.
 */
private void think() {
	int a = Collision.random(0,100);
	int choice = -1;
	
	boolean attack = false;
	if(withinChance(a, chanceAttackA)) {
		attack = true;
		attackIndex = 0;
		selectAttackReach(attackIndex);
		choice = 3;
	}
	else if(withinChance(a, chanceAttackB)) {
		attack = true;
		attackIndex = 1;
		selectAttackReach(attackIndex);
		choice = 3;
	}
	else if(withinChance(a, chanceAttackC)) {
		attack = true;
		attackIndex = 2;
		selectAttackReach(attackIndex);
		choice = 3;
	}
	
	if(!attack && withinChance(a, chanceIdleA)) {
		choice = 1;
	}
	else if(!attack && withinChance(a, chanceIdleB)) {
		choice = 2;
	}
	else if(!attack && withinChance(a, chanceIdleC)) {
		choice = 9;
	}
	else if(!attack && withinChance(a, chanceIdleD)) {
		choice = 0;
	}
	else if(!attack && withinChance(a, chanceIdleE)) {
		choice = 6;
	}
	
	// Choices 2, 3 and 9 call think again with a fresh roll when their range tests fail (and, for
	// 2 and 9, the flee roll too); this repeats until a choice settles or no cut-off matches.
	switch(choice) {
		case 0:
			if(!isFacing(GameCanvas.levelPlayer) && inRange(rangeNear, false))
				turnAround();
			enterBehavior(0, true);
			break;
		case 1:
			if(!isFacing(GameCanvas.levelPlayer) && inRange(rangeNear, false))
				turnAround();
			// Within rangeFar, walk A becomes behavior 9.
			if(inRange(rangeFar, false)) {
				enterBehavior(9, true);
				break;
			}
			enterBehavior(1, true);
			break;
		case 2:
			if(!isFacing(GameCanvas.levelPlayer) && inRange(rangeNear, false))
				turnAround();
			// rangeFar gives behavior 9, rangeNear gives walk 2, and otherwise a roll within
			// fleeThreshold turns away into walk 1.
			if(inRange(rangeFar, false)) {
				enterBehavior(9, true);
				break;
			}
			else if(inRange(rangeNear, false)) {
				enterBehavior(2, true);
				break;
			}
			else if(roll(fleeThreshold)) {
				turnAround();
				enterBehavior(1, true);
				break;
			}
			think();
			break;
		//Attack
		case 3:
			// attackReach was set by selectAttackReach for the attack just picked, so each attack
			// uses its own range here.
			if(inRange(attackReach, true)) {
				enterBehavior(3, true);
				break;
			}
			think();
			break;
		// enterBehavior sets no action for behavior 6, so the current one continues.
		case 6:
			enterBehavior(6, true);
			break;
		case 9:
			// Behavior 9 only within rangeNear; otherwise the same flee roll as choice 2.
			if(inRange(rangeNear, false)) {
				enterBehavior(9, true);
				break;
			}
			else if(roll(fleeThreshold)) {
				turnAround();
				enterBehavior(1, true);
				break;
			}
			think();
			break;
	}
}

// Rolls 0-100 and succeeds when the roll does not exceed the chance
private static boolean roll(int p) {
	int a = Collision.random(0, 100);
	if(a <= p)
		return true;
	return false;
}

/**
 * Same cut-off test as roll but on a roll already taken, so think can compare one value with many
 * chances.
 */
private static boolean withinChance(int a, int i) {
	return a <= i;
}

/**
 * Samples the map tile under the position: shift out 8 bits, then divide by 16; posX 8192 gives
 * column 2.
 */
private boolean atEdge() {
	int cX = (posX >> 8) / 16;
	int cY = (posY >> 8) / 16;
	
	int a = GameCanvas.mapRenderer.map.tileAt(cX, cY);
	
	// Returns false only while grounded, not blocked and over a solid tile (the feet's tile). A
	// ledge, a wall or the air is an edge.
	if(grounded && !blocked && Entity.isSolid(a))
		return false;
	return true;
}

/**
 * An index outside 0 to 2 keeps the previous attackReach.
 */
private void selectAttackReach(int index) {
	if(index == 0) { // Attack A
		attackReach = attackReachA;
	} else if(index == 1) { // Attack B
		attackReach = attackReachB;
	} else if(index == 2) { // Attack C
		attackReach = attackReachC;
	}
}

// Randomizes the hover offset around the player
private void randomizeOffset() {
	// data[2] and data[3] are the horizontal and vertical hover offsets read by type 102, spread
	// by random(-20, 20) around 70 and 110.
	data[2] = 70 + Collision.random(-20, 20);
	data[3] = 110 + Collision.random(-20, 20);
}

/**
 * For each other active actor with attribute 32, adds speedBonus to velX before calling grab,
 * keeps it and calls pushOut when grab returns true, and takes it back otherwise. The bonus stays
 * once per true result, so two with speedBonus 64 raise velX by 128.
 */
public final void resolveGrabs() {
	for(int i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
		Entity p = GameCanvas.actors[i];
		
		if(p == this) continue;
		if(!p.hasAttribute(32)) continue;
		
		if(speedBonus != 0)
			velX += speedBonus;
		
		if(p != this && grab(p))
			pushOut();
		else if(speedBonus != 0)
			velX -= speedBonus;
	}
}

/**
 * Returns false only when the actor held in grabbed stops overlapping box 1, which clears the
 * hold; every other path returns true, including no contact. For codes 301 and 601, contact bits
 * 0xc from contactFlags(e, 15) take hold.
 */
public final boolean grab(Entity e) {
	short type = ObjectTypes.codes[e.typeId];
	switch(type) {
	case 301:
	case 601:
	{
		if(grabbed == e && grabbed != null) {
			grabbed.getBox(1, rect);
			getBox(1, rect2);
			if(grabbed == e && !Collision.rectsOverlap(rect, rect2)) {
				grabFlags = 0;
				grabbed = null;
				return false;
			}
		} else {
			int f = contactFlags(e, 15);
			
			if ((f & 0xc) != 0) {
				grabFlags = f;
				grabbed = e;
				return true;
			}
		}
	}
	break;
	case 305:
	{
		if(grabbed == e && grabbed != null) {
			grabbed.getBox(1, rect);
			getBox(1, rect2);
			
			if(grabbed == e && !Collision.rectsOverlap(rect, rect2)) {
				grabFlags = 0;
				grabbed = null;
				return false;
			}
		} else {
			// Code 305 needs contact mask 2 when its action is 1 and 12 otherwise.
			int side = e.action == 1 ? 2 : 12;
			int f = contactFlags(e, side);
			
			if ((f & side) != 0) {
				grabFlags = f;
				grabbed = e;
				return true;
			}
		}
	}
	break;
	default:
		return true;
	}
	return true;
}

}
