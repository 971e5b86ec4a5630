/*
 * Runs the per-update behaviour of many kinds of level object, choosing the branch from
 * ObjectTypes.codes[typeId]: toggles, doors, a turret firing bursts, moving platforms, falling
 * objects and the thrower that drops them, camera-lock regions, and item and coin pickups. Most
 * branches copy their level parameters from getParam into data[] while flag 1074266112 is set and
 * then clear it. Progress is kept in action and mode, and animation.isSet(4) usually moves an
 * object on to its next action. Branches share GameCanvas.levelPlayer, Camera and
 * Entity.cameraLock. The thrower (408) spawns falling objects (308) and stores a marker's id in
 * data[SLOT_TARGET], which the falling object removes when it lands.
 */
package unnamed;

import game.Collision;
import game.Frame;
import game.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class MobileEntityUpdater extends Entity{
	/**
	 * Per-instance counters used only by the platform branch; starting at -1 means the first
	 * increment yields 0.
	 */
	private int frameCounter = -1, stateCounter = -1;
	
	//update function slots - 306
	private static int SLOT_SHOT_DELAY = 0, SLOT_BURST_DELAY = 1, SLOT_LIMIT = 2, SLOT_SPAWNED = 3, SLOT_SHOT_SPEED = 4, SLOT_RETURN = 5;
	
	//update function slots - 308
	private static int SLOT_START_DELAY = 0, SLOT_TARGET = 1;

	/**
	 * The hide, stop and flag bits are set before super.init() runs.
	 */
	public void init() {
		if(hasAttribute(8)){
			hide(); stop();
			flags |= (0x01000000 | 0x01);
		}
		super.init();
	}
	
	/**
	 * Returns false only when super.update() does; otherwise it runs the branch for this type and
	 * returns true.
	 */
	public boolean update(){
		if(!super.update()) return false;
		switch(ObjectTypes.codes[typeId]){
		// Keeps the parity of action in step with the FlagTable entry: 0 forces an odd action and
		// 1 an even one, so action 2 with entry 0 becomes 3; any other entry leaves action alone.
		case 4:{
			if(testFlag(1074266112)){
				clearFlag(1074266112);
				break;
			}
			if(FlagTable.flags[38 + getParam(16401)] == 0){
				if(action % 2 == 0) setAction(action + 1);
			}else if(FlagTable.flags[38 + getParam(16401)] == 1){
				if(action % 2 != 0) setAction(action - 1);
			}
		break;}
		case 301:{
			GameCanvas.levelPlayer.resolveCollision(this);
			
			switch(action){
			case 0:
				if(testFlag(1074790400)) setAction(1);
			break;
			case 1:
				if(animation.isSet(4)) remove(false);
			break;
			case 4:
				if(animation.isSet(4)) setAction(5);
			break;
			case 5:
				if(animation.isSet(4)) remove(false);
			break;
			}
		break;}
		// On contact with the player, the entity with id param 16399 is advanced only when it is
		// in action 3, and this one moves to action 1 at the same time.
		case 302:{
			if(collides(GameCanvas.levelPlayer)){
				Entity e = Entity.findById(getParam(16399), false);
				if(e != null){
					if(e.action == 3){
						e.setAction(4);
						setAction(1);
					}
				}
			}
		break;}
		case 303:{
			// The flag is cleared even when the linked entity is missing or not in action 3, so a
			// missed trigger is not retried.
			if(action == 0 && testFlag(1074790400)){
				clearFlag(1074790400);
				Entity e = Entity.findById(getParam(16399), false);
				if(e != null){
					if(e.action == 3){
						e.setAction(4);
						setAction(1);
					}
				}
			}
		break;}
		case 304:{
			if(testFlag(1074790400)){
				clearFlag(1074790400);
				// Toggles this object between a pair of actions, for example 3 to 2.
				if(action % 2 == 0) setAction(action + 1);
				else setAction(action - 1);
				Entity e1 = Entity.findById(getParam(16400), false), e2 = Entity.findById(getParam(16399), false);
				if(e1 != null && e2 != null){
					// e2 opens only when both e1 and this object are even: e2 in 5 goes to 4 and
					// e2 in 2 goes to 0. Otherwise e2 in 4 or 5 goes to 6, e2 in 0 or 1 goes to 2,
					// and any other action is left as it is.
					if((e1.action % 2 == 0) && (action % 2 == 0)){
						if(e2.action >= 4) e2.setAction(4);
						else e2.setAction(0);
					}else{
						if(e2.action == 4 || e2.action == 5) e2.setAction(6);
						else if(e2.action == 0 || e2.action == 1) e2.setAction(2);
					}
				}
			}
		break;}
		case 305:{
			GameCanvas.levelPlayer.resolveCollision(this);
			
			// Each even action in this set advances to the following odd action once its animation
			// finishes.
			if(action == 0 || action == 4 || action == 2 || action == 6){
				if(animation.isSet(4)) setAction(action + 1);
			}
		break;}
		case 306:{
			if(testFlag(1074266112)){
				// Damage stored here is copied to every projectile.
				stats[4] = getParam(16402);
				
				data[SLOT_BURST_DELAY] = getParam(16401);
				data[SLOT_LIMIT] = getParam(16400);
				data[SLOT_SHOT_DELAY] = getParam(16399);
				data[SLOT_SHOT_SPEED] = getParam(16404);
				
				setMode(0);
				
				clearFlag(1074266112); 
			}
			if(testFlag(1074790400)){
				if(action != 16){
					// Picks the next even action, wrapping within 0..14: action 5 gives
					// ((2+1)%8)<<1 = 6, and action 14 gives (8%8)<<1 = 0.
					data[SLOT_RETURN] = ( ( (action / 2) + 1) % 8) << 1;
					setMode(9);
					setAction(16);
				}
				clearFlag(1074790400);
			}
			// The timer counts every update in every mode; only the mode switches reset it.
			++timer;
			
			switch(mode){
			case 0:
				// After the burst delay it moves to the odd action, so the first shot of a burst
				// fires without waiting for SLOT_SHOT_DELAY.
				if(timer >= data[SLOT_BURST_DELAY]){
					setMode(3);
					setAction(action + 1);
					timer = 0;
				}
			break;
			case 9:
				if(animation.isSet(4)){
					setMode(0);
					setAction(data[SLOT_RETURN]);
				}
			break;				
			case 3:
				if(action % 2 == 0){
					// Waits SLOT_SHOT_DELAY before each shot; SLOT_BURST_DELAY is only used between bursts.
					if(timer >= data[SLOT_SHOT_DELAY]) setAction(action + 1);
				}else{
					if(atKeyFrame()){
						getBox(2, Entity.tempBoxA);
						
						Entity projectile;
						
						// One direction per action pair: action 1 gives 0, action 3 gives 32, and
						// action 15 gives 224.
						int angle = ((action - 1) / 2) << 5;
						// The box corner is shifted left by 8 to match the fixed-point positions
						// used by posX and posY.
						if((projectile = Entity.spawn(getParam(16403), ((Entity.tempBoxA[0] << 8)), ((Entity.tempBoxA[1]) << 8), false)) != null){
							projectile.stats[4] = stats[4]; //Set the damage of the projectile equal to that of the parent
							projectile.velX = (Collision.cos(data[SLOT_SHOT_SPEED], angle) << 8);
							projectile.velY = (Collision.sin(data[SLOT_SHOT_SPEED], angle) << 8);
							projectile.data[Monster.slotParent] = id; //Identify the projectile's parent
						}
						// The count also rises when spawn returns null, so a failed spawn still
						// uses up one shot of the burst.
						++data[SLOT_SPAWNED];
					}
					
					if(animation.isSet(4)){
						setAction(action - 1);
						timer = 0;
						// Below the limit it stays in mode 3 and fires again after SLOT_SHOT_DELAY. At the
						// limit it waits SLOT_BURST_DELAY in mode 0 and restarts the count.
						if(data[SLOT_SPAWNED] >= data[SLOT_LIMIT]){
							setMode(0);
							data[SLOT_SPAWNED] = 0;
						}
					}
				}
			break;
			}
		break;}
		case 307:{ //Moving platform
			if(testFlag(1074266112)){
				clearFlag(1074266112);
				
				data[0] = getParam(16403); //Start mode
				data[1] = getParam(16399); //Speed
				data[2] = getParam(16400); //Walking Distance
				data[3] = getParam(16401); //Travel Direction
				data[4] = getParam(16402); //Enter idle time
				data[10] = getParam(16404); //Animation delay
				data[9] = getParam(16405); //Rolling
				
				// data[5] is the bound checked while data[7] is 1 and data[6] the bound checked
				// while it is -1. For direction 0 with originY 100<<8 and a distance of 40,
				// data[5] is 100 and data[6] is 60. Any other direction code leaves these slots
				// unset.
				if(data[3] == 0){ 
					data[7] = -1; 
					data[5] = (originY >> 8); 
					data[6] = (originY >> 8) + (data[2] * data[7]); 
				}else if(data[3] == 1){ 
					data[7] = 1; 
					data[6] = (originY >> 8); 
					data[5] = (originY >> 8) + (data[2] * data[7]); 
				}else if(data[3] == 2){ 
					data[7] = -1; 
					data[5] = (originX >> 8); 
					data[6] = (originX >> 8) + (data[2] * data[7]); 
				}else if(data[3] == 3){ 
					data[7] = 1; 
					data[6] = (originX >> 8); 
					data[5] = (originX >> 8) + (data[2] * data[7]); 
				}
				// The break ends this update once setup is done, so movement starts on the next
				// one.
				setMode(0);
				break;
			}
			
			GameCanvas.levelPlayer.resolveCollision(this);

			timer += getSpeed();
			
			switch(mode){
			case 1: //Moving
				move();
				
				// On reaching the bound it snaps to it, reverses data[7] and goes back to mode 0.
				// The velocity is left as it is, but move() is only called in mode 1.
				if(data[7] == 1){
					if(data[3] == 1 || data[3] == 0){
						if(posY >= data[5] << 8){
							posY = data[5] << 8;
							data[7] = -data[7];
							setMode(0);
						}
					}else{
						if(posX >= data[5] << 8){
							posX = data[5] << 8;
							data[7] = -data[7];
							setMode(0);
						}
					}
				}else{
					if(data[3] == 1 || data[3] == 0){
						if(posY <= data[6] << 8){
							posY = data[6] << 8;
							data[7] = -data[7];
							setMode(0);
						}
					}else{
						if(posX <= data[6] << 8){
							posX = data[6] << 8;
							data[7] = -data[7];
							setMode(0);
						}
					}
				}
				
				// With rolling set to -1, the platform counts its moving updates up to
				// data[10]*1000/70 (data[10] = 7 gives 100) and then switches to mode 2.
				if(data[9] == -1){
					++frameCounter;
					if(frameCounter >= ((data[10] * 1000) / 70)){
						frameCounter = 0;
						
						setAction(1);
						
						setMode(2);
					}
				}
			break;
			case 0: //Just started
				// Start mode 1 waits until timer exceeds data[4]*getSpeed(); start mode 0 waits
				// until the player grabs the platform or it has left its origin. Directions 2 and
				// 3 set velX, directions 0 and 1 set velY.
				if(data[0] == 1){
					if(timer > (data[4] * getSpeed())){
						setMode(1);
						if(data[3] != 1 && data[3] != 0){
							velX = (data[7] * (Math.abs(data[1]))) << 8;	
						}else{
							velY = (data[7] * (Math.abs(data[1]))) << 8;
						}
					}
				}else if(data[0] == 0){
					if(GameCanvas.levelPlayer.grabbed == this || (originY != posY || originX != posX)){
						setMode(1);
						if(data[3] != 1 && data[3] != 0){
							velX = (data[7] * (Math.abs(data[1]))) << 8;	
						}else{
							velY = (data[7] * (Math.abs(data[1]))) << 8;
						}
					}
				}
			break;
			case 2: //Waiting
				if(animation.isSet(4)) setAction(2);

				// The wait is twice the rolling limit (data[10] = 7 gives 200). After it the
				// platform returns to its origin and timer restarts, but data[7] keeps its current
				// sign.
				if(action == 2){
					++stateCounter;
					if(stateCounter >= (((data[10] * 1000) << 1) / 70)){
						stateCounter = 0;
						
						setAction(0);
						
						setMode(0);
						posX = originX;
						posY = originY;
						
					//Switch immediately to performing the next action
						GameCanvas.levelPlayer.resolveCollision(this);
						timer = 0;
					}
				}
			break;
			}	
			// Holds a grabbed player at the platform's height plus the animation offset.
			// Horizontal platforms pass velX as speedBonus, which is zeroed while the platform is
			// in mode 0.
			if(GameCanvas.levelPlayer.grabbed != null && GameCanvas.levelPlayer.grabbed == this){
				GameCanvas.levelPlayer.posY = (posY + (animation.offsets[1] << 8));
				if(data[3] == 2 || data[3] == 3) GameCanvas.levelPlayer.speedBonus = velX;
				if(mode == 0) GameCanvas.levelPlayer.speedBonus = 0;
			}
		break;}
		case 308:{ //Falling object
			if(testFlag(1074266112)) clearFlag(1074266112);
			else{
				++timer;
				
				if(action != 5){
					switch(action){
					// SLOT_START_DELAY is set by the thrower; action 5 is the marker state and
					// does nothing here.
					case 0: if(timer >= data[SLOT_START_DELAY]) setAction(1); break;				
					case 1:
						if(grounded){
							setAction(2);
							
							// Only ids above zero are removed, so a marker with id 0 is never
							// cleared.
							if(data[SLOT_TARGET] > 0) GameCanvas.actors[data[SLOT_TARGET]].remove(false);
							
							Hud.shake(3, 200);
						}
					break;
					case 2: if(animation.isSet(4)) setAction(3); break;
					case 3: if(animation.isSet(4)) setAction(4); break;
					case 4:
						if(animation.isSet(4)){
							remove(false);
							return true;
						}
					break;
					}
					// Actions 1 to 4 both move and hurt the player; the player's action is reset
					// only when takeDamage returns true.
					if(action != 0){
						if(collides(GameCanvas.levelPlayer) && GameCanvas.levelPlayer.takeDamage(stats[4])) GameCanvas.levelPlayer.setAction(0);
						move();
					}
				}
			}
		break;}
		case 402:{
			if(testFlag(1074266112)){
				data[0] = getParam(16399);
				data[1] = getParam(16400);
				data[2] = getParam(16401);
				data[3] = getParam(16402);
				data[4] = getParam(16403);
				data[5] = getParam(16404);
				data[6] = getParam(16405);
				data[7] = getParam(16406);
				data[8] = getParam(16407);
				data[9] = getParam(16408);
				clearFlag(1074266112);
			}
			// Linked ids sit in data[6..9], and negative ids are skipped. The region removes
			// itself and clears the camera lock only once no linked entity has stats[0] > 0 or the
			// tested flag.
			if(data[5] != 0){ //If the delete all flag is on
				boolean kill = true;
				Entity linked = null;
				for(int i = 0; i < 4; ++i){
					if(data[6 + i] >= 0 && (linked = Entity.findById(data[6 + i], false)) != null){
						if(linked.stats[0] > 0 || linked.testFlag(1075838976)){ //A linked entity is still active
							kill = false;
							break;
						}
					}
				}
				if(kill){
					Camera.locked = false;
					remove(false);
					Entity.cameraLock = 0;
					data[0] = 0;
					data[1] = 0;
					break;
				}
			}
			if(data[4] != 0){ //Lock the camera bounds while in view
				if(Collision.rectsOverlap(Camera.viewRect, GameCanvas.getActorRect(actorId, Entity.tempBoxA))){
					if(!Camera.locked){
						// Bounds are copied only on the first overlap while unlocked, and index 0
						// is lowered and index 2 raised by 320. The break skips the action bits
						// added below.
						System.arraycopy(Entity.tempBoxA, 0, Camera.bounds, 0, 4);
						Camera.bounds[0] -= 320;
						Camera.bounds[2] += 320;
					}
					Camera.locked = true;
					break;
				}
			}else{
				GameCanvas.getActorRect(actorId, Entity.tempBoxA);
				GameCanvas.levelPlayer.getBox(1, Entity.tempBoxB);
				if(Collision.rectsOverlap(Entity.tempBoxA, Entity.tempBoxB)){
					if(data[0] == 0 && data[1] == 0){
						// Only the low nibble of each value is kept: data[2] = 0x13 adds 0x300.
						Entity.cameraLock |= (data[2] & 0xf) << 8;
						
						Entity.cameraLock |= (data[3] & 0xf);
					}else if(data[0] != 0 && data[1] != 0){
						Entity.cameraLockX = (posX >> 8);
						Entity.cameraLockY = (posY >> 8);
						Entity.cameraLock |= 0x08000000;
					}else if(data[0] != 0){
						Entity.cameraLock |= 0x02000000;
						Entity.cameraLockX = (posX >> 8);
					}else if(data[1] != 0){
						Entity.cameraLock |= 0x04000000;
						Entity.cameraLockY = (posY >> 8);
					}
				}else{
					// Leaving the area clears the lock only for a region that has no delete-all
					// setting and uses an axis lock.
					if(data[5] == 0 && (data[0] != 0 || data[1] != 0)) Entity.cameraLock = 0;
					break;
				}
			}
			// Puts this action into the bits from 24 upward; the bits are ORed in, so values add
			// up until the lock is cleared.
			Entity.cameraLock |= (action << 24);
		break;}
		case 404:{ //Item pickup
			if(testFlag(1074266112)){
				clearFlag(1074266112);
				data[0] = getParam(16399);
				data[1] = getParam(16400);
				break;
			}
			move();
			if(grounded) velX = 0;
			if(collides(GameCanvas.levelPlayer)){
				// Category 0 adds a normal item and 1 a special one; any other category removes
				// the pickup without giving anything.
				if(data[0] == 0){
					Frame f = Frame.create((short)data[0], (short)data[1]);
					GameCanvas.levelPlayer.addItem(f);
					GameCanvas.levelPlayer.showMessage(0, f.getName(), (byte)0);
				}else if(data[0] == 1){
					Frame f = Frame.create((short)data[0], (short)data[1]);
					GameCanvas.levelPlayer.addSpecialItem(f);
					GameCanvas.levelPlayer.showMessage(0, f.getName(), (byte)0);
				}
				remove(false);
			}
			if(actorId < 0){
				// Entities with a negative actorId expire once timer has passed 230, unless flag
				// -2147483520 is set.
				if(timer++ > 230 && !testFlag(-2147483520)) remove(false);
			}
		break;}
		case 405:{ //Coin
			if(testFlag(1074266112)){
				clearFlag(1074266112);
				setMode(0);
				data[0] = getParam(16399);
				break;
			}
			move();
			// Zeroing velocity and acceleration on landing keeps the coin at rest.
			if(grounded){
				accY = 0;
				velY = 0;
				accX = 0;
				velX = 0;
			}
			if(collides(GameCanvas.levelPlayer)){
				GameCanvas.levelPlayer.showMessage(data[0], "\u91d1\u94b1+" + data[0], (byte)1);
				GameCanvas.levelPlayer.addMoney(data[0]);
				remove(false);
				setFlag(-2147483520);
			}else if(actorId < 0){
				if(timer++ > 130 && !testFlag(-2147483520)) remove(false);
			}
		break;}
		case 406:{
			if(testFlag(1074790400)){
				setMode(4);
				setAction(2);
				setFlag(-2147483392);
				clearFlag(1074790400);
			}else if(action == 2){
				if(animation.isSet(4)) remove(false);
			}
		break;}
		case 408:{ //Thrower
			if(testFlag(1074266112)){
				clearFlag(1074266112);
				break;
			}
			++timer;
			if(timer >= getParam(16400)){
				timer = 0;
				int playerPos = GameCanvas.levelPlayer.posX;
				// Clamps the drop position to [25, width-25) map units: with width 400, a player
				// at 390<<8 gives 375<<8.
				if(playerPos < (25 << 8)) playerPos = (25 << 8);
				else if(playerPos >= ((GameCanvas.mapRenderer.map.width - 25) << 8)) playerPos = (GameCanvas.mapRenderer.map.width - 25) << 8;
				
				Entity throwerObject;
				
				int yPos = Math.max(Camera.y << 8, 10 << 8);
				
				if((throwerObject = Entity.spawn(getParam(16399), playerPos, yPos, false)) != null){
					throwerObject.setAction(0);
					throwerObject.stats[4] = getParam(16402);
					throwerObject.data[SLOT_START_DELAY] = getParam(16401);
					Entity warningObject;
					// The marker is a second object of the same type set to action 5 and ticked
					// four times. Its id goes into the falling object's target slot, so it is
					// removed when that object lands.
					if((warningObject = Entity.spawn(getParam(16399), playerPos, yPos, false)) != null){ //Marker removed when the thrown object lands
						warningObject.setAction(5);
						warningObject.tick();
						warningObject.tick();
						warningObject.tick();
						warningObject.tick();
						throwerObject.data[SLOT_TARGET] = warningObject.id;
					}
				}
			}
		break;}
		case 501:
			if(animation.isSet(4)) remove(false);
		break;
		case 601:
			GameCanvas.levelPlayer.resolveCollision(this);
		break;
		}
		return true;
	}
	
	public void paint(Graphics g){
		super.paint(g);
	}
	
	/**
	 * Follows the chain through param 16399 or 16400 and returns the first entity whose FlagTable
	 * entry at 38 plus its param 16401 is 1, or null when the chain ends. Every entity in the
	 * chain must be a MobileEntityUpdater, or the cast throws ClassCastException.
	 */
	public MobileEntityUpdater findNextLinked(boolean nullIfNotActive){
		Entity traverse = this;
		MobileEntityUpdater linked;
		while((linked = (MobileEntityUpdater)Entity.findById(nullIfNotActive ? traverse.getParam(16399) : traverse.getParam(16400), false)) != null){
			if(FlagTable.flags[38 + (linked.getParam(16401))] == 1) return linked;
			traverse = linked;
		}
		return null;
	}
}
