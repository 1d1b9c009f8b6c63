/*
 * Loads one stage's settings from a row of optionTable into shared static fields, and draws a list
 * of fifteen unlockable entries (0 to 14) with each one's locked or achieved look and its
 * progress. loadStage computes the row as difficulty*6+stage-1, copies the row's columns into the
 * fields, picks a piece-code table, rolls two signed random offsets and finally calls setState(6).
 * drawScreen draws one entry per screen through drawStatRow, with up and down arrows when more
 * entries lie before or after it. drawStatRow reads the flags bitmask and the progress counters.
 * checkAchievements compares those counters and isBitSet results with fixed thresholds, calls
 * unlock for each entry that passes (unlock records it in triggers and extraCounter), and then
 * calls saveState.
 */
package unnamed;

/**
 * Every field and method is static, so all callers share one copy of this state and each call's
 * results show in later calls.
 */
public final class Codec implements Tables,Listener
{
    private static Stroke auxStroke;
    /**
     * cursorX is taken from column 2 of the stage row; cursorY is reset to -1 on every stage load.
     */
    private static int cursorX=-1;
    private static int cursorY=-1;
    /**
     * 16 after an autoBattle or disabled load, otherwise 16 plus column 10 of the stage row.
     */
    static int selectedIndex=-1;
    /**
     * Holds the stage number after an autoBattle or disabled load, and -1 after a table-driven
     * load.
     */
    private static int pendingCode=-1;
    /**
     * cursorX2 and cursorY2 come from columns 3 and 5; when both are -1, drawScreen's
     * triggered-only list draws no entry.
     */
    private static int cursorX2=36;
    /**
     * baseScore and bonusLevel come from columns 4 and 6 of the stage row.
     */
    private static int baseScore=0;
    private static int cursorY2=36;
    private static int bonusLevel=0;
    /**
     * Filled from columns 7 to 9 of the stage row; activeCounts then refers to this same array, so
     * a later write through either name shows in both.
     */
    private static int[] frequencies=new int[3];
    static int[] activeCounts;
    static int[] randomIndecies=new int[5];
    /**
     * Piece-code table picked by column 10 of the stage row and by the stage's pair (1-2, 3-4 or
     * 5-6).
     */
    static byte[] byteBuffer=null;
    /**
     * Assigned only for stages 5 and 6 whose row has column 9 greater than zero.
     */
    static byte[] altImageData=null;
    /**
     * Column 15 of the stage row; it sets the spread used to roll lastIndex.
     */
    private static short lastKey=0;
    /**
     * Column 16 of the stage row; it sets the spread used to roll unitAquisition, and is read only
     * when column 9 is positive.
     */
    private static short mouseOffsetY=0;
    /**
     * Signed result of the lastKey roll: an odd positive roll keeps its sign, any other roll is
     * negated.
     */
    static int lastIndex=-1;
    static int unitAquisition=-1;
    /**
     * -1 until the first table-driven load; loadStage uses it to find the row and then replaces it
     * with that row's column 10, so the next load reads a row chosen by the new value.
     */
    static short difficulty=-1;
    static int timeLimit=25000;
    public static int frameCounter;
    private static boolean hintShown;
    private static boolean actionLocked;
    private static boolean debugMode2=false;
    private static int[] rewards=new int[32];
    private static boolean active=false;
    /**
     * One-based stage number: stageIndex plus one.
     */
    static int currentRound=1;
    /**
     * Holds the last text fetched through DataTable.glyphForIndex, and is passed back in as the
     * second argument on each later fetch.
     */
    public static PackedText currentMenu2=null;
    /**
     * Cleared and rebuilt as "label : value/target" each time a locked entry is drawn.
     */
    public static PackedText chatBox;
    /**
     * Receives the result of DataTable.wrapText for the entry's description.
     */
    private static short[] sizes2=new short[128];
    private static Object labelFont;
    public static Object labelFont2;
    public static Object labFont;
    private static Object labelFontMedium;
    static TileGraphic[] spriteSet;
    private static int[] itemsCollected=new int[91];
    static int[] markers=new int[2];
    private static long time2;
    public static int gameMode;
    public static int difficulty3;
    public static int stateTimer;
    static boolean autoBattle=false;
    private static boolean disabled=false;
    /**
     * Holds the stageIndex of the last table-driven load, and -1 until one happens.
     */
    static int boardWidth=-1;
    /**
     * Rows 1 to 4 are zeroed for all 36 columns on every stage load; row 0 is never cleared here.
     */
    static int[][] itemCounts=new int[5][36];
    /**
     * Shown as the progress of entry 10, against a target of 36.
     */
    static int bitsSet=0;
    /**
     * One row per stage, found at difficulty*6+stage-1; this class reads columns 2 to 10, 12, 15
     * and 16.
     */
    static short[][] optionTable;
    /**
     * In the full list (drawScreen id 0), the up arrow shows only while numRow is above this
     * value.
     */
    private static int firstEntry;
    /**
     * Bit n set means entry n counts as achieved; this class only reads it.
     */
    private static int flags;
    /**
     * Bit n set means entry n is listed in the triggered-only view; unlock sets the bits.
     */
    static int triggers;
    /**
     * Scroll position of the entry lists; drawScreen draws starting from this row.
     */
    private static int numRow;
    /**
     * Reset to -1 whenever the triggered-only list is drawn.
     */
    private static int numCol;
    /**
     * attackCount, bestLines, bestMoves and bestCombo are compared with 100, 300, 10 and 5 in
     * checkAchievements and shown as progress by drawStatRow.
     */
    public static int attackCount;
    public static int bestLines;
    public static int bestMoves;
    public static int bestCombo;
    /**
     * Bitmask that unlock ORs into: three bits on every allowed call, plus bits that depend on the
     * id.
     */
    private static int extraCounter;

    /**
     * The autoBattle or disabled path records only the stage and skips the table. Otherwise every
     * setting comes from optionTable[stageIndex]. Both paths clear rows 1 to 4 of itemCounts first
     * and end with setState(6).
     */
    private static void loadStage(int stage)
    {
        final int stageIndex;
        int spread;
        // Example: difficulty 2 and stage 3 give stageIndex 2*6+3-1 = 14 and currentRound 15. This
        // uses the old difficulty, before it is overwritten from the row's column 10 below.
        currentRound=(stageIndex=difficulty*6+stage-1)+1;
        // Row 0 is left out because the inner loop starts at 1.
        for(int col=0;col<36;col++)
        {
            for(int row=1;row<5;row++)
            {
                itemCounts[row][col]=0;
            }
        }
        // Either flag skips all table reads, so none of the fields that come from optionTable
        // change on this path.
        if(autoBattle||disabled)
        {
            selectedIndex=16;
            pendingCode=stage;
            cursorY=-1;
        }
        else
        {
            cursorX2 = optionTable[stageIndex][3];
            baseScore = optionTable[stageIndex][4];
            cursorY2 = optionTable[stageIndex][5];
            bonusLevel = optionTable[stageIndex][6];
            cursorY = -1;
            frequencies[0] = optionTable[stageIndex][7];
            frequencies[1] = optionTable[stageIndex][8];
            frequencies[2] = optionTable[stageIndex][9];
            // Assigns a reference, not a copy: activeCounts and frequencies are now the same
            // array.
            activeCounts = frequencies;
            // From here on, difficulty holds the row's column 10, which is also the case value of
            // the switch below.
            difficulty = (byte) optionTable[stageIndex][10];
            PlayState.freezeActive = false;
            gameMode = 1;
            boardWidth = stageIndex;
            active = true;
            difficulty3 = 0;
            cursorX=optionTable[stageIndex][2];
            // Column 10 picks the group and the stage picks the table within it: stages 1-2, 3-4
            // and 5-6 each get their own. For example, column 10 equal to 1 with stage 4 selects
            // pieceCodesE. A column value outside 0 to 3, or a stage outside 1 to 6, leaves
            // byteBuffer as it was.
            switch(optionTable[stageIndex][10])
            {
                case 0:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            byteBuffer=Tables.pieceCodesA;
                            break;
                            
                        case 3:
                        case 4:
                            byteBuffer=Tables.pieceCodesB;
                            break;
                            
                        case 5:
                        case 6:
                            byteBuffer=Tables.pieceCodesC;
                            // Only stages 5 and 6 look at column 9 here; when it is positive they
                            // also set altImageData, which the other stages never assign.
                            if(optionTable[stageIndex][9]>0)
                            {
                                altImageData=Tables.pieceCodesD;
                            }
                            break;
                    }
                    break;
                    
                case 1:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            byteBuffer=Tables.pieceCodesD;
                            break;
                            
                        case 3:
                        case 4:
                            byteBuffer=Tables.pieceCodesE;
                            break;
                            
                        case 5:
                        case 6:
                            byteBuffer=Tables.pieceCodesF;
                            if(optionTable[stageIndex][9]>0)
                            {
                                altImageData=Tables.pieceCodesG;
                            }
                            break;
                    }
                    break;
                    
                case 2:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            byteBuffer=Tables.pieceCodesG;
                            break;
                            
                        case 3:
                        case 4:
                            byteBuffer=Tables.pieceCodesH;
                            break;
                            
                        case 5:
                        case 6:
                            byteBuffer=Tables.pieceCodesI;
                            if(optionTable[stageIndex][9]>0)
                            {
                                altImageData=Tables.pieceCodesJ;
                            }
                            break;
                    }
                    break;
                    
                case 3:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            byteBuffer=Tables.pieceCodesJ;
                            break;
                            
                        case 3:
                        case 4:
                            byteBuffer=Tables.pieceCodesK;
                            break;
                            
                        case 5:
                        case 6:
                            byteBuffer=Tables.pieceCodesL;
                            if(optionTable[stageIndex][9]>0)
                            {
                                altImageData=Tables.pieceCodesI;
                            }
                            break;
                    }

                    break;
            }
            // Values of 80 and above measure the spread from 100, lower values from 80. For
            // example, 90 gives a spread of 10 and 70 also gives 10. A value above 100 gives a
            // negative spread.
            lastKey = optionTable[stageIndex][15];
            if (lastKey>=80)
            {
                spread=(short)(100-lastKey);
            }
            else
            {
                spread=(short)(80-lastKey);
            }
            // The roll is requested between half the spread and the full spread; with a spread of
            // 10, the bounds passed are 5 and 10.
            lastIndex = randomInRangeInclusive(spread/2,spread);
            // Java's % keeps the dividend's sign, so a negative odd roll gives -1 here and is
            // negated as well. A roll of 7 stays 7, and a roll of 6 becomes -6.
            if (lastIndex%2!=1)
            {
                lastIndex=0-lastIndex;
            }
            
            // The second offset is rolled only when column 9 is positive, using the same spread
            // and sign rules with column 16.
            if (optionTable[stageIndex][9]>0)
            {
                mouseOffsetY = optionTable[stageIndex][16];
                if (mouseOffsetY>=80)
                {
                    spread=(short)(100-mouseOffsetY);
                }
                else
                {
                    spread=(short)(80-mouseOffsetY);
                }
                unitAquisition = randomInRangeInclusive(spread/2,spread);
                if (unitAquisition%2!=1)
                {
                    unitAquisition=0-unitAquisition;
                }
            }
            // Column 10 values 0 to 3 give selectedIndex 16 to 19.
            selectedIndex=16+optionTable[stageIndex][10];
            pendingCode=-1;
            StageSetup.primaryType=optionTable[stageIndex][10];
            // secondaryType is taken from column 12 only when column 9 is positive; otherwise it
            // is set to -1.
            if(optionTable[stageIndex][9]>0)
            {
                StageSetup.secondaryType=optionTable[stageIndex][12];
            }
            else
            {
                StageSetup.secondaryType=-1;
            }
        }
        // Both paths restart stateTimer before switching to state 6, so the new state starts
        // counting from zero.
        stateTimer = 0;
        setState(6);
    }
    
    /**
     * id 0 lists all fifteen entries, id 1 lists only the entries whose bit in triggers is set,
     * and id 2 shows only entry 10. Whatever the id, the loop draws at most one entry, starting at
     * numRow. The arrows tell whether more entries lie above or below it.
     */
    private static void drawScreen(int id,Painter painter)
    {
        // max limits how many rows the loop may scan, count is used for the full list's down
        // arrow, and first is the lowest row at which the up arrow is hidden.
        int max=0;
        int count=0;
        int first=firstEntry;
        // The clip covers the whole 176 by 220 drawing area, so a narrower clip left by earlier
        // drawing cannot cut off this screen.
        painter.setClip(0,0,176,220);
        switch (id)
        {
            case 0:
                max=14;
                count=14;
                break;
                
            case 1:
                // For the triggered-only list, first becomes the lowest triggered entry. For
                // example, with bits 3 and 7 set in triggers, first is 3 and count is 2. If no bit
                // is set, first stays -1.
                first=-1;
                numCol=-1;
                max=14;
                for (int entry=0;entry<=14;entry++)
                {
                    if (isTriggered(entry))
                    {
                        if (first==-1)
                        {
                            first=entry;
                        }
                        count++;
                    }
                }
                break;
                
            case 2:
                // Fixing first at 10 hides the up arrow unless numRow is above 10.
                first=10;
                max=1;
                break;
        }
        
        // Both helpers are given the painter before any drawing starts, and every draw call below
        // goes through them.
        TileGraphic.setCanvas(painter);
        DataTable.setRenderer(painter);
        drawBackground(painter);
        spriteSet[0x0F].drawRow(2,88,0,0);
        measureTextLine(21,88,10,176,3,labelFont);
        // The up arrow uses a different frame (54 rather than 53) while the key test for 2052
        // passes.
        if (numRow>first)
        {
            spriteSet[0x0F].drawRow(GameCanvas.isPressed(2052)?54:53,8,47,0);
        }

        // crntTxt counts the entries drawn; the loop stops as soon as one has been drawn, so each
        // call shows a single entry.
        int crntTxt=0;
        for (int step=0;step<max && crntTxt<1;step++)
        {
            int row=numRow+step;
            switch (id)
            {
                case 0:
                    // in this list each row shows the entry that follows it
                    switch(row+1)
                    {
                        case 0:
                            drawStatRow(164,149,0,painter);
                            break;
                            
                        case 1:
                            drawStatRow(165,150,1,painter);
                            break;
                            
                        case 2:
                            drawStatRow(166,151,2,painter);
                            break;
                            
                        case 3:
                            drawStatRow(167,152,3,painter);
                            break;
                            
                        case 4:
                            drawStatRow(168,153,4,painter);
                            break;
                            
                        case 5:
                            drawStatRow(169,154,5,painter);
                            break;
                            
                        case 6:
                            drawStatRow(170,155,6,painter);
                            break;
                            
                        case 7:
                            drawStatRow(171,156,7,painter);
                            break;
                            
                        case 8:
                            drawStatRow(172,157,8,painter);
                            break;
                            
                        case 9:
                            drawStatRow(173,158,9,painter);
                            break;
                            
                        case 10:
                            drawStatRow(174,159,10,painter);
                            break;
                            
                        case 11:
                            drawStatRow(175,160,11,painter);
                            break;
                            
                        case 12:
                            drawStatRow(176,161,12,painter);
                            break;
                            
                        case 13:
                            drawStatRow(177,162,13,painter);
                            break;
                            
                        case 14:
                            drawStatRow(178,163,14,painter);
                            break;
                    }
                    // The count is raised even when row+1 is past 14 and nothing was drawn, so the
                    // full list always stops after its first step.
                    crntTxt++;
                    break;
                    
                case 1:
                    // This break leaves only the inner switch; the loop then tries the next row,
                    // so the list skips forward past entries that are not triggered until it draws
                    // one or reaches max.
                    if (((cursorX2==-1&&cursorY2==-1))
                    ||(!isTriggered(row)))
                    {
                        break;
                    }
                    switch (row)
                    {
                        case 0:
                            drawStatRow(164,149,0,painter);
                            break;
                            
                        case 1:
                            drawStatRow(165,150,1,painter);
                            break;
                            
                        case 2:
                            drawStatRow(166,151,2,painter);
                            break;
                            
                        case 3:
                            drawStatRow(167,152,3,painter);
                            break;
                            
                        case 4:
                            drawStatRow(168,153,4,painter);
                            break;
                            
                        case 5:
                            drawStatRow(169,154,5,painter);
                            break;
                            
                        case 6:
                            drawStatRow(170,155,6,painter);
                            break;
                            
                        case 7:
                            drawStatRow(171,156,7,painter);
                            break;
                            
                        case 8:
                            drawStatRow(172,157,8,painter);
                            break;
                            
                        case 9:
                            drawStatRow(173,158,9,painter);
                            break;
                            
                        case 10:
                            drawStatRow(174,159,10,painter);
                            break;
                            
                        case 11:
                            drawStatRow(175,160,11,painter);
                            break;
                            
                        case 12:
                            drawStatRow(176,161,12,painter);
                            break;
                            
                        case 13:
                            drawStatRow(177,162,13,painter);
                            break;
                            
                        case 14:
                            drawStatRow(178,163,14,painter);
                            break;
                    }

                    crntTxt++;
                    break;
                    
                case 2:
                    // Entry 10 is drawn only when its bit in triggers is set; otherwise this
                    // screen shows no entry.
                    if (isTriggered(10))
                    {
                        drawStatRow(174,159,10,painter);
                        crntTxt++;
                    }
                    break;
            }
        }

        switch (id)
        {
            case 0:
                // In the full list count is 14, so the down arrow shows while numRow+1 is below
                // 14, for example at numRow 12 but not at 13.
                if (numRow+1<count)
                {
                    spriteSet[0x0F].drawRow(GameCanvas.isPressed(8200)?52:51,168,47,0);
                }
                break;
                
            case 1:
                crntTxt=0;
                // The down arrow in the triggered-only list appears only when at least one
                // triggered entry lies after numRow.
                for (int entry=numRow+1;entry<=14;entry++)
                {
                    if (isTriggered(entry))
                    {
                        crntTxt++;
                    }
                }
                if (crntTxt>=1)
                {
                    spriteSet[0x0F].drawRow(GameCanvas.isPressed(8200)?52:51,168,47,0);
                }
                break;
        }
        
        // The HUD is drawn last, after the entry and the arrows.
        drawHud2(painter);
    }
    
        /**
         * Callers pass ids in pairs, titleId = 164+index and textId = 149+index. For example,
         * entry 10 uses 174 and 159.
         */
        private static void drawStatRow(int titleId,int textId,int index,Painter painter)
        {
            // The font state is set before the text is fetched and wrapped, and the wrap uses a
            // width of 176.
            DataTable.applyFontState(labFont);
            currentMenu2=DataTable.glyphForIndex(textId,currentMenu2);
            sizes2=DataTable.wrapText(currentMenu2,sizes2,176,(short)124);
            measureTextLine(titleId,88,47,176,3,labelFontMedium);
            measureTextLine(textId,5,62,176,20,labFont);
            drawPanelRegion(painter,-1090186718,0,117,176,75);
            drawPanelRegion(painter,0,0,120,176,26);
            // The entry's bit in flags decides the look: achieved entries get one panel and icon
            // frame (55), locked entries get another (56) plus an extra frame (60) at the bottom.
            if (isAchieved(index))
            {
                drawPanelRegion(painter,14512640,0,122,176,22);
                spriteSet[0x0F].drawRow(55,13,136,0);
                spriteSet[0x0F].drawRow(55,163,136,0);
            }
            else
            {
                drawPanelRegion(painter,7237230,0,122,176,22);
                spriteSet[0x0F].drawRow(56,13,136,0);
                spriteSet[0x0F].drawRow(56,163,136,0);
                spriteSet[0x0F].drawRow(60,88,181,0);
            }
            measureTextLine(180,88,133,176,3,labelFont);
            // Achieved entries show an icon; most animate by choosing frame frameCounter modulo
            // the group size. For example, frameCounter 10 with a group of 4 frames shows frame 2.
            // The group size must be positive, or the modulo throws ArithmeticException.
            switch (index)
            {
                case 0:
                    if (isAchieved(0))
                    {
                        int size=spriteSet[7].groupSize(3);
                        spriteSet[7].drawGroupTile(3,frameCounter%size,58,181,0);
                        spriteSet[4].drawRow(44,118,181,0);
                    }
                    break;
                    
                case 1:
                    if (isAchieved(1))
                    {
                        int size=spriteSet[1].groupSize(79);
                        spriteSet[1].drawGroupTile(79,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 2:
                    if (isAchieved(2))
                    {
                        int size=spriteSet[7].groupSize(0);
                        spriteSet[7].drawGroupTile(0,frameCounter%size,58,181,0);
                        spriteSet[4].drawRow(40,118,181,0);
                    }
                    break;
                    
                case 3:
                    if (isAchieved(3))
                    {
                        int size=spriteSet[1].groupSize(69);
                        spriteSet[1].drawGroupTile(69,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 4:
                    if (isAchieved(4))
                    {
                        int size=spriteSet[7].groupSize(6);
                        spriteSet[7].drawGroupTile(6,frameCounter%size,58,181,0);
                        spriteSet[4].drawRow(45,118,181,0);
                    }
                    break;
                    
                case 5:
                    if (isAchieved(5))
                    {
                        int size=spriteSet[1].groupSize(80);
                        spriteSet[1].drawGroupTile(80,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 6:
                    if (isAchieved(6))
                    {
                        int size=spriteSet[7].groupSize(5);
                        spriteSet[7].drawGroupTile(5,frameCounter%size,58,181,0);
                        spriteSet[4].drawRow(41,118,181,0);
                    }
                    break;
                    
                case 7:
                    if (isAchieved(7))
                    {
                        int size=spriteSet[1].groupSize(70);
                        spriteSet[1].drawGroupTile(70,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 8:
                    if (isAchieved(8))
                    {
                        spriteSet[0x0f].drawRow(20,88,181,0);
                    }
                    break;
                    
                case 9:
                    if (isAchieved(9))
                    {
                        int size=spriteSet[7].groupSize(4);
                        spriteSet[7].drawGroupTile(4,frameCounter%size,88,181,0);
                    }
                    break;

                case 10:
                    if (isAchieved(10))
                    {
                        spriteSet[4].drawRow(42,88,181,0);
                    }
                    break;
                    
                case 11:
                    if (isAchieved(11))
                    {
                        spriteSet[4].drawRow(46,88,181,0);
                    }
                    break;
                    
                case 12:
                    if (isAchieved(12))
                    {
                        int size=spriteSet[7].groupSize(7);
                        spriteSet[7].drawGroupTile(7,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 13:
                    if (isAchieved(13))
                    {
                        spriteSet[4].drawRow(47,88,181,0);
                    }
                    break;
                    
                case 14:
                    if (isAchieved(14))
                    {
                        int size=spriteSet[7].groupSize(2);
                        spriteSet[7].drawGroupTile(2,frameCounter%size,88,181,0);
                    }
                    break;
            }
            // Locked entries instead show "label : value/target", with the value taken from the
            // progress bits or the best counters.
            if(!isAchieved(index))
            {
                // progress towards the locked entry
                int achievementType=index;
                int val=0;
                switch(achievementType)
                {
                    case 0:
                        // Entries 0 and 1 count bits 1 to 4 and bits 1 to 6, matching
                        // checkAchievements. Entries 2 to 7 do the same with bases 7, 13 and 19.
                        for(int j=0;j<=3;j++)
                        {
                            if (isBitSet(1+j))
                            {
                                val++;
                            }
                        }
                        break;

                    case 1:
                        for(int j=0;j<=5;j++)
                        {
                            if (isBitSet(1+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 2:
                        for(int j=0;j<=3;j++)
                        {
                            if (isBitSet(7+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 3:
                        for(int j=0;j<=5;j++)
                        {
                            if (isBitSet(7+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 4:
                        for(int j=0;j<=3;j++)
                        {
                            if (isBitSet(13+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 5:
                        for(int j=0;j<=5;j++)
                        {
                            if (isBitSet(13+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 6:
                        for(int j=0;j<=3;j++)
                        {
                            if (isBitSet(19+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 7:
                        for(int j=0;j<=5;j++)
                        {
                            if (isBitSet(19+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 8:
                        // Counts every progress bit from 1 to 24; the target shown below is 24.
                        for(int j=0;j<24;j++)
                        {
                            if (isBitSet(1+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 9:
                        // Counter entries show the raw value, so a value above the target is
                        // printed as it is, for example 7/5.
                        val=bestCombo;
                        break;
                        
                    case 10:
                        val=bitsSet;
                        break;
                        
                    case 11:
                        val=bestLines;
                        break;
                        
                    case 12:
                        val=attackCount;
                        break;
                        
                    case 14:
                        val=bestMoves;
                        break;
                }
                // The box is emptied first so that text from a previously drawn entry does not
                // remain.
                chatBox.clear();
                drawCanvasWithLabel(chatBox,88,18,17,labelFont);
                switch(index)
                {
                    case 0:
                        // Entries whose progress is a count of bits use label 183; entries 9, 11,
                        // 12 and 14 use labels 186, 185, 187 and 185.
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/4");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 1:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/6");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 2:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/4");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 3:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/6");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 4:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/4");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 5:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/6");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 6:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/4");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 7:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/6");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 8:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/");
                        chatBox.append(24);
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 9:
                        currentMenu2=DataTable.glyphForIndex(186,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/");
                        chatBox.append(5);
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 10:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/36");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 11:
                        currentMenu2=DataTable.glyphForIndex(185,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/");
                        chatBox.append(300);
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 12:
                        currentMenu2=DataTable.glyphForIndex(187,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/");
                        chatBox.append(100);
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 13:
                        currentMenu2=DataTable.glyphForIndex(183,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        // Entry 13 always shows the fixed text "0/1", since it has no progress
                        // source here.
                        chatBox.append("0/1");
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                        
                    case 14:
                        currentMenu2=DataTable.glyphForIndex(185,currentMenu2);
                        chatBox.append(currentMenu2);
                        chatBox.append(" : ");
                        chatBox.append(val);
                        chatBox.append("/");
                        chatBox.append(10);
                        measureCanvasWithLabel(chatBox,88,197,176,3,labelFont2);
                        break;
                }
            }
        }
        
        /**
         * Java masks an int shift count to its low five bits, so an id of 32 would test bit 0;
         * valid ids here are 0 to 14.
         */
        private static boolean isAchieved(int id)
        {
            if ((flags&(1<<id))!=0)
            {
                return true;
            }
            return false;
        }
        
        /**
         * Same bit test as isAchieved, applied to triggers instead of flags.
         */
        private static boolean isTriggered(int id)
        {
            if ((triggers&(1<<id))!=0)
            {
                return true;
            }
            return false;
        }
        
        /**
         * Each threshold is tested on every call, so an entry that already passed is passed to
         * unlock again. The state is saved once, after all tests.
         */
        private static void checkAchievements()
        {

            // The thresholds are the targets drawStatRow prints: 10, 300, 5 and 100.
            if (bestMoves>=10)
            {
                unlock(14);
            }
            if (bestLines>=300)
            {
                unlock(11);
            }
            if (bestCombo>=5)
            {
                unlock(9);
            }
            if (attackCount>=100)
            {
                unlock(12);
            }
            // Entries 0 to 7 come in pairs over the progress bits: the first of a pair needs four
            // consecutive bits and the second needs six. For example, entry 0 needs bits 1 to 4
            // and entry 1 needs bits 1 to 6.
            if (isBitSet(1)&&isBitSet(2)&&isBitSet(3)&&isBitSet(4))
            {
                unlock(0);
            }
            if (isBitSet(1)&&isBitSet(2)&&isBitSet(3)&&isBitSet(4)&&isBitSet(5)&&isBitSet(6))
            {
                unlock(1);
            }
            if (isBitSet(7)&&isBitSet(8)&&isBitSet(9)&&isBitSet(10))
            {
                unlock(2);
            }
            if (isBitSet(7)&&isBitSet(8)&&isBitSet(9)&&isBitSet(10)&&isBitSet(11)&&isBitSet(12))
            {
                unlock(3);
            }
            if (isBitSet(13)&&isBitSet(14)&&isBitSet(15)&&isBitSet(16))
            {
                unlock(4);
            }
            if (isBitSet(13)&&isBitSet(14)&&isBitSet(15)&&isBitSet(16)&&isBitSet(17)&&isBitSet(18))
            {
                unlock(5);
            }
            if (isBitSet(19)&&isBitSet(20)&&isBitSet(21)&&isBitSet(22))
            {
                unlock(6);
            }
            if (isBitSet(19)&&isBitSet(20)&&isBitSet(21)&&isBitSet(22)&&isBitSet(23)&&isBitSet(24))
            {
                unlock(7);
            }
            // Entry 8 needs the last two bits of each group of six: 5, 6, 11, 12, 17, 18, 23 and
            // 24.
            if (isBitSet(5)&&isBitSet(6)&&isBitSet(11)&&isBitSet(12)&&isBitSet(17)&&isBitSet(18)&&isBitSet(23)&&isBitSet(24))
            {
                unlock(8);
            }
            saveState();
        }
        
        
        // marks the entry as triggered unless it was already achieved
        private static boolean unlock(int id)
        {
            // When isBlocked() returns true, nothing changes: neither extraCounter nor triggers is
            // touched.
            if (isBlocked())
            {
                return false;
            }
            // These three bits are set on every allowed call, whatever the id; ids with no case
            // below get only these.
            extraCounter|=0x01;
            extraCounter|=0x200;
            extraCounter|=0x40000;
            switch (id)
            {
                case 0:
                    extraCounter|=0x02;
                    extraCounter|=0x400;
                    break;
                    
                case 1:
                    extraCounter|=0x80000;
                    break;
                    
                case 2:
                    extraCounter|=0x04;
                    extraCounter|=0x800;
                    break;
                    
                case 3:
                    extraCounter|=0x100000;
                    break;
                    
                case 4:
                    extraCounter|=0x08;
                    extraCounter|=0x1000;
                    break;
                    
                case 5:
                    extraCounter|=0x200000;
                    break;
                    
                case 6:
                    extraCounter|=0x10;
                    extraCounter|=0x2000;
                    break;
                    
                case 7:
                    extraCounter|=0x400000;
                    break;
                    
                case 8:
                    extraCounter|=0x1000000;
                    break;
                    
                case 9:
                    extraCounter|=0x4000;
                    break;
                    
                case 11:
                    extraCounter|=0x40;
                    break;
                    
                case 12:
                    extraCounter|=0x8000;
                    break;
                    
                case 13:
                    extraCounter|=0x80;
                    break;
                    
                case 14:
                    extraCounter|=0x10000;
                    break;
                    
                case 10:
                    extraCounter|=0x20;
                    break;
            }
            // extraCounter has already been updated even if this check fails. The method returns
            // true whenever the flags bit is clear, even if the triggers bit was set by an earlier
            // call.
            if ((flags&(1<<id))==0)
            {
                triggers|=(1<<id);
                return true;
            }
            return false;
        }
}
