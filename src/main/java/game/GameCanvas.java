/*
 * Runs the whole game on one canvas. A thread started by the constructor repaints about every 80
 * ms, and each paint reads input, updates the scene chosen by currentScene and then draws it.
 * setScene frees what the old scene held and prepares the new one, and most scene branches check
 * currentScene again before drawing because the update step may already have changed it. During
 * map play up to 160 entities share a fixed slot array that is threaded by an active list and a
 * free list. updateActors spawns and removes them as the camera moves. Levels load step by step
 * through loadNextStep while the loading scene animates, then start in new-game, saved-game or
 * warp mode.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Animation;
import unnamed.AnimationStore;
import unnamed.Camera;
import unnamed.Entity;
import unnamed.FlagTable;
import unnamed.Hud;
import unnamed.Input;
import unnamed.Layout;
import unnamed.MapView;
import unnamed.Monster;
import unnamed.MobileEntityUpdater;
import unnamed.ObjectTypes;
import unnamed.Player;
import unnamed.SaveGame;
import unnamed.Sound;
import unnamed.Style;
import unnamed.Tables;
import unnamed.Texts;
import unnamed.TileMap;

/**
 * All state here is static, so the one instance made by the constructor only supplies the Canvas
 * callbacks and the run loop; instance keeps that object reachable.
 */
public final class GameCanvas extends Canvas implements Runnable {


    /**
     * Kept across level loads: enterMapScene reuses it if it already exists, puts it in slot 0 and
     * spawns it first.
     */
    public static Player		levelPlayer;
    /**
     * The value that paint switches on. Within this class only setScene assigns it, after it has
     * freed the resources of the old scene.
     */
    public static int			currentScene;
    /**
     * Holds the scene that was active before the last setScene call. The back keys of help, about,
     * exit, sound and credits return to it. Returning also makes it point at the scene just left.
     */
    public static int			previousScene;
    public static Graphics		graphics;
    public static DirectGraphics	directGraphics;
    public static boolean		paused = false;
    /**
     * Reset to 0 by every setScene call. Only the about scene advances it, by 2 per frame, to
     * scroll its text.
     */
    private static int			textScroll;

    static {
        // Java runs static initializers and static field initializers in textual order, so
        // Startup.init runs before ObjectTypes.create below and before the MapView.init block
        // further down.
        Startup.init( );
    }

    /**
     * Created after Startup.init, because of the textual order. It is initialised in the
     * constructor and asked by the loader to load each map's data at step 80.
     */
    public static ObjectTypes	gameData = ObjectTypes.create( );
    /**
     * Created by loadNextStep at step 15. Every method that reads the map size or paints the map
     * needs it, so map play can only start after that step.
     */
    public static MapView		mapRenderer;
    private static GameCanvas	instance;
    private static Image		titleImage = null;
    private static boolean		titleReady = false;
    private static boolean		introPending = true;
    /**
     * The main menu label and the "press any key" prompt are both drawn 35 px below this value, at
     * y 188.
     */
    private static int			textBaseY = 153;
    /**
     * Each index is a value of menuCursor and matches one case of the main menu switch in paint.
     */
    private static String[] mainMenuItems = {
        "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9",
        "\u5173\u4e8e", "\u9000\u51fa"
    };
    /**
     * The pause scene shows these four entries and highlights the one at menuCursor. Touch input
     * selects a row through choiceBoxes as long as the row is inside this array.
     */
    private static String[] pauseMenuItems = {
        "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355",
        "\u795e\u79d8\u5546\u5e97"
    };
    /**
     * Shared by the main menu, the pause menu and the sound menu. updateMenuCursor keeps it within
     * 0 to count-1 by wrapping around.
     */
    private static int			menuCursor;
    /**
     * Set when continuing finds no save that can be loaded, and the title then shows a box with
     * one back button. While it is open the cursor does not move and only key 8192 closes it.
     */
    private static boolean		deleteConfirmOpen;
    
    private static String		noSaveMessage			= "没 有 存 档。";

    /**
     * Set when a new game is chosen while a save exists. Confirming deletes the save and starts
     * map 0, and key 8192 cancels.
     */
    private static boolean		saveConfirmOpen;
    
    private static String		deleteWarningText		= "新游戏将删除存档!";
    
    /**
     * Once set, paint does nothing else each frame: it waits for key 4096 (open the link and stop)
     * or key 8192 (stop), and shows the splash screen.
     */
    private static boolean		exitConfirm				= false;
    /**
     * Progress of the loader, advanced by loadNextStep. The loading scene finishes only after it
     * has reached 100.
     */
    private static int			loadStep;
    /**
     * Shown progress, raised by 1 per frame up to 100. The loading scene therefore lasts at least
     * 100 frames, about 8 s at 80 ms a frame, even when loading is faster.
     */
    private static int			loadProgress;
    /**
     * Fixed point with 8 fractional bits; scene 17 moves the camera this far each frame.
     */
    public static int			scrollStep				= 1280;
    /**
     * Per-frame camera movement for scene 17, in the same 8.8 fixed point; computed once in
     * setScene from scrollStep and the angle to the target.
     */
    private static int			scrollDeltaX;
    private static int			scrollDeltaY;
    /**
     * Pan target for scene 17 in 8.8 fixed point, compared directly with scrollX and scrollY.
     */
    public static int			cameraTargetX;
    public static int			cameraTargetY;
    /**
     * Current centre of the view during the pan, in 8.8 fixed point; stepScroll turns it back into
     * pixels with >> 8.
     */
    private static int			scrollX;
    private static int			scrollY;
    /**
     * Number of frames the pan has left. stepScroll switches to the script scene when it reaches
     * 0.
     */
    private static int			scrollSteps;
    /**
     * Tells the loading scene how to start the map it loaded: 0 starts a new game, 1 restores the
     * save, 2 continues after warpTo.
     */
    private static byte			loadMode;
    private static int			loadedScene				= 0;
    /**
     * Index of the tip that the loading scene shows, picked at random each time that scene starts.
     */
    private static int			loadTipIndex;
    /**
     * Position that centres the fallback loading image on the 320 x 240 screen, worked out from
     * its size.
     */
    private static int			loadingX, loadingY;
    private static int			loadingW, loadingH;
    private static Image		loadingImage;
    private static Image		loadingBarImage;
    /**
     * Wrapped lines for the help and about scenes. Leaving about sets it to null, so help wraps
     * its own text again the next time it opens.
     */
    private static String[]		storyText;
    /**
     * Both scenes page 7 lines at a time, so pageCount is (lines - 1) / 7 + 1: 15 lines give 3
     * pages and the last page holds 1 line.
     */
    private static int			pageCount;
    private static int			pageIndex				= 0;
    /**
     * Confirmation box in the pause menu for going back to the title; setScene(7) always closes
     * it.
     */
    private static boolean		returnConfirmOpen		= false;
    /**
     * The address opened from the title and exit screens. Scene 25 replaces it with the
     * application property when that property is present.
     */
    private static String		linkUrl					= "http://portal.example/channel";
    private static boolean		visitConfirmOpen		= false;
    /**
     * Animation of the credits, intro and loading scenes. setScene sets it to null when leaving
     * scene 1, 2 or 3, and also unloads menu animation 0.
     */
    private static Animation	animationPlayer;
    /**
     * Resource file of the scene-1 animation. Its value decides whether scene 1 behaves as
     * scrolling credits or as an intro that ends with the animation.
     */
    public static String		currentResource			= "";
    /**
     * Toggles between -1 and 0 so that the credits scroll only on every second frame.
     */
    private static int			creditsFrame			= -1;
    /**
     * Vertical offset of the credits text. It starts at 160 and the credits leave once it is below
     * -80.
     */
    private static int			creditsY				= 160;
    /**
     * Callers set these before setScene(15). Type selects the box layout, speaker, portrait and
     * index choose the entity, the portrait and the text entry.
     */
    public static short			dialogType;
    public static short			dialogSpeakerId;
    public static short			dialogPosition;
    public static short			dialogPortraitId;
    public static short			dialogIndex;
    /**
     * Index into the menu animation table, loaded when scene 1 starts.
     */
    public static short			menuTarget;

    private static int[]			colorCodes				= {255, 255, 65280, 16711680,
        16777215};
    private static Font[]			fontSizes				= {Style.fontNormal, Style.fontLarge,
        Style.fontSmall
    };
    private static int[]			formatFlags				= {0, 1, 2
    };
    private static int[]			fontStyleTable			= {0, 1, 2
    };

    /**
     * May be null when no entity has this id; drawDialogText then skips speaker actions.
     */
    private static Entity			dialogSpeaker;
    private static String			dialogSource;
    /**
     * Flat triples of character index, sign kind and argument that mark line breaks, speaker
     * actions and style changes in dialogSource.
     */
    private static short[]			dialogSigns;
    private static int				dialogColor;
    /**
     * Colour in effect at the end of the last drawn character, so a new dialog page keeps the
     * style that was active where the last page was cut.
     */
    private static int				savedColor;
    /**
     * Range of characters drawn this frame. The draw methods shorten dialogEndChar to the cut
     * point when the text overflows the box.
     */
    private static int				dialogFirstChar;
    private static int				dialogEndChar;
    /**
     * Index 0 holds 0 and is not read; indices 1 to 4 are x, y, width and height of the box.
     */
    private static int[]			dialogBoxRect;
    private static int[]			dialogChoiceRect;
    /**
     * Frames since the last page turn in type-2 dialogs; after 18 frames the page turns by itself.
     */
    private static int				advanceCounter;
    /**
     * Public result slot for scripts; nothing in this class writes it.
     */
    public static int				scriptResult;
    /**
     * Selected option, from 0 to choiceMax - 1. choiceScroll is the first option row shown.
     */
    private static int				choiceCursor;
    private static String[]			choiceLabels;
    private static String			dialogText;
    public static byte				choiceIndex;
    private static short[]			questionSigns;
    /**
     * Number of rows shown at once (choiceCount) and total number of options (choiceMax), set by
     * setDialogState.
     */
    private static byte				choiceCount;
    private static byte				choiceMax;
    private static byte				choiceScroll;
    private static Animation		portraitAnim;
    private static SplashScreen		splashScreen;
    /**
     * Loop condition of run. Once false, paint draws nothing and run ends by calling destroyApp.
     */
    private static boolean			running 				= true;
    private static int[]			animIndexes;
    private static int[]			visibleIndexes;
    /**
     * -1 until the first level is loaded; loadNextStep unloads the animations of the previous map
     * only when this is not -1.
     */
    private static int				previousMapId			= -1;
    public static int				currentMapId			= 0;
    /**
     * Shared links for two doubly linked lists over the 160 slots: the active list starting at
     * firstActive and the free list starting at freeHead. Each slot is on exactly one of them, and
     * -1 ends a list.
     */
    public static int[]				nextActor				= new int[160];
    private static int[]			prevActor				= new int[160];
    public static int 				firstActive;
    private static int 				freeHead; 
    /**
     * Links of the draw-order list that renderActors builds anew each frame, sorted by layer.
     */
    private static int[]			sortNext				= new int[160];
    /**
     * The walks over the active list read the next slot into this field before calling the entity.
     * The walk can then go on even if the call unlinks the current slot and so changes its
     * nextActor link.
     */
    public static int				actorCursor;
    /**
     * Maps actor ids to slots, with -1 for an actor that is not spawned. It is set to null by
     * unloadResources and refilled by the loader.
     */
    public static short[]			actorSlots;
    /**
     * One visibility mask per actor id, built by enterMapScene from the actor's rectangle;
     * updateActors tests it against the mask of the view.
     */
    public static long[]			actorMasks;
    public static Entity[]			actors 					= new Entity[160];

    static {
        // Runs after the static fields above have been initialised, because Java keeps the textual
        // order.
        MapView.init( );
    }

    /**
     * Type code used when spawnActor is called with a negative id; any spawn that finds a type
     * resets it to -1.
     */
    private static int				pendingType				= -1;
    /**
     * Counts down once per rendered frame while positive. renderActors fills the screen with
     * flashColor whenever the lowered value is a multiple of flashInterval.
     */
    public static int				flashTimer;
    public static int				flashInterval			= 2;
    public static int				flashColor				= 16777215;
    /**
     * State of the map-name banner. Every level load starts it, and renderActors slides the name
     * in, holds it and slides it out.
     */
    private static boolean			titleShowing;
    private static int				titleOffset;
    private static int				titlePhase;
    private static int				titleTimer;
    private static boolean			firstFrame				= true;
    /**
     * Index of the running script, or -1. scriptFrame -1 means the script has not started yet;
     * updateSelectedActor sets up its actors on the first call.
     */
    public static int				activeScript;
    public static int				scriptFrame;
    public static int				scriptTick;
    public static int				scriptOwnerId;
    /**
     * Entity whose parameter 16399 chooses how the camera and the HUD behave while the script
     * runs.
     */
    public static Entity			scriptActor;
    /**
     * Where and in which state the player appears after warpTo; the loading scene reads these in
     * mode 2.
     */
    private static int 		pendingX, pendingY;
    private static int 				pendingId;
    private static boolean 		pendingEnd;
    /**
     * Saved actor values per map between level loads, keyed by putState. clearSaveData empties it
     * for a new game.
     */
    public static Hashtable			savedStates				= new Hashtable( );
    private static Image[] 		loadingImages;
    public static Image[] 			borderImages;
    public static Image[] 			numberImages;
    public static boolean suspended = false;
    private static boolean pausedFromHide = false;
    
    /**
     * Touch areas for simulated keys. The first four numbers of each entry are the box given to
     * Util.contains, and the fifth is the menu cursor value used by the sound scene for entries 5
     * and 6.
     */
    private static final short[][] hitBoxes = {
        {
            0, 295, 40, 320, 0
        },
        {
            200, 295, 240, 320, 0
        },
        {
            59, 278, 90, 302, 0
        },
        {
            95, 279, 143, 304, 0
        },
        {
            146, 280, 180, 302, 0
        },
        {
            100, 106, 139, 123, 0
        },
        {
            98, 130, 142, 143, 1
        },
        {
            85, 296, 120, 311, 0
        },
        {
            123, 297, 150, 314, 1
        },
        {
            11, 94, 42, 210, 0
        },
        {
            196, 94, 230, 210, 0
        },
    };
    /**
     * Five stacked rows of 20 px from y 105 to y 205, each ending in its row index, given to
     * GameMenu.hitTest for the pause menu.
     */
    private static final short[][] choiceBoxes = { {
                80, 105, 150, 125, 0
            }, {
                80, 125, 150, 145, 1
            }, {
                80, 145, 150, 165, 2
            }, {
                80, 165, 150, 185, 3
            }, { 80, 185, 150, 205, 4
            } };
    private static int[]			keyOrder				= {0, 6, 3, 5, 2, 1, 7, 4};
    /**
     * Title particles, seven ints each: x, y, x speed, y speed, start kind, frame counter, kind
     * drawn.
     */
    private static int[][]			particles;
    private static Image			particleImage;

    /**
     * Sets up tables and layout, then starts the frame loop last, so the thread never paints
     * before the static state and instance are ready. Sound stays off until the player turns it
     * on.
     */
    public GameCanvas ( ) {
        setFullScreenMode( true );

        gameData.init( );

        // currentScene is still 0 here, so nothing is freed; the call records scene 0 and marks
        // the map view dirty.
        setScene( 0 );
        FlagTable.init( );
        ObjectTypes.initTexts( );
        ObjectTypes.initTables( );

        new Layout( );

        Tables.load( );
        Sound.enabled = false;

        instance = this;
        new Thread(this).start();
    }

    /**
     * Works in two passes. The first switch frees what the scene being left holds, the second
     * prepares nextScene. Because the old scene is always freed first, calling it with the current
     * scene frees and then rebuilds that scene.
     */
    public static void setScene(int nextScene)
    {
        previousScene = currentScene;
        textScroll = 0;
        switch(previousScene) {
            case 1:
                // Scenes 1, 2 and 3 all load their animation into menu slot 0, so leaving any of
                // them unloads slot 0 and drops the player object.
                AnimationStore.unload( new int[] {0}, ObjectTypes.menuAnimations, ObjectTypes.menuSprites );
                animationPlayer = null;
                break;
            case 2:
                titleImage = null;
                titleReady = false;
                AnimationStore.unload( new int[] {0}, ObjectTypes.menuAnimations, ObjectTypes.menuSprites );
                animationPlayer = null;
                break;
            case 3:
                AnimationStore.unload( new int[] {0}, ObjectTypes.menuAnimations, ObjectTypes.menuSprites );
                animationPlayer = null;
                Hud.release( );
                
                loadingImage = null;
                
                break;
                
            // Clearing the about text here lets help see null and wrap its own text again.
            case 10:
                storyText = null;
                break;


            // The portrait animation is created only once per visit, so it must be released here
            // or the next dialog would reuse the old portrait.
            case 15:
                dialogSpeaker = null;
                dialogSource = null;
                dialogSigns = null;
                dialogBoxRect = null;
                if( portraitAnim != null ) {
                    portraitAnim.release( );
                    portraitAnim = null;
                }
                break;
            case 16:
                // Leaving the script scene clears the running flag and any keys, so a key that
                // ended a script step does not also act in the next scene.
                FlagTable.scriptRunning = false;
                Input.clear( );
                break;
            case 18:
                Input.clear( );

                // The choice scene builds both HUD boxes each time it starts, so both are freed on
                // the way out.
                Hud.freeBox( Hud.dialogBox );
                Hud.freeBox( Hud.choiceBox );

                break;
            case 20:
                System.gc( );
                break;
            default:
                break;
        }
        currentScene = nextScene;
        switch( nextScene ) {
            // Loads animation menuTarget from currentResource into the menu tables and plays it
            // centred at 160, 120.
            case 1:
                creditsY = 160;
                AnimationStore.load( currentResource, new int[] {menuTarget}, ObjectTypes.menuAnimations, ObjectTypes.menuSprites );
                animationPlayer = new Animation( ObjectTypes.menuAnimations[menuTarget], 160, 120, 0 );
                animationPlayer.set( 8 );
                break;
            case 2:

                // Particles start above the screen (y -39 to 0) and fall 1 to 6 px per update. The
                // 40 updates done in advance spread them over the screen before the first frame
                // instead of starting them all at the top.
                if( particleImage == null ) particleImage = Util.loadImage( "flash" );
                particles = new int[20][7];
                for( int i = 0; i < particles.length; i++ ) {
                    initParticle( i );
                }
                for( int i = 0; i < 40; i++ ) {
                    updateParticles( );
                }

                titleImage = Util.loadImage( "fengm" );

                menuCursor = 0;

                // The border and its three rotated copies are made once and kept across scenes;
                // later visits find slot 0 filled and skip this.
                if( borderImages == null ) {
                    borderImages = new Image[4];
                }
                if(borderImages[0]==null){
                    borderImages[0] = Util.loadImage( "border" );
                    int width = ( borderImages[0] ).getWidth( );
                    int height = ( borderImages[0] ).getHeight( );
                    borderImages[1] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT270 );
                    borderImages[2] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT90 );

                    borderImages[3] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT90 );
                }

                Layout.load( new int[] {0} );

                break;
            case 3:
                // The loading scene plays the loading animation from menu slot 0 and shows a
                // progress bar and digit images.
                AnimationStore.load( "/bin/loading.bin", new int[] {0}, ObjectTypes.menuAnimations, ObjectTypes.menuSprites );

                animationPlayer = new Animation( ObjectTypes.menuAnimations[0], 160, 120, 0 );
                
                if( loadingImages == null ) {
                                    		loadingImages = new Image[6];
                }
                if( borderImages == null ) {
                	borderImages = new Image[4];
                }
                if(borderImages[0]==null){
                	borderImages[0] = Util.loadImage( "border" );
                	int width = ( borderImages[0] ).getWidth( );
                	int height = ( borderImages[0] ).getHeight( );
                	borderImages[1] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT270 );
                	borderImages[2] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT90 );
                	borderImages[3] = Image.createImage( borderImages[0], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT90 );
                }
                if( numberImages == null ) numberImages = new Image[2];
                if( numberImages[0] == null ) numberImages[0] = Util.loadImage( "num1" );
                if( numberImages[1] == null ) numberImages[1] = Util.loadImage( "num2" );
                
                // Both counters start from 0 before the loader thread starts, so the end check in
                // paint cannot pass on values left from an earlier load.
                loadStep = 0;
                loadProgress = 0;
                
                if( animationPlayer == null ) {
                	loadingImage = Util.loadImage( "loading" );
                	loadingW = loadingImage.getWidth( );
                	loadingH = loadingImage.getHeight( );
                	loadingX = (320-loadingW)/2;
                	loadingY = (240-loadingH)/2;
                }
                
                
                loadTipIndex = Collision.random( 0, Texts.tips.length - 1 );
                // From here the loading scene in paint waits for loadStep to reach 100 before it
                // starts the map.
                new LoaderThread( ).start( );
                
                break;
            case 4:
                AnimationStore.current = ObjectTypes.sprites;

                break;
            case 7:
                returnConfirmOpen = false;
                break;
            case 9:
                // The help text is wrapped to 290 px only when it is not already cached; each
                // visit starts on the first page.
                if( storyText == null ) {
                    storyText = Util.wrapText( " <<\u6545\u4e8b\u7b80\u4ecb>>|\u5317\u5b8b\u5fae\u5b97\u65f6\uff0c\u6709\u4e00\u767e\u96f6\u516b\u540d\u82f1\u96c4\u597d\u6c49\u805a\u4e49\u4e8e\u6c34\u6cca\u4e4b\u65c1\u3001\u6881\u5c71\u4e4b\u4e0a\u3002|\u4ed6\u4eec\u8c6a\u4fa0\u4ed7\u4e49\u3001\u9664\u66b4\u5b89\u826f\uff0c\u4eba\u4eba\u90fd\u6709\u4e00\u756a\u597d\u672c\u9886\u3002\u8fd9\u4e9b\u597d\u6c49\u672c\u662f\u5929\u4e0a\u7684\u661f\u5bbf\uff0c\u5374\u4e0d\u60dc\u653e\u5f03\u661f\u4f4d\u5230\u8fd9\u4eba\u95f4\u8d70\u4e00\u8d9f\uff0c\u4e3a\u7684\u5c31\u662f\u62ef\u6551\u82cd\u751f\u3002|\u7136\u800c\u5373\u4fbf\u662f\u661f\u5bbf\u4e0b\u51e1\u4e5f\u4f1a\u53d7\u5230\u4e0a\u5929\u7684\u8003\u9a8c\uff0c\u4e0b\u9762\u4fbf\u662f\u5730\u8d3c\u661f\u5728\u51e1\u95f4\u7684\u7b2c\u4e00\u8bd5\u7ec3\u3002|\u53cd\u6297\u6b3a\u884c\u9738\u5e02\u7684\u540d\u95e8\uff1f\u6446\u8131\u6c5f\u6e56\u5996\u59ec\u7684\u8ffd\u6740\uff1f\u6700\u7ec8\u80fd\u5426\u767b\u4e0a\u6881\u5c71\u4e8e\u4e4b\u805a\u4e49\uff0c\u5c31\u8981\u770b\u8fd9\u6b21\u7684\u8bd5\u7ec3\u80fd\u5426\u6210\u529f\u2026\u2026|<\u83dc\u5355\u64cd\u4f5c>|\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|<\u6e38\u620f\u64cd\u4f5c>|5\u952e\u4e3a\u653b\u51fb\u548c\u5bf9\u8bdd|4,6\u952e\u53ca\u5de6\u53f3\u65b9\u5411\u952e\u4e3a\u5de6\u53f3\u79fb\u52a8|2\u53ca\u4e0a\u65b9\u5411\u952e\u4e3a\u5411\u4e0a\u8df3\u8dc3\uff0c\u5728\u8df3\u8dc3\u4e2d\u518d\u6b21\u63092\u6216\u8005\u4e0a\u65b9\u5411\u952e\u8fdb\u884c\u7b2c\u4e8c\u6b21\u8df3\u8dc3\uff08\u4e8c\u6bb5\u8df3\uff09|1\uff0c3\uff0c\u952e\u659c\u5411\u8df3\u8dc3|8\u53ca\u4e0b\u65b9\u5411\u952e\u4e3a\u8e72\uff0c\u5728\u8e72\u72b6\u6001\u4e0b\u63094\uff0c6\u6216\u8005\u5de6\u53f3\u65b9\u5411\u952e\u53ef\u4ee5\u8fdb\u884c\u6ed1\u94f2\u3002\u5728\u8e72\u72b6\u6001\u4e0b\u63092\u6216\u8005\u4e0a\u65b9\u5411\u952e\u6062\u590d\u7ad9\u7acb\u72b6\u6001\u3002|*\uff0c#\u952e\u4e3a\u65bd\u653e\u6280\u80fd\u5feb\u6377\u952e\u3002|\u5de6\u8f6f\u952e:\u8c03\u51fa\u6e38\u620f\u83dc\u5355|\u53f3\u8f6f\u952e:\u8c03\u51fa\u6e38\u620f\u4efb\u52a1|", Style.fontNormal, 290 );
                }
                pageIndex = 0;
                break;
            case 10:
                // The about text is wrapped again to 310 px on each visit and freed when the scene
                // is left.
                storyText = Util.wrapText( "\u5173\u4e8e&&\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8&\u5ba2\u670d\u7535\u8bdd:&000-00000000&\u5ba2\u670dEmail:&service@company.example", Style.fontNormal, 310 );
                break;
            case 15:
                // Looks up the speaking entity and the text and signs of entry dialogIndex.
                dialogSpeaker = Entity.findById( dialogSpeakerId, false );

                dialogSource = FlagTable.dialogTexts[dialogIndex];
                dialogSigns = FlagTable.dialogSigns[dialogIndex];

                // A portrait is made only when one was asked for and a portrait animation slot is
                // loaded. It is centred in layout rectangle (8, 6): a box at 10, 20 sized 40 x 60
                // centres it at 30, 50.
                if( dialogPortraitId != -1 && ObjectTypes.portraitSlot >= 0 ) {
                    if( portraitAnim == null ) {
                        short[] box = Layout.getRect( 8, 6 );
                        portraitAnim = new Animation( ObjectTypes.animations[ObjectTypes.portraitSlot],
                                box[0] + box[2] / 2, box[1] + box[3] / 2, dialogPortraitId );
                    }
                }

                // Starts with the whole text. The first paint cuts dialogEndChar back to the point
                // where two rows are full.
                dialogFirstChar = 0;
                dialogEndChar = dialogSource.length( );
                dialogColor = 0xffffff;
                short[] box;
                // Type 1 uses layout box 5. Types 0, 2 and 3 use box 3 when a portrait is shown
                // and box 4 when none is.
                switch( dialogType ) {
                    case 1:
                        box = Layout.getRect( 8, 5 );
                        dialogBoxRect = new int[] {
                                0, box[0], box[1], box[2], box[3]
                            };
                        break;
                    case 0:
                    case 2:
                    case 3:
                        if( dialogPortraitId != -1 ) {
                            box = Layout.getRect( 8, 3 );
                        } else {
                            box = Layout.getRect( 8, 4 );
                        }

                        dialogBoxRect = new int[] {
                                0, box[0], box[1], box[2], box[3]
                            };
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // Starts the pan from the current view centre in 8.8 fixed point: camera x 100
                // gives (100 + 160) << 8 = 66560.
                scrollX = ( ( Camera.x + 160 ) << 8 );
                scrollY = ( ( Camera.y + 120 ) << 8 );

                int angle = Collision.angle( cameraTargetX - scrollX, cameraTargetY - scrollY );
                // scrollStep is the step length per frame in 8.8 units, so 1280 means 5 px. A
                // target 100 px away then takes 100 / 5 = 20 steps.
                scrollDeltaX = Collision.cos( scrollStep, angle );
                scrollDeltaY = Collision.sin( scrollStep, angle );
                // scrollStep must be at least 256 for the division below, because scrollStep >>
                // 8 is the divisor.
                if( scrollStep <= 0 ) scrollStep = 1280;

                scrollSteps = Collision.distance( Math.abs( scrollX - cameraTargetX ) >> 8, 
                        Math.abs( scrollY - cameraTargetY ) >> 8 ) / ( scrollStep >> 8 );
                break;
            case 18:
                // Loads question text, signs and option labels for choiceIndex, with the whole
                // question as the first text range.
                dialogText = ObjectTypes.choiceTexts[choiceIndex];
                questionSigns = ObjectTypes.choiceSigns[choiceIndex];
                choiceLabels = ObjectTypes.choiceOptions[choiceIndex];
                dialogFirstChar = 0;
                dialogEndChar = dialogText.length( );
                // With three or more options three rows are shown at a time; with fewer, two rows.
                if( choiceLabels.length >= 3 )
                	setDialogState( (byte) 3, (byte) choiceLabels.length );
                else
                	setDialogState( (byte) 2, (byte) choiceLabels.length );
                // The question box sits at the bottom (10, 170, 300 x 60). The option box is
                // centred at y 120 and is three lines plus 8 px tall, at least 48 px: a 16 px font
                // gives 56 px, top 92.
                Hud.dialogBox = Hud.createBox( 10, 170, 300, 60, 6,
                        Hud.boxStyle, 3 );
                dialogBoxRect = new int[] {
                        0, 10, 170, 300, 60
                    };

                int choiceHeight = Math.max( graphics.getFont( ).getHeight( )
                        * 3 + 8, 48 );
                int choiceTop = 120 - choiceHeight / 2;
                Hud.choiceBox = Hud.createBox( 50, choiceTop, 220, choiceHeight, 6,
                        Hud.boxStyle, 3 );
                dialogChoiceRect = new int[] {
                        0, 50, choiceTop, 220, choiceHeight
                    };

                // Clears the key that opened the question, so it is not taken as a choice in the
                // first frame.
                Input.clear( );
                break;
            case 21:

                // Points the cursor at the current setting: 0 when sound is on, 1 when it is off.
                if( Sound.enabled ) {
                    menuCursor = 0;
                } else {
                    menuCursor = 1;
                }
                break;
            case 25:

                // The link comes from the application property when there is one, trimmed;
                // otherwise the built-in default is kept.
                String url = CMIDlet.instance.getAppProperty( "link-url" );
                linkUrl = ( url == null ) ? "http://portal.example/channel" : url.trim( );

                break;
            default:
                break;
        }
        // Every scene change marks the map view dirty.
        MapView.dirty = true;
    }


    /**
     * Key 5 moves back and key 10 moves forward, both wrapping: with 6 items, back from 0 gives 5
     * and forward from 5 gives 0. It returns true only for a key-5 press.
     */
    private static boolean updateMenuCursor(int count){
        if( Input.isPressed( 5 ) ) {
            menuCursor = ( menuCursor == 0 ) ? count - 1 : --menuCursor;
            return true;
        }  
        if( Input.isPressed( 10 ) ) {
            menuCursor = menuCursor == count - 1 ? 0 : ++menuCursor;
        }
        return false;
    }

    /**
     * Draws the labels one text line above the bottom edge, the left one aligned left at x 0 and
     * the right one aligned right at x 320; a null label is skipped. Both labels use the same two
     * colours.
     */
    private static void drawSoftKeys( 
            Graphics g, 
            String left, 
            String right,
            int leftColor, 
            int rightColor ) {
        g.setClip( 0, 0, 320, 240 );
        if( left != null ) Util.drawText( g, left, 0, 
                240 - Style.lineHeight, 
                Graphics.TOP | Graphics.LEFT, 
                leftColor, 
                rightColor );
        if( right != null ) Util.drawText( g, right, 320, 
                240 - Style.lineHeight, 
                Graphics.TOP | Graphics.RIGHT, 
                leftColor, 
                rightColor );
    }

    /**
     * Fills a band over the full width with black and then resets the clip to the whole screen;
     * only y and height shape the band.
     */
    private static void clearRect( 
            Graphics g, 
            int x,
            int y,
            int height ) {
        g.setClip( 0, y, 320, height );
        g.setColor( 0 );
        g.fillRect( 0, y, 320, height );
        g.setClip( 0, 0, 320, 240 );
    }

    /**
     * Blacks out the top and bottom 28 px and draws three lines of different colours along each
     * inner edge, at y 28 to 30 and at y 210 to 212.
     */
    private static void drawHeaderFooter( Graphics g, int height){
        
        clearRect( g, 0, 0, 28 );

        g.setColor( 11387335 );
        g.drawLine( 0, 30, 320, 30 );
        g.setColor( 12897486 );
        g.drawLine( 0, 29, 320, 29 );
        g.setColor( 14279397 );
        g.drawLine( 0, 28, 320, 28 );

        clearRect( g, 0, 240 - 28, 28 );

        g.setColor( 11387335 );
        g.drawLine( 0, 212, 320, 212 );
        g.setColor( 12897486 );
        g.drawLine( 0, 211, 320, 211 );
        g.setColor( 14279397 );
        g.drawLine( 0, 210, 320, 210 );
    }

    /**
     * Moves the view one step per frame; the first frame after the count reaches 0 hands control
     * to the script scene instead of moving.
     */
    private static void stepScroll(){
        if( scrollSteps == 0 ) {
            setScene( 16 );
            return;
        }
        scrollSteps--;
        scrollX += scrollDeltaX;
        scrollY += scrollDeltaY;
        // Turns 8.8 fixed point back into pixels before centring the camera, then runs the normal
        // actor and camera update.
        Camera.centerOn( scrollX >> 8, scrollY >> 8 );
        updateCamera( );
    }

    /**
     * Builds a new map scene from scratch. It needs mapRenderer from loader step 15, because the
     * visibility masks read the map size. Slot 0 ends up holding the player, which is spawned and
     * activated before the first actor update.
     */
    private static void enterMapScene( ){
    	int j;
        Camera.target = null;
        // Gives every slot a new Entity, so no entity from the previous map survives.
        for( j = 0; j < actors.length; j++ ) {
            actors[j] = new Entity( );
            if( actors[j].animation != null ) {
                actors[j].animation.release( );
                actors[j].animation = null;
            }
        }
        if( levelPlayer == null ) levelPlayer = new Player( );
        levelPlayer.animation = null;
        actors[0] = levelPlayer;
        // Chains every slot into the free list 0, 1, ..., 159 and leaves the active list empty, so
        // the first spawn takes slot 0, where the player was just placed.
        for( j = 0; j < 160; j++ ) {
            nextActor[j] = (short) ( j + 1 );
            prevActor[j] = (short) ( j - 1 );
            actors[j].linkIndex = -1;
        }
        prevActor[0] = -1;
        nextActor[159] = -1;
        firstActive = -1;
        freeHead = 0;

        // Clears each id's slot entry and stores the grid mask of its rectangle; Entity.tempRect
        // is only scratch space for this.
        for( j = 0; j < ObjectTypes.actorCount; j++ ) {
            actorSlots[j] = -1;

            getActorRect( j, Entity.tempRect );

            actorMasks[j] = buildVisibilityMask( Entity.tempRect );
        }
        Entity.spawnCounter = 0;
        Camera.locked = false;
        Hud.reset( );

        // A forced spawn of id 0 takes slot 0. When the type is not one of the special codes,
        // spawnActor keeps the existing player object.
        spawnActor( 0, true );
        levelPlayer.activate( );
        FlagTable.scriptRunning = false;
        levelPlayer.followCamera( );
        Camera.update( false );
        FlagTable.pendingAnims = 0;
        FlagTable.pendingMoves = 0;
        firstFrame = true;
        Hud.messageCount = 0;
        Hud.messageTimer = 0;
        Input.clear( );
        // firstFrame is true here, so the map renderer gets a full first-frame update for the new
        // camera position.
        mapRenderer.update( Camera.x, Camera.y, firstFrame );
        System.gc( );
        GameMenu.player = levelPlayer;
        // Runs the first actor pass, which spawns every actor that is already in view.
        updateActors( );
    }

    /**
     * Base frame of every map-based scene: black background, HUD update, map and actors, then the
     * HUD on top.
     */
    private static void drawGameScreen(Graphics g){
        fillScreen( g, 0 );
        Hud.update( );
        AnimationStore.current = ObjectTypes.sprites;

        renderActors( g );
        Hud.paint( g );
        Hud.paintOverlay( g );
    }

    /**
     * Frame of scene 19: actors and the running script advance without the follow camera, and
     * firstFrame is cleared after the first update.
     */
    private static void refreshMapScene(){
        updateActors( );
        updateSelectedActor( );
        mapRenderer.update( Camera.x, Camera.y, firstFrame );
        firstFrame = false;
    }


    /**
     * visibleRows is the number of visible rows and optionCount the number of labels. Cursor
     * and scroll start at the top.
     */
    private static void setDialogState(byte visibleRows, byte optionCount){
        choiceCount = visibleRows;
        choiceMax = optionCount;
        choiceCursor = 0;
        choiceScroll = 0;
    }

    /**
     * Draws choiceCount labels starting at choiceScroll, one text line apart from 3 px below the
     * top. The cursor row is drawn in cyan (0xffff) and the others in white. With scroll 2 and a
     * 16 px line, label 3 is drawn 19 px below the top.
     */
    private static void drawDialogChoices( 
            Graphics g, 
            int[] rect, 
            int backgroundColor, 
            int highlightColor ) {
        int x = rect[1];
        int y = rect[2] + 3;
        int w = rect[3];
        int height = Style.lineHeight;

        for( int j = choiceScroll; j < choiceCount + choiceScroll; j++ ) {
            if( choiceCursor == j ) {
                Util.drawTextInRect( g, choiceLabels[j], x, y + height * ( j - choiceScroll ), w, Style.lineHeight, 0xffff, 0 );
            } else {
                Util.drawTextInRect( g, choiceLabels[j], x, y + height * ( j - choiceScroll ), w, Style.lineHeight, 0xffffff, 0 );
            }
        }
    }

    /**
     * Only calls tick on each active entity, without update or move. Dialog and choice scenes use
     * it to keep the world animating while play is held.
     */
    public static void tickActors(){
        for( int slot = firstActive; slot >= 0; slot = actorCursor ) {
            actorCursor = nextActor[slot];
            Entity entity = actors[slot];
            entity.tick( );
        }
    }

    /**
     * Pages through dialog text. Nothing happens until the HUD box is open.
     */
    private static void updateDialog(){

        tickActors( );

        if( !Hud.boxOpen ) return;

        switch( dialogType ) {
            case 2:
                // Type-2 dialogs turn the page by themselves: after 18 frames with no press, bit
                // 0x4000 (16384) is set in the key state, the value tested just below. At 80 ms a
                // frame that is about 1.5 s per page.
                if( Input.isPressed( 16384 ) ) {
                    advanceCounter = 0;
                } else if( ++advanceCounter > 18 ) {
                    advanceCounter = 0;
                    Input.keys |= 0x4000;
                }
                break;
            default:
                break;
        }
        if( Input.isPressed( 16384 ) ) {
            // When the page shown reaches the end of the text, the box closes and the script scene
            // resumes. Otherwise the next page starts at the cut point with the colour active
            // there, and its end is found again on the next paint.
            if( dialogEndChar == dialogSource.length( ) ) {
                Hud.closeBox( Hud.dialogBox );
                setScene( 16 );
            } else {
                dialogFirstChar = dialogEndChar;
                dialogEndChar = dialogSource.length( );
                dialogColor = savedColor;
            }
            // Clearing input keeps one press from turning more than one page.
            Input.clear( );
        }
    }

    /**
     * Draws the map frame first, then the dialog for the current type. Type 2 draws only the game
     * screen here.
     */
    private static void drawDialog(Graphics g){
        drawGameScreen( g );

        Layout.reset( );
        switch( dialogType ) {
            case 3:
            case 0:
                if( dialogPosition == 0 ) {
                    if( Hud.boxOpen ) {
                        // Layout frame (8, 2) and the portrait are drawn only while the box is
                        // open, with the text on top.
                        Layout.draw( g, 8, 2, -1 );
                        if( portraitAnim != null ) {
                            portraitAnim.setState( 1 );
                            drawAnimationFrame( g, portraitAnim );
                        }
                        drawDialogText( 
                                g, 
                                2, 
                                -1, 
                                dialogBoxRect, 
                                0 );
                    }
                } else {
                    if( Hud.boxOpen ) {
                        Layout.draw( g, 8, 2, -1 );
                        if( portraitAnim != null ) {
                            portraitAnim.setState( 1 );
                            drawAnimationFrame( g, portraitAnim );
                        }
                        drawDialogText( 
                                g, 
                                2, 
                                -1, 
                                dialogBoxRect, 
                                0 );
                    }
                }
                break;
            case 1:
                // Type 1 draws its layout frame (8, 1) even while the box is still closed; the
                // text follows once it is open.
                Layout.draw( g, 8, 1, -1 );
                if( Hud.boxOpen ) {
                    drawDialogText( 
                            g, 
                            2, 
                            -1, 
                            dialogBoxRect,
                            0 );
                }
                break;
            case 2:
                break;
            default:
                break;
        }
    }

    /**
     * Draws characters from dialogFirstChar with a one-pixel black outline, wrapping at the right
     * edge of rect. It cuts the page when a third row would begin, storing the cut index in
     * dialogEndChar so that updateDialog starts the next page there.
     */
    private static void drawDialogText( 
            Graphics g, 
            int number1, 
            int backgroundColor, 
            int[] rect,
            int number2 ) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int row = 0;

        g.setColor( dialogColor );
        g.setFont( Style.fontNormal );
        // The text starts 4 px inside the left and top edges of the box.
        for( int i = dialogFirstChar;i < dialogEndChar;i++ ) {
            boolean lineBreak = false;
            int escapeIndex = 0;

            // For each character, only the first sign triple whose index matches is applied,
            // because the break after the switch leaves the search.
            for( int j = 0;j < dialogSigns.length / 3;escapeIndex += 3, j++ ) {
                if( i != dialogSigns[escapeIndex] ) continue;

                switch( dialogSigns[escapeIndex + 1] ) {
                    case 0:
                        lineBreak = true;
                        break;
                    case 1:
                        // Kind 1 plays speaker action argument - 1, and it does so on every frame
                        // that redraws this character.
                        if( dialogSpeaker != null )
                            dialogSpeaker.playAction( dialogSigns[escapeIndex + 2] - 1 );
                        break;
                    case 2:
                        short index = dialogSigns[escapeIndex + 2];

                        // Kind 2 switches to text style argument; kind 3 goes back to style 0.
                        g.setColor( colorForStyle( index ) );
                        g.setFont( fontForStyle( index ) );
                        break;
                    case 3:
                        g.setColor( colorForStyle( 0 ) );
                        g.setFont( fontForStyle( 0 ) );
                        break;
                    default:
                        System.out
                        .println( "matchDialogSign():no match the dialog text sign = " +
                                dialogSigns[escapeIndex + 1] );
                        break;
                }
                break;
            }

            char ch = dialogSource.charAt( i );

            // A new row starts on a sign break or when the next character would pass rect x +
            // width. Rows are a line plus 8 px apart.
            if( lineBreak || ( x + g.getFont( ).charWidth( ch ) > rect[1] + rect[3] ) ) {
                row++;
                x = rect[1] + 4;
                y += Style.lineHeight + 8;
                // On the third row the cut index is stored in dialogEndChar. The loop condition
                // then ends the loop, so that character opens the next page.
                if( row >= 2 ) {
                    dialogEndChar = i;
                    continue;
                }
            }


            // Draws the character four times in black, offset by one pixel each way, then once in
            // the style colour, which gives the outline.
            savedColor = g.getColor( );
            g.setColor( 0 );
            g.drawChar( ch, x + 1, y, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x - 1, y, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x, y + 1, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x, y - 1, Graphics.TOP | Graphics.LEFT );
            g.setColor( savedColor );
            g.drawChar( ch, x, y, Graphics.TOP | Graphics.LEFT );
            x += g.getFont( ).charWidth( ch );

            // Reaching the last character marks the page as the end of the text; updateDialog then
            // closes the box instead of paging.
            if( i == dialogSource.length( )-1 ) {
                dialogEndChar = dialogSource.length( );
            }
        }
        // Keeps the colour in effect at the end of the page for the next page.
        savedColor = g.getColor( );
    }

    // Question text above the choice list: up to four lines, light outline
    private static void drawQuestionText( 
            Graphics g, 
            String text,
            short[] signs,
            int[] rect ) {
        // Unlike the dialog text, there is no inset, rows are one line apart, sign kind 1 does
        // nothing, and the end colour is not kept. Four rows fit before the text is cut into
        // pages.
        int x = rect[1];
        int y = rect[2] + 3;
        int row = 0;

        g.setColor( dialogColor );
        g.setFont( Style.fontNormal );
        for( int i = dialogFirstChar;i < dialogEndChar;i++ ) {
            boolean lineBreak = false;
            int escapeIndex = 0;

            for( int j = 0;j < signs.length / 3;escapeIndex += 3, j++ ) {
                if( i != signs[escapeIndex] ) continue;

                switch( signs[escapeIndex + 1] ) {
                    case 0:
                        lineBreak = true;
                        break;
                    case 1:
                        break;
                    case 2:
                        short index = signs[escapeIndex + 2];

                        g.setColor( colorForStyle( index ) );
                        g.setFont( fontForStyle( index ) );
                        break;
                    case 3:
                        g.setColor( colorForStyle( 0 ) );
                        g.setFont( fontForStyle( 0 ) );
                        break;
                    default:
                        System.out
                        .println( "matchDialogSign():no match the dialog text sign = " +
                                signs[escapeIndex + 1] );
                        break;
                }
                break;
            }

            char ch = text.charAt( i );

            if( lineBreak || ( x + g.getFont( ).charWidth( ch ) > rect[1] + rect[3] ) ) {
                row++;
                x = rect[1];
                y += Style.lineHeight;
                // The cut index becomes dialogEndChar; key 8 in the choice scene then shows the
                // rest of the question.
                if( row >= 4 ) {
                    dialogEndChar = i;
                    continue;
                }
            }

            savedColor = g.getColor( );
            g.setColor( 65535 );
            g.drawChar( ch, x + 1, y, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x - 1, y, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x, y + 1, Graphics.TOP | Graphics.LEFT );
            g.drawChar( ch, x, y - 1, Graphics.TOP | Graphics.LEFT );
            g.setColor( savedColor );
            g.drawChar( ch, x, y, Graphics.TOP | Graphics.LEFT );
            x += g.getFont( ).charWidth( ch );

            if( i == text.length( )-1 ) {
                dialogEndChar = text.length( );
            }
        }
    }

    /**
     * Column 1 of the text style chooses the font: 0 normal, 1 large, 2 small; any other value
     * falls back to normal.
     */
    private static Font fontForStyle(int index){
        short type = ObjectTypes.textStyles[index][1];
        switch( type ) {
            case 0:
                return Style.fontNormal;
            case 1:
                return Style.fontLarge;
            case 2:
                return Style.fontSmall;
            default:
                return Style.fontNormal;
        }
    }

    /**
     * Column 0 of the text style chooses the colour: 0 is white, any other value indexes
     * Style.colors.
     */
    private static int colorForStyle(int index){
        short type = ObjectTypes.textStyles[index][0] ;
        switch( type ) {
            case 0:
                return 0xffffff;
            default:
                return Style.colors[type];
        }
    }


    /**
     * Advances one frame before painting, and returns true once the animation reports state 4
     * after that frame. A null animation gives false.
     */
    public static boolean drawAnimationOnce(Graphics g,Animation animation){
        if( animation == null ) return false;

        animation.nextFrame( );

        animation.paintClipped( g, null ); 

        if( animation.isSet( 4 ) ) {
            return true;
        }
        return false;
    }


    /**
     * Paints the current frame and then advances, the reverse order of drawAnimationOnce. The
     * sprite table is selected even when the animation is null.
     */
    public static void drawAnimationFrame(Graphics g,Animation animation){
        AnimationStore.current = ObjectTypes.sprites;
        if (animation==null) return;

        animation.paint( g );
        animation.nextFrame( );
    }


    /**
     * Each frame first handles the special states (stopped, splash, suspended, exit prompt), then
     * runs the current scene. Most cases handle input first and draw only if the scene did not
     * change meanwhile.
     */
    protected final void paint(Graphics g){

        if(!running)return;
        
        graphics = g;
        // While the splash is active in scene 0 it is created once and paint returns every frame,
        // leaving the drawing to the splash.
        if( currentScene == 0 && SplashScreen.active ) {
            if(splashScreen != null) return;
            else splashScreen = new SplashScreen( CMIDlet.instance, CMIDlet.display, 320, 240, false );
        }
        // Shown after hideNotify outside map play. The resume key clears the flag, but the message
        // is still drawn for this frame, and play goes on from the next frame.
        if (suspended)
        {
        	if (Input.isPressed( 16384 )){suspended = false;
        	}
 
            fillScreen( g, 0 );
            g.setFont(Style.fontNormal);
            Util.drawText(g, "按5键或中间键继续  ", 160, 120, 17, 0xffffff, 9262607);
            
            return;}
        if (SplashScreen.active) return;

        // Once exit is confirmed, only two keys act: 4096 opens the link and stops, 8192 stops
        // without it. Either way the run loop ends.
        if( exitConfirm ) {
            if( Input.isPressed( 4096 ) ) {
                openUrl( CMIDlet.instance, linkUrl );
                running = false;
            } else if ( Input.isPressed( 8192 ) ){
                running = false;
            }
            SplashScreen.paintScreen( graphics, 320, 240 );
            return;
        }

        directGraphics = DirectUtils.getDirectGraphics( g );
        Hud.frameTime = Hud.tick( );
        g.setFont( Style.fontNormal );
        switch( currentScene ) {
            case 0:
                // Scene 0 moves straight to the title scene on the first frame the splash no
                // longer covers.
                setScene( 2 );
                if( currentScene == 0 ) {
                    fillScreen( g, 16777215 );
                }
                break;
            case 1:
                // As credits the scene ends once the text has scrolled above -80 or on key 8192,
                // going back to the previous scene. As intro it ends when the animation reports
                // state 4 or on key 8192, going to the title.
                if(currentResource == "/bin/res.bin" ) {
                    if (creditsY < -80) setScene(previousScene);
                    if (Input.isPressed(8192)) setScene(previousScene);
                }else if(currentResource == "/bin/beging.bin" ) {
                    if (animationPlayer.isSet(4))
                        setScene(2);
                    if (Input.isPressed(8192)) setScene(2);
                }
                if( currentScene == 1 ) {
                    fillScreen( g, 0 );
                    AnimationStore.current = ObjectTypes.menuSprites;
                    animationPlayer.paint( g );
                    animationPlayer.nextFrame( );

                    if ( currentResource == "/bin/res.bin" ){
                        // The credits text is wrapped again every frame and split into 7-line
                        // pages: 10 lines give (9 / 7) + 1 = 2 pages. An index outside the range
                        // is wrapped around.
                        String lines[] = Util.wrapText( dialogSource = FlagTable.dialogTexts[dialogIndex], Style.fontNormal, 290 );
                        pageCount = ( ( lines.length-1 ) / 7 ) + 1;
                        if( pageIndex >= pageCount || pageIndex < 0 ) {
                            pageIndex = ( pageIndex + pageCount ) % pageCount;
                        }
                        int start = pageIndex * 7;
                        
                        // creditsFrame flips between -1 and 0, so the credits move up 5 px every
                        // second frame. From 160 it takes 49 moves, about 98 frames, to pass -80
                        // and leave.
                        if(++creditsFrame>0){
                            creditsFrame = -1;
                            creditsY-=5;
                        }
                    
                        g.setClip( 0, 0, 320, 220 );
                        g.fillRect(0,0, 320, 220);
                        // Line i is drawn at 60 + (line height + 3) * i + creditsY + 10; with 16
                        // px lines and creditsY 160 the first line is at y 230, just below the
                        // text area, and then rises.
                        for( int i = 0;i < 7 && ( start + i < lines.length );i++ ) {
                            Util.drawText( g, lines[start + i], 160,
                                    60 + ( Style.lineHeight + 3 ) * i + creditsY+10, 33, 0, 16777215 );
                        }
                        
                    }
                    
                    drawSoftKeys( g, "", "跳过", 0xff0000, 0xffffff );
                }
                break;
            case 2:
                // Particles move every frame, even behind the prompt and the confirmation boxes.
                updateParticles( );

                // The first key press only removes the title prompt. Nothing sets introPending
                // back to true, so the prompt shows once per run.
                if( introPending && Input.anyKeyPressed( ) ) {
                    introPending = false;
                } else if( !introPending ) {
                    // The cursor stays still while either confirmation box is open.
                    if( !saveConfirmOpen && !deleteConfirmOpen ) {
                        updateMenuCursor( mainMenuItems.length );
                    }
                    int cursor = menuCursor;

                    if( deleteConfirmOpen ) {
                        if( Input.isPressed( 8192 ) ) deleteConfirmOpen = false;
                    } else if( saveConfirmOpen ) {
                        // 20480 is 4096 plus 16384, the two bits that confirm elsewhere in this
                        // class.
                        if( Input.isPressed( 20480 ) ) {
                            // Confirming a new game over a save deletes the stored save, clears
                            // flags, variables and saved states, then loads map 0 in mode 0.
                            SaveGame.delete( SaveGame.NAME );
                            clearSaveData( );
                            loadMode = 0;
                            startLevel( 0 );
                            saveConfirmOpen = false;
                        } else if( Input.isPressed( 8192 ) ) {
                            saveConfirmOpen = false;
                        }
                    } else {
                        if( Input.isPressed( 20480 ) ) {
                            switch( cursor ) {
                                case -1:
                                    setScene( 21 );
                                    break;
                                case 0:
                                    // A new game asks for confirmation only when a save exists;
                                    // otherwise it clears the data and starts at once.
                                    if( SaveGame.exists( ) ) {
                                        saveConfirmOpen = true;
                                        
                                    } else {
                                        clearSaveData( );
                                        loadMode = 0;
                                        startLevel( 0 );
                                    }

                                    break;
                                case 1:
                                    // Continue loads the save and then starts the map held in
                                    // currentMapId after loading, in mode 1. If loading fails, the
                                    // no-save box is shown.
                                    if( SaveGame.load( SaveGame.NAME, 1 ) ) {
                                        loadMode = 1;
                                        startLevel( currentMapId );
                                    } else {
                                        deleteConfirmOpen = true;
                                    }
                                    break;
                                case 2:
                                    visitConfirmOpen = true;
                                    setScene( 25 );
                                    break;
                                case 3:
                                    setScene( 9 );
                                    break;
                                case 4:
                                    setScene( 10 );
                                    break;
                                case 5:
                                setScene( 8 );
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }


                // Three ways to draw: the scene animation if present, the title image with the
                // prompt while introPending is set, or the title with the selected menu label.
                if( currentScene == 2 ) {
                    fillScreen( g, 0 );

                    if( animationPlayer != null ) {
                        animationPlayer.setFrame( 0, 0, 1 );
                        animationPlayer.paintLayer( g, 26 );
                        animationPlayer.setFrame( 1, menuCursor, 1 );
                        animationPlayer.paint( g );
                    } else if( introPending ) {
                        g.drawImage( titleImage, 160, 120,
                                Graphics.HCENTER | Graphics.VCENTER );
                        Util.drawText( g, "按任意继续", 160, textBaseY + 35, Graphics.HCENTER | Graphics.TOP,
                                0x00ff, 0xffffff );
                        // Leaves the switch, so while the prompt is up no particles and no
                        // confirmation boxes are drawn.
                        break;
                    } else {
                        if( titleImage != null ) {
                            g.drawImage( titleImage, 160, 120,
                                    Graphics.HCENTER | Graphics.VCENTER );
                        } 

                        // Only the selected item is shown, in a bold medium system font between
                        // arrows; item 2 is red and the others use the menu colour. The old font
                        // is restored afterwards.
                        Font oldFont = g.getFont( );
                        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
                        if(menuCursor== 2)Util.drawText( g, mainMenuItems[menuCursor], 160, textBaseY + 35,
                                 17, 0xff0000, 9262607 );
                        else Util.drawText( g, mainMenuItems[menuCursor], 160, textBaseY + 35,
                                 17, 16764672, 9262607 );
                        Util.drawText( g, " <<                         >> ", 160, textBaseY + 35,
                                17, 16764672, 9262607 );
                        g.setFont( oldFont );
                    }

                    if( deleteConfirmOpen ) {
                        Util.drawMessageBox( g, noSaveMessage, null, "返回", 16764672, 9262607 );
                    }

                    if( saveConfirmOpen ) {
                        Util.drawMessageBox( g, deleteWarningText, "确定", "取消", 16764672, 9262607 );
                    }

                    // Each particle is skipped with a chance of 1 in 20 per frame, which makes it
                    // flicker. Kind 0 draws a 9 x 12 part of the image and kinds 1 and 2 draw the
                    // 15 x 15 part at x 9.
                    for( int i = 0;i < particles.length;i++ ) {
                        if( ( Math.abs( Util.random.nextInt( ) % 20 ) ) > 0 ) {
                            switch( particles[i][6] ) {
                                case 0:
                                    drawImageClipped( g, particleImage, 0, 0, 9, 12, particles[i][0],
                                            particles[i][1], 0, 0 );
                                    break;
                                case 1:
                                    drawImageClipped( g, particleImage, 9, 0, 15, 15, particles[i][0],
                                            particles[i][1], 0, 0 );
                                    break;
                                case 2:
                                    drawImageClipped( g, particleImage, 9, 0, 15, 15, particles[i][0],
                                            particles[i][1], 0, 0 );
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                break;
            case 3:

                // The loading animation follows the bar along y 190: x is progress * 2, so it
                // moves from 0 to 200 px.
                loadProgress ++;
                loadProgress = Math.min( 100, loadProgress );
                
                animationPlayer.setY( 190 );
                animationPlayer.setX( loadProgress << 1 );

                // The map starts only when the shown progress is 100, the loader has passed step
                // 100 and the loading animation reports state 4.
                if( loadProgress >= 100 && loadStep >= 100 && loadProgress == 100 && animationPlayer.isSet(4) ) {
                    // Resets the map-name banner so that it slides in on the new map.
                    loadProgress = 0;
                    titleShowing = true;
                    titleOffset = 0;
                    titlePhase = 0;
                    titleTimer = 0;

                    switch( loadMode ) {
                        case 0:
                            // Mode 0 builds the map and starts the player as new. It goes to play
                            // unless starting the map already switched to the dialog, script or
                            // choice scene.
                            enterMapScene( );
                            levelPlayer.reset( );
                            levelPlayer.startNewGame( );
                            if(currentScene != 15 && currentScene != 16 && currentScene != 18)
                            setScene( 4 );
                            break;
                        case 1:
                            // Mode 1 restores the player from the save, sets its position, moves
                            // the camera to it and applies the saved actor states of this map.
                            // With mode flag 8 the player is reset instead of taking the saved
                            // action.
                            enterMapScene( );
                            levelPlayer.restore( SaveGame.player );
                            levelPlayer.posX = SaveGame.player.posX;
                            levelPlayer.posY = SaveGame.player.posY;
                            levelPlayer.followCamera( );
                            Camera.update( false );
                            restoreActorStates( currentMapId );
                            if(currentScene != 15 && currentScene != 16 && currentScene != 18)
                            setScene( 4 );
                            if( GameCanvas.hasFlag( (byte) 8 ) ) {
                                levelPlayer.reset( );
                            } else {
                                levelPlayer.setActionState( SaveGame.action, false );
                            }
                            break;
                        case 2:
                            // Mode 2 places the player where warpTo asked. warpTo is the only
                            // place that sets this mode, and it sets pendingEnd, so this path
                            // resumes the script scene.
                            enterMapScene( );
                            levelPlayer.setPosition( pendingX, pendingY );
                            levelPlayer.setAction( Entity.lookupState( pendingId ) );
                            updateActors( );
                            restoreActorStates( currentMapId );
                            levelPlayer.followCamera( );
                            Camera.update( false );
                            if( pendingEnd ) {
                                setScene( 16 );
                            } else {
                                setScene( 4 );
                            }
                            if( GameCanvas.hasFlag( (byte) 8 ) ) {
                        	levelPlayer.reset( );
                            } else {
                            levelPlayer.setActionState( levelPlayer.stats[37], false );
                            levelPlayer.setAnimation( 0, -1, true );
                        }
                            break;
                        default:
                            break;
                    }

                    // Every level start zeroes all flags of type 2.
                    for (int i = 0; i < FlagTable.flags.length; i++) {
                        if (FlagTable.flagTypes[i] == 2) {
                            FlagTable.flags[i] = 0;
                        }
                    }
                    
                    // Clears keys and moves the camera once more, so the first frame of play shows
                    // the final position.
                    Input.clear( );
                    Camera.update( false );
                }

                if( currentScene == 3 ) {
                    fillScreen( g, 0 );
                    if( animationPlayer != null ) {
                        AnimationStore.current = ObjectTypes.menuSprites;
                        animationPlayer.paint( g );
                        animationPlayer.nextFrame( );
                        g.setClip( 0, 0, 320, 240 );
                        // The tip is split after its tenth character, drawn at y 120 and y 140. A
                        // tip needs at least 10 characters, or substring throws.
                        String tipStart = Texts.tips[loadTipIndex].substring( 0, 10 );
                        String tipEnd = Texts.tips[loadTipIndex].substring( 10, Texts.tips[loadTipIndex].length( ) );
                        Util.drawText( g, tipStart, 160, 120, 33, 16764672, 9262607 );
                        Util.drawText( g, tipEnd, 160, 140, 33, 16764672, 9262607 );
                        break;
                    }
                    // Fallback without an animation: the second image is clipped to progress
                    // percent of its width, so a 200 px bar at 40 shows 80 px. Each image is drawn
                    // from the frame after it was loaded.
                    if( animationPlayer == null ) {
	                      	if( loadingImage == null ) {
	                      		loadingImage = Util.loadImage( "loading" );
	                      	}else{
	                        g.drawImage( loadingImage, loadingX, loadingY, 0 );
	                      	}
	                      	
	                      	
	                      	if( loadingBarImage == null ) {
	                      		loadingBarImage = Util.loadImage( "loading2" );
	                      	}else{
	                      		g.setClip((320-loadingBarImage.getWidth())/2 , 0,loadProgress * loadingBarImage.getWidth() /100,240);
	                          	g.drawImage( loadingBarImage, loadingX, loadingY, 0 );
	                      	}
	                      	
	                      	g.setClip( 0, 0, 320, 240 );
                    }

                } 

                break;
            case 4:
                // The menus open only while the player's stats[0] is above 0.
                if (Input.isPressed( 8192 ) && levelPlayer.stats[0]>0) {
                    setScene( 20 );

                    // Key 8192 opens GameMenu page 11 and key 4096 opens page 0; both go through
                    // scene 20, and key 4096 is ignored under mode flag 8.
                    GameMenu.open( 11 );

                } else if (Input.isPressed( 4096 ) && levelPlayer.stats[0]>0 && !GameCanvas.hasFlag( (byte) 8 )) {
                    setScene( 20 );
                    GameMenu.open( 0 );
                    GameMenu.selection = 0;
                    Input.clear( );
                }
                
                // Read before updateCamera, which may end the script during this frame.
                boolean scriptActive = activeScript >= 0;
                updateCamera( );
                // On death every resource is unloaded and the game-over scene takes over.
                if (Player.isDead) {
                	GameCanvas.unloadResources( true );
                    GameCanvas.setScene( 23 );
                    Input.clear( );
                }
                // When the script actor's parameter 16399 is 0, key 4096 skips the script.
                // updateCamera runs again and again in this frame until activeScript or
                // scriptFrame goes negative, which endScript does.
                if( scriptActor != null && scriptActor.getParam( 16399 ) == 0 ) {
                    if( scriptActive ) {
                        if( Input.isPressed( 4096 ) ) {
                            while( activeScript >= 0 && scriptFrame >= 0 ) {
                                updateCamera( );
                            }
                        }
                    }
                }
                if( currentScene == 4 ) {
                    drawGameScreen( g );
                }
                break;
            case 7:
                if( returnConfirmOpen ) {
                    if( Input.isPressed( 20480 ) ) {
                        unloadResources( true );
                        setScene( 2 );
                        returnConfirmOpen = false;
                    } else if( Input.isPressed( 8192 ) ) {
                        returnConfirmOpen = false;
                    }
                } else {
                    // Navigation and confirmation are ignored while the return-to-title box is
                    // open.
                    updateMenuCursor( pauseMenuItems.length );
                    if( Input.isPressed( 20480 ) ) {
                        switch( menuCursor ) {
                            case -1:
                                setScene( 21 );
                                break;
                            case 0:
                                setScene( 4 );
                                break;
                            case 1:
                                setScene( 9 );
                                break;

                            case 2:
                                // Asks before going back to the title; confirming unloads all
                                // resources.
                                returnConfirmOpen = true;
                                Player.pendingState = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Draws every entry in the menu colour, then redraws the selected one in white
                // over it.
                if( currentScene == 7 ) {
                    g.setClip( 0, 0, 320, 240 );
                    fillScreen( g, 0 );

                    Util.drawFrame( g, new int[] {
                                80, 60, 160, 120
                            }, "确定", null, 16764672, 9262607 );

                    for( int i = 0;i < pauseMenuItems.length;i++ ) {
                        Util.drawText( g, pauseMenuItems[i], 160, 80 + ( Style.lineHeight + 5 ) * i, 17, 16764672, 9262607 );
                    }
                    Util.drawText( g, pauseMenuItems[menuCursor], 160, 80 + ( Style.lineHeight + 5 ) * menuCursor, 17,
                            0xffffff, 0 );

                    if( returnConfirmOpen ) Util.drawMessageBox( g,  "是否返回主菜单?", Texts.confirmLabels[0], Texts.confirmLabels[1],
                            16764672, 9262607 );
                }
                break;
            case 8:

                // Confirming only sets exitConfirm; from the next frame the exit branch at the top
                // of paint takes over.
                if( Input.isPressed( 20480 ) ) {
                    exitConfirm = true;
                } else if( Input.isPressed( 8192 ) ) {
                    setScene( previousScene );
                }
                if( currentScene == 8 ) {
                    fillScreen( g, 0 );
                    Util.drawText( g, "是否退出游戏?", 160,
                            120, 33, 16764672, 9262607 );
                    drawHeaderFooter( g, 28 );
                    drawSoftKeys( g, "确定", "返回", 16764672, 9262607 );
                }
                break;
            case 9:
                if( Input.isPressed( 8192 ) ) setScene( previousScene );

                // Keys 8 and 4 turn the page forward and back, stopping at the first and last page
                // instead of wrapping.
                if( Input.isPressed( 8 ) ) {
                    if( pageIndex < pageCount - 1 ) {
                        pageIndex++;
                    }
                } else if( Input.isPressed( 4 ) ) {
                    if( pageIndex > 0 ) {
                        pageIndex--;
                    }
                }

                if( currentScene == 9 ) {
                    fillScreen( g, 0 );
                    drawHeaderFooter( g, 28 );

					pageCount = ( ( storyText.length - 1 ) / 7 ) + 1;

                    if( pageIndex >= pageCount || pageIndex < 0 ) {
                        pageIndex = ( pageIndex + pageCount ) % pageCount;
                    }

                    int start = pageIndex * 7;

                    for( int i = 0;i < 7 && ( start + i < storyText.length );i++ ) {
                        Util.drawText( g, storyText[start + i], 160,
								60 + ( Style.lineHeight + 3 ) * i, 33, 0, 16777215 );
                    }
                    // The arrows show only when there is a page in that direction.
                    if( pageIndex != 0 ) Util.drawText( g, "<<", 145, 215, 17, 16764672, -1 );
                    if( pageIndex != pageCount - 1 ) Util.drawText( g, ">>", 175, 215, 17, 16764672, -1 );

                    g.setFont( Style.fontLarge );
                    Util.drawText( g, "帮助", 160, 26, 33, 16777215, 11163418 );
                    g.setFont( Style.fontNormal );

                    drawSoftKeys( g, "", Style.softKeyLabels[1], 16764672, 9262607 );
                }
                break;
            case 10:

                // The text moves up 4 px per frame because textScroll is doubled. It starts again
                // once it has passed 240 px plus 28 px per line: 10 lines restart at textScroll
                // 260, after 130 frames.
                textScroll += 2;

                if( Input.isPressed( 8192 ) ) setScene( previousScene );
                if( currentScene == 10 ) {
                    fillScreen( g, 0 );

                    if( storyText != null ) Util.drawLines( storyText, 160, 240 - ( textScroll << 1 ),
                            16764672, -1, 33 );
                    if( ( textScroll << 1 ) - 240 >= storyText.length * 28 ) textScroll = 0;

                    g.setClip( 0, 0, 320, 240 );

                    drawHeaderFooter( g, 28 );

                    g.setFont( Style.fontLarge );
                    Util.drawText( g, "关于", 160, 26, 33, 16777215, 11163418 );
                    g.setFont( Style.fontNormal );

                    drawSoftKeys( g, "", Style.softKeyLabels[1], 16764672, 9262607 );
                }
                break;
            case 15:

                updateDialog( );

                if( currentScene == 15 ) {
                    drawDialog( g );
                }
                break;
            case 16:

                // The script interpreter runs here and decides when to leave this scene.
                FlagTable.run( );

                if( currentScene == 16 ) {
                    drawGameScreen( g );
                }
                break;
            case 17:
                // Pans one step; the step itself switches to scene 16 when the pan ends.
                stepScroll( );
                if( currentScene == 17 ) {
                    drawGameScreen( g );
                }
                break;
            case 18:
            
                tickActors( );
                if( Hud.boxOpen ) { 

                    // Key 1 moves up. The window scrolls when the cursor rises above it, and from
                    // the top the cursor wraps to the last option with the window at the bottom: 5
                    // options in 3 rows give cursor 4 and scroll 2.
                    if( Input.isPressed( 1 ) ) {
                        choiceCursor--;

                        if( choiceCursor < choiceScroll )
                            choiceScroll--;

                        if( choiceCursor == -1 ) {
                            choiceCursor = choiceLabels.length - 1;
                            choiceScroll = (byte) ( choiceMax - choiceCount );
                        }
                        Input.clear( );
                    } else if( Input.isPressed( 2 ) ) {
                        // Key 2 moves down and scrolls once the cursor passes the window, while
                        // the window still fits. With 5 options and 3 rows, cursor 3 gives scroll
                        // 1 and cursor 4 gives scroll 2; cursor 5 wraps to 0 with scroll 0.
                        choiceCursor++;

                        if( choiceCursor < choiceCount ) {
                        } else if( choiceCursor <= choiceMax ) {
                            if( choiceScroll + choiceCount < choiceMax ) choiceScroll++;
                        }

                        if( choiceCursor == choiceLabels.length ) {
                            choiceCursor = 0;
                            choiceScroll = 0;
                        }
                        Input.clear( );
                    }

                    // Key 8 pages the question text. After the last page it starts again from the
                    // first, otherwise it continues from the cut.
                    if( Input.isPressed( 8 ) ) {
						if( dialogEndChar == dialogText.length( ) ) {
                            dialogFirstChar = 0;
							dialogEndChar = dialogText.length( );
						} else {
                            dialogFirstChar = dialogEndChar;
							dialogEndChar = dialogText.length( );
                        }
                        Input.clear( );
                    }

                    if( Input.isPressed( 16384 ) ) {

                        // The chosen index is stored per question before control goes back to the
                        // script scene.
                        ObjectTypes.choiceResults[choiceIndex] = choiceCursor;
                        setScene( 16 );

                        Input.clear( );

                    }
                }

                if( currentScene == 18 ) {
                    drawGameScreen( g );

                    if( Hud.boxOpen ) drawQuestionText( g, dialogText, questionSigns, dialogBoxRect );


                    if( Hud.boxOpen ) drawDialogChoices( g, dialogChoiceRect, 0xffffff, 0 );
                }
                break;
            case 19:

                // Updates actors and the running script without the follow camera.
                refreshMapScene( );
                if( currentScene == 19 ) {
                    drawGameScreen( g );
                }
                break;
            case 20:

                GameMenu.update( );
                if( currentScene == 20 ) {
                    GameMenu.paint( g );
                }
                break;
            case 21:

                updateMenuCursor( Texts.soundOptions.length );

                if( Input.isPressed( 20480 ) ) {
					// Row 0 turns sound on and any other row turns it off; both go back to the
					// scene that opened this menu.
					if( menuCursor == 0 ) {
                        Sound.enabled = true;
					} else {
                        Sound.enabled = false;
                    }
                    setScene( previousScene );
                }
                if( currentScene == 21 ) {
                    fillScreen( g, 0 );
                    drawHeaderFooter( g, 28 );

                    g.setFont( Style.fontLarge );
                    Util.drawText( g, "音乐设置", 160, 26, 33, 16777215, 11163418 );
                    g.setFont( Style.fontNormal );

                    for( int i = 0;i < Texts.soundOptions.length;i++ ) {
                        Util.drawText( g, Texts.soundOptions[i], 160, 80 + ( Style.lineHeight + 5 ) * i, 17, 16777215, -1 );
                    }
                    Util.drawText( g, Texts.soundOptions[menuCursor], 160, 80 + ( Style.lineHeight + 5 ) * menuCursor, 17, 16777215,
                            9262607 );

                    drawSoftKeys( g, "确定", null, 16764672, 9262607 );
                }
                break;
            case 22:

                // The opening sound prompt: confirm turns sound on, back turns it off, and both
                // continue to the title.
                if( Input.isPressed( 20480 ) ) {
					Sound.enabled = true;
                    setScene( 2 );
                    if( !SaveGame.exists( ) ) menuCursor = 0;
                } else if( Input.isPressed( 8192 ) ) {
					Sound.enabled = false;
                    setScene( 2 );
                    if( !SaveGame.exists( ) ) menuCursor = 0;
                }
                if( currentScene == 22 ) {
                    fillScreen( g, 0 );
                    Util.drawText( g, "是否开启音乐?", 160, 120, 33, 16764672, 9262607 );
                    drawSoftKeys( g, Texts.soundOptions[0], Texts.soundOptions[1], 16764672, 9262607 );
                }
                break;
            case 23:

                // Any key goes from the death screen back to the title.
                if( Input.anyKeyPressed( ) ) {
                    setScene( 2 );
                }

                if( currentScene == 23 ) {

                    fillScreen( g, 0 );

                    Util.drawText( g, "你已经死亡。", 160, 120, 33, 16764672, 9262607 );

                    Util.drawText( g, "按任意键返回菜单", 160, 150, 33, 16764672, 9262607 );

                }
                break;
            case 25:
                // The main menu sets visitConfirmOpen before entering. Back returns to the title;
                // confirm frees all resources and opens the link, which also ends the run loop.
                if( visitConfirmOpen && Input.isPressed( 8192 ) ) {
                    visitConfirmOpen = false;
                    setScene( 2 );
                } else if( visitConfirmOpen && Input.isPressed( 20480 ) ) {
                    unloadResources( true );
                    visitConfirmOpen = false;
                    openUrl( CMIDlet.instance, linkUrl );
                }

                if( 25 == currentScene ) {
                    fillScreen( g, 0 );
                    if( visitConfirmOpen ) Util.drawMessageBox( g, "你确定要访问游戏频道并退出游戏吗？", Texts.confirmLabels[0], Texts.confirmLabels[1], 16764672,
                            9262607 );
                }


                break;
            case 26:
                
                break;
            default:
                break;
        }
    }


    /**
     * Key handlers only change the bit set in Input, through Input.mapKey; paint reads the keys on
     * the next frame.
     */
    public final void keyPressed(int keyCode){
        pressKey( keyCode );
    }


    /**
     * Static so that pointerPressed can simulate key presses with the same mapping as real keys.
     */
    public static void pressKey(int keyCode){
        Input.setKeys( Input.keys | Input.mapKey( keyCode ) );
    }


    /**
     * Clears only the bits of the released key, so other keys held at the same time stay pressed.
     */
    public final void keyReleased(int keyCode){
        Input.setKeys( Input.keys & ~Input.mapKey( keyCode ) );
    }


    /**
     * Frame loop of about 80 ms (12.5 frames per second). serviceRepaints waits for paint to
     * finish, then the thread yields until the time slot ends. A frame that takes longer than 80
     * ms starts the next one at once.
     */
    public final void run() {
        while( running ) {
            long t = System.currentTimeMillis( ) + 80;
            Input.poll( );
            repaint( );
            serviceRepaints( );
            while( t > System.currentTimeMillis( ) ) {
                Thread.yield( );
            }
        }

        // running is false whenever the loop ends, so leaving the loop always destroys the MIDlet.
        if( !running ) CMIDlet.instance.destroyApp( true );
    }

    /**
     * Also resets the clip to the whole 320 x 240 screen, so later drawing is not limited by an
     * earlier clip.
     */
    public static void fillScreen(Graphics g,int color){
        g.setColor( color );
        g.setClip( 0, 0, 320, 240 );
        g.fillRect( 0, 0, 320, 240 );
    }


    /**
     * Bit test against ObjectTypes.modeFlags. This class uses flag 8 to hide the HUD, to block the
     * play menu and to reset the player on load.
     */
    public static boolean hasFlag(byte modeValue){
        if( ( ObjectTypes.modeFlags & modeValue ) != 0 ) return true;
        return false;
    }


    /**
     * Always frees actor tables, scripts, dialog texts, the map's loaded data and the menu
     * animation, and clears the script state. With all set it also frees every animation, sprite
     * and tile image. Afterwards actorSlots is null, so no actor method may run until the loader
     * rebuilds the map.
     */
    public static void unloadResources(boolean all){
        ObjectTypes.actorData = null;
        ObjectTypes.actorOffsets = null;
        actorSlots = null;
        actorMasks = null;

        if( mapRenderer != null ) mapRenderer.map.release( all );

        if( all ) {
            for( int i = 0;i < ObjectTypes.animationCount;i++ ) {
                if( ObjectTypes.animations[i] != null ) {
                    ObjectTypes.animations[i].release( );
                    ObjectTypes.animations[i] = null;
                }
            }

            for( int i = 0;i < ObjectTypes.sprites.length;i++ ) {
                if( ObjectTypes.sprites[i] != null ) {
                    ObjectTypes.sprites[i].release( );
                    ObjectTypes.sprites[i] = null;
                }
            }
            TileMap.tileImages = null;
        }

        ObjectTypes.scriptLengths = null;
        ObjectTypes.scriptActorCounts = null;
        ObjectTypes.scriptActors = null;
        ObjectTypes.scriptData = null;

        activeScript = -1;
        scriptFrame = -1;
        scriptOwnerId = -1;
        scriptActor = null;

        FlagTable.scriptData = null;
        FlagTable.scriptTable = null;
        FlagTable.dialogTexts = null;

        if( GameMenu.animation != null ) {
            GameMenu.animation.release( );
            GameMenu.animation = null;
        }

        MapView.release( );
        System.gc( );
    }


    /**
     * For an id of 0 or more, pendingType becomes the type code that word 0 of that actor's data
     * selects.
     */
    public static void setPendingType(int id){
        pendingType = ObjectTypes.codes[id < 0 ? -1 : ObjectTypes.actorData[0 + ObjectTypes.actorOffsets[id]]];
    }


    /**
     * Takes the slot at the head of the free list and fills it with an entity class chosen by type
     * code. On success it maps the id to the slot and moves the slot to the front of the active
     * list. With free list 3, 7 and active list 5, spawning fills slot 3 and leaves free 7 and
     * active 3, 5.
     */
    public static Entity spawnActor(int id, boolean force){
        // The new actor always takes the head of the free list. slot is -1 once all 160 slots are
        // active; then nothing is created and null is returned.
        short slot = (short) freeHead;
        create: {
            if( slot >= 0 && ( id >= 0 || force ) ) {
                int type;
                if( id >= 0 ) {
                    // Bit 2 in data word 2 blocks a spawn that is not forced; updateActors clears
                    // it again when the actor leaves the view.
                    if( ( ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[id]] & 2 ) != 0 && !force ) {
                        break create;
                    }
                    type = ObjectTypes.codes[ObjectTypes.actorData[0 + ObjectTypes.actorOffsets[id]]];
                } else {
                    type = pendingType;
                }
                // A negative type keeps whatever object is already in the slot.
                if( type >= 0 ) {
                    switch( type ) {
                        case 4:
                        case 301:
                        case 302:
                        case 303:
                        case 304:
                        case 305:
                        case 306:
                        case 307:
                        case 308:
                        case 402:
                        case 404:
                        case 405:
                        case 406:
                        case 408:
                        case 501:
                        case 601:
                            actors[slot] = new MobileEntityUpdater( );
                            break;
                        case 100:
                        case 102:
                        case 105:
                        case 106:
                        case 300:
                        case 410:
                        case 500:
                            actors[slot] = new Monster( );
                            break;
                        default:
                            // The default case keeps the player object in its slot, so
                            // enterMapScene spawns the player without replacing it.
                            if( actors[slot] != levelPlayer ) {
                                actors[slot] = new Entity( );
                            }
                            break;
                    }
                    actors[slot].linkIndex = -1;
                    if( pendingType >= 0 ) {
                        pendingType = -1;
                    }
                }
            }
        }
        if( slot < 0 ) return null;
        // The entity may refuse in init. The slot then stays on the free list and null is
        // returned.
        if( actors[slot].init( slot, id, force ) ) {
            if( id >= 0 ) actorSlots[id] = slot;
            // Removes the slot from the front of the free list, then pushes it in front of the
            // current active head.
            if( ( freeHead = nextActor[slot] ) >= 0 ) prevActor[freeHead] = -1;
            nextActor[slot] = firstActive;
            if( firstActive >= 0 ) prevActor[firstActive] = slot;
            firstActive = slot;
            ActorStats.added( );
            return actors[slot];
        }
        return null;
    }


    /**
     * Undoes spawnActor when the entity agrees to detach. It clears the id's slot entry, unlinks
     * the slot from the active list (moving firstActive when the slot was its head) and pushes the
     * slot onto the free list. It returns the entity so that the caller can dispose of it.
     */
    public static Entity despawnActor(int slot){
        int id = actors[slot].actorId;
        if( actors[slot].detach( ) ) {
            if( id >= 0 ) actorSlots[id] = -1;
            if( prevActor[slot] >= 0 ) {
                nextActor[prevActor[slot]] = nextActor[slot];
            } else {
                firstActive = nextActor[slot];
            }
            if( nextActor[slot] >= 0 ) prevActor[nextActor[slot]] = prevActor[slot];
            prevActor[slot] = -1;
            nextActor[slot] = freeHead;
            if( freeHead >= 0 ) prevActor[freeHead] = slot;
            freeHead = slot;
            ActorStats.count--;
            return actors[slot];
        }
        return null;
    }


    /**
     * Spawns and activates the actor with a forced spawn when it has no slot, so scripts can reach
     * actors that are out of view.
     */
    public static Entity getActor(int id){
        if( actorSlots[id] < 0 ) {
            spawnActor( id, true ).activate( );
        }
        return actors[actorSlots[id]];
    }


    public static void renderActors(Graphics g){
        mapRenderer.paint( g, Camera.x, Camera.y );
        // The timer drops each frame and the screen flashes when the lowered value is a multiple
        // of flashInterval: 6 with interval 2 flashes at 4, 2 and 0.
        if( flashTimer-- > 0 && flashTimer % flashInterval == 0 ) fillScreen( g, flashColor );

        // insertion sort of visible actors by layer into a linked list
        int head = -1;
        for( int slot = firstActive; slot >= 0; slot = nextActor[slot] ) {
            int layer;
            // Only entities with a layer of 0 or more that pass testFlag with this mask are drawn.
            // Each is inserted before the first entry of an equal or higher layer, so lower layers
            // are painted first.
            if( ( layer = actors[slot].layer ) >= 0 && actors[slot].testFlag( -2147483640 ) ) {
                int next = head;
                int prev = -1;
                for( ; next >= 0 && actors[next].layer < layer; next = sortNext[next] ) {
                    prev = next;
                }
                if( prev < 0 ) {
                    head = slot;
                } else {
                    sortNext[prev] = slot;
                }
                sortNext[slot] = next;
            }
        }
        // actorCursor is borrowed here as the walk pointer of the draw list.
        actorCursor = head;
        while( actorCursor >= 0 ) {
            actors[actorCursor].paint( g );
            actorCursor = sortNext[actorCursor];
        }

        // Without mode flag 8 the HUD frame, the value of stats[19] and three bars are drawn. Each
        // bar is darkened from the filled width to its right end.
        if( !hasFlag( (byte) 8 ) ) {
            Entity player = levelPlayer;
            Layout.draw( g, 10, 3, -1 );
            Layout.draw( g, 10, 1, -1 );
            Layout.draw( g, 10, 2, -1 );
            Layout.drawText( g, player.stats[19] + "", 10, 7, 0, 16316664, -1, 7 );

            short[] rect = Layout.getRect( 10, 4 );
            // The *10 then /10 stays in integers. For example, value 37 of 120 on a 60 px bar
            // gives 22200 / 120 = 185, then 18 px filled, and the dark fill covers the other 42
            // px. stats[1], [3] and [11] must not be 0.
            int fill = player.stats[0] * rect[2] * 10 / player.stats[1] / 10;
            g.setColor( 8276794 );
            g.setClip( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );
            g.fillRect( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );

            rect = Layout.getRect( 10, 5 );
            fill = player.stats[2] * rect[2] * 10 / player.stats[3] / 10;
            g.setColor( 8276794 );
            g.setClip( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );
            g.fillRect( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );

            rect = Layout.getRect( 10, 6 );
            fill = player.stats[35] * rect[2] * 10 / player.stats[11] / 10;
            g.setColor( 8276794 );
            g.setClip( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );
            g.fillRect( rect[0] + fill, rect[1], rect[2] - fill, rect[3] );
        }

        // The banner is clipped to one line band at y 80. Phase 0 moves the name up 1 px per frame
        // until it has moved a line plus 3 px, phase 1 holds it for about 17 frames, and phase 2
        // moves it up 3 px per frame until it has moved twice that distance.
        if( titleShowing ) {
            g.setColor( 16777215 );
            Font font = g.getFont( );
            g.setFont( Style.fontBanner );
            g.setClip( 0, 80, 320, font.getHeight( ) + 3 );
            if( titlePhase == 0 ) {
                if( ++titleOffset >= font.getHeight( ) + 3 ) {
                    titlePhase = 1;
                }
            } else if( titlePhase == 1 ) {
                if( titleTimer++ > 15 ) {
                    titlePhase = 2;
                    titleTimer = 0;
                }
            } else if( titlePhase == 2 && ( titleOffset += 3 ) > 2 * ( font.getHeight( ) + 3 ) ) {
                titleShowing = false;
            }
            Util.drawText( g, Texts.mapNames[currentMapId], 160, 80 + font.getHeight( ) + 3 - titleOffset, 17, 16764672, 9262607 );
            g.setFont( font );
        }
    }


    /**
     * One play frame: actors first, then the script step or the follow camera. The follow camera
     * is not smoothed during the scene-17 pan or while scripted moves are pending.
     */
    private static void updateCamera(){
        updateActors( );
        if( activeScript >= 0 ) {
            updateSelectedActor( );
        } else {
            Camera.update( currentScene != 17 && FlagTable.pendingMoves <= 0 );
        }
        mapRenderer.update( Camera.x, Camera.y, firstFrame );
        firstFrame = false;
    }


    /**
     * First spawns or removes actors as they enter or leave the view, then advances every active
     * entity. Some cases return early, and the rest of the list then waits for the next frame.
     */
    private static void updateActors(){
        long viewMask = buildVisibilityMask( Camera.viewRect );
        // An actor is active when its x column is in view, when data flag 4 keeps it always
        // active, or when its grid mask meets the view's mask and its rectangle overlaps the view.
        // The mask test is a cheap first filter.
        for( int id = ObjectTypes.actorCount - 1; id >= 0; id-- ) {
            short flags = ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[id]];
            boolean alwaysActive = ( flags & 4 ) == 4;
            boolean maskHit = ( actorMasks[id] & viewMask ) != 0L;
            boolean overlaps = Collision.rectsOverlap( Camera.viewRect, getActorRect( id, Entity.tempRect ) );
            short x = ObjectTypes.actorData[8 + ObjectTypes.actorOffsets[id]];
            boolean activate = Util.inView( Camera.viewRect, x, x ) || alwaysActive || ( maskHit && overlaps );
            short slot = actorSlots[id];
            if( activate ) {
                Entity entity;
                if( slot < 0 && ( entity = spawnActor( id, false ) ) != null ) {
                    entity.activate( );
                }
            } else {
                Entity entity;
                if( slot >= 0 && ( entity = despawnActor( slot ) ) != null ) {
                    entity.dispose( );
                }
                // When an actor leaves the view with both data bits 0x40 and 0x02 set, bit 2 is
                // cleared so that spawnActor can create it again later without force.
                if( ( flags & 0x42 ) == 0x42 ) {
                    Entity.setData( id, (short) 2, flags & ~2 );
                }
            }
        }

        boolean scripting = scriptFrame >= 0 && activeScript >= 0;
        for( int slot = firstActive; slot >= 0; slot = actorCursor ) {
            actorCursor = nextActor[slot];
            Entity entity = actors[slot];
            // Each active entity takes one branch per frame: script step, pending move, pending
            // animation, or normal update and move.
            if( scripting && entity.scriptIndex >= 0 ) {
                entity.tick( );
                entity.runScript( );
            } else if( FlagTable.pendingMoves > 0 && entity.moving && currentScene != 19 ) {
                entity.tick( );
                entity.stepMove( );
                // When the pending moves report false and the actor being waited on blocks,
                // control goes back to the script scene at once.
                if( !FlagTable.stepMoves( ) && FlagTable.waitActor != null && FlagTable.waitActor.blocking ) {
                    setScene( 16 );
                    return;
                }
            } else if( FlagTable.pendingAnims > 0 && entity.animating && currentScene != 19 ) {
                entity.stepAnimation( );
                if( !FlagTable.stepAnims( ) && FlagTable.waitActor != null && FlagTable.waitActor.blocking ) {
                    setScene( 16 );
                    return;
                }
            } else {
                // While Monster.paused is set, monsters skip tick(); other entities still tick.
                if( !Monster.paused || !( entity instanceof Monster ) ) {
                    if( entity == levelPlayer ) {
                        levelPlayer.timer--;
                    }
                    entity.tick( );
                }
                if( currentScene == 17 ) {
                    if( entity != levelPlayer ) {
                        entity.update( );
                        entity.move( );
                    }
                } else {
                    // While scripted moves or animations are pending, the player is not updated,
                    // and the return also skips every entity after it.
                    if( ( FlagTable.pendingAnims > 0 || FlagTable.pendingMoves > 0 ) && entity == levelPlayer ) {
                        return;
                    }
                    entity.update( );
                    entity.move( );
                    // update() or move() may start a script, and then the rest of the list waits
                    // for the next frame.
                    if( currentScene == 16 ) {
                        return;
                    }
                    // The camera follows Camera.target when one is set, otherwise the player once
                    // it has moved.
                    if( Camera.target != null ) {
                        Camera.target.followCamera( );
                    } else if( levelPlayer == entity ) {
                        levelPlayer.followCamera( );
                    }
                }
            }
        }
    }


    /**
     * Splits the map into cells 256 units wide and high, and sets bit row * columns + column for
     * each cell the rect covers. rect is left, top, right, bottom, clamped to the map. The mask is
     * exact only while columns * rows is at most 64, because Java takes long shift counts modulo
     * 64.
     */
    public static long buildVisibilityMask(short[] rect){
        long mask = 0L;
        int maxX = mapRenderer.map.width - 1 >> 8;
        int maxY = mapRenderer.map.height - 1 >> 8;
        int right;
        if( ( right = rect[2] >> 8 ) > maxX ) right = maxX;
        int bottom;
        if( ( bottom = rect[3] >> 8 ) > maxY ) bottom = maxY;
        int top;
        if( ( top = rect[1] >> 8 ) < 0 ) top = 0;
        int left;
        if( ( left = rect[0] >> 8 ) < 0 ) left = 0;
        int columns = maxX + 1;
        // Example: a map 1024 wide and 512 tall has columns 4 and rows 0 to 1. A rect from x 300
        // to 700 on row 0 covers columns 1 and 2, giving mask 6.
        long rowBit = 1L << top * columns;
        for( ; top <= bottom; top++ ) {
            for( int column = left; column <= right; column++ ) {
                mask |= rowBit << column;
            }
            rowBit <<= columns;
        }
        return mask;
    }


    /**
     * Copies the four shorts at offset 10 of the actor's data into rect and returns the same
     * array. Callers pass the shared Entity.tempRect, which the next call overwrites.
     */
    public static short[] getActorRect(int id, short[] rect){
        System.arraycopy( ObjectTypes.actorData, ObjectTypes.actorOffsets[id] + 10, rect, 0, 4 );
        return rect;
    }


    /**
     * Returns the first script whose actor list contains id, or -1 when none does.
     */
    public static int findScriptForActor(int id){
        for( int script = 0; script < ObjectTypes.scriptCount; script++ ) {
            for( int i = 0; i < ObjectTypes.scriptActorCounts[script]; i++ ) {
                if( ObjectTypes.scriptActors[script][i] == id ) return script;
            }
        }
        return -1;
    }


    /**
     * Clears the script state, disables the owner entity when it is spawned and switches the HUD
     * to mode 3. If the player was still in the script, its script is stopped and its animation
     * and flags are reset.
     */
    public static void endScript(){
        activeScript = -1;
        scriptFrame = -1;
        scriptTick = -1;
        short slot;
        if( ( slot = actorSlots[scriptOwnerId] ) >= 0 ) {
            actors[slot].setEnabled( false );
        }
        scriptOwnerId = -1;
        scriptActor = null;
        Hud.setMode( 3 );
        if( levelPlayer.scriptIndex >= 0 ) {
            levelPlayer.stopScript( );
            levelPlayer.setAnimation( 0, -1, true );
            levelPlayer.flags &= 0x300000ff;
            levelPlayer.setFlag( 1077936128 );
        }
    }


    /**
     * The first call after a script is chosen (scriptFrame -1) clears every active entity's script
     * index, then spawns each actor of the script, gives it its index and runs its first step.
     * Later calls advance the frame counter, end the script at its length and move the camera as
     * parameter 16399 of scriptActor says.
     */
    private static void updateSelectedActor(){
        if( scriptFrame < 0 ) {
            for( int slot = firstActive; slot >= 0; slot = nextActor[slot] ) {
                actors[slot].scriptIndex = -1;
            }
            scriptFrame = 0;
            scriptTick = 0;
            for( int i = 0; i < ObjectTypes.scriptActorCounts[activeScript]; i++ ) {
                Entity entity = getActor( ObjectTypes.scriptActors[activeScript][i] );
                entity.scriptIndex = i;
                entity.scriptStep = 0;
                entity.runScript( );
            }
            if( scriptActor.getParam( 16399 ) == 0 || scriptActor.getParam( 16399 ) == 1 ) {
                Hud.setMode( 0 );
            }
            return;
        }
        // Slow scripts advance one frame every third tick; normal scripts advance one frame per
        // call.
        if( Hud.slowScript ) {
            if( ++scriptTick % 3 == 0 ) scriptFrame++;
        } else {
            scriptTick += 3;
            scriptFrame++;
        }
        if( scriptFrame >= ObjectTypes.scriptLengths[activeScript] ) {
            endScript( );
            if( currentScene == 19 ) {
                setScene( previousScene );
                return;
            }
        } else if( scriptActor.getParam( 16399 ) != 2 && scriptActor.getParam( 16399 ) != 1 ) {
            Camera.targetX = scriptActor.posX >> 8;
            Camera.targetY = scriptActor.posY >> 8;
            if( scriptActor.scriptStep == 0 ) {
                Camera.update( true );
                return;
            }
            Camera.update( false );
        } else {
            Camera.update( true );
            if( scriptActor.getParam( 16399 ) == 1 ) {
                levelPlayer.followCamera( );
                return;
            }
        }
    }


    /**
     * Writes the current flags, position, direction and action of each flagged active entity back
     * into its actor data (words 2, 8, 9, 7 and 3). It then stores the persistent states of the
     * current map and loads the target map in mode 2.
     */
    public static void warpTo(int mapId, int x, int y, int id, boolean flag){
        pendingX = x;
        pendingY = y;
        pendingId = id;
        pendingEnd = true;
        for( int slot = firstActive; slot >= 0; slot = nextActor[slot] ) {
            Entity entity;
            if( ( entity = actors[slot] ) != null && entity.testFlag( -2147483628 ) ) {
                Entity.setData( entity.actorId, (short) 2, entity.flags );
                Entity.setData( entity.actorId, (short) 8, entity.posX >> 8 );
                Entity.setData( entity.actorId, (short) 9, entity.posY >> 8 );
                Entity.setData( entity.actorId, (short) 7, entity.direction );
                Entity.setData( entity.actorId, (short) 3, entity.action );
            }
        }
        saveActorStates( currentMapId );
        loadMode = 2;
        startLevel( mapId );
    }


    /**
     * Remembers the map being left, so that loader step 1 can unload its animations, then starts
     * the loading scene.
     */
    private static void startLevel(int mapId){
        previousMapId = currentMapId;
        currentMapId = mapId;
        setScene( 3 );
    }


    /**
     * Stores values only for actors whose data has both flag 4 and flag 0x10, and only when Entity
     * supplies the field lists. When the actor is not spawned, the stats part of the array stays
     * 0.
     */
    public static final void saveActorStates(int mapId){
        for( int id = ObjectTypes.actorCount - 1; id >= 0; id-- ) {
            short flags;
            byte[][] fields;
            if( ( ( flags = ObjectTypes.actorData[2 + ObjectTypes.actorOffsets[id]] ) & 4 ) == 4 && ( flags & 0x10 ) == 16
                    && ( fields = Entity.persistentFields( ) ) != null ) {
                // The fields[0] part is copied from actor data, the fields[1] part from the active
                // entity's stats, in the order restoreActorStates reads them.
                int dataCount = fields[0] == null ? 0 : fields[0].length;
                short[] values = new short[dataCount + ( fields[1] == null ? 0 : fields[1].length )];
                int pos = 0;
                if( fields[0] != null ) {
                    for( int i = 0; i < dataCount; i++ ) {
                        values[pos++] = ObjectTypes.actorData[( fields[0][i] & 0xff ) + ObjectTypes.actorOffsets[id]];
                    }
                }
                if( fields[1] != null && actorSlots[id] >= 0 ) {
                    for( int i = 0; i < fields[1].length; i++ ) {
                        values[pos++] = actors[actorSlots[id]].stats[fields[1][i]];
                    }
                }
                putState( 0, mapId, id, values );
            }
        }
    }


    // key packs kind (2 bits), map (6 bits) and actor id (24 bits)
    public static final void putState(int kind, int mapId, int id, short[] values){
        // Example: kind 0, map 3, id 12 gives 3 << 24 | 12 = 50331660, stored under the key
        // "50331660". A later put with the same three values replaces the earlier one.
        savedStates.put( String.valueOf( ( kind & 3 ) << 30 | ( mapId & 0x3f ) << 24 | id & 0xffffff ), values );
    }


    /**
     * Walks every saved key and handles those whose packed map field equals mapId. Only kind 0 is
     * applied, and only to actors that are spawned.
     */
    private static final void restoreActorStates(int mapId){
        Enumeration keys = savedStates.keys( );
        while( keys.hasMoreElements( ) ) {
            String key;
            int packed;
            // Kinds 2 and 3 make the packed number negative. parseInt reads the minus sign back,
            // and the shift and mask still give the right map.
            if( mapId == ( ( packed = Integer.parseInt( key = (String) keys.nextElement( ) ) ) >> 24 & 0x3f ) ) {
                int kind = packed >> 30 & 3;
                int id = packed & 0xffffff;
                short[] values = (short[]) savedStates.get( key );
                switch( kind ) {
                    case 0: {
                        if( actorSlots[id] < 0 ) {
                            System.out.println( "\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = " + id );
                            // Only this entry is skipped; the other keys are still applied.
                            continue;
                        }
                        Entity entity;
                        byte[][] fields;
                        // Values are read back in the order saveActorStates wrote them. Each data
                        // field is written into the actor data, and fields 2, 8, 9, 7 and 3 are
                        // also applied to the live entity.
                        if( ( entity = actors[actorSlots[id]] ) != null && entity.testFlag( -2147483628 )
                                && ( fields = Entity.persistentFields( ) ) != null ) {
                            int pos = 0;
                            if( fields[0] != null ) {
                                int length = fields[0].length;
                                for( int i = 0; i < length; i++ ) {
                                    short value = values[pos++];
                                    Entity.setData( entity.actorId, (short) fields[0][i], value );
                                    if( fields[0][i] == 2 ) {
                                        entity.flags = value;
                                    } else if( fields[0][i] == 8 ) {
                                        entity.posX = value << 8;
                                    } else if( fields[0][i] == 9 ) {
                                        entity.posY = value << 8;
                                    } else if( fields[0][i] == 7 ) {
                                        entity.direction = value;
                                        entity.setDirection( entity.direction );
                                    } else if( fields[0][i] == 3 ) {
                                        entity.action = value;
                                        entity.setAction( entity.action );
                                    }
                                }
                            }
                            // An entity that passes this flag test after the data fields are
                            // applied is disabled, and its stats are not restored.
                            if( entity.testFlag( -2147483520 ) ) {
                                entity.setEnabled( false );
                                continue;
                            }
                            if( fields[1] != null ) {
                                int length = fields[1].length;
                                for( int i = 0; i < length; i++ ) {
                                    entity.stats[fields[1][i]] = values[pos++];
                                }
                            }
                            System.out.println( "\u66f4\u6539\u5bf9\u8c61\uff0cactorID = " + entity.actorId );
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
    }


    /**
     * Resets everything a new game must not inherit, then seeds the two protected values from
     * columns 3 and 5 of the first table row.
     */
    private static void clearSaveData(){
        for( int i = 0; i < FlagTable.flags.length; i++ ) {
            FlagTable.flags[i] = 0;
        }
        for( int i = 0; i < FlagTable.variables.length; i++ ) {
            FlagTable.variables[i] = 0;
        }
        savedStates.clear( );
        SaveGame.protectedValues[0] = SecureValue.wrap( (short) 2, Tables.values[0][3] );
        SaveGame.protectedValues[1] = SecureValue.wrap( (short) 2, Tables.values[0][5] );
    }


    protected final void showNotify() {}


    /**
     * Clears keys so that a key held when the app was hidden does not stay pressed. During normal
     * map play the game menu opens instead of the suspended screen.
     */
    public final void hideNotify(){
        Input.clear( );
        if( Sound.enabled ) {
            pausedFromHide = false;
        }
        if( currentScene == 4 && !hasFlag( (byte) 8 ) ) {
            setScene( 20 );
            GameMenu.open( 0 );
            GameMenu.selection = 0;
            Input.clear( );
            return;
        }
        suspended = true;
    }


    /**
     * Scene 20 goes to the menu. Map play, dialog, script and choice scenes pass the touch to the
     * player. All other scenes turn taps on hitBoxes into simulated key presses through pressKey.
     */
    public final void pointerPressed(int x, int y){
        if( currentScene == 20 ) {
            GameMenu.pointerPressed( x, y );
            return;
        }
        if( currentScene != 4 && currentScene != 16 && currentScene != 15 && currentScene != 18 ) {
            // While the no-save box is open, any tap presses key 5.
            if( deleteConfirmOpen ) {
                pressKey( 5 );
                return;
            }
            if( saveConfirmOpen ) {
                if( !hitTest( x, y, hitBoxes[9] ) ) {
                    if( hitTest( x, y, hitBoxes[10] ) ) {
                        pressKey( 7 );
                    }
                    return;
                }
                pressKey( 6 );
            } else {
                if( currentScene == 22 || currentScene == 10 || currentScene == 9 || currentScene == 21 || currentScene == 8 ) {
                    if( hitTest( x, y, hitBoxes[0] ) ) {
                        pressKey( 6 );
                    } else if( hitTest( x, y, hitBoxes[1] ) ) {
                        pressKey( 7 );
                    }
                }
                if( currentScene == 2 ) {
                    if( hitTest( x, y, hitBoxes[2] ) ) {
                        pressKey( 1 );
                    } else if( hitTest( x, y, hitBoxes[3] ) ) {
                        pressKey( 5 );
                    } else if( hitTest( x, y, hitBoxes[4] ) ) {
                        pressKey( 2 );
                    }
                }
                // In the sound menu the first tap on a row moves the cursor there, and a second
                // tap on the same row presses key 5.
                if( currentScene == 21 ) {
                    if( hitTest( x, y, hitBoxes[5] ) ) {
                        if( menuCursor == hitBoxes[5][4] ) {
                            pressKey( 5 );
                        } else {
                            menuCursor = hitBoxes[5][4];
                        }
                    } else if( hitTest( x, y, hitBoxes[6] ) ) {
                        if( menuCursor == hitBoxes[6][4] ) {
                            pressKey( 5 );
                        } else {
                            menuCursor = hitBoxes[6][4];
                        }
                    }
                }
                if( currentScene == 9 ) {
                    if( hitTest( x, y, hitBoxes[7] ) ) {
                        pressKey( 3 );
                    } else if( hitTest( x, y, hitBoxes[8] ) ) {
                        pressKey( 4 );
                    }
                }
                if( currentScene == 7 ) {
                    int choice;
                    // In the pause menu a tap on an unselected row selects it and a tap on the
                    // selected row presses key 5. Outside the rows, three fixed boxes press keys 6
                    // or 7.
                    if( ( choice = GameMenu.hitTest( x, y, choiceBoxes ) ) >= 0 && choice < pauseMenuItems.length ) {
                        if( menuCursor != choice ) {
                            menuCursor = choice;
                            return;
                        }
                        pressKey( 5 );
                    } else {
                        if( hitTest( x, y, new short[] {59, 218, 92, 240} ) ) {
                            pressKey( 6 );
                            return;
                        }
                        if( hitTest( x, y, new short[] {8, 192, 35, 216} ) ) {
                            pressKey( 6 );
                            return;
                        }
                        if( hitTest( x, y, new short[] {206, 191, 237, 215} ) ) {
                            pressKey( 7 );
                        }
                    }
                }
            }
            return;
        }
        levelPlayer.pointerPressed( x, y );
    }


    /**
     * Releasing all keys ends the key presses that pointerPressed simulates; a press that no frame
     * has seen yet still acts once.
     */
    public final void pointerReleased(int x, int y){
        Input.setKeys( 0 );
    }


    /**
     * Passes only the first four values, so the index stored fifth in some boxes is not part of
     * the area.
     */
    public static boolean hitTest(int x, int y, short[] box){
        return Util.contains( x, y, new short[] {box[0], box[1], box[2], box[3]} );
    }


    /**
     * x is 0 to 319 and y -39 to 0, above the screen. The x speed is -5 to 5 with 0 turned into 1,
     * the y speed 1 to 6, and the kind 1 or 2.
     */
    private static void initParticle(int i){
        particles[i][0] = Math.abs( Util.random.nextInt( ) % 320 );
        particles[i][1] = -Math.abs( Util.random.nextInt( ) % 40 );
        particles[i][2] = Util.random.nextInt( ) % 6;
        if( particles[i][2] == 0 ) {
            particles[i][2]++;
        }
        particles[i][3] = Math.abs( Util.random.nextInt( ) % 6 ) + 1;
        particles[i][4] = Math.abs( Util.random.nextInt( ) % 2 ) + 1;
        particles[i][5] = 0;
        particles[i][6] = particles[i][4];
    }


    /**
     * Moves each particle by its speed every frame. Every 10 frames it picks new speeds and, with
     * a chance of 1 in 3, lowers the drawn kind by one down to 0. A particle that leaves x -10 to
     * 340 or falls below y 260 starts again.
     */
    private static void updateParticles(){
        if( particles != null ) {
            for( int i = 0; i < particles.length; i++ ) {
                particles[i][0] = particles[i][0] + particles[i][2];
                particles[i][1] = particles[i][1] + particles[i][3];
                particles[i][5]++;
                if( particles[i][5] >= 10 ) {
                    if( Math.abs( Util.random.nextInt( ) % 3 ) == 0 && particles[i][6] > 0 ) {
                        particles[i][6]--;
                    }
                    particles[i][5] = 0;
                    particles[i][2] = Util.random.nextInt( ) % 6;
                    if( particles[i][2] == 0 ) {
                        particles[i][2]++;
                    }
                    particles[i][3] = Math.abs( Util.random.nextInt( ) % 6 ) + 1;
                }
                if( particles[i][0] < -10 || particles[i][0] > 340 || particles[i][1] > 260 ) {
                    initParticle( i );
                }
            }
        }
    }


    /**
     * Clips to a width by height area at the destination and draws the image shifted left by srcX,
     * so that only that column range of the image shows. The clip is then reset to the whole
     * screen.
     */
    private static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int extra1, int extra2){
        DirectUtils.getDirectGraphics( g );
        g.setClip( destX, destY, width, height );
        g.drawImage( image, destX - srcX, destY, 0 );
        g.setClip( 0, 0, 320, 240 );
    }


    /**
     * Asks the platform to open the url, ignores a failed request, and then stops the run loop,
     * which ends the MIDlet.
     */
    private static void openUrl(CMIDlet midlet, String url){
        try {
            try {
                midlet.platformRequest( url );
            } catch (Exception exception) {
            }
            running = false;
            return;
        } catch (Exception exception) {
            return;
        }
    }


    static int getLoadStep() {
    	return loadStep;
    }

    /**
     * Each call does the work due at the current step and then adds one. Steps 1, 15, 25, 59 and
     * 80 do work and every other step only counts, so the loading scene needs 100 calls before it
     * finishes. The map and script tables must be loaded in this order, because later steps use
     * what earlier steps created.
     */
    static int loadNextStep(){
    	
        if( loadStep == 1 ) {
            if( loadStep == 1 ) {
                // Frees the actors, scripts and map of the old level but keeps the animations;
                // only those of the previous map are then unloaded.
                unloadResources( false );
            	
            	if( previousMapId != -1 ) {
                    int mapId;
                    int[] indexes;
                    if( ( mapId = previousMapId ) == -1 ) {
                        indexes = null;
                    } else {
                        // collect the distinct animation ids of the previous map
                        long[] bits = new long[ObjectTypes.animationCount / 64 + 1];
                        for( int i = ObjectTypes.mapAnimations[mapId].length - 1; i >= 0; i-- ) {
                            short anim = ObjectTypes.mapAnimations[mapId][i];
                            bits[anim / 64] |= 1L << anim % 64;
                        }
                        int[] all = new int[ObjectTypes.animationCount];
                        int count = 0;
                        for( int i = 0; i < ObjectTypes.animationCount; i++ ) {
                            int word = i / 64;
                            int bit = i % 64;
                            if( ( bits[word] & 1L << bit ) != 0L ) {
                                all[count] = i;
                                count++;
                            }
                        }
                        int[] trimmed = new int[count];
                        System.arraycopy( all, 0, trimmed, 0, count );
                        indexes = trimmed;
                    }
                    visibleIndexes = indexes;
                    AnimationStore.unload( indexes, ObjectTypes.animations, ObjectTypes.sprites );
                }
                System.gc( );
            }
        } else if( loadStep == 15 ) {

            long before = Runtime.getRuntime( ).freeMemory( );
            TileMap map;
            ( map = TileMap.create( ) ).load( currentMapId, "/bin/map.bin" );
            mapRenderer = new MapView( map );
            
            System.out.println( "Map Mem  :" + ( before - Runtime.getRuntime( ).freeMemory( ) )
                    / 1023L + "k" );
            FlagTable.load( currentMapId );
        } else if( loadStep == 25 ) {

            // Decides which animations the new map needs; step 59 loads them into the game
            // animation tables.
            animIndexes = AnimationStore.indicesForMap( currentMapId );
        } else if( loadStep == 59 ) {

            long before = Runtime.getRuntime( ).freeMemory( );
            AnimationStore.load( "/bin/animation.bin", animIndexes,
                    ObjectTypes.animations, ObjectTypes.sprites );
            AnimationStore.current = ObjectTypes.sprites;
            loadStep = 59;
            System.out.println( "Animation Mem  :" + ( before - Runtime.getRuntime( ).freeMemory( ) )
                    / 1023L + "k" );
            
        } else if( loadStep == 80 ) {

            long before = Runtime.getRuntime( ).freeMemory( );

            // Loads the map's object data, then its scenes and scripts.
            gameData.loadMap(currentMapId);
            MapView.loadScenes(currentMapId);
            System.out.println("Scenes+Script Mem  :" + ( before - Runtime.getRuntime( ).freeMemory( ) )
                    / 1023L + "k" );
            
        }
        // Returns the new step, so a caller can stop once it reaches 100.
        return ++loadStep;
    }
}
