/*
 * Caches PNG resources in three groups, each a path array paired with an Image array of the same
 * length: group 0 for logos, 1 for menus and 2 for play. loadImage creates an image on its first
 * request and hands back the cached one after that. The unload methods empty slots and ask for a
 * garbage collection, so later requests read the resource again. The static blocks number the
 * public ids so that each equals its image's position in its group's path array. The constructor
 * is private and every member is static.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /**
     * Group 0: GameCanvas animates entry 0 in the logo state and treats entry 2 as the 18-frame
     * title sheet.
     */
    private static String[] logoPaths = { "/framework/company_logo.png", "/menu/title_splash.png",
            "/menu/splash_sprite.png" };
    private static Image[] logoImages = new Image[logoPaths.length];
    /**
     * Serves below as the counter that numbers the menu ids, ending at 23.
     */
    private static int logoIndex = 0;

    public static final int menuUpArrow;
    public static final int menuDownArrow;
    public static final int menuOtherBg;
    public static final int menuStars;
    public static final int menuEarth;
    public static final int menuShip;
    public static final int menuHighlighterSprite;
    public static final int menuFire;
    public static final int meteorite1;
    public static final int meteorite2;
    public static final int meteorite3;
    public static final int highScoreSelection;
    public static final int levelSelectionSprite1;
    public static final int levelSelectionSprite2;
    public static final int selectedSparkSprite;
    public static final int arrowSprite;
    public static final int yesButton;
    public static final int noButton;
    public static final int backButton;
    public static final int backSpaceButton;
    private static String[] menuPaths;
    private static Image[] menuImages;
    private static int menuIndex;

    static {
        // Each menu id equals its path's position in menuPaths. The bare increments skip positions
        // 2, 4 and 14 (bg_menu, menu_highlighter and lock), which have no named id, so
        // menuDownArrow is 1 and yesButton is 19.
        logoIndex = 0;
        logoIndex++;
        menuUpArrow = 0;
        menuDownArrow = logoIndex++;
        logoIndex++;
        menuOtherBg = logoIndex++;
        logoIndex++;
        menuStars = logoIndex++;
        menuEarth = logoIndex++;
        menuShip = logoIndex++;
        menuHighlighterSprite = logoIndex++;
        menuFire = logoIndex++;
        meteorite1 = logoIndex++;
        meteorite2 = logoIndex++;
        meteorite3 = logoIndex++;
        highScoreSelection = logoIndex++;
        logoIndex++;
        levelSelectionSprite1 = logoIndex++;
        levelSelectionSprite2 = logoIndex++;
        selectedSparkSprite = logoIndex++;
        arrowSprite = logoIndex++;
        yesButton = logoIndex++;
        noButton = logoIndex++;
        backButton = logoIndex++;
        backSpaceButton = logoIndex++;
        menuPaths = new String[] {
                "/menu/up_arrow.png",
                "/menu/down_arrow.png",
                "/menu/bg_menu.png",
                "/menu/other_bg.png",
                "/menu/menu_highlighter.png",
                "/menu/stars.png",
                "/menu/earth.png",
                "/menu/menu_ship.png",
                "/menu/menu_highlighter_sprite.png",
                "/menu/fire.png",
                "/menu/meteorite_1.png",
                "/menu/meteorite_2.png",
                "/menu/meteorite_3.png",
                "/menu/high_score_selection.png",
                "/menu/lock.png",
                "/menu/level_selection_sprite_1.png",
                "/menu/level_selection_sprite_2.png",
                "/menu/selected_spark_sprite.png",
                "/menu/arrowSprite.png",
                "/menu/yes.png",
                "/menu/no.png",
                "/menu/back.png",
                "/menu/back_space.png"
        };
        // One cache slot per menu path, all empty until loadImage fills them.
        menuImages = new Image[menuPaths.length];
        menuIndex = 0;
        // The game group ids are numbered with menuIndex but index gamePaths.
        menuIndex++;
        // rowBlast takes 0 and each later id counts on from 1, so highlighterCircle is 32,
        // matching the 33 entries of gamePaths in the same order.
        rowBlast = 0;
        lightBlueBlock = menuIndex++;
        redBlock = menuIndex++;
        violetBlock = menuIndex++;
        stealBlock = menuIndex++;
        darkBlueBlock = menuIndex++;
        greenBlock = menuIndex++;
        lightGreenBlock = menuIndex++;
        orangeBlock = menuIndex++;
        yellowBlock = menuIndex++;
        bombPieceSprite = menuIndex++;
        burningBlockAnim = menuIndex++;
        bombBlastSprite = menuIndex++;
        characterSprite = menuIndex++;
        powerBar = menuIndex++;
        bombImage = menuIndex++;
        burningImage = menuIndex++;
        gameBgStrip = menuIndex++;
        gameBg2 = menuIndex++;
        gameCompleteBg = menuIndex++;
        gameWinSprite = menuIndex++;
        energyBar = menuIndex++;
        gameStars = menuIndex++;
        gameBgTop1 = menuIndex++;
        sparkSpriteTop1 = menuIndex++;
        sparkSpriteTop2 = menuIndex++;
        quickBlockSet = menuIndex++;
        highlighterBlockset = menuIndex++;
        highlighterLeft = menuIndex++;
        highlighterRight = menuIndex++;
        highlighterDown = menuIndex++;
        highlighterUp = menuIndex++;
        highlighterCircle = menuIndex++;
    }

    public static final int rowBlast;
    public static final int lightBlueBlock;
    public static final int redBlock;
    public static final int violetBlock;
    public static final int stealBlock;
    public static final int darkBlueBlock;
    public static final int greenBlock;
    public static final int lightGreenBlock;
    public static final int orangeBlock;
    public static final int yellowBlock;
    public static final int bombPieceSprite;
    public static final int burningBlockAnim;
    public static final int bombBlastSprite;
    public static final int characterSprite;
    public static final int powerBar;
    public static final int bombImage;
    public static final int burningImage;
    public static final int gameBgStrip;
    public static final int gameBg2;
    public static final int gameCompleteBg;
    public static final int gameWinSprite;
    public static final int energyBar;
    public static final int gameStars;

    public static final int gameBgTop1;
    public static final int sparkSpriteTop1;
    public static final int sparkSpriteTop2;
    public static final int quickBlockSet;
    public static final int highlighterBlockset;
    public static final int highlighterLeft;
    public static final int highlighterRight;
    public static final int highlighterDown;
    public static final int highlighterUp;
    public static final int highlighterCircle;
    private static String[] gamePaths;
    private static Image[] gameImages;

    static {
        // This block runs after the first one, in textual order, so the ids above are already
        // fixed when the paths they index are set.
        gamePaths = new String[] { "/game/row_blast.png", "/game/light_blue_block.png", "/game/red_block.png",
                "/game/violate_block.png", "/game/steal_block.png", "/game/dark_blue_block.png", "/game/green_block.png",
                "/game/light_green_block.png", "/game/orange_block.png", "/game/yellow_block.png",
                "/game/bomb_piece_sprite.png", "/game/burning_block_anim.png", "/game/bomb_blast_sprite.png",
                "/game/character_sprite.png", "/game/power_bar.png", "/game/bomb_img.png", "/game/burning_img.png",
                "/game/game_bg_strip.png", "/game/game_bg2.png", "/game/game_complete_bg.png", "/game/game_win_sprite.png",
                "/game/energy_bar.png", "/game/game_stars.png", "/game/gamebg_top1.png", "/game/spark_sprite_top1.png",
                "/game/sprak_sprite_top_2.png", "/game/quick_block_set.png", "/game/highlighter_blockset.png",
                "/game/highlighter_left.png", "/game/highlighter_right.png", "/game/highlighter_down.png",
                "/game/highlighter_up.png", "/game/highlighter_circle.png" };
        gameImages = new Image[gamePaths.length];
    }

    private ImageLoader() {
    }

    /**
     * Returns the menu path at imageId; group is not read, and an id outside 0 to 22 throws.
     */
    public static String getMenuPath(int imageId, int group) {
        return menuPaths[imageId];
    }

    /**
     * group selects the cache: 0 for logos, 1 for menus, 2 for play. Any other group gives null.
     * Any exception, such as an out-of-range id or a resource that fails to load, also gives null
     * instead of throwing, which GameCanvas relies on for its text fallbacks.
     */
    public static Image loadImage(int imageId, int menu) {
        try {
            Image img;
            switch (menu) {
                case 0:
                    // Loads only on the first request; later calls return the same Image until an
                    // unload empties the slot.
                    if (logoImages[imageId] == null) {
                        logoImages[imageId] = Image.createImage(logoPaths[imageId]);
                    }
                    img = logoImages[imageId];
                    break;
                case 1:
                    if (menuImages[imageId] == null) {
                        menuImages[imageId] = Image.createImage(menuPaths[imageId]);
                    }
                    img = menuImages[imageId];
                    break;
                case 2:
                    if (gameImages[imageId] == null) {
                        gameImages[imageId] = Image.createImage(gamePaths[imageId]);
                    }
                    img = gameImages[imageId];
                    break;
                default:
                    img = null;
            }

            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empties one menu slot whatever menu says, so the next loadImage for it reads the resource
     * again.
     */
    public static void unloadMenuImage(int imageId, int menu) {
        menuImages[imageId] = null;
        // Suggests that the VM reclaim the dropped image memory now rather than at its own pace.
        System.gc();
    }

    public static void unloadMenuImages(int menu) {
        // Empties every menu slot; the logo and play caches are kept.
        for (int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
        }

        System.gc();
    }

    /**
     * Empties all three caches. GameCanvas calls this when leaving the title, so the menus then
     * load their images afresh.
     */
    public static void unloadAllImages() {
        for (int i = 0; i < logoImages.length; ++i) {
            logoImages[i] = null;
        }

        for (int j = 0; j < menuImages.length; ++j) {
            menuImages[j] = null;
        }

        for (int k = 0; k < gameImages.length; ++k) {
            gameImages[k] = null;
        }

        System.gc();
    }
}
