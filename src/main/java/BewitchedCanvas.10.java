import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {

    private int antCount;

    public static int magic;
    private int bonusKind;
    private boolean actionLocked;

    public static int[] tagMap;
    public static int[] animFrames;
    public static int[][] bannerRects;

    private int[] animSlots;
    private int[] animIndex;

    public static int[] rowOffsets = { 8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0 };

    private int[][] bodyPoints = null;
    private int mapIndex;
    private int[][] __tmpParts;
    private int diceSides;
    private int[] diceQueue;
    private int lastTick;
    private int scaleY;
    private int[] scores;

    private int currentValue;
    public static int lives = 3;

    public static int frameCounter;
    private int currentTick;

    private int scoreIndex;
    public Image iconImage, bigNumberImage, buttonImage, backdropImage, backgroundImage2;

    private int checkInterval;

    /**
     * Indexed [mapIndex][slot]. Each list holds the item positions along the path that 0x40nn
     * items are matched against.
     */
    private static final int[][][] bonusTable;

    /**
     * Path points of a map as { x, y, item code }; -1 marks a point without an item.
     */
    private void loadMapPoints( int aMapNo ){
        if( aMapNo == 0 ){
            // Each path ends at a point carrying 0x5000.
            bodyPoints = new int[][]{
                 {145,190,-1},
                 {138,190,-1},
                 {130,191,-1},
                 {123,191,-1},
                 {117,191,-1},
                 {110,190, 0x1300},
                 {101,189,-1},
                 {93,188,-1},
                 {83,187, 0x1300},
                 {74,185,-1},
                 {66,184,-1},
                 {57,181, 0x1300},
                 {49,179,-1},
                 {43,177,-1},
                 {35,173, 0x1300},
                 {29,170,-1},
                 {24,165,-1},
                 {21,160, 0x1300},
                 {26,156,-1},
                 {32,154,-1},
                 {41,153, 0x1300},
                 {50,154,-1},
                 {57,156,-1},
                 {66,156, 0x1300},
                 {75,158,-1},
                 {82,158,-1},
                 {89,156,-1},
                 {94,148, 0x1300},
                 {94,142,-1},
                 {91,138,-1},
                 {86,135,-1},
                 {79,132,-1},
                 {70,130, 0x1200},
                 {62,130,-1},
                 {54,130,-1},
                 {49,130,-1},
                 {43,129, 0x2000},
                 {36,129,-1},
                 {29,129,-1},
                 {23,128,-1},
                 {16,125, 0x1200},
                 {11,121,-1},
                 {10,116,-1},
                 {13,111,-1},
                 {18,108,-1},
                 {24,106, 0x1200},
                 {32,106,-1},
                 {39,107,-1},
                 {48,108, 0x1200},
                 {55,110,-1},
                 {61,111,-1},
                 {66,112,-1},
                 {73,114, 0x1200},
                 {81,115,-1},
                 {87,116,-1},
                 {96,117, 0x1200},
                 {103,119,-1},
                 {109,121,-1},
                 {116,122, 0x4001},
                 {123,123,-1},
                 {129,123,-1},
                 {136,124, 0x1200},
                 {144,124,-1},
                 {150,123,-1},
                 {156,120, 0x1200},
                 {162,118,-1},
                 {166,115,-1},
                 {169,111,-1},
                 {169,106,-1},
                 {168,101,-1},
                 {165,97, 0x1200},
                 {160,93,-1},
                 {156,90,-1},
                 {151,88,-1},
                 {146,86, 0x1200},
                 {139,84,-1},
                 {133,84,-1},
                 {128,84,-1},
                 {121,84, 0x1200},
                 {114,84,-1},
                 {108,84,-1},
                 {102,84,-1},
                 {95,85, 0x1200},
                 {87,85,-1},
                 {81,85,-1},
                 {73,86, 0x1200},
                 {66,85,-1},
                 {60,85,-1},
                 {52,85, 0x1200},
                 {45,84,-1},
                 {39,83,-1},
                 {32,81, 0x1200},
                 {26,78,-1},
                 {21,75,-1},
                 {18,72, 0x1200},
                 {20,67,-1},
                 {22,62,-1},
                 {25,57, 0x1200},
                 {31,55,-1},
                 {37,53,-1},
                 {43,52, 0x1200},
                 {51,52,-1},
                 {58,52,-1},
                 {65,52, 0x1200},
                 {73,52,-1},
                 {82,53,-1},
                 {92,52, 0x3001},
                 {101,56,-1},
                 {108,59,-1},
                 {115,61,-1},
                 {122,62, 0x1200},
                 {129,62,-1},
                 {135,62,-1},
                 {142,63, 0x1100},
                 {149,62,-1},
                 {155,60,-1},
                 {160,57, 0x1100},
                 {165,54,-1},
                 {169,49,-1},
                 {170,44,-1},
                 {169,39,-1},
                 {166,34,-1},
                 {163,30, 0x4002},
                 {156,27,-1},
                 {150,25,-1},
                 {143,24, 0x1100},
                 {136,24,-1},
                 {131,24,-1},
                 {125,25,-1},
                 {120,25, 0x2000},
                 {113,25,-1},
                 {108,25,-1},
                 {103,25,-1},
                 {98,26, 0x1100},
                 {91,27,-1},
                 {85,28,-1},
                 {79,28, 0x1100},
                 {73,29,-1},
                 {67,30,-1},
                 {60,30, 0x1100},
                 {53,31,-1},
                 {48,31,-1},
                 {42,31, 0x1100},
                 {36,31,-1},
                 {31,31,-1},
                 {27,28,-1},
                 {25,24,-1},
                 {25,23, 0x5000}
            };
        }
        else if( aMapNo == 1 || aMapNo == 2 ){
            // Maps 1 and 2 share this path.
            bodyPoints = new int[][]{
                 {130,191,-1},
                 {123,193,-1},
                 {115,194,-1},
                 {108,194,-1},
                 {102,194,-1},
                 {95,194, 0x1300},
                 {86,195,-1},
                 {81,195,-1},
                 {75,194,-1},
                 {67,191, 0x1300},
                 {59,190,-1},
                 {54,188,-1},
                 {48,186,-1},
                 {43,182, 0x1300},
                 {36,178,-1},
                 {33,175,-1},
                 {30,172,-1},
                 {25,166, 0x1300},
                 {20,159,-1},
                 {18,155,-1},
                 {16,151,-1},
                 {12,143, 0x1300},
                 {10,131,-1},
                 {9,122, 0x1300},
                 {7,115,-1},
                 {7,110,-1},
                 {7,105,-1},
                 {8,97, 0x1300},
                 {8,89,-1},
                 {9,83,-1},
                 {10,78,-1},
                 {12,71, 0x1300},
                 {14,64,-1},
                 {18,57,-1},
                 {23,49, 0x1200},
                 {30,43,-1},
                 {36,38,-1},
                 {43,33, 0x1200},
                 {50,30,-1},
                 {56,27,-1},
                 {63,23,-1},
                 {70,24, 0x1200},
                 {77,22,-1},
                 {85,21,-1},
                 {93,21,-1},
                 {102,23, 0x1200},
                 {110,25,-1},
                 {118,27,-1},
                 {126,30,-1},
                 {134,34, 0x1200},
                 {139,40,-1},
                 {144,45,-1},
                 {150,51,-1},
                 {156,57, 0x1200},
                 {159,64,-1},
                 {162,71,-1},
                 {166,82, 0x1200},
                 {167,91,-1},
                 {168,100,-1},
                 {167,109, 0x1200},
                 {166,117,-1},
                 {164,122,-1},
                 {162,126,-1},
                 {158,134, 0x4001},
                 {153,141,-1},
                 {149,146,-1},
                 {145,150,-1},
                 {141,154, 0x1200},
                 {135,159,-1},
                 {129,163,-1},
                 {123,167,-1},
                 {116,170, 0x1200},
                 {108,172,-1},
                 {102,173,-1},
                 {95,174,-1},
                 {87,174, 0x1200},
                 {80,172,-1},
                 {74,170,-1},
                 {67,166,-1},
                 {62,163, 0x2000},
                 {54,156,-1},
                 {49,151,-1},
                 {45,146,-1},
                 {41,139, 0x1200},
                 {37,133,-1},
                 {35,127,-1},
                 {32,120,-1},
                 {31,114, 0x1200},
                 {29,107,-1},
                 {29,101,-1},
                 {29,95,-1},
                 {31,89, 0x1200},
                 {33,82,-1},
                 {35,76,-1},
                 {38,71,-1},
                 {42,66, 0x1200},
                 {46,60,-1},
                 {51,55,-1},
                 {56,51,-1},
                 {62,48, 0x1200},
                 {68,45,-1},
                 {74,43,-1},
                 {84,42,-1},
                 {95,44, 0x2000},
                 {102,47,-1},
                 {110,49,-1},
                 {117,52,-1},
                 {124,56, 0x1200},
                 {129,62,-1},
                 {133,68,-1},
                 {135,73,-1},
                 {135,80, 0x1200},
                 {137,85,-1},
                 {137,92,-1},
                 {137,100,-1},
                 {135,107, 0x1200},
                 {134,114,-1},
                 {132,121,-1},
                 {128,128,-1},
                 {124,133,-1},
                 {120,135, 0x3001},
                 {116,143,-1},
                 {111,147,-1},
                 {105,150,-1},
                 {98,152,-1},
                 {89,149, 0x1100},
                 {81,146,-1},
                 {75,143,-1},
                 {69,139,-1},
                 {63,133, 0x1100},
                 {59,127,-1},
                 {55,121,-1},
                 {53,115,-1},
                 {52,110,-1},
                 {50,104, 0x4002},
                 {50,98,-1},
                 {50,91,-1},
                 {52,83,-1},
                 {55,77, 0x1100},
                 {59,72,-1},
                 {64,68,-1},
                 {70,64,-1},
                 {78,62, 0x1100},
                 {85,62,-1},
                 {92,62,-1},
                 {100,65,-1},
                 {106,67, 0x1100},
                 {111,73,-1},
                 {116,79,-1},
                 {118,87,-1},
                 {118,93, 0x1100},
                 {118,100,-1},
                 {116,106,-1},
                 {112,112,-1},
                 {108,117,-1},
                 {103,120, 0x1100},
                 {97,124,-1},
                 {91,124,-1},
                 {85,122,-1},
                 {80,117,-1},
                 {76,111, 0x1100},
                 {73,103,-1},
                 {74,98,-1},
                 {78,93,-1},
                 {84,92,-1},
                 {91,94, 0x5000}
            };
        }
        else if( aMapNo == 3 || aMapNo == 5 ){
            // Maps 3 and 5 share this path.
            bodyPoints = new int[][]{
                 {162,192,-1},
                 {155,193,-1},
                 {148,194,-1},
                 {141,195,-1},
                 {134,196,-1},
                 {127,196, 0x1300},
                 {120,195,-1},
                 {114,193,-1},
                 {107,191,-1},
                 {100,189, 0x1300},
                 {92,188,-1},
                 {86,187,-1},
                 {81,186,-1},
                 {75,185, 0x1300},
                 {68,185,-1},
                 {62,185,-1},
                 {57,184,-1},
                 {49,182, 0x1300},
                 {41,182,-1},
                 {36,182,-1},
                 {31,181,-1},
                 {25,179, 0x1300},
                 {19,176,-1},
                 {16,172,-1},
                 {14,167,-1},
                 {13,161, 0x1300},
                 {16,155,-1},
                 {20,152,-1},
                 {25,150,-1},
                 {32,150, 0x1300},
                 {38,150,-1},
                 {42,151,-1},
                 {46,151,-1},
                 {51,152,-1},
                 {57,153, 0x1300},
                 {63,154,-1},
                 {69,155,-1},
                 {74,156,-1},
                 {82,157, 0x1200},
                 {88,159,-1},
                 {93,160,-1},
                 {99,161,-1},
                 {106,162, 0x1200},
                 {112,163,-1},
                 {117,164,-1},
                 {122,164,-1},
                 {130,164, 0x1200},
                 {137,162,-1},
                 {141,158,-1},
                 {143,154,-1},
                 {144,149,-1},
                 {144,143, 0x1200},
                 {140,138,-1},
                 {137,135,-1},
                 {133,133,-1},
                 {129,131,-1},
                 {122,130, 0x1200},
                 {115,130,-1},
                 {110,129,-1},
                 {105,129,-1},
                 {100,129, 0x1200},
                 {94,129,-1},
                 {89,129,-1},
                 {84,129,-1},
                 {79,129, 0x4001},
                 {72,129,-1},
                 {66,129,-1},
                 {58,129, 0x1200},
                 {51,129,-1},
                 {44,129,-1},
                 {37,128, 0x1200},
                 {30,127,-1},
                 {25,125,-1},
                 {20,122,-1},
                 {16,116, 0x2000},
                 {13,110,-1},
                 {14,104,-1},
                 {18,100,-1},
                 {23,95,-1},
                 {33,94, 0x1200},
                 {41,93,-1},
                 {46,93,-1},
                 {52,93,-1},
                 {58,95, 0x1200},
                 {64,95,-1},
                 {70,96,-1},
                 {76,97,-1},
                 {84,99, 0x1200},
                 {91,101,-1},
                 {96,102,-1},
                 {102,103,-1},
                 {109,104,-1},
                 {115,105, 0x2000},
                 {122,106,-1},
                 {129,107,-1},
                 {136,107, 0x1200},
                 {145,107,-1},
                 {151,106,-1},
                 {157,104, 0x1200},
                 {162,99,-1},
                 {164,95,-1},
                 {165,90,-1},
                 {165,84, 0x1200},
                 {161,79,-1},
                 {157,76,-1},
                 {151,74,-1},
                 {145,74, 0x1200},
                 {137,74,-1},
                 {131,74,-1},
                 {125,74,-1},
                 {118,74, 0x1200},
                 {112,75,-1},
                 {107,76,-1},
                 {101,76,-1},
                 {93,77, 0x1200},
                 {85,78,-1},
                 {80,79,-1},
                 {74,79,-1},
                 {67,79, 0x1200},
                 {59,80,-1},
                 {54,80,-1},
                 {48,80,-1},
                 {41,78, 0x1200},
                 {34,75,-1},
                 {30,72,-1},
                 {27,68,-1},
                 {24,62, 0x1100},
                 {27,55,-1},
                 {30,51,-1},
                 {35,47,-1},
                 {42,44, 0x1100},
                 {49,43,-1},
                 {54,42,-1},
                 {61,42,-1},
                 {69,43, 0x1100},
                 {78,43,-1},
                 {84,44,-1},
                 {90,45,-1},
                 {98,46,-1},
                 {105,46, 0x3001},
                 {112,47,-1},
                 {119,48,-1},
                 {125,48,-1},
                 {131,48,-1},
                 {137,48, 0x1100},
                 {144,48,-1},
                 {151,46,-1},
                 {155,43,-1},
                 {159,37, 0x4002},
                 {156,31,-1},
                 {152,27,-1},
                 {147,24,-1},
                 {142,23,-1},
                 {135,22, 0x1100},
                 {128,22,-1},
                 {121,22,-1},
                 {114,22,-1},
                 {106,22, 0x1100},
                 {98,23,-1},
                 {92,24,-1},
                 {86,24,-1},
                 {79,25, 0x1100},
                 {71,26,-1},
                 {65,27,-1},
                 {60,27,-1},
                 {53,27, 0x1100},
                 {43,28,-1},
                 {35,27,-1},
                 {30,24,-1},
                 {25,21,-1},
                 {25,21, 0x5000}
            };
        }
        else if( aMapNo == 4 ){
            bodyPoints = new int[][]{
                 {140,184,-1},
                 {148,178,-1},
                 {153,172,-1},
                 {157,166,-1},
                 {161,159,-1},
                 {161,151, 0x1300},
                 {161,143,-1},
                 {162,137,-1},
                 {162,131,-1},
                 {162,124, 0x1300},
                 {161,117,-1},
                 {161,111,-1},
                 {161,106,-1},
                 {160,100, 0x1300},
                 {159,93,-1},
                 {157,87,-1},
                 {156,82,-1},
                 {155,75, 0x1300},
                 {152,68,-1},
                 {150,63,-1},
                 {148,58,-1},
                 {145,54, 0x1300},
                 {141,49,-1},
                 {136,44,-1},
                 {132,39,-1},
                 {129,35, 0x2000},
                 {123,33,-1},
                 {117,31,-1},
                 {111,30,-1},
                 {104,30, 0x1300},
                 {97,29,-1},
                 {91,29,-1},
                 {85,29,-1},
                 {78,30, 0x1300},
                 {71,31,-1},
                 {65,33,-1},
                 {60,35,-1},
                 {54,38, 0x1300},
                 {46,41,-1},
                 {41,44,-1},
                 {37,48,-1},
                 {33,54, 0x1200},
                 {27,61,-1},
                 {23,67,-1},
                 {20,75, 0x1200},
                 {18,82,-1},
                 {16,88,-1},
                 {15,94,-1},
                 {14,100, 0x1200},
                 {14,108,-1},
                 {14,115,-1},
                 {14,122, 0x4001},
                 {16,129,-1},
                 {18,136,-1},
                 {21,145, 0x1200},
                 {24,152,-1},
                 {27,157,-1},
                 {30,162,-1},
                 {35,168, 0x1200},
                 {41,174,-1},
                 {46,178,-1},
                 {52,181,-1},
                 {57,183, 0x1200},
                 {63,185,-1},
                 {70,186,-1},
                 {76,187,-1},
                 {83,187, 0x1200},
                 {91,187,-1},
                 {97,185,-1},
                 {103,183,-1},
                 {110,180, 0x1200},
                 {116,177,-1},
                 {120,173,-1},
                 {125,168,-1},
                 {129,163, 0x1200},
                 {132,157,-1},
                 {133,151,-1},
                 {134,146,-1},
                 {135,140, 0x1200},
                 {136,133,-1},
                 {136,127,-1},
                 {136,122,-1},
                 {136,116, 0x1200},
                 {136,109,-1},
                 {135,103,-1},
                 {133,97,-1},
                 {129,92, 0x1200},
                 {124,89,-1},
                 {117,92,-1},
                 {114,99,-1},
                 {114,107, 0x1200},
                 {112,114,-1},
                 {112,120,-1},
                 {112,128, 0x1200},
                 {111,135,-1},
                 {109,141,-1},
                 {107,148, 0x1200},
                 {104,153,-1},
                 {100,157,-1},
                 {96,160,-1},
                 {90,161, 0x1200},
                 {82,161,-1},
                 {76,161,-1},
                 {70,160, 0x2000},
                 {65,158,-1},
                 {61,155,-1},
                 {57,151,-1},
                 {53,146,-1},
                 {48,141, 0x1200},
                 {44,135,-1},
                 {42,131,-1},
                 {41,127,-1},
                 {39,121, 0x1200},
                 {38,114,-1},
                 {38,107,-1},
                 {38,100, 0x1200},
                 {39,93,-1},
                 {41,86,-1},
                 {44,80, 0x1100},
                 {48,74,-1},
                 {53,69,-1},
                 {58,64, 0x1100},
                 {63,59,-1},
                 {68,56,-1},
                 {73,55,-1},
                 {78,55, 0x1100},
                 {85,54,-1},
                 {91,54,-1},
                 {97,55,-1},
                 {103,57,-1},
                 {109,60, 0x3001},
                 {110,66,-1},
                 {109,72,-1},
                 {105,77,-1},
                 {100,81,-1},
                 {92,82, 0x1100},
                 {84,82,-1},
                 {78,83,-1},
                 {71,86, 0x1100},
                 {65,91,-1},
                 {61,96,-1},
                 {58,103, 0x4002},
                 {58,109,-1},
                 {59,116,-1},
                 {62,122, 0x1100},
                 {68,125,-1},
                 {75,125,-1},
                 {82,123, 0x1100},
                 {85,118,-1},
                 {88,112,-1},
                 {91,107, 0x1100},
                 {86,100,-1},
                 {81,94,-1},
                 {74,87,-1},
                 {69,81,-1},
                 {64,76,-1},
                 {60,70,-1},
                 {56,64,-1},
                 {51,58,-1},
                 {48,51,-1},
                 {44,44,-1},
                 {40,36,-1},
                 {36,30,-1},
                 {32,27,-1},
                 {28,23, 0x5000}
            };
        }
        else bodyPoints = null;
        // A new array is built on each call, so every y is shifted by 12 exactly once. The first
        // point of map 0, (145,190), ends at (145,202).
        if( bodyPoints != null ) for( int i =0 ; i < bodyPoints.length; i++ ) bodyPoints[ i ][ 1 ] += 12;
    }

    /**
     * Resolves the item codes of the current map's path into __tmpParts, fills animSlots and
     * animIndex, and returns animSlots. Throws IllegalArgumentException when the faces run out or
     * when a 0x40nn item's position is not found in bonusTable.
     */
    private int[] buildMap() throws IllegalArgumentException{

        int[] map = new int[]{ 0x1001,0x1002,0x1003,0x1004 };
        for( int j = 0; j < map.length; j++ ){
            int r;
            while( ( r = randomInt( map.length ) ) != j );

            int tmp = map[ j ];
            map[ j ] = map[ r ];
            map[ r ] = tmp;
        }

        int[] asset_faces = new int[]{ 0x2001,0x2003,0x2004,0x2005 };
        Vector aFaces = new Vector( asset_faces.length );

        // The four face codes that 0x2000 items draw from.
        for( int i = 0; i < asset_faces.length; i++ )
            aFaces.addElement( new Integer( asset_faces[ i ] ) );

        Vector aStrips  = new Vector();
        Vector episodes = new Vector();
        Vector indexes  = new Vector();

        int   counter =0;
        // Reset so that antCount counts only the 0x3000 items of this map.
        antCount = 0;

        loadMapPoints( mapIndex );
        // The copy lets item codes be rewritten without changing bodyPoints. mapIndex must be 0 to
        // 5, since loadMapPoints leaves bodyPoints null for any other number.
        __tmpParts = new int[ bodyPoints.length ][];

        // running index over the points that carry an item
        int itemIndex = 0;

        for( int i =0 ; i < __tmpParts.length; i++ ){
            __tmpParts[ i ] = new int[ bodyPoints[ i ].length ];
            System.arraycopy( bodyPoints[ i ],0, __tmpParts[ i ],0, __tmpParts[ i ].length );

            if( __tmpParts[ i ][ 2 ] != -1 ){
                int m = maskHighNibble( __tmpParts[ i ][ 2 ] );

                switch( m ){
                    case 0x1000 :
                        __tmpParts[ i ][ 2 ] = m | maskMidNibble( __tmpParts[ i ][ 2 ] ) | map[ counter ];
                        // counter picks the map entry for the next 0x1000 item and must stay below
                        // map.length.
                        counter = wrapNext( counter, map.length );
                    break;
                    // Each 0x2000 item takes a face code at random and removes it, so no face
                    // repeats on a map. A map with more than four such items throws.
                    case 0x2000 : {
                        if( aFaces.size() == 0 )
                            throw new IllegalArgumentException("FACE bullet exhaustion for map !!");
                        int r = randomInt( aFaces.size() );
                        Integer  fd = (Integer )aFaces.elementAt( r );
                        aFaces.removeElementAt( r );
                        aStrips.addElement( fd );
                        __tmpParts[ i ][ 2 ] = m | fd.intValue();
                    break;
                    }
                    // 0x3000 items are only counted; their code is kept as written.
                    case 0x3000 :
                        antCount++;
                    break;
                    // Stores the item's position and its raw code as a pair; the pairs are
                    // resolved against bonusTable after the loop.
                    case 0x4000 :
                        episodes.addElement( new Integer( itemIndex ) );
                        episodes.addElement( new Integer( __tmpParts[ i ][ 2 ] ) );
                    break;
                    default:
                    break;
                }
                // itemIndex and indexes grow together, so itemIndex is the position this item gets
                // in _map.
                itemIndex++;
                // Holds the code after the switch, so _map carries the resolved codes.
                indexes.addElement( new Integer( __tmpParts[ i ][ 2 ] ) );
            }
        }

        int[] _map = new int[ indexes.size() ];

        for( int  i =0; i < _map.length; i++ )
            _map[ i ] = ((Integer )indexes.elementAt( i )).intValue();

        dumpArray( _map , "==  Array _map  ==", true );

        // Face codes in the order they were drawn along the path.
        animSlots =new int[ aStrips.size() ];

        for( int i =0; i < animSlots.length; i++ )
            animSlots[ i ] = ((Integer )aStrips.elementAt( i )).intValue();

        // episodes holds pairs, so the slot count is half its size. Each map carries one 0x4001
        // and one 0x4002 point, which gives two slots. Each 0x40nn code must map to a distinct
        // slot below that count.
        animIndex = new int[ episodes.size() >> 1 ];

        for( int i  = 0; i < episodes.size(); i+= 2 ){

            int animID    = ((Integer )episodes.elementAt( i     )).intValue();
            int monsterID = ((Integer )episodes.elementAt( i + 1 )).intValue();

            int m = getLowByte( monsterID ) -1;

            // -1 marks "not found", so the check below can tell a missing position apart from slot
            // 0.
            animIndex[ m ] = -1;

            // animIndex[m] becomes the index within this list at which the item's path position
            // appears.
            int[] epis = bonusTable[ mapIndex ][ m ];

            for( int j= 0; j < epis.length; j++ ){
                if( animID == epis[ j ] ){
                    animIndex[ m ] = j;
                    break;
                }
            }

            // A position absent from the table stops the build with an exception rather than
            // leaving -1 in animIndex.
            if( animIndex[ m ] < 0 ){
                String e
                 = "method initialMap( ): can't initial index of broom position for BROOM-ID: "+( m +1 );
                System.out.println( e );
                throw new IllegalArgumentException( e );
            }
        }
        return animSlots;
    }

    /**
     * Only 4, 7 and 14 are accepted. Any other value is printed and leaves diceSides unchanged.
     */
    private void setDiceState( int aState){
        switch( aState ){
            case 4:
            case 7:
            case 14:
                diceSides = aState;
            return;
            default:
                System.out.println("dice not support state -> "+aState );
            return;
        }
    }

    private void initDice(){

        // 9 never occurs in the queue, which holds only 1 to 3, so the first rollDice accepts its
        // first draw.
        bonusKind = 9;
        // The queue is allocated once and refilled on each call.
        if( diceQueue == null )
            diceQueue = new int[ 90 ];

        for( int i  =0 ; i < diceQueue.length; i++ )
            diceQueue[ i ] =-1;

        // each of the three values is placed at most 30 times
        int[] len ={ 0,0,0 };
        for( int i = 0; i < diceQueue.length; i++ ){

            if( diceQueue[ i ] != -1 )
                continue;
            int r;
            // A value is redrawn once it has been placed 30 times. With 90 slots and three values,
            // each of 1, 2 and 3 ends up exactly 30 times, in random order.
            do  r = randomInt( len.length ); while( ++len[ r ] > 30 );

            diceQueue[ i ]= ( r +1 );
        }
        setDiceState( 14 );
    }

    /**
     * Allows 15 ticks before rollDice may move on to state 7.
     */
    private void startWaiting(){
        checkInterval = 15;
        // Starts the interval that rollDice measures.
        lastTick      = currentTick;
        setDiceState( 4 );
    }

    private void rollDice(){

        // The loop below redraws until the value differs from the previous one, so the same kind
        // never comes twice in a row. It ends only because the queue holds more than one distinct
        // value.
        int r;
        while(( r = diceQueue[ randomInt( diceQueue.length ) ] ) == bonusKind );
        bonusKind = r;

        // Switches to state 7 once checkInterval ticks have passed since lastTick. With lastTick
        // 100 and an interval of 15, that happens at currentTick 115 or later, and lastTick
        // restarts from there.
        if( currentTick - lastTick >= checkInterval ){
            lastTick = currentTick;
            setDiceState( 7 );
        }
    }

    /**
     * Starts stepping scores[scoreIndex] toward aFrozenScore, one step per updateScore call.
     */
    private void startScoreIncrease( int aFrozenScore ){
        currentValue  = aFrozenScore;
        // Integer division truncates, so the ramp takes about six updates: 100 to 160 gives a step
        // of 10. An upward gap under 6 gives a step of 0, and the first update then snaps to the
        // target.
        scaleY         = ( currentValue - scores[ scoreIndex ] ) / 6;
        System.out.println("increaseScorePerLoop => "+scaleY );
        // Stays true until updateScore reaches the target.
        actionLocked     = true;
    }

    private void updateScore(){
        scores[ scoreIndex ] += scaleY;
        // Clamps the overshoot. Going from 100 to 165 in steps of 10 reaches 170 on the seventh
        // update, which is then set to 165.
        if(( scaleY > 0 && scores[ scoreIndex ] >= currentValue )
              || ( scaleY <= 0 && scores[ scoreIndex ] <= currentValue )){
            scores[ scoreIndex ] = currentValue;
            // Cleared so that a finished ramp leaves no pending target.
            currentValue = 0;
            // Only reaching the target clears the lock set in startScoreIncrease.
            actionLocked    = false;
        }
    }
}
